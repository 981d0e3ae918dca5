/*
 * Full-screen video playback screen: it reads a VideoInfo from the launching intent, creates a
 * MediaPlayer when the display surface is created and releases it when the surface is destroyed,
 * resuming from the position stored in VideoInfo. The player listeners drive the loading view, the
 * load time-out message on the handler and the resume seek. They report start, pause, resume,
 * error and exit events to the configured CallBack. Taps and buttons toggle the overlays for the
 * controller, title bar, settings and stream list. Picking another stream saves the position,
 * releases the player and starts a new one on the same surface, while the volume and brightness
 * bars write straight to the music stream and the window brightness.
 */
package com.qcloud.player.ui;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.qcloud.player.CallBack;
import com.qcloud.player.PlayerConfig;
import com.qcloud.player.PlayerUtils;
import com.qcloud.player.VideoInfo;
import com.qcloud.player.ui.VideoControllerView.MediaPlayerControl;

import java.io.IOException;

public class VideoPlayerActivity extends Activity {

    private static final String LOG_TAG = "VideoPlayerActivity";

    /**
     * What code of the handler message that play posts and that onPrepared and onDestroy remove.
     */
    private static final int MSG_LOAD_TIME_OUT = 1;
    /**
     * Time in milliseconds (30 seconds) from prepareAsync until the time-out text replaces the
     * loading text, if onPrepared has not run by then.
     */
    private static final int LOAD_TIME_LIMIT = 30000;

    /**
     * Intent extra under which the launcher puts a Parcelable VideoInfo; onCreate reads it and
     * finishes if validation throws.
     */
    public static final String KEY_VIDEO_INFO = "key_video_info";

    /**
     * Brightness bar scale: progress divided by BRIGHTNESS_MAX gives the window brightness in
     * 0..1, and a dragged value under BRIGHTNESS_MIN is raised to it.
     */
    private static final int BRIGHTNESS_MAX = 100;
    private static final int BRIGHTNESS_MIN = 1;

    /**
     * The resume seek needs both a valid video size and a prepared player; each callback sets its
     * own flag and the one that finds the other already set does the seek. play clears both.
     */
    private boolean videoSizeIsSet = false;
    private boolean mediaPlayerIsPrepared = false;

    /**
     * Tracks whether the tap overlays are shown; onTouchEvent flips it on each finger lift.
     */
    private boolean isShowingView = false;

    private FrameLayout videoSurfaceContainer;
    private SurfaceView videoSurface;
    private MediaPlayer player;
    private VideoInfo videoInfo;

    private VideoControllerView controller;
    private CallBack callBack;

    private AudioManager audioManager;
    private int currentVolume;
    private SeekBar volumeController;
    private SeekBar brightnessController;

    private View titleBar, settingView;

    private ImageView actionButton;
    private TextView loadingView;
    private TextView backButton;

    private ListView streamSelectListView;
    private StreamSelectAdapter streamSelectAdapter;
    private View streamSelectView;

    /**
     * Last percentage from onBufferingUpdate, handed to the controller through
     * getBufferPercentage.
     */
    private int bufferPercent;

    /**
     * True from play until onPrepared; the controller reads it through isLoading.
     */
    private boolean isloading = false;

    /**
     * Given to the controller as its stream button handler: it hides the controller and opens the
     * stream list.
     */
    private OnClickListener onStreamSelectButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            controller.hide();
            showStreamSelectView();
        }
    };

    private OnSeekBarChangeListener onBrightnessControllerChangeListener = new OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            WindowManager.LayoutParams layout = getWindow().getAttributes();
            // Example: progress 50 gives 50 / 100 = 0.5; progress 0 is raised to 1 and gives 0.01,
            // so dragging the bar to zero never sets brightness 0.
            layout.screenBrightness = (float) (progress < BRIGHTNESS_MIN ? BRIGHTNESS_MIN : progress)
                    / BRIGHTNESS_MAX;
            getWindow().setAttributes(layout);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    private OnSeekBarChangeListener onVolumeControllerChangeListener = new OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // progress goes to setStreamVolume unchanged because onCreate set the bar's max to the
            // stream's maximum; flags 0 shows no system volume panel.
            currentVolume = seekBar.getProgress();
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The position is saved before the player is released, so surfaceCreated can resume
            // from it through play() and the later seekTo. A paused or still loading player is
            // released as well and keeps the position saved earlier.
            if (player != null && player.isPlaying()) {
                videoInfo.setCurrentPosition(player.getCurrentPosition());
            }
            VideoPlayerActivity.this.stopPlayback();

        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {

            // Each new surface gets a new MediaPlayer; the position stored in videoInfo is
            // restored later by the seek in onPrepared or onVideoSizeChanged.
            play(holder);

        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    };

    private OnSeekCompleteListener onSeekCompleteListener = new OnSeekCompleteListener() {

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            // Playback starts after every completed seek, so a seek made while paused, from the
            // keys, the controller or the completion handler, also resumes playback.
            mp.start();
        }
    };

    private OnPreparedListener onPreparedListener = new OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            Log.d(LOG_TAG, "onPrepared is called");

            // Ends the loading state and cancels the pending time-out, so the time-out text only
            // appears if preparing takes longer than LOAD_TIME_LIMIT.
            loadingView.setVisibility(View.GONE);
            handler.removeMessages(MSG_LOAD_TIME_OUT);

            mediaPlayerIsPrepared = true;
            isloading = false;

            // The controller receives the control interface and its anchor only here, after
            // preparation; before the first onPrepared it has neither.
            controller.setMediaPlayer(mediaPlayerControl);
            controller.setAnchorView(videoSurfaceContainer);

            player.start();

            // If the size callback already came, seek now; otherwise onVideoSizeChanged seeks when
            // it arrives. Either seek ends in onSeekComplete, which calls start again.
            if (videoSizeIsSet) {
                player.seekTo(videoInfo.getCurrentPosition());
            }

            if (callBack != null) {
                callBack.onEvent(CallBack.EVENT_PLAY_START, "video start", videoInfo);
            }
        }
    };

    private OnCompletionListener onCompletionListener = new OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Going back to 0 triggers onSeekComplete, which starts the player, so the video loops
            // from the beginning after each completion.
            mp.seekTo(0);
        }
    };

    private OnVideoSizeChangedListener onVideoSizeChangedListener = new OnVideoSizeChangedListener() {

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            Log.d(LOG_TAG, "onVideoSizeChanged called");

            // A zero width or height does not count as a set size, so the resume seek keeps
            // waiting for a real size.
            if (width == 0 || height == 0) {
                Log.d(LOG_TAG, "invalid video width(" + width + ") or height(" + height + ")");
                return;
            }

            videoSizeIsSet = true;
            // Seeks to the saved position whenever a valid size arrives while the player is
            // already prepared.
            if (mediaPlayerIsPrepared) {
                player.seekTo(videoInfo.getCurrentPosition());
            }
        }
    };

    private OnBufferingUpdateListener onBufferingUpdateListener = new OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            Log.d(LOG_TAG, "buffer percent=" + percent);
            bufferPercent = percent;
        }
    };

    private OnErrorListener onErrorListener = new OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            String errorWhat;
            // Codes other than the named ones are labelled "!"; the hex value in msg still shows
            // the raw code.
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    errorWhat = "MEDIA_ERROR_SERVER_DIED";
                    break;

                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    errorWhat = "MEDIA_ERROR_UNKNOWN";
                    break;

                default:
                    errorWhat = "!";
            }

            String errorExtra;
            switch (extra) {
                case MediaPlayer.MEDIA_ERROR_IO:
                    errorExtra = "MEDIA_ERROR_IO";
                    break;

                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    errorExtra = "MEDIA_ERROR_MALFORMED";
                    break;

                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    errorExtra = "MEDIA_ERROR_TIMED_OUT";
                    break;

                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    errorExtra = "MEDIA_ERROR_UNSUPPORTED";
                    break;

                default:
                    errorExtra = "!";
            }

            // %#x prints each raw code in hex with a 0x prefix; for example what
            // MEDIA_ERROR_UNKNOWN (1) gives "what:0x1,MEDIA_ERROR_UNKNOWN" as the first half.
            String msg = String.format("what:%#x,%s extra:%#x,%s", what, errorWhat, extra,
                    errorExtra);
            Log.e(LOG_TAG, "onErrorListener " + msg);
            
            if (callBack != null) {
				callBack.onEvent(CallBack.EVENT_PLAY_ERROR, msg, videoInfo);
			}
            
            // Returning true marks the error as handled, so MediaPlayer does not go on to call
            // onCompletion, which would seek to 0 and restart playback.
            return true;
        }
    };

    private OnInfoListener onInfoListener = new OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {

            // Returning false leaves info events unhandled; nothing here reacts to them.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resources are looked up by name through PlayerUtils; every layout, id, string and colour
        // below follows the same pattern.
        setContentView(PlayerUtils.getResourceIdByName("layout", "qcloud_player_video_player"));

        callBack = PlayerConfig.getInstance().getCallBack();
        videoInfo = getIntent().getParcelableExtra(KEY_VIDEO_INFO);

        // Only IllegalArgumentException from validate is caught; on it the error is reported, the
        // activity finishes and the return skips all view setup, which is why onDestroy checks
        // controller for null.
        try {
            VideoInfo.validate(videoInfo);

        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "Illegal video info : " + e.getMessage());
            if (callBack != null) {
				callBack.onEvent(CallBack.EVENT_PLAY_ERROR, e.getMessage(), videoInfo);
			}
            finish();
            return;
        }

        videoSurfaceContainer = findViewById(PlayerUtils.getResourceIdByName("id",
                "qcloud_player_video_surface_container"));
        videoSurface = findViewById(PlayerUtils.getResourceIdByName("id",
                "qcloud_player_video_surface"));
        // Playback starts only once this holder's callback reports the surface created; onCreate
        // itself creates no player.
        SurfaceHolder videoHolder = videoSurface.getHolder();
        videoHolder.addCallback(surfaceCallback);

        // setup controller
        controller = new VideoControllerView(this);
        controller.setStreamSelectListener(onStreamSelectButtonClickListener);
        // The stream button label starts as the default stream's name; switchStream updates it.
        controller.setCurrentStreamName(videoInfo.getDefaultStreamName());

        // setup stream select
        streamSelectView = findViewById(PlayerUtils.getResourceIdByName("id",
                "qcloud_player_select_stream_container"));
        streamSelectListView = streamSelectView.findViewById(PlayerUtils.getResourceIdByName(
                "id", "qcloud_player_select_streams_list"));
        streamSelectAdapter = new StreamSelectAdapter(this);
        streamSelectListView.setAdapter(streamSelectAdapter);

        // A tap closes the list and switches; switchStream ignores the stream already playing.
        streamSelectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideStreamSelectView();
                switchStream(position);
            }
        });

        // setup volume
        audioManager = (AudioManager)getSystemService(Activity.AUDIO_SERVICE);
        // The bar's range is the stream's own range, so progress can be passed to setStreamVolume
        // unchanged.
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeController = findViewById(PlayerUtils.getResourceIdByName("id",
                "qcloud_player_volume_controller"));
        volumeController.setMax(maxVolume);
        // Sets the bar from the current system volume before the listener is attached, so this
        // initial setProgress does not write the volume back.
        updateVolumeController();
        volumeController.setOnSeekBarChangeListener(onVolumeControllerChangeListener);

        // setup brightness
        brightnessController = findViewById(PlayerUtils.getResourceIdByName("id",
                "qcloud_player_brightness_controller"));
        brightnessController.setMax(BRIGHTNESS_MAX);
        // A negative window brightness means the window follows the system setting, so the system
        // value (0 to 255) is read and scaled to 0..1; for example 128 gives about 0.50 and
        // progress 50.
        float brightness = getWindow().getAttributes().screenBrightness;
        if (brightness < 0) {
            try {
                brightness = Settings.System.getInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS)
                        / 255.f;
            } catch (SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
        brightnessController.setProgress((int)(brightness * BRIGHTNESS_MAX));
        brightnessController.setOnSeekBarChangeListener(onBrightnessControllerChangeListener);

        // others
        titleBar = findViewById(PlayerUtils.getResourceIdByName("id", "qcloud_player_title_bar"));
        settingView = findViewById(PlayerUtils.getResourceIdByName("id",
                "qcloud_player_settings_container"));

        actionButton = findViewById(PlayerUtils.getResourceIdByName("id",
                "qcloud_player_action_btn"));
        // Opens the settings panel in place of the controller and title bar; the next finger lift
        // in onTouchEvent can hide it again.
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.hide();
                titleBar.setVisibility(View.GONE);
                settingView.setVisibility(View.VISIBLE);
            }
        });

        backButton = findViewById(PlayerUtils.getResourceIdByName("id",
                "qcloud_player_back_text"));
        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                VideoPlayerActivity.this.finish();
            }
        });

        loadingView = findViewById(PlayerUtils.getResourceIdByName("id",
                "qcloud_player_loading"));

    }

    @Override
    protected void onPause() {

        // Only a playing player stores its position and pauses; the player itself stays alive
        // until surfaceDestroyed releases it.
        if (player != null && player.isPlaying()) {
            videoInfo.setCurrentPosition(player.getCurrentPosition());
            player.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // controller is null when onCreate finished early on invalid video info.
        if (controller != null) {
            controller.hide();
        }
        stopPlayback();
        // A load still pending would otherwise keep this activity and touch its views later.
        handler.removeMessages(MSG_LOAD_TIME_OUT);

        // The exit event is sent on every destroy, including after an early finish from onCreate.
        if (callBack != null) {
			callBack.onEvent(CallBack.EVENT_PLAY_EXIT, "player exit", videoInfo);
		}
        
        super.onDestroy();
    }

    /**
     * Creates, configures and asynchronously prepares a new MediaPlayer for the current stream URL
     * on the given surface, resetting the load flags and arming the time-out; it overwrites
     * player, so callers release the old one first, as switchStream and surfaceDestroyed do.
     */
    private void play(SurfaceHolder holder) {

        // With no network, no player is created and player stays null. The key handlers and
        // mediaPlayerControl check for that.
        if (!PlayerUtils.isNetworkAvailable()) {
            Toast.makeText(this, PlayerUtils
                    .getResourceIdByName("string", "qcloud_player_network_connection_failed"),
                    Toast.LENGTH_LONG).show();
        } else {

            loadingView.setText(PlayerUtils.getResourceIdByName("string",
                    "qcloud_player_dialog_video_loading"));
            loadingView.setVisibility(View.VISIBLE);

            // Reset so the resume seek waits for this player's own prepare and size callbacks.
            videoSizeIsSet = false;
            mediaPlayerIsPrepared = false;
            isloading = true;

            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            try {
                // If setDataSource fails, the error goes through onError and the player is
                // released before prepareAsync could reach it in an invalid state.
                player.setDataSource(this, Uri.parse(videoInfo.getCurrentStreamUrl()));
            } catch (IOException e) {
                e.printStackTrace();
                // The failure is reported as an unknown error with an IO extra, so it reaches the
                // CallBack through the same path as a player error.
                onErrorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                stopPlayback();
                return;
            }

            // Listeners are attached before prepareAsync so no prepare, size or error callback for
            // this player is missed.
            player.setOnPreparedListener(onPreparedListener);
            player.setOnVideoSizeChangedListener(onVideoSizeChangedListener);
            player.setOnBufferingUpdateListener(onBufferingUpdateListener);
            player.setOnErrorListener(onErrorListener);
            player.setOnCompletionListener(onCompletionListener);
            player.setOnSeekCompleteListener(onSeekCompleteListener);
            player.setOnInfoListener(onInfoListener);

            player.setDisplay(holder);
            // prepareAsync returns at once; onPrepared later starts playback on the main thread.
            player.prepareAsync();

            // The time-out only changes the loading text; it does not stop or release the player,
            // and onPrepared can still follow.
            handler.sendEmptyMessageDelayed(MSG_LOAD_TIME_OUT, LOAD_TIME_LIMIT);
        }
    }

    /**
     * Does nothing when player is already null, so it can run from surfaceDestroyed, switchStream,
     * play's failure path and onDestroy in any order.
     */
    protected void stopPlayback() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }

            player.release();
            player = null;
        }

    }

    /**
     * The index must lie within the stream URLs and differ from the current one; with three
     * streams, for example, 3 or -1 is ignored, as is a tap on the stream already playing.
     */
    private void switchStream(int streamNum) {
        if (streamNum < 0 || streamNum >= videoInfo.getStreamUrls().length
                || streamNum == videoInfo.getCurrentStream()) {
            return;
        }

        videoInfo.setCurrentStream(streamNum);
        // Reads the position from the old player before stopPlayback releases it, so the new
        // stream resumes from the same place. With no player the position saved last is kept.
        if (player != null) {
            videoInfo.setCurrentPosition(player.getCurrentPosition());
        }
        // Stream names are indexed in parallel with the URLs checked above.
        controller.setCurrentStreamName(videoInfo.getStreamNames()[streamNum]);

        // Redraws the list so the new current stream gets the playing colour.
        streamSelectAdapter.notifyDataSetChanged();

        // release old mediaplayer and start a new one playing the new
        // stream
        stopPlayback();
        // Reuses the existing surface, since no new surfaceCreated comes for it.
        play(videoSurface.getHolder());
    }

    private void showStreamSelectView() {
        streamSelectView.setVisibility(View.VISIBLE);
        titleBar.setVisibility(View.GONE);
    }

    private void hideStreamSelectView() {
        streamSelectView.setVisibility(View.GONE);
    }

    private void updateCurrentVolume() {
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Reads the system music volume into currentVolume and moves the bar to match; the volume keys
     * use it after changing the volume outside the bar.
     */
    private void updateVolumeController() {
        updateCurrentVolume();
        if (volumeController != null) {
            volumeController.setProgress(currentVolume);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each finger lift toggles the overlays: it either hides the controller, title bar, stream
        // list and settings, or shows the controller with timeout 0 and the title bar.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (isShowingView) {
                controller.hide();
                titleBar.setVisibility(View.GONE);
                streamSelectView.setVisibility(View.GONE);
                settingView.setVisibility(View.GONE);
                isShowingView = false;
            } else {
                controller.show(0);
                titleBar.setVisibility(View.VISIBLE);
                isShowingView = true;
            }
        }

        // Returns false so the event is not reported as consumed.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(LOG_TAG, "onKeyDown keyCode=" + keyCode);
        switch (keyCode) {
            // Toggles play and pause; with no player the key falls through to the default handling
            // at the end.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                if (player != null) {
                    if (player.isPlaying()) {
                        player.pause();
                        if (controller != null) {
                            controller.show();
                        }
                    } else {
                        player.start();
                        if (controller != null) {
                            controller.hide();
                        }
                    }
                    return true;
                }
                break;
            }

            case KeyEvent.KEYCODE_VOLUME_UP: {
                // The system raises the volume by one step and shows its own panel with a sound;
                // the bar is then synced to the new value.
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                updateVolumeController();
                return true;
            }

            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                updateVolumeController();
                return true;
            }

            // Same toggle as the play/pause key.
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER: {
                if (player != null) {
                    if (player.isPlaying()) {
                        player.pause();
                        if (controller != null) {
                            controller.show();
                        }
                    } else {
                        player.start();
                        if (controller != null) {
                            controller.hide();
                        }
                    }
                    return true;
                }
                break;
            }

            // Seeks 10 seconds back, for example from 25000 ms to 15000 ms; completion of the seek
            // restarts playback through onSeekComplete.
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                if (player != null) {
                    int pos = player.getCurrentPosition();
                    pos -= 10000;
                    player.seekTo(pos);
                    return true;
                }
                break;
            }

            // Seeks 10 seconds forward, for example from 25000 ms to 35000 ms.
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                if (player != null) {
                    int pos = player.getCurrentPosition();
                    pos += 10000;
                    player.seekTo(pos);
                    return true;
                }
                break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Created on the main thread with the activity, so its messages are handled there and may
     * touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_TIME_OUT:
                    // Shows the time-out text in the loading view, which stays visible until
                    // onPrepared hides it.
                    if (loadingView != null) {
                        loadingView.setVisibility(View.VISIBLE);
                        loadingView.setText(PlayerUtils.getResourceIdByName("string",
                                "qcloud_player_video_load_time_out"));
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Control interface handed to the controller in onPrepared; the methods that touch player
     * guard against null because the player is released and recreated with the surface and on
     * stream switches.
     */
    private MediaPlayerControl mediaPlayerControl = new MediaPlayerControl() {

        @Override
        public void start() {

            if (player == null) {
                return;
            }
            // The resume event is sent before start, even when the player is already playing.
            if (callBack != null) {
                callBack.onEvent(CallBack.EVENT_PLAY_RESUME, "video resumed", videoInfo);
            }

            player.start();
        }

        @Override
        public void seekTo(int pos) {
            if (player != null) {
                player.seekTo(pos);
            }
        }

        @Override
        public void pause() {
            Log.i(LOG_TAG, "video pause");
            // Only a playing player saves its position, pauses and reports the pause event.
            if (player != null && player.isPlaying()) {
                videoInfo.setCurrentPosition(player.getCurrentPosition());
                player.pause();
                if (callBack != null) {
                    callBack.onEvent(CallBack.EVENT_PLAY_PAUSE, "video paused", videoInfo);
                }
            }
        }

        @Override
        public boolean isPlaying() {
            return player != null && player.isPlaying();
        }

        @Override
        public int getDuration() {

            return player == null ? 0 : player.getDuration();
        }

        @Override
        public int getCurrentPosition() {

            // Any exception from the call, including one from a null player, yields 0.
            int pos = 0;
            try {
                pos = player.getCurrentPosition();
            } catch (Exception e) {
            }
            return pos;
        }

        // Seeking and pausing are offered to the controller unconditionally.
        @Override
        public boolean canSeekForward() {

            return true;
        }

        @Override
        public boolean canSeekBackward() {

            return true;
        }

        @Override
        public boolean canPause() {

            return true;
        }

        @Override
        public int getBufferPercentage() {
            // Value as last reported by onBufferingUpdate; play does not reset it when a new
            // player starts.
            return bufferPercent;
        }

        // Full-screen toggling is off: the state is false, the toggle does nothing and
        // enableToggleFullScreen returns false.
        @Override
        public boolean isFullScreen() {
            return false;
        }

        @Override
        public void toggleFullScreen() {

        }

        @Override
        public boolean enableToggleFullScreen() {
            return false;
        }

		@Override
		public boolean isLoading() {
			 
			return isloading;
		}
    };

    /**
     * List adapter over videoInfo's stream names; item ids are the positions, which the click
     * listener passes to switchStream as stream indexes.
     */
    class StreamSelectAdapter extends BaseAdapter {

        private LayoutInflater layoutInflater;

        public StreamSelectAdapter(Context context) {
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return videoInfo.getStreamNames().length;
        }

        @Override
        public Object getItem(int position) {
            return videoInfo.getStreamNames()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Only new rows are inflated and get their TextView cached in a ViewHolder tag;
            // recycled rows reuse the cached view.
            if (convertView == null) {
                convertView = layoutInflater.inflate(PlayerUtils.getResourceIdByName("layout",
                        "qcloud_player_select_streams_list_item"), null);
                holder = new ViewHolder();
                holder.streamName = convertView
                        .findViewById(PlayerUtils.getResourceIdByName("id", "qcloud_player_stream_name"));

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            String streamName = (String)getItem(position);
            holder.streamName.setText(streamName);

            // The current stream is drawn in the playing colour and every other row in the normal
            // colour; both branches set it because a recycled row keeps the colour from its last
            // use.
            if (position == videoInfo.getCurrentStream()) {
                holder.streamName.setTextColor(VideoPlayerActivity.this.getResources().getColor(
                        PlayerUtils.getResourceIdByName("color", "qcloud_player_stream_name_playing")));
            } else {
                holder.streamName.setTextColor(VideoPlayerActivity.this.getResources().getColor(
                        PlayerUtils.getResourceIdByName("color", "qcloud_player_stream_name_normal")));
            }

            return convertView;
        }

        class ViewHolder {
            public TextView streamName;
        }
    }

}

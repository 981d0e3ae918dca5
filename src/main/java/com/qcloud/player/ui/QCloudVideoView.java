/*
 * Embeds a video player in a layout. The view inflates its own controls, starts playback when its
 * surface is created and releases the player when the surface is destroyed. play builds a
 * MediaPlayer for the current stream URL, prepares it asynchronously and arms a load time-out; the
 * prepared and size listeners then start it and seek back to the saved position. The VideoInfo
 * held here is the shared state: pausing, surface loss and stream switching write the position
 * into it, and the stream list and controller read stream names from it. Touches toggle the
 * overlay, and key presses drive volume, pause and ten-second seeks.
 */
package com.qcloud.player.ui;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.qcloud.player.CallBack;
import com.qcloud.player.PlayerConfig;
import com.qcloud.player.PlayerUtils;
import com.qcloud.player.VideoInfo;

import java.io.IOException;

/**
 * Holds at most one MediaPlayer at a time in player. It is null before the surface exists and
 * after stopPlayback, and it stays null when play returns early for lack of network. setVideoInfo
 * has to come before the surface is created, since play reads the stream URL from videoInfo.
 */
public class QCloudVideoView extends FrameLayout {

    private static final String LOG_TAG = "QCloudVideoView";

    /**
     * Milliseconds to wait after prepareAsync before the loading text becomes the time-out text;
     * 30000 ms is thirty seconds.
     */
    private static final int LOAD_TIME_LIMIT = 30000;

    /**
     * What code of the delayed message that play posts and onPrepared removes.
     */
    private static final int MSG_LOAD_TIME_OUT = 1;

    private Context context;

    private MediaPlayer player;

    private ImageView actionButton;

    private View titleBar;

    private View streamSelectView;

    private ListView streamSelectListView;

    private SeekBar volumeController;

    private SeekBar brightnessController;

    private View brightnessControllerContainer;

    private View settingView;

    private SurfaceView videoSurface;

    private FrameLayout videoSurfaceContainer;

    private Activity outActivity;

    private View rootView;

    private VideoControllerView controller;

    private StreamSelectAdapter streamSelectAdapter;

    private TextView loadingView;

    /**
     * Video size in pixels as reported by the player. Both stay 0 until onVideoSizeChanged runs,
     * and while either is 0 onMeasure does not fit the view to the video's aspect ratio.
     */
    private int mVideoWidth;

    private int mVideoHeight;

    /**
     * Set when a nonzero video size arrives. Together with mediaPlayerIsPrepared it decides which
     * of the two listeners performs the resume seek, because the prepare and size callbacks can
     * arrive in either order.
     */
    private boolean videoSizeIsSet = false;

    private boolean isFullscreen;

    /**
     * Cleared at each play and set in onPrepared.
     */
    private boolean mediaPlayerIsPrepared = false;

    /**
     * Whether the last touch showed the controller and title bar; the next ACTION_DOWN flips it.
     */
    private boolean isShowingView = false;

    private OnToggleFullscreenListener onToggleFullscreenListener;

    private VideoInfo videoInfo; // 当前视频信息包括视频源、当前播放位置、当前选择清晰度

    /**
     * True from play until onPrepared, and reported to the controller through isLoading.
     */
    private boolean isloading = false;

    /**
     * Last known music-stream volume, in the 0 to getStreamMaxVolume range that the volume seek
     * bar also uses.
     */
    private int currentVolume;

    /**
     * Latest buffering percent from the player, handed to the controller through
     * getBufferPercentage.
     */
    private int bufferPercent;

    /**
     * Brightness bar range: progress 1 to 100 maps to window brightness 0.01 to 1.0, and progress
     * 0 is clamped to 1, so the window never gets brightness 0.
     */
    private static final int BRIGHTNESS_MAX = 100;

    private static final int BRIGHTNESS_MIN = 1;

    /**
     * Only when this is true and an activity was given does moving the brightness bar change the
     * window.
     */
    private boolean enableBrightnessControll = false;

    private AudioManager audioManager;

    /**
     * Taken once from the PlayerConfig singleton in init. It may be null, so every event is sent
     * only after a null check.
     */
    private CallBack callBack;

    private SeekBar.OnSeekBarChangeListener onBrightnessControllerChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (enableBrightnessControll && outActivity != null) {
                WindowManager.LayoutParams layout = outActivity.getWindow().getAttributes();
                // Multiplying by 1.0f first makes the division floating point. Progress 50 gives
                // 50 * 1.0f / 100 = 0.5, and progress 0 is raised to 1, giving 0.01.
                layout.screenBrightness = (progress < BRIGHTNESS_MIN ? BRIGHTNESS_MIN : progress) * 1.0f
                        / BRIGHTNESS_MAX;
                // The edited attributes only take effect once they are set back on the window.
                outActivity.getWindow().setAttributes(layout);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    private SeekBar.OnSeekBarChangeListener onVolumeControllerChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            currentVolume = seekBar.getProgress();
            // Applies the bar value directly as the music stream volume. Flags 0 mean no system
            // volume panel and no sound. This also runs when progress is set from code, and then
            // writes back the value just read.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * The controller is hidden first, so only the stream list shows.
     */
    private OnClickListener onStreamSelectButtonClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            controller.hide();
            showStreamSelectView();
        }
    };

    /**
     * Ties the player's lifetime to the surface. Playback can only start once a holder exists for
     * setDisplay, and the player is released when the surface goes away.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Each creation of the surface, including one after it was destroyed, builds a new
            // player that resumes from the position stored in videoInfo.
            play(holder);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // after we return from this we can't use the surface any more
            // A paused or still loading player is released too; only a playing one saves its
            // position.
            if (player != null && player.isPlaying()) {
                videoInfo.setCurrentPosition(player.getCurrentPosition());
            }
            stopPlayback();
        }
    };

    /**
     * Both shorter constructors chain here, so init runs once per view.
     */
    public QCloudVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    public QCloudVideoView(Context context) {
        this(context, null);
    }

    public QCloudVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the player layout into this frame and wires every control. It reads the system
     * volume and brightness once to seed the two seek bars.
     */
    private void init(Context ctx) {
        context = ctx;
        isFullscreen = false;
        mVideoHeight = 0;
        mVideoWidth = 0;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent and added below with MATCH_PARENT, so that onMeasure can later
        // resize rootView through its layout params.
        rootView = inflater.inflate(PlayerUtils.getResourceIdByName("layout", "qcloud_player_video_view"), null);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        this.addView(rootView, layoutParams);

        videoSurfaceContainer = findViewById(PlayerUtils.getResourceIdByName("id",
                "qcloud_player_video_surface_container"));
        videoSurface = findViewById(PlayerUtils.getResourceIdByName("id",
                "qcloud_player_video_surface"));
        SurfaceHolder videoHolder = videoSurface.getHolder();
        // Playback starts from this callback and not from init, because the surface does not exist
        // yet.
        videoHolder.addCallback(surfaceCallback);

        // The controller is created detached; it gets its player control and its anchor only in
        // onPrepared.
        controller = new VideoControllerView(context);
        controller.setStreamSelectListener(onStreamSelectButtonClickListener);

        streamSelectView = findViewById(PlayerUtils.getResourceIdByName("id",
                "qcloud_player_select_stream_container"));
        streamSelectListView = streamSelectView.findViewById(PlayerUtils.getResourceIdByName("id",
                "qcloud_player_select_streams_list"));
        // The adapter reads stream names from videoInfo each time it is asked, so it can be
        // created before setVideoInfo.
        streamSelectAdapter = new StreamSelectAdapter(context);
        streamSelectListView.setAdapter(streamSelectAdapter);
        streamSelectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list closes before switching. switchStream ignores a tap on the stream that
                // is already playing.
                hideStreamSelectView();
                switchStream(position);
            }
        });

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeController = findViewById(PlayerUtils.getResourceIdByName("id",
                "qcloud_player_volume_controller"));
        // The bar's range matches the music stream's volume steps, so each progress value is a
        // volume index.
        volumeController.setMax(maxVolume);
        // Syncs the bar to the current system volume before the listener is attached, so this
        // setProgress does not write the volume back.
        updateVolumeController();
        volumeController.setOnSeekBarChangeListener(onVolumeControllerChangeListener);

        brightnessControllerContainer = findViewById(PlayerUtils.getResourceIdByName("id",
                "qcloud_player_brightness_controller_container"));
        // Hidden until setEnableBrightnessControll turns it on.
        brightnessControllerContainer.setVisibility(GONE);
        brightnessController = findViewById(PlayerUtils.getResourceIdByName("id",
                "qcloud_player_brightness_controller"));
        brightnessController.setMax(BRIGHTNESS_MAX);
        // Fallback for when the setting is missing: 0.01 maps to progress 1, the lowest value the
        // listener applies.
        float brightness = 0.01f;
        try {
            // The system setting runs from 0 to 255. For example, 128 becomes 128 / 255 ≈ 0.502,
            // and that gives progress (int) 50.2 = 50 below.
            brightness = 1.0F * Settings.System.getInt(
                    context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS) / 255;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        brightnessController.setProgress((int) (brightness * BRIGHTNESS_MAX));
        // The listener is attached after setProgress, so seeding the bar does not touch the
        // window.
        brightnessController.setOnSeekBarChangeListener(onBrightnessControllerChangeListener);

        titleBar = findViewById(PlayerUtils.getResourceIdByName("id", "qcloud_player_title_bar"));
        settingView = findViewById(PlayerUtils.getResourceIdByName("id", "qcloud_player_settings_container"));
        actionButton = findViewById(PlayerUtils.getResourceIdByName("id", "qcloud_player_action_btn"));
        // The settings button swaps the title bar for the settings panel; a touch that hides the
        // overlay also closes that panel.
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.hide();
                titleBar.setVisibility(GONE);
                settingView.setVisibility(VISIBLE);
            }
        });

        loadingView = findViewById(PlayerUtils.getResourceIdByName("id", "qcloud_player_loading"));

        callBack = PlayerConfig.getInstance().getCallBack();

        // Asks for focus so that onKeyDown can receive key events.
        requestFocus();
    }

    /**
     * Outside full screen, fits the video's aspect ratio inside the size the parent allows and
     * applies that size to rootView and the surface container. In full screen, rootView is set to
     * fill the parent instead.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isFullscreen == false) {
            // getDefaultSize returns the video size for an UNSPECIFIED spec, and the spec's size
            // for AT_MOST and EXACTLY.
            int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
            int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
            if (mVideoWidth > 0 && mVideoHeight > 0) {
                // Compares aspect ratios by cross-multiplying, which avoids fractions. A 1920x1080
                // video in a 1080x1080 box gives 1920*1080 > 1080*1080, so height becomes
                // 1080*1080/1920 = 607 and width stays 1080.
                if (mVideoWidth * height > mVideoHeight * width) {
                    height = mVideoHeight * width / mVideoWidth;
                } else if (mVideoWidth * height < mVideoHeight * width) {
                    width = mVideoWidth * height / mVideoHeight;
                }
                ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
                layoutParams.height = height;
                layoutParams.width = width;
                rootView.setLayoutParams(layoutParams);
                ViewGroup.LayoutParams lp = videoSurfaceContainer.getLayoutParams();
                lp.height = height;
                lp.width = width;
                videoSurfaceContainer.setLayoutParams(lp);
            }
            setMeasuredDimension(width, height);
        } else { // full screen
            ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
            layoutParams.height = LayoutParams.MATCH_PARENT;
            layoutParams.width = LayoutParams.MATCH_PARENT;
            rootView.setLayoutParams(layoutParams);
        }
        // FrameLayout's own measuring then measures the children using the layout params set
        // above.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Stores the info before validating it, so an invalid one still stays in place. On failure the
     * message goes to the log and to the callback, and the controller's stream name is left
     * unchanged.
     */
    public void setVideoInfo(VideoInfo videoInfo) {
        this.videoInfo = videoInfo;
        try {
            VideoInfo.validate(this.videoInfo);
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "Illegal video info : " + e.getMessage());
            if (callBack != null) {
                callBack.onEvent(CallBack.EVENT_PLAY_ERROR, e.getMessage(), this.videoInfo);
            }
            return;
        }

        controller.setCurrentStreamName(this.videoInfo.getDefaultStreamName());
    }

    /**
     * The activity is kept for its window, which the brightness listener edits. Passing false
     * hides the bar and stops the listener from writing, and the window keeps the last brightness
     * it was given.
     */
    public void setEnableBrightnessControll(Activity activity, boolean enableBrightnessControll) {
        this.outActivity = activity;
        this.enableBrightnessControll = enableBrightnessControll;
        if (enableBrightnessControll) {
            brightnessControllerContainer.setVisibility(VISIBLE);
        } else {
            brightnessControllerContainer.setVisibility(GONE);
        }
    }

    /**
     * Starts a fresh load of videoInfo's current stream into a new MediaPlayer shown on the given
     * holder. The results arrive later through the listeners below.
     */
    private void play(SurfaceHolder holder) {

        // Without a network, this only shows a toast and leaves player untouched. Nothing then
        // plays until the surface is recreated or another stream is chosen.
        if (PlayerUtils.isNetworkAvailable() == false) {
            Toast toast = Toast.makeText(
                    context,
                    PlayerUtils.getResourceIdByName("string", "qcloud_player_network_connection_failed"),
                    Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        loadingView.setText(PlayerUtils.getResourceIdByName("string", "qcloud_player_dialog_video_loading"));
        loadingView.setVisibility(View.VISIBLE);

        // Reset so that the resume seek waits for both the new prepare callback and the new size
        // callback.
        videoSizeIsSet = false;
        mediaPlayerIsPrepared = false;
        isloading = true;

        player = new MediaPlayer();
        // The music stream type matches the stream that the volume bar and the volume keys adjust.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            player.setDataSource(context, Uri.parse(videoInfo.getCurrentStreamUrl()));
        } catch (IOException e) {
            e.printStackTrace();
            // Reports a bad data source through the same error listener as runtime errors, then
            // releases the half-built player.
            onErrorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            stopPlayback();
            return;
        }

        // The listeners are set before prepareAsync, so that none of the callbacks can fire
        // unobserved.
        player.setOnPreparedListener(onPreparedListener);
        player.setOnVideoSizeChangedListener(onVideoSizeChangedListener);
        player.setOnBufferingUpdateListener(onBufferingUpdateListener);
        player.setOnErrorListener(onErrorListener);
        player.setOnCompletionListener(onCompletionListener);
        player.setOnInfoListener(onInfoListener);
        player.setDisplay(holder);

        // prepareAsync returns at once and onPrepared fires when the player is ready. The time-out
        // message is removed only in onPrepared.
        player.prepareAsync();
        handler.sendEmptyMessageDelayed(MSG_LOAD_TIME_OUT, LOAD_TIME_LIMIT);
    }

    /**
     * Stops the player if it is playing, releases it and leaves player null; with player already
     * null it does nothing.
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

    private void updateCurrentVolume() {
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Used in init and after the hardware volume keys, so that the bar follows volume changes made
     * outside it.
     */
    private void updateVolumeController() {
        updateCurrentVolume();
        if (volumeController != null) {
            volumeController.setProgress(currentVolume);
        }
    }

    private void switchStream(int currentStream) {
        // The index comes from the list tap. An out-of-range index, or the stream already current,
        // changes nothing.
        if (currentStream < 0 || currentStream >= videoInfo.getStreamUrls().length
                || currentStream == videoInfo.getCurrentStream()) { // invalid stream
            return;
        }
        videoInfo.setCurrentStream(currentStream);
        // The position is read before stopPlayback releases the player, because afterwards player
        // is null and the position would be lost; play then resumes this position on the new
        // stream once it is prepared and sized. With no player the position saved last is kept.
        if (player != null) {
            videoInfo.setCurrentPosition(player.getCurrentPosition());
        }
        controller.setCurrentStreamName(videoInfo.getStreamNames()[currentStream]);
        // The refresh recolours the rows, so the newly chosen stream shows in the playing colour.
        streamSelectAdapter.notifyDataSetChanged();
        stopPlayback();
        // A new player is loaded on the existing surface, which is not recreated, so
        // surfaceCreated plays no part here.
        play(videoSurface.getHolder());
    }

    /**
     * Shows the stream list in place of the title bar.
     */
    private void showStreamSelectView() {
        streamSelectView.setVisibility(VISIBLE);
        titleBar.setVisibility(GONE);
    }

    private void hideStreamSelectView() {
        streamSelectView.setVisibility(GONE);
    }

    /**
     * Runs once the new player can play. It clears the loading state and the time-out, attaches
     * the controller and starts playback. It seeks to the saved position only if the size callback
     * has already arrived; otherwise onVideoSizeChanged does that seek.
     */
    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            Log.d(LOG_TAG, "onPrepared is called");
            loadingView.setVisibility(View.GONE);
            handler.removeMessages(MSG_LOAD_TIME_OUT);
            mediaPlayerIsPrepared = true;
            isloading = false;

            // The controller gets its control interface and its anchor only now, after the player
            // is prepared.
            controller.setMediaPlayer(mediaPlayerControl);
            controller.setAnchorView((RelativeLayout) rootView);
            player.start();
            if (videoSizeIsSet) {
                player.seekTo(videoInfo.getCurrentPosition());
            }
            if (callBack != null) {
                callBack.onEvent(CallBack.EVENT_PLAY_START, "video start", videoInfo);
            }
        }
    };

    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            // At the end the player is rewound to 0 but not restarted, so it rests at the start
            // until started again.
            mp.seekTo(0);
        }
    };

    private MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            Log.d(LOG_TAG, "onVideoSizeChanged called");
            // The size is stored even when zero; onMeasure only uses it when both values are
            // positive.
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();

            // Whichever of the two callbacks comes second does the resume seek. If the size
            // arrives first, onPrepared seeks; if it arrives after prepare, the seek happens here.
            if (width != 0 && height != 0) {
                videoSizeIsSet = true;

                if (mediaPlayerIsPrepared) {
                    player.seekTo(videoInfo.getCurrentPosition());
                }

            } else {
                Log.d(LOG_TAG, "invalid video width(" + width + ") or height(" + height + ")");
            }
        }
    };

    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            bufferPercent = percent;
        }
    };
    
    /**
     * Turns the what and extra codes into names for the log and the callback, and names unknown
     * codes "!". Returning true marks the error handled, so MediaPlayer does not also call
     * onCompletion.
     */
    private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
        
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            String whatHint;
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    whatHint = "MEDIA_ERROR_SERVER_DIED";
                    break;
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    whatHint = "MEDIA_ERROR_UNKNOWN";
                    break;
                default:
                    whatHint = "!";
            }
            String extraHint;
            switch (extra) {
                case MediaPlayer.MEDIA_ERROR_IO:
                    extraHint = "MEDIA_ERROR_IO";
                    break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    extraHint = "MEDIA_ERROR_MALFORMED";
                    break;
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    extraHint = "MEDIA_ERROR_TIMED_OUT";
                    break;
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    extraHint = "MEDIA_ERROR_UNSUPPORTED";
                    break;
                default:
                    extraHint = "!";
            }
            // %#x prints hex with a 0x prefix. For example, what 1 with extra -1004 gives
            // "what:0x1,MEDIA_ERROR_UNKNOWN extra:0xfffffc14,MEDIA_ERROR_IO".
            String msg = String.format("what:%#x,%s extra:%#x,%s", what, whatHint, extra, extraHint);
            Log.e(LOG_TAG, "onErrorListener " + msg);
            if (callBack != null) {
                callBack.onEvent(CallBack.EVENT_PLAY_ERROR, msg, videoInfo);
            }
            return true;
        }
    };
    
    private MediaPlayer.OnInfoListener onInfoListener = new MediaPlayer.OnInfoListener() {
        
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            // Returning false reports the info as not handled.
            return false;
        }
    };

    /**
     * Bridge through which the controller reads and drives playback. Most methods check player for
     * null, because player is null before play and after stopPlayback.
     */
    private VideoControllerView.MediaPlayerControl mediaPlayerControl = new VideoControllerView.MediaPlayerControl() {

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        @Override
        public int getBufferPercentage() {
            return bufferPercent;
        }

        @Override
        public int getCurrentPosition() {
            int position = 0;
            // A catch in place of a null check: a null player and a player in an illegal state
            // both yield 0.
            try {
                position = player.getCurrentPosition();
            } catch (Exception e) {
                position = 0;
            }
            return position;
        }

        @Override
        public int getDuration() {
            if (player == null)
                return 0;
            return player.getDuration();
        }

        @Override
        public boolean isPlaying() {
            if (player == null)
                return false;
            return player.isPlaying();
        }

        @Override
        public void pause() {
            Log.i(LOG_TAG, "video pause");
            if (player == null)
                return;
            if (player.isPlaying()) {
                // The position is saved before pausing, so a later surface loss or stream switch
                // resumes from here. Pausing a player that is not playing does nothing and sends
                // no event.
                videoInfo.setCurrentPosition(player.getCurrentPosition());
                player.pause();
                if (callBack != null) {
                    callBack.onEvent(CallBack.EVENT_PLAY_PAUSE, "video paused", videoInfo);
                }
            }
        }

        @Override
        public void seekTo(int position) {
            if (player != null)
                player.seekTo(position);
        }

        @Override
        public void start() {
            if (player == null)
                return;
            // The resume event is sent before start, even when the player is already playing.
            if (callBack != null) {
                callBack.onEvent(CallBack.EVENT_PLAY_RESUME, "video resumed", videoInfo);
            }
            player.start();
        }

        @Override
        public boolean isFullScreen() {
            return isFullscreen;
        }

        @Override
        public void toggleFullScreen() {
            // Only flips the flag and notifies the listener; no layout changes here, and onMeasure
            // reads the flag on its next pass.
            if (isFullscreen) {
                isFullscreen = false;
            } else {
                isFullscreen = true;
            }
            if (onToggleFullscreenListener != null) {
                onToggleFullscreenListener.onToggleFullscreen(isFullscreen);
            }
        }

        @Override
        public boolean isLoading() {
            return isloading;
        }

        @Override
        public boolean enableToggleFullScreen() {
            return true;
        }

    };

    /**
     * Each ACTION_DOWN toggles the overlay. Hiding closes the controller, title bar, stream list
     * and settings; showing brings back only the controller and title bar. Returning false means
     * the rest of the gesture is not delivered here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (isShowingView) { // hide view
                controller.hide();
                titleBar.setVisibility(GONE);
                streamSelectView.setVisibility(GONE);
                settingView.setVisibility(GONE);
                isShowingView = false;
            } else { // show view
                controller.show(0);
                titleBar.setVisibility(VISIBLE);
                isShowingView = true;
            }
        }
        return false;
    }

    /**
     * Volume keys change the system music volume and resync the bar. The select keys toggle
     * playback, and left and right seek ten seconds. Any other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        Log.d(LOG_TAG, "onKeyDown keyCode=" + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // The system volume panel shows and a tone plays; the seek bar is then resynced from
                // the actual stream volume.
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                updateVolumeController();
                return handled;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                updateVolumeController();
                return handled;
            // Center, Enter and play/pause act directly on the player, not through
            // mediaPlayerControl, so they send no pause or resume event and save no position.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                // With no player, the key breaks out to the default handling after the switch.
                if (player == null) {
                    break;
                }
                if (player.isPlaying()) {
                    player.pause();
                    if (controller != null) {
                        controller.show();
                    }
                    return handled;
                } else {
                    player.start();
                    if (controller != null) {
                        controller.hide();
                    }
                    return handled;
                }
            }
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                if (player == null) {
                    break;
                }
                int pos = player.getCurrentPosition();
                // For example, at 25000 ms this seeks to 15000 ms.
                pos -= 10000; // milliseconds
                player.seekTo(pos);
                return handled;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                if (player == null) {
                    break;
                }
                int pos = player.getCurrentPosition();
                // For example, at 25000 ms this seeks to 35000 ms.
                pos += 10000; // milliseconds
                player.seekTo(pos);
                return handled;
            }
            default:
                return super.onKeyDown(keyCode, event);
        }
        // Reached only through the break cases, where player is null.
        handled = super.onKeyDown(keyCode, event);
        return handled;
    }

    /**
     * Lists the stream names from videoInfo, with one row per name.
     */
    class StreamSelectAdapter extends BaseAdapter {

        private LayoutInflater layoutInflater;

        public StreamSelectAdapter(Context context) {
            this.layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // With no info set, the list is empty.
            return videoInfo == null ? 0 : videoInfo.getStreamNames().length;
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
            if (convertView == null) {
                // Rows are inflated once and then reused; the ViewHolder tag avoids a findViewById
                // on each reuse.
                convertView = layoutInflater.inflate(PlayerUtils.getResourceIdByName("layout",
                        "qcloud_player_select_streams_list_item"), null);
                holder = new ViewHolder();
                holder.streamName = convertView.findViewById(PlayerUtils.getResourceIdByName("id",
                        "qcloud_player_stream_name"));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String streamName = (String) getItem(position);
            holder.streamName.setText(streamName);

            // Both branches set a colour, because a reused row still carries the colour from its
            // last position.
            if (position == videoInfo.getCurrentStream()) {
                holder.streamName.setTextColor(getResources().getColor(
                        PlayerUtils.getResourceIdByName("color", "qcloud_player_stream_name_playing")));
            } else {
                holder.streamName.setTextColor(getResources().getColor(
                        PlayerUtils.getResourceIdByName("color", "qcloud_player_stream_name_normal")));
            }

            return convertView;
        }

        class ViewHolder {
            public TextView streamName;
        }

    }

    /**
     * Handles messages on the thread that created the view. The time-out only changes the loading
     * text and does not stop the load.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_TIME_OUT: {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.VISIBLE);
                        loadingView.setText(PlayerUtils.getResourceIdByName("string",
                                "qcloud_player_video_load_time_out"));
                    }
                    break;
                }
                default:
            }
        }
    };

    /**
     * Holds a single listener: setting a new one replaces the old one, and null turns notification
     * off.
     */
    public void setOnToggleFullscreenListener(OnToggleFullscreenListener onToggleFullscreenListener) {
        this.onToggleFullscreenListener = onToggleFullscreenListener;
    }

    /**
     * Receives the new full-screen state after each toggle.
     */
    public interface OnToggleFullscreenListener {
        public void onToggleFullscreen(boolean isFullscreen);
    }

}

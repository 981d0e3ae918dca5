/*
 * Builds the control bar from layout, id and drawable resources looked up by name, and drives a
 * MediaPlayerControl supplied by the screen. show attaches the view to the anchor, refreshes the
 * buttons, starts a self-repeating SHOW_PROGRESS message that updates the seek bar and times, and
 * schedules FADE_OUT. hide detaches the view and cancels both messages. setMediaPlayer and
 * setAnchorView must be called before show does anything, and the pause and fullscreen clicks
 * expect a player to be set.
 */
package com.qcloud.player.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qcloud.player.PlayerUtils;

/**
 * The playback controls that the player screens show along the bottom of their anchor view.
 */
public class VideoControllerView extends FrameLayout {

    /**
     * Milliseconds the controller stays up after show() or a button press before FADE_OUT hides
     * it.
     */
    private static final int DEFAULT_TIMEOUT = 3000;

    private static final int FADE_OUT = 1;

    private static final int SHOW_PROGRESS = 2;

    private MediaPlayerControl player;

    private ViewGroup anchor;

    private boolean showing;

    /**
     * True while the user holds the seek bar; setProgress then leaves the bar alone so the
     * periodic update does not fight the drag.
     */
    private boolean dragging;

    private ImageButton pauseButton;

    private ImageButton fullscreenButton;

    private SeekBar progress;

    private TextView currentTime;

    private TextView endTime;

    private TextView streamSelectButton;

    private SeekBar.OnSeekBarChangeListener onSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // show(0) cancels any pending fade so the bar stays visible for the whole drag; the
            // stop handler restores the 3000 ms timeout.
            show(0);
            dragging = true;
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (player == null || !fromUser) {
                return;
            }
            // The bar runs 0..1000 over the whole duration.
            int position = (int) ((long) player.getDuration() * progress / 1000L);
            // Example: duration 60000 and progress 500 give 60000*500/1000 = 30000 ms. The long
            // cast keeps duration*progress from overflowing int. Changes not made by the user,
            // such as those from setProgress, never seek.
            player.seekTo(position);
            currentTime.setText(stringForTime(position));
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            dragging = false;
            show(DEFAULT_TIMEOUT);
        }
    };

    public VideoControllerView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(
                PlayerUtils.getResourceIdByName("layout", "qcloud_player_media_controller"), this, true);

        pauseButton = findViewById(PlayerUtils.getResourceIdByName("id", "qcloud_player_pause_btn"));
        pauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.start();
                }
                show(DEFAULT_TIMEOUT);
            }
        });
        fullscreenButton = findViewById(PlayerUtils.getResourceIdByName("id",
                "qcloud_player_full_screen_btn"));
        fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                player.toggleFullScreen();
                show(DEFAULT_TIMEOUT);
            }
        });
        progress = findViewById(PlayerUtils.getResourceIdByName("id",
                "qcloud_player_mediacontroller_progress"));
        // The bar uses a fixed 0..1000 scale rather than the duration, so setProgress and the seek
        // listener both convert between milliseconds and thousandths.
        progress.setMax(1000);
        progress.setOnSeekBarChangeListener(onSeekListener);
        currentTime = findViewById(PlayerUtils.getResourceIdByName("id", "qcloud_player_time_current"));
        endTime = findViewById(PlayerUtils.getResourceIdByName("id", "qcloud_player_duration"));
        streamSelectButton = findViewById(PlayerUtils.getResourceIdByName("id",
                "qcloud_player_select_streams_btn"));
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
    }

    public void setAnchorView(ViewGroup view) {
        anchor = view;
    }

    public void setStreamSelectListener(OnClickListener listener) {
        streamSelectButton.setOnClickListener(listener);
    }

    public void setCurrentStreamName(String name) {
        streamSelectButton.setText(name);
    }

    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /**
     * Shows the controller for timeout milliseconds; 0 keeps it shown until hide().
     */
    public void show(int timeout) {
        // Without an anchor or a player there is nothing to attach to or read from, so the call
        // does nothing.
        if (anchor == null || player == null) {
            return;
        }
        // The showing flag prevents adding the view to the anchor a second time when show is
        // called while it is already visible.
        if (!showing) {
            // The controller fills the anchor; its layout puts the bar at the bottom.
            anchor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            showing = true;
        }
        // While loading, both the pause button and the seek bar are disabled, whatever the player
        // says it can do.
        boolean enabled = !player.isLoading();
        pauseButton.setEnabled(enabled && player.canPause());
        progress.setEnabled(enabled && (player.canSeekBackward() || player.canSeekForward()));
        updatePausePlay();
        updateFullScreen();
        // Removing before sending keeps a single SHOW_PROGRESS loop alive; otherwise each show
        // would start another once-a-second chain.
        handler.removeMessages(SHOW_PROGRESS);
        handler.sendEmptyMessage(SHOW_PROGRESS);
        // Any earlier fade is cancelled so the new timeout counts from now; a timeout of 0 leaves
        // no fade scheduled.
        handler.removeMessages(FADE_OUT);
        if (timeout != 0) {
            handler.sendEmptyMessageDelayed(FADE_OUT, timeout);
        }
    }

    public void hide() {
        if (anchor == null || !showing) {
            return;
        }
        // Removing the messages stops the progress loop from updating a detached view.
        anchor.removeView(this);
        handler.removeMessages(SHOW_PROGRESS);
        handler.removeMessages(FADE_OUT);
        showing = false;
    }

    private void setProgress() {
        if (dragging) {
            return;
        }
        int position = player.getCurrentPosition();
        int duration = player.getDuration();
        // A zero or negative duration leaves the bar where it is instead of dividing by zero.
        // Example: position 30000 of 60000 gives 1000*30000/60000 = 500.
        if (duration > 0) {
            progress.setProgress((int) (1000L * position / duration));
        }
        // The buffer percentage, 0..100, times 10 maps onto the same 0..1000 scale; 40 percent
        // gives 400.
        progress.setSecondaryProgress(player.getBufferPercentage() * 10);
        currentTime.setText(stringForTime(position));
        endTime.setText(stringForTime(duration));
    }

    private void updatePausePlay() {
        pauseButton.setImageResource(PlayerUtils.getResourceIdByName("drawable",
                player.isPlaying() ? "qcloud_player_icon_media_pause" : "qcloud_player_icon_media_play"));
    }

    private void updateFullScreen() {
        if (!player.enableToggleFullScreen()) {
            fullscreenButton.setVisibility(GONE);
            return;
        }
        fullscreenButton.setVisibility(VISIBLE);
        fullscreenButton.setImageResource(PlayerUtils.getResourceIdByName("drawable",
                player.isFullScreen() ? "qcloud_player_icon_fullscreen_shrink"
                        : "qcloud_player_icon_fullscreen_stretch"));
    }

    /**
     * Drops the sub-second remainder. Example: 3725000 ms is 3725 s, which gives 1 hour, 2 minutes
     * and 5 seconds, so "1:02:05". Under an hour, 70000 ms gives "01:10".
     */
    static String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Uses the looper of the thread that creates the view, so hide and setProgress run on that
     * thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FADE_OUT:
                    hide();
                    break;
                case SHOW_PROGRESS:
                    // Follows the player about once a second while shown.
                    setProgress();
                    sendEmptyMessageDelayed(SHOW_PROGRESS, 1000);
                    break;
                default:
                    break;
            }
        }
    };

    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        boolean isFullScreen();

        void toggleFullScreen();

        boolean isLoading();

        boolean enableToggleFullScreen();
    }
}

/*
 * Drives the video screen through StartApp.openVideo, with ShadowMediaPlayer entries of 60000 ms
 * for each stream. It inspects the screen through its views, through private fields of
 * QCloudVideoView read by reflection, and through the VideoPlayer_OnEvent messages logged for the
 * Unity object "Screen". The Robolectric main looper is idled by hand, so playback time,
 * preparation delays, controller timeouts and the progress loop only advance when a test calls
 * idle. Each test starts from a freshly set-up BaseApplication.
 */
package com.lanrenia.jysq;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qcloud.player.VideoInfo;
import com.qcloud.player.ui.QCloudVideoView;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The video screen that BaseApplication.PlayerVideo opens. */
@RunWith(RobolectricTestRunner.class)
public class VideoViewActivityTest {

    private BaseApplication app;
    private VideoViewActivity activity;
    /**
     * The reflection helpers below read this view's player, videoInfo and controller fields by
     * name, so renaming those fields breaks these tests.
     */
    private QCloudVideoView view;

    @Before
    public void launch() {
        app = Robolectric.buildActivity(BaseApplication.class).setup().get();
    }

    /**
     * preparationDelay goes to the media entries; -1 means the streams never finish preparing.
     */
    private void open(int preparationDelay) {
        activity = StartApp.openVideo(app, "Screen", "77", preparationDelay).get();
        view = activity.findViewById(R.id.qcloud_video_view);
    }

    private void openAndPlay() {
        // 100 ms of preparation inside 1000 ms of idling leaves the video prepared and playing.
        open(100);
        idle(1000);
    }

    private static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private MediaPlayer player() {
        // Null when no player exists, for example after the surface is destroyed or when there is
        // no network.
        return ReflectionHelpers.getField(view, "player");
    }

    private VideoInfo info() {
        return ReflectionHelpers.getField(view, "videoInfo");
    }

    private View controller() {
        return ReflectionHelpers.getField(view, "controller");
    }

    private View find(int id) {
        return activity.findViewById(id);
    }

    private void tap() {
        // Sends only ACTION_DOWN; the tests count that as one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    private void key(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private static List<String> sent() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG)) {
            if (item.msg.startsWith("UnitySendMessage(Screen, VideoPlayer_OnEvent, ")) {
                // 46 is the length of the prefix "UnitySendMessage(Screen, VideoPlayer_OnEvent, ".
                // Dropping the final closing parenthesis leaves just the message text.
                messages.add(item.msg.substring(46, item.msg.length() - 1));
            }
        }
        return messages;
    }

    @Test
    public void surfaceLoadsUnderLoadingTextThenPlays() {
        open(100);
        TextView loading = (TextView) find(R.id.qcloud_player_loading);
        // Before preparation finishes, the loading text is visible and no start message has been
        // sent.
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(activity.getString(R.string.qcloud_player_dialog_video_loading), loading.getText().toString());
        assertFalse(sent().contains("video start"));

        idle(1000);
        assertEquals(View.GONE, loading.getVisibility());
        assertTrue(player().isPlaying());
        assertEquals(StartApp.DURATION, player().getDuration());
        assertTrue(sent().contains("video start"));
        // Idling past 30 s checks that the load time-out does not bring the text back once
        // playback has started.
        idle(30000);
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void noNetworkShowsToastAndNoPlayer() {
        // With no active network, isNetworkAvailable returns false, so opening should show the
        // toast and never create a player.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open(100);
        assertEquals(app.getString(R.string.qcloud_player_network_connection_failed), ShadowToast.getTextOfLatestToast());
        assertNull(player());
    }

    @Test
    public void loadTimeOutShowsText() {
        // -1 keeps the streams preparing forever. The text changes between 29 s and 31 s, so the
        // time-out falls in that window.
        open(-1);
        idle(29000);
        TextView loading = (TextView) find(R.id.qcloud_player_loading);
        assertEquals(activity.getString(R.string.qcloud_player_dialog_video_loading), loading.getText().toString());
        idle(2000);
        assertEquals(activity.getString(R.string.qcloud_player_video_load_time_out), loading.getText().toString());
    }

    @Test
    public void errorsReachTheCallback() {
        openAndPlay();
        // Expected messages give what and extra in hex plus their constant names. MEDIA_ERROR_IO,
        // -1004, shows as 0xfffffc14, and an extra with no name, such as 7, is shown with "!".
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 7);
        // An info with no URLs fails VideoInfo.validate, and its message is expected as the last
        // callback text.
        view.setVideoInfo(new VideoInfo("1", new String[] {"标清"}, new String[0], 0));

        List<String> sent = sent();
        assertTrue(sent.contains("what:0x1,MEDIA_ERROR_UNKNOWN extra:0xfffffc14,MEDIA_ERROR_IO"));
        assertTrue(sent.contains("what:0x64,MEDIA_ERROR_SERVER_DIED extra:0x7,!"));
        assertEquals("stream urls are empty", sent.get(sent.size() - 1));
    }

    @Test
    public void completionRewindsAndSurfaceLossSavesPosition() {
        openAndPlay();
        // Idling the full 60000 ms reaches the end; completion should stop playback and rewind to
        // 0.
        idle(StartApp.DURATION);
        assertFalse(player().isPlaying());
        assertEquals(0, player().getCurrentPosition());

        player().start();
        idle(5000);
        SurfaceView surface = (SurfaceView) find(R.id.qcloud_player_video_surface);
        // Destroying the surface should release the player and save its position: 5000 ms after
        // the restart from 0.
        StartApp.destroySurface(surface);
        assertNull(player());
        assertEquals(5000, info().getCurrentPosition());

        StartApp.createSurface(surface);
        MediaPlayer loading = player();
        // A player created for a new surface but destroyed before it prepares must end up released
        // in END state, with the saved position still 5000.
        StartApp.destroySurface(surface);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(loading).getState());
        assertEquals(5000, info().getCurrentPosition());
    }

    @Test
    public void streamSwitchWithoutPlayerOrSourceReportsAndKeepsRunning() {
        openAndPlay();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With the network gone, a stream switch should drop the player. The later clicks, taps
        // and pause button must not throw or report a resume while no player exists.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ListView list = (ListView) find(R.id.qcloud_player_select_streams_list);
        list.performItemClick(null, 1, 1);
        assertNull(player());
        list.performItemClick(null, 2, 2);
        tap();
        find(R.id.qcloud_player_pause_btn).performClick();
        assertFalse(sent().contains("video resumed"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // addException makes setting that URL throw; this should be reported with the same IO
        // error text and leave no player.
        ShadowMediaPlayer.addException(DataSource.toDataSource(info().getStreamUrls()[1]), new IOException("gone"));
        list.performItemClick(null, 1, 1);
        List<String> sent = sent();
        assertEquals("what:0x1,MEDIA_ERROR_UNKNOWN extra:0xfffffc14,MEDIA_ERROR_IO", sent.get(sent.size() - 1));
        assertNull(player());
    }

    @Test
    public void tapsToggleControllerAndOverlay() {
        openAndPlay();
        View titleBar = find(R.id.qcloud_player_title_bar);
        // Feeds 40 percent buffering directly, so the secondary progress reads 40*10 = 400 after
        // the next update.
        ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(view, "onBufferingUpdateListener")
                .onBufferingUpdate(player(), 40);
        tap();
        // Expects the controller to attach to the same parent as the surface container, which is
        // the anchor the view gives it.
        assertSame(view.findViewById(R.id.qcloud_player_video_surface_container).getParent(), controller().getParent());
        assertEquals(View.VISIBLE, titleBar.getVisibility());
        assertEquals("标清", ((TextView) find(R.id.qcloud_player_select_streams_btn)).getText().toString());
        idle(10000);
        assertEquals("01:00", ((TextView) find(R.id.qcloud_player_duration)).getText().toString());
        assertEquals("00:10", ((TextView) find(R.id.qcloud_player_time_current)).getText().toString());
        SeekBar bar = (SeekBar) find(R.id.qcloud_player_mediacontroller_progress);
        // 167 thousandths of 60000 ms is about 10 s, matching the current time shown.
        assertEquals(167, bar.getProgress());
        assertEquals(400, bar.getSecondaryProgress());

        // Opening the stream list should hide the controller and show the list. The next tap
        // closes every overlay, and a further tap brings the controller back.
        find(R.id.qcloud_player_select_streams_btn).performClick();
        assertNull(controller().getParent());
        assertEquals(View.VISIBLE, find(R.id.qcloud_player_select_stream_container).getVisibility());
        tap();
        assertEquals(View.GONE, titleBar.getVisibility());
        assertEquals(View.GONE, find(R.id.qcloud_player_select_stream_container).getVisibility());
        assertEquals(View.GONE, find(R.id.qcloud_player_settings_container).getVisibility());
        tap();
        assertTrue(controller().getParent() != null);
    }

    @Test
    public void controllerPausesResumesAndSeeks() {
        openAndPlay();
        tap();
        View pause = find(R.id.qcloud_player_pause_btn);
        pause.performClick();
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.qcloud_player_icon_media_play,
                shadowOf(((android.widget.ImageButton) pause).getDrawable()).getCreatedFromResId());
        pause.performClick();
        assertTrue(player().isPlaying());
        List<String> sent = sent();
        assertEquals("video resumed", sent.get(sent.size() - 1));
        // Pause and resume each report to Unity, in that order.
        assertEquals("video paused", sent.get(sent.size() - 2));

        SeekBar bar = (SeekBar) find(R.id.qcloud_player_mediacontroller_progress);
        // Progress 500 with fromUser true seeks to 60000*500/1000 = 30000 ms; idle(0) lets the
        // seek finish.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
        idle(0);
        assertEquals(30000, player().getCurrentPosition());
    }

    @Test
    public void fullscreenButtonFlipsFlagAndViewFitsVideo() {
        openAndPlay();
        List<Boolean> told = new ArrayList<>();
        view.setOnToggleFullscreenListener(told::add);
        tap();
        View button = find(R.id.qcloud_player_full_screen_btn);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        button.performClick();
        // The listener receives the new fullscreen state on each click, so two clicks give true,
        // then false.
        assertEquals(List.of(true, false), told);

        // Sets the shadow player's video size before firing the size listener with the same
        // 1280x720.
        ReflectionHelpers.setField(shadowOf(player()), "videoWidth", 1280);
        ReflectionHelpers.setField(shadowOf(player()), "videoHeight", 720);
        ReflectionHelpers.<MediaPlayer.OnVideoSizeChangedListener>getField(view, "onVideoSizeChangedListener")
                .onVideoSizeChanged(player(), 1280, 720);
        int exactly1080 = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY);
        view.measure(exactly1080, exactly1080);
        // A 1080 px wide view fits 16:9 video at 1080*720/1280 = 607.5, truncated to 607.
        assertEquals(1080, view.getChildAt(0).getLayoutParams().width);
        assertEquals(607, view.getChildAt(0).getLayoutParams().height);
        assertEquals(607, find(R.id.qcloud_player_video_surface_container).getLayoutParams().height);
    }

    @Test
    public void streamListSwitchesAtSamePosition() {
        openAndPlay();
        idle(4000);
        ListView list = (ListView) find(R.id.qcloud_player_select_streams_list);
        // Colour the list adapter uses for the playing stream's name.
        int playing = activity.getColor(R.color.qcloud_player_stream_name_playing);
        TextView first = (TextView) list.getAdapter().getView(0, null, list);
        TextView third = (TextView) list.getAdapter().getView(2, null, list);
        assertEquals("高清", third.getText().toString());
        assertEquals(playing, first.getCurrentTextColor());
        assertNotEquals(playing, third.getCurrentTextColor());

        MediaPlayer old = player();
        int position = old.getCurrentPosition();
        // Choosing the stream already playing keeps the same player. Choosing another builds a new
        // player on that URL, marks it current in the list and the controller, and keeps the
        // position.
        list.performItemClick(null, 0, 0);
        assertSame(old, player());
        list.performItemClick(null, 2, 2);
        assertNotSame(old, player());
        assertEquals(2, info().getCurrentStream());
        assertEquals(DataSource.toDataSource(info().getStreamUrls()[2]), shadowOf(player()).getDataSource());
        assertEquals(playing, ((TextView) list.getAdapter().getView(2, null, list)).getCurrentTextColor());
        assertEquals("高清", ((TextView) controller().findViewById(R.id.qcloud_player_select_streams_btn)).getText().toString());
        assertEquals(position, info().getCurrentPosition());
    }

    @Test
    public void volumeBrightnessAndSettingsPanel() {
        openAndPlay();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        SeekBar volume = (SeekBar) find(R.id.qcloud_player_volume_controller);
        volume.setProgress(3);
        // The volume bar's progress is the STREAM_MUSIC index, and each volume key moves both by
        // one step.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(4, volume.getProgress());
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(2, volume.getProgress());

        assertEquals(View.VISIBLE, find(R.id.qcloud_player_brightness_controller_container).getVisibility());
        SeekBar brightness = (SeekBar) find(R.id.qcloud_player_brightness_controller);
        brightness.setProgress(50);
        // Brightness progress maps to screenBrightness as progress/100, with 0 raised to 0.01.
        // Once brightness control is disabled, further changes to the bar leave the window alone.
        assertEquals(0.5f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        brightness.setProgress(0);
        assertEquals(0.01f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        view.setEnableBrightnessControll(activity, false);
        brightness.setProgress(80);
        assertEquals(0.01f, activity.getWindow().getAttributes().screenBrightness, 0.001f);

        tap();
        // The action button should hide the controller and title bar and show the settings panel.
        find(R.id.qcloud_player_action_btn).performClick();
        assertNull(controller().getParent());
        assertEquals(View.GONE, find(R.id.qcloud_player_title_bar).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.qcloud_player_settings_container).getVisibility());
    }

    @Test
    public void keysToggleAndSeek() {
        openAndPlay();
        idle(20000);
        // DPAD_CENTER toggles playback and shows the controller inside the view's container. The
        // controller is gone by 3500 ms, so the default 3000 ms timeout applies.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(player().isPlaying());
        assertSame(view, controller().getParent().getParent());
        idle(3500);
        assertNull(controller().getParent());
        key(KeyEvent.KEYCODE_ENTER);
        assertTrue(player().isPlaying());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player().isPlaying());
        int position = player().getCurrentPosition();
        // DPAD_RIGHT and DPAD_LEFT each seek 10000 ms, so one right and two lefts net minus 10000,
        // with idle(0) letting each seek complete. At about 20 s of playback, no step reaches the
        // start or the end.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        idle(0);
        assertEquals(position + 10000, player().getCurrentPosition());
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        idle(0);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        idle(0);
        assertEquals(position - 10000, player().getCurrentPosition());
    }
}

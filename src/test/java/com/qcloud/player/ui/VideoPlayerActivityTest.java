/*
 * Drives VideoPlayerActivity under Robolectric by launching it with a VideoInfo extra, creating
 * its video surface through StartApp and advancing the main looper by set amounts. Private fields
 * (player, videoInfo, controller) are read by reflection, so renaming them breaks these tests.
 * Every PlayerConfig callback is recorded as "evtid msg" in events, which lets tests check the
 * order of start, pause, resume, error and exit reports. Both URLs are registered with
 * ShadowMediaPlayer as 20000 ms clips with a 100 ms preparation delay, which fixes the timings the
 * tests rely on.
 */
package com.qcloud.player.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.lanrenia.jysq.R;
import com.lanrenia.jysq.StartApp;
import com.qcloud.player.CallBack;
import com.qcloud.player.PlayerConfig;
import com.qcloud.player.VideoInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The full-screen player activity. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    private static final String[] URLS = {"http://v/8_1.f20.mp4", "http://v/8_1.f0.mp4"};

    /**
     * Filled by the callback registered in setUp; JUnit builds a new test instance per test, so
     * each test starts empty.
     */
    private final List<String> events = new ArrayList<>();
    private ActivityController<VideoPlayerActivity> controller;
    private VideoPlayerActivity activity;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        PlayerConfig.init(app, "123456");
        PlayerConfig.getInstance().registerCallback((evtid, msg, info) -> events.add(evtid + " " + msg));
        for (String url : URLS) {
            // Without registered media info the shadow player has nothing to prepare for these
            // URLs.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(20000, 100));
        }
    }

    private void open(VideoInfo info) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class);
        // setup() runs the activity through create, start and resume, so any finish from bad info
        // has already happened.
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent.putExtra(VideoPlayerActivity.KEY_VIDEO_INFO, info));
        activity = controller.setup().get();
    }

    private void openAndPlay() {
        open(new VideoInfo("1", new String[] {"标清", "高清"}, URLS, 0));
        // Playback is checked only after the surface exists; the 1000 ms idle covers the 100 ms
        // preparation delay, so the player is running afterwards.
        StartApp.createSurface(activity.findViewById(R.id.qcloud_player_video_surface));
        idle(1000);
    }

    private static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private MediaPlayer player() {
        return ReflectionHelpers.getField(activity, "player");
    }

    private VideoInfo info() {
        return ReflectionHelpers.getField(activity, "videoInfo");
    }

    private View controllerView() {
        return ReflectionHelpers.getField(activity, "controller");
    }

    private void tap() {
        // An ACTION_UP at (10, 10) is the tap that shows the controller overlay, or hides the
        // settings panel when that is open.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void playsWithControllerAndLoops() {
        openAndPlay();
        assertTrue(player().isPlaying());
        assertEquals(CallBack.EVENT_PLAY_START + " video start", events.get(0));
        tap();
        // The controller is attached inside the surface container, and its full-screen button
        // stays hidden.
        assertSame(activity.findViewById(R.id.qcloud_player_video_surface_container), controllerView().getParent());
        assertEquals(View.GONE, controllerView().findViewById(R.id.qcloud_player_full_screen_btn).getVisibility());
        activity.findViewById(R.id.qcloud_player_pause_btn).performClick();
        assertFalse(player().isPlaying());
        activity.findViewById(R.id.qcloud_player_pause_btn).performClick();
        // events[0] is the start report, so pause and resume must land at indexes 1 and 2.
        assertEquals(List.of(CallBack.EVENT_PLAY_PAUSE + " video paused", CallBack.EVENT_PLAY_RESUME + " video resumed"),
                events.subList(1, 3));

        // 1000 ms already played plus 19000 and 500 carries the clock past the 20000 ms end; a
        // playing player below 1000 ms means it looped back to the start.
        idle(19000);
        idle(500);
        assertTrue(player().isPlaying());
        assertTrue(player().getCurrentPosition() < 1000);
    }

    @Test
    public void missingOrInvalidInfoReportsErrorAndCloses() {
        // A null extra reports an error and finishes without playing.
        open(null);
        assertTrue(activity.isFinishing());
        // One name for two URLs fails validation with the length message.
        open(new VideoInfo("1", new String[] {"标清"}, URLS, 0));
        assertTrue(activity.isFinishing());
        // Only this second activity is destroyed, so exactly one exit event follows the two
        // errors.
        controller.destroy();
        assertEquals(List.of(CallBack.EVENT_PLAY_ERROR + " video info is null",
                CallBack.EVENT_PLAY_ERROR + " stream names and urls differ in length",
                CallBack.EVENT_PLAY_EXIT + " player exit"), events);
    }

    @Test
    public void leavingSavesPositionAndBackCloses() {
        openAndPlay();
        idle(4000);
        // About 5000 ms in (1000 + 4000); pausing the activity must store this exact value in
        // videoInfo.
        int position = player().getCurrentPosition();
        controller.pause();
        assertFalse(player().isPlaying());
        assertEquals(position, info().getCurrentPosition());
        MediaPlayer paused = player();
        // Destroying the surface releases the paused player, moving it to END.
        StartApp.destroySurface(activity.findViewById(R.id.qcloud_player_video_surface));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(paused).getState());

        activity.findViewById(R.id.qcloud_player_back_text).performClick();
        assertTrue(activity.isFinishing());
        controller.stop().destroy();
        // After destroy the player field is cleared to null.
        assertNull(player());
        assertEquals(CallBack.EVENT_PLAY_EXIT + " player exit", events.get(events.size() - 1));
    }

    @Test
    public void streamSwitchWithoutPlayerOrSourceReportsAndKeepsRunning() {
        openAndPlay();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, choosing stream 1 leaves no player at all.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ListView list = activity.findViewById(R.id.qcloud_player_select_streams_list);
        list.performItemClick(null, 1, 1);
        assertNull(player());
        list.performItemClick(null, 0, 0);
        // Back on stream 0 with no player, the pause button must not produce a resume report.
        tap();
        activity.findViewById(R.id.qcloud_player_pause_btn).performClick();
        assertFalse(events.contains(CallBack.EVENT_PLAY_RESUME + " video resumed"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Network restored, but setting URLS[1] as the source throws IOException; the activity
        // reports it in the media-error format and drops the player.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URLS[1]), new IOException("gone"));
        list.performItemClick(null, 1, 1);
        assertEquals(CallBack.EVENT_PLAY_ERROR + " what:0x1,MEDIA_ERROR_UNKNOWN extra:0xfffffc14,MEDIA_ERROR_IO",
                events.get(events.size() - 1));
        assertNull(player());
    }

    @Test
    public void overlaySettingsVolumeAndBrightness() {
        openAndPlay();
        tap();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.qcloud_player_title_bar).getVisibility());
        // The action button detaches the controller, hides the title bar and shows the settings
        // panel.
        activity.findViewById(R.id.qcloud_player_action_btn).performClick();
        assertNull(controllerView().getParent());
        assertEquals(View.GONE, activity.findViewById(R.id.qcloud_player_title_bar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.qcloud_player_settings_container).getVisibility());

        SeekBar volume = activity.findViewById(R.id.qcloud_player_volume_controller);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Volume progress maps one-to-one onto the STREAM_MUSIC index, and a volume-down key moves
        // the bar with it: 6 becomes 5.
        volume.setProgress(6);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(5, volume.getProgress());
        ((SeekBar) activity.findViewById(R.id.qcloud_player_brightness_controller)).setProgress(30);
        assertEquals(0.3f, activity.getWindow().getAttributes().screenBrightness, 0.001f);

        tap();
        assertEquals(View.GONE, activity.findViewById(R.id.qcloud_player_settings_container).getVisibility());
    }

    @Test
    public void streamChoiceAndKeys() {
        openAndPlay();
        ListView list = activity.findViewById(R.id.qcloud_player_select_streams_list);
        // Choosing item 1 reloads the player with the second URL.
        list.performItemClick(null, 1, 1);
        assertEquals(DataSource.toDataSource(URLS[1]), shadowOf(player()).getDataSource());
        idle(1000);

        // Each key must be consumed and flip playback; starting from playing, the three flips
        // leave it paused, so the position holds still for the seek checks below.
        int[] toggles = {KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE};
        for (int key : toggles) {
            boolean playing = player().isPlaying();
            assertTrue(activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            assertEquals(!playing, player().isPlaying());
        }
        int position = player().getCurrentPosition();
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle(0);
        // DPAD_RIGHT seeks 10000 ms forward and DPAD_LEFT 10000 ms back; idle(0) runs the posted
        // work. From about 900 ms this stays inside the 20000 ms clip.
        assertEquals(position + 10000, player().getCurrentPosition());
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        idle(0);
        assertEquals(position, player().getCurrentPosition());
    }
}

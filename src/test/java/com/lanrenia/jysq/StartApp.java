package com.lanrenia.jysq;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.qcloud.player.VideoInfo;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * Does the host's part: launches BaseApplication, makes Unity's PlayerVideo call, opens the video
 * screen that it starts, lets it play, closes it and prints what reached the Unity stand-in.
 * Run with: mvn -B test -Dtest=StartApp -DfileId=ID [-DobjectName=NAME]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * The length in milliseconds that every registered stream reports.
     */
    static final int DURATION = 60000;

    @Test
    public void start() {
        // Defaults used when the system properties are not given.
        String objectName = System.getProperty("objectName", "VideoPlayer");
        String fileId = System.getProperty("fileId", "0");
        BaseApplication app = Robolectric.buildActivity(BaseApplication.class).setup().get();
        ActivityController<VideoViewActivity> video = openVideo(app, objectName, fileId, 100);
        // Five seconds of looper time, enough for preparation and some playback.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        video.get().finish();
        // Drives the rest of the lifecycle so the screen's teardown runs before the log is read.
        video.pause().stop().destroy();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG)) {
            // Only the messages sent to Unity objects are printed.
            if (item.msg.startsWith("UnitySendMessage")) {
                System.out.println(item.msg);
            }
        }
    }

    /**
     * Makes Unity's call and opens the screen it starts, with its streams playable after
     * preparationDelay ms (never when negative) and its surface created.
     */
    static ActivityController<VideoViewActivity> openVideo(BaseApplication app, String objectName, String fileId,
            int preparationDelay) {
        app.PlayerVideo(objectName, fileId);
        shadowOf(getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        VideoInfo info = intent.getParcelableExtra("key_video_info");
        // Every stream URL is registered, not only the first, so a stream switch later can also be
        // prepared. A negative delay leaves that stream never prepared.
        for (String url : info.getStreamUrls()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(DURATION, preparationDelay));
        }
        ActivityController<VideoViewActivity> video = Robolectric.buildActivity(VideoViewActivity.class, intent).setup();
        // The screen creates its player only once the surface exists, and nothing fires these
        // callbacks in the test on its own.
        createSurface((SurfaceView) video.get().findViewById(R.id.qcloud_player_video_surface));
        return video;
    }

    /** Fires the SurfaceHolder callbacks, as Android does when the window shows. */
    public static void createSurface(SurfaceView surface) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Every registered callback is called, in the order the holder lists them.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** Fires surfaceDestroyed, as Android does when the window goes away. */
    public static void destroySurface(SurfaceView surface) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
    }
}

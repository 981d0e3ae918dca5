/*
 * Robolectric tests of the BaseApplication activity that hosts Unity. Each test builds and sets up
 * the activity, then checks its effect on PlayerConfig, the window, the content view, toasts, and
 * the lines logged under UnityPlayer.LOG_TAG. unityLog collects those lines so the tests can
 * assert what reached Unity, including video events relayed through the PlayerConfig callback. The
 * video tests use StartApp.openVideo to drive the screen that PlayerVideo starts.
 */
package com.lanrenia.jysq;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.qcloud.player.CallBack;
import com.qcloud.player.PlayerConfig;
import com.qcloud.player.VideoInfo;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    /**
     * Returns the message text of every line logged under the Unity tag, in logging order.
     */
    private static List<String> unityLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG)) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void launchSetsUpPlayerAndShowsUnityFullscreen() {
        BaseApplication app = Robolectric.buildActivity(BaseApplication.class).setup().get();

        // Expects setup to have called PlayerConfig.init with the application context and
        // registered a callback; without these the player code would read a null context.
        assertSame(app.getApplicationContext(), PlayerConfig.getInstance().getContext());
        assertTrue(PlayerConfig.getInstance().getCallBack() != null);
        assertTrue(shadowOf(app.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertTrue(app.getWindow().hasFeature(android.view.Window.FEATURE_NO_TITLE));
        View content = ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        assertSame(app.mUnityPlayer, content);
        assertTrue(content.hasFocus());
        // Expects setup to show this toast, since the test build is debuggable.
        assertEquals("调试模式【开】", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lifecycleAndInputReachUnity() {
        ActivityController<BaseApplication> controller = Robolectric.buildActivity(BaseApplication.class).setup();
        BaseApplication app = controller.get();
        long now = SystemClock.uptimeMillis();
        app.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        app.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // This KeyEvent constructor builds an ACTION_MULTIPLE event carrying characters; the log
        // check below expects it to reach Unity.
        assertTrue(app.dispatchKeyEvent(new KeyEvent(now, "ab", 0, 0)));
        assertTrue(app.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertTrue(app.onGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0)));
        controller.configurationChange(new Configuration(app.getResources().getConfiguration()));
        controller.windowFocusChanged(false);
        controller.pause().resume().pause().stop().destroy();

        List<String> log = unityLog();
        String all = String.join("\n", log);
        // The two single key events, the multiple-character event, the touch and the generic
        // motion make five injectEvent lines. split yields one more piece than there are matches,
        // hence the minus one.
        assertEquals(5, all.split("injectEvent").length - 1);
        assertTrue(all.contains("action=ACTION_MULTIPLE"));
        assertTrue(all.contains("configurationChanged"));
        assertTrue(log.contains("windowFocusChanged false"));
        // The pause calls give two pause lines; setup's resume plus the explicit one give two
        // resume lines.
        assertEquals(2, log.stream().filter("pause"::equals).count());
        assertEquals(2, log.stream().filter("resume"::equals).count());
        // Expects destroy to log quit after every other Unity call.
        assertEquals("quit", log.get(log.size() - 1));
    }

    @Test
    public void debuggableChecks() {
        BaseApplication app = Robolectric.buildActivity(BaseApplication.class).setup().get();
        // The test build is debuggable, so both overloads report true for this package.
        assertTrue(BaseApplication.isApkDebugable(app));
        assertTrue(BaseApplication.isApkDebugable(app, app.getPackageName()));

        ShadowToast.reset();
        // For an unknown package the check fails and shows two toasts, the last with the text
        // below.
        assertFalse(BaseApplication.isApkDebugable(app, "com.example.unknown"));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("pkginfo == null", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playerVideoStartsVideoScreenWithThreeStreams() {
        BaseApplication app = Robolectric.buildActivity(BaseApplication.class).setup().get();
        app.PlayerVideo("Screen", "4242");
        // Idling runs anything PlayerVideo queued on the main looper before the started Intent is
        // read.
        shadowOf(getMainLooper()).idle();

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), intent.getComponent().getClassName());
        VideoInfo info = intent.getParcelableExtra("key_video_info");
        // Expects streams in this order, with URLs ending f20, f10 and f0 for the file id, and
        // stream 0 current.
        assertEquals("标清,手机,高清", String.join(",", info.getStreamNames()));
        assertTrue(info.getStreamUrls()[0].endsWith("_4242.f20.mp4"));
        assertTrue(info.getStreamUrls()[1].endsWith("_4242.f10.mp4"));
        assertTrue(info.getStreamUrls()[2].endsWith("_4242.f0.mp4"));
        assertEquals(0, info.getCurrentStream());
        assertEquals("Screen", VideoViewActivity.gameObjectName);
    }

    @Test
    public void playerEventsAndExitReachUnity() {
        BaseApplication app = Robolectric.buildActivity(BaseApplication.class).setup().get();
        // The streams prepare after 100 ms, so one second of idling is enough for playback to
        // start and report "video start".
        ActivityController<VideoViewActivity> video = StartApp.openVideo(app, "Screen", "4242", 100);
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Calling the registered callback directly checks that an error message is forwarded to
        // the Unity object under the game object name.
        PlayerConfig.getInstance().getCallBack().onEvent(CallBack.EVENT_PLAY_ERROR, "boom", null);
        video.get().finish();

        List<String> log = unityLog();
        assertTrue(log.contains("UnitySendMessage(Screen, VideoPlayer_OnEvent, video start)"));
        assertTrue(log.contains("UnitySendMessage(Screen, VideoPlayer_OnEvent, boom)"));
        // Finishing the video screen must send "player exit" as the last message.
        assertEquals("UnitySendMessage(Screen, VideoPlayer_OnEvent, player exit)", log.get(log.size() - 1));
    }
}

/*
 * Shows one video, full screen, in the cloud player view, using the VideoInfo passed in its
 * starting intent. When it finishes, it tells the Unity object named in the shared static field
 * that the player has exited.
 */
package com.lanrenia.jysq;

import android.app.Activity;
import android.os.Bundle;

import com.qcloud.player.VideoInfo;
import com.qcloud.player.ui.QCloudVideoView;
import com.unity3d.player.UnityPlayer;

public class VideoViewActivity extends Activity {
    private static final String KEY_VIDEO_INFO = "key_video_info";
    private static final String LOG_TAG = "VideoViewActivity";
    private QCloudVideoView videoView;
    private VideoInfo videoInfo;
    /**
     * BaseApplication.PlayerVideo sets this before starting the activity.
     */
    public static String gameObjectName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain R.id.qcloud_video_view, or findViewById returns null and the
        // next call throws.
        setContentView(R.layout.video_view_activity);
        videoView = findViewById(R.id.qcloud_video_view);
        videoView.setEnableBrightnessControll(this, true);
        videoInfo = getIntent().getParcelableExtra(KEY_VIDEO_INFO);
        // With no info in the intent, the view is left without a video.
        if (videoInfo != null) {
            videoView.setVideoInfo(videoInfo);
        }
    }
    @Override
    public void finish() {
    	// Every way the screen closes through finish sends this message before the activity ends.
    	UnityPlayer.UnitySendMessage(gameObjectName, "VideoPlayer_OnEvent", "player exit");
    	super.finish();
    }
    
}

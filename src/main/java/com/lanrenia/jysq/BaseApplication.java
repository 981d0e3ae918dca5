/*
 * Hosts a Unity player as the app's main screen and opens cloud video playback on request from the
 * Unity side. onCreate sets up crash reporting, push registration and the video player SDK, then
 * builds the UnityPlayer view, which every lifecycle and input callback below forwards to.
 * PlayerVideo records the Unity object name, in this class and in VideoViewActivity, and starts
 * that activity with a VideoInfo holding three stream URLs. Player events and the exit of the
 * video screen are both sent back to that object as "VideoPlayer_OnEvent" messages.
 */
package com.lanrenia.jysq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.qcloud.player.CallBack;
import com.qcloud.player.PlayerConfig;
import com.qcloud.player.VideoInfo;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;

public class BaseApplication extends Activity
{
	Context appContext = null;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		// The application context is shared by the crash reporter, the push manager and the debug
		// check below.
		appContext=getApplicationContext();
		
		CrashReport.initCrashReport(appContext, "YOUR_BUGLY_APP_ID", false);
		
		XGPushManager.registerPush(appContext); 
		
		//启动播放器
		PlayerConfig.init(getApplicationContext(), "123456");
		//注册播放器回调
		PlayerConfig.getInstance().registerCallback(callBack);

		// requestWindowFeature has to run before any content is set, so it comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		getWindow().setFormat(PixelFormat.RGBX_8888);
		mUnityPlayer = new UnityPlayer(this);
		// The "hide_status_bar" setting defaults to true, so the screen goes fullscreen unless the
		// setting says otherwise.
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true)) {
			setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();
		
		if(isApkDebugable(appContext))
			Toast.makeText(appContext, "调试模式【开】", Toast.LENGTH_LONG).show();
	}

	//判断是否是调试模式
	public static boolean isApkDebugable(Context context) {
	    try {
	        ApplicationInfo info= context.getApplicationInfo();
	        return (info.flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0;
	    } catch (Exception e) {
	    	Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
	    }
	    // Reached only after an exception, which is first shown as a toast.
	    return false;
	}
	//判断是否是调试模式
	public static boolean isApkDebugable(Context context,String pkgName)
	{
	    try {
	        PackageInfo pkginfo = context.getPackageManager().getPackageInfo(
	        		pkgName, PackageManager.GET_ACTIVITIES);
	        if (pkginfo != null) {
	            ApplicationInfo info=pkginfo.applicationInfo;
	            return ( (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 );
	        }
	    } catch (Exception e) {   
	    	Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
	    }
	    // Also reached after an exception, so that case shows two toasts before returning false.
	    Toast.makeText(context, "pkginfo == null", Toast.LENGTH_LONG).show();
	    return false;
	}
	
	@Override protected void onDestroy() {
		// The Unity player is shut down before the activity's own teardown.
		mUnityPlayer.quit();
		super.onDestroy();
	}

	@Override protected void onPause() {
		super.onPause();
		mUnityPlayer.pause();
	}

	@Override protected void onResume() {
		super.onResume();
		mUnityPlayer.resume();
	}

	@Override public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	@Override public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	@Override public boolean dispatchKeyEvent(KeyEvent event) {
		// Only ACTION_MULTIPLE events are injected here; single key events go through normal
		// dispatch to onKeyDown and onKeyUp, which also inject them.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.injectEvent(event);
		return super.dispatchKeyEvent(event);
	}

	@Override public boolean onKeyUp(int keyCode, KeyEvent event) { return mUnityPlayer.injectEvent(event); }
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) { return mUnityPlayer.injectEvent(event); }
	@Override public boolean onTouchEvent(MotionEvent event) { return mUnityPlayer.injectEvent(event); }
	@Override public boolean onGenericMotionEvent(MotionEvent event) { return mUnityPlayer.injectEvent(event); }
	
	private static final String KEY_VIDEO_INFO = "key_video_info";
	private static final String LOG_TAG = "MainActivity";
	private static final String[] STREAM_NAMES = {"标清", "手机", "高清"};
	private String fileid="";
	public void PlayerVideo(String objName, String _fileid){
		gameObjectName = objName;
		// The static copy lets VideoViewActivity report back to the same Unity object.
		VideoViewActivity.gameObjectName = objName;
		fileid = _fileid;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String videoUrl1 = "http://8731.vod.myqcloud.com/8731_"+fileid+".f20.mp4";
				String videoUrl2 = "http://8731.vod.myqcloud.com/8731_"+fileid+".f10.mp4";
				String videoUrl3 = "http://8731.vod.myqcloud.com/8731_"+fileid+".f0.mp4";
				// The URLs follow the order of STREAM_NAMES, so each label pairs with the URL at
				// the same index.
				String[] videoUrls = new String[] {videoUrl1,videoUrl2,videoUrl3};
				VideoInfo videoInfo = new VideoInfo("654321", STREAM_NAMES, videoUrls,0);
				try {
					VideoInfo.validate(videoInfo);    //确认videoInfo中的参数是否正确
				} catch (IllegalArgumentException e) {
					// A failed validation is only printed, and the video screen is still started
					// with this info.
					e.printStackTrace();
				}
				Intent intent=new Intent(BaseApplication.this, VideoViewActivity.class);
				// The key must equal VideoViewActivity.KEY_VIDEO_INFO for the player screen to
				// find the info.
				intent.putExtra(KEY_VIDEO_INFO, videoInfo);
				startActivity(intent);
	        }});
	}

	private CallBack callBack = new CallBack() {
		@Override
		public void onEvent(int evtid,String msg, VideoInfo info) {
			// Each player event's message goes to the object last passed to PlayerVideo; before
			// any call, the name is the empty string.
			UnityPlayer.UnitySendMessage(gameObjectName, "VideoPlayer_OnEvent", msg);
		}
	};
	protected UnityPlayer mUnityPlayer;
	private String gameObjectName = "";
}

/*
 * Stand-in for the Unity engine's player view, which is not rebuilt here: a plain focusable view
 * that logs under the tag "Unity" what reaches the engine and what the app sends to the game.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public static final String LOG_TAG = "Unity";

    private final Bundle settings = new Bundle();

    public UnityPlayer(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Only logs; no game object receives the message, unlike the real engine.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(LOG_TAG, "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }

    public Bundle getSettings() {
        return settings;
    }

    /**
     * No engine runs here, so quit, pause, resume and the focus and configuration calls only log.
     */
    public void quit() {
        Log.i(LOG_TAG, "quit");
    }

    public void pause() {
        Log.i(LOG_TAG, "pause");
    }

    public void resume() {
        Log.i(LOG_TAG, "resume");
    }

    public void configurationChanged(Configuration newConfig) {
        Log.i(LOG_TAG, "configurationChanged " + newConfig);
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(LOG_TAG, "windowFocusChanged " + hasFocus);
    }

    /**
     * Returns true for every event without passing it on; the real view hands it to the engine.
     */
    public boolean injectEvent(InputEvent event) {
        Log.i(LOG_TAG, "injectEvent " + event);
        return true;
    }
}

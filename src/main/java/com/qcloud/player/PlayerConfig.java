/*
 * Keeps one process-wide configuration: init stores the application context and app id,
 * registerCallback stores the event receiver, and getInstance hands them to the player code. init
 * must run before getContext is used, since PlayerUtils reads the context from here.
 */
package com.qcloud.player;

import android.content.Context;

/**
 * Holds the application context, app id and callback that the player screens use.
 */
public class PlayerConfig {

    private static final PlayerConfig instance = new PlayerConfig();

    private Context context;

    private String appId;

    private CallBack callBack;

    public static void init(Context context, String appId) {
        instance.context = context.getApplicationContext();
        instance.appId = appId;
    }

    public static PlayerConfig getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void registerCallback(CallBack callBack) {
        this.callBack = callBack;
    }

    public CallBack getCallBack() {
        return callBack;
    }
}

package com.qcloud.player;

/**
 * Receives the player's events; registered through PlayerConfig.registerCallback.
 */
public interface CallBack {

    int EVENT_PLAY_START = 1;

    int EVENT_PLAY_PAUSE = 2;

    int EVENT_PLAY_RESUME = 3;

    int EVENT_PLAY_ERROR = 4;

    int EVENT_PLAY_EXIT = 5;

    /**
     * evtid is one of the EVENT_ constants above; info may be null.
     */
    void onEvent(int evtid, String msg, VideoInfo info);
}

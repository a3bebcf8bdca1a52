/*
 * Singleton that writes the command text of each posted message to the info log under a fixed tag.
 */
package com.garnotia.serialtool.comn.message;

import android.util.Log;

/**
 * 消息日志：每条收到的消息写入Log
 */
public class LogManager {

    private static final String TAG = "LogManager";
    private static final LogManager instance = new LogManager();

    public static LogManager instance() {
        return instance;
    }

    public void post(RecvMessage msg) {
        Log.i(TAG, msg.getCommand());
    }
}

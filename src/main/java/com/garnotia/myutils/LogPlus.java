/*
 * Writes error messages, with or without a throwable, to the Android error log under one fixed
 * tag.
 */
package com.garnotia.myutils;

import android.util.Log;

/**
 * 错误日志
 */
public class LogPlus {

    private static final String TAG = "LogPlus";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}

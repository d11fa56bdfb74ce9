package com.bytedance.common.utility;

import android.util.Log;

/**
 * Stand-in for the network utility library's logger, over android.util.Log. Debug mode, which
 * makes callers stricter, is off.
 */
public class Logger {
    public static boolean debug() {
        return false;
    }

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}

package com.ss.android.deviceregister.core;

/**
 * The preferences file that AppLog and device register share.
 */
public class SpHelper {
    public static String getSpName() {
        return "applog_stats";
    }
}

package com.ss.android.common.applog;

/**
 * Told of every event AppLog handles.
 */
interface EventMonitor {
    void onEvent(String category, String tag, String label, long value, long extValue, boolean isAd, String extJson);
}

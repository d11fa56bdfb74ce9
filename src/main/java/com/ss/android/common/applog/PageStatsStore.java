/*
 * Adds up how long pages were in front for the current session only, in a private preferences
 * file. onPageStart stamps the start time and resets the total when the session uuid changes;
 * onPageEnd adds the elapsed time and clears the stamp.
 */
package com.ss.android.common.applog;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Adds up, per session, how long its pages were in front; kept in preferences for the current
 * session only.
 */
public class PageStatsStore {
    private static PageStatsStore instance;
    private final SharedPreferences prefs;

    private PageStatsStore(Context context) {
        prefs = context.getSharedPreferences("applog_page_stats", Context.MODE_PRIVATE);
    }

    static synchronized PageStatsStore getInstance(Context context) {
        if (instance == null) {
            instance = new PageStatsStore(context.getApplicationContext());
        }
        return instance;
    }

    void onPageStart(long time, String sessionUuid) {
        SharedPreferences.Editor editor = prefs.edit();
        // A new session uuid resets foreground_ms to 0 before the start time is stamped.
        if (!sessionUuid.equals(prefs.getString("session", null))) {
            editor.putString("session", sessionUuid).putLong("foreground_ms", 0);
        }
        editor.putLong("page_start", time).apply();
    }

    void onPageEnd(long time, String sessionUuid) {
        long start = prefs.getLong("page_start", -1);
        // With no open page (-1) or a different session the end is ignored. For example, a start
        // at 1000 and an end at 4000 add 3000 to foreground_ms.
        if (start < 0 || !sessionUuid.equals(prefs.getString("session", null))) {
            return;
        }
        prefs.edit().putLong("foreground_ms", prefs.getLong("foreground_ms", 0) + time - start)
                .putLong("page_start", -1).apply();
    }
}

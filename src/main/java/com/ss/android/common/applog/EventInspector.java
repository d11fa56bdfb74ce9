package com.ss.android.common.applog;

import com.bytedance.common.utility.Logger;

import org.json.JSONObject;

/**
 * A debugging hook that logs each event AppLog records while it is enabled. Nothing in this app
 * enables it.
 */
class EventInspector {
    private static final EventInspector INSTANCE = new EventInspector();
    private volatile boolean enabled;

    static EventInspector getInstance() {
        return INSTANCE;
    }

    boolean isEnabled() {
        return enabled;
    }

    void onEvent(String category, String tag, String label, long value, long extValue, long userId,
                 long timestamp, JSONObject params) {
        Logger.d("EventInspector", category + " " + tag + " " + label + " " + value + " " + extValue
                + " " + userId + " " + timestamp + " " + params);
    }
}

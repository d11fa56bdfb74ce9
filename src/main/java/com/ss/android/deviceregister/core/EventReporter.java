package com.ss.android.deviceregister.core;

import org.json.JSONObject;

/**
 * Where device register reports its own events.
 */
public interface EventReporter {
    void onEvent(String event, JSONObject params);
}

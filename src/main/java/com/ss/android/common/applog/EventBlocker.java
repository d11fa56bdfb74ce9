package com.ss.android.common.applog;

import org.json.JSONObject;

/**
 * Decides whether an event is recorded.
 */
public interface EventBlocker {
    boolean accept(String event, JSONObject params);
}

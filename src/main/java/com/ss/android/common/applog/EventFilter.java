/*
 * Keeps the set of event names listed in the config's event_filter_list. The list is stored as
 * JSON text in the device-register preferences so that load can rebuild the set after a restart;
 * fromConfig replaces the stored list, and accept tests a name against the set.
 */
package com.ss.android.common.applog;

import android.content.Context;
import android.content.SharedPreferences;

import com.ss.android.deviceregister.core.SpHelper;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The event_v3 names the config's event_filter_list rules out. fromConfig stores the list and
 * load reads it back.
 */
public class EventFilter {
    private final Set<String> blocked = new HashSet<>();

    private EventFilter(JSONArray names) {
        // A null array leaves the set empty, and then every event is accepted.
        for (int i = 0; names != null && i < names.length(); i++) {
            blocked.add(names.optString(i));
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SpHelper.getSpName(), Context.MODE_PRIVATE);
    }

    static EventFilter load(Context context) throws Exception {
        String stored = prefs(context).getString("event_filter_list", null);
        // A missing key gives an empty filter; stored text that is not a JSON array makes this
        // throw.
        return new EventFilter(stored == null ? null : new JSONArray(stored));
    }

    /** A null config gives an empty filter and clears the stored list. */
    static EventFilter fromConfig(Context context, JSONObject config) {
        JSONArray names = config == null ? null : config.optJSONArray("event_filter_list");
        SharedPreferences.Editor editor = prefs(context).edit();
        if (names == null) {
            editor.remove("event_filter_list");
        } else {
            editor.putString("event_filter_list", names.toString());
        }
        // apply writes in the background, and the filter is returned without waiting for the
        // write.
        editor.apply();
        return new EventFilter(names);
    }

    boolean accept(String event, JSONObject params) {
        // params is ignored; only an exact, case-sensitive name match blocks an event.
        return !blocked.contains(event);
    }
}

package com.ss.android.common.applog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * Keeps the events sent before AppLog has an instance, at most 500, the oldest dropped first;
 * ApplogServiceImpl replays them once AppLog is initialized.
 */
class EventCache {
    private static final EventCache INSTANCE = new EventCache();
    private final LinkedList<Object[]> events = new LinkedList<>();
    private boolean initialized;

    static EventCache getInstance() {
        return INSTANCE;
    }

    /** Called by AppLog.init: from now on the cache may be replayed. */
    synchronized void init() {
        initialized = true;
    }

    synchronized void cacheEvent(String category, String tag, String label, long value, long extValue,
                                 boolean isAd, JSONObject params) {
        if (events.size() >= 500) {
            events.poll();
        }
        events.add(new Object[]{category, tag, label, value, extValue, isAd, params});
    }

    /** The cached events, removed from the cache; none before init. */
    synchronized List<Object[]> drain() {
        List<Object[]> drained = new ArrayList<>();
        if (initialized) {
            drained.addAll(events);
            events.clear();
        }
        return drained;
    }
}

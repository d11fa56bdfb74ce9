package com.ss.android.common.applog;

import org.json.JSONObject;

/**
 * Replays the events EventCache kept once AppLog is ready for them.
 */
class ApplogServiceImpl {
    static volatile boolean isServicePrepared;

    static void handleCachedData() {
        if (!isServicePrepared) {
            return;
        }
        for (Object[] e : EventCache.getInstance().drain()) {
            AppLog.onEventWithFlag(null, (String) e[0], (String) e[1], (String) e[2], (Long) e[3], (Long) e[4],
                    (Boolean) e[5], (JSONObject) e[6]);
        }
    }
}

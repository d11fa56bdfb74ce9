/*
 * Uploads on its own thread in a loop until AppLog.stopped is set. The loop waits on the page
 * queue, which the thread shares with AppLog as both lock and wake-up signal. Session changes
 * taken from the queue record launch entries and may ask for an immediate send; otherwise a send
 * runs once batchIntervalMs has passed since the last one. Each send takes up to 100 events, all
 * page ends and the pending launches, posts them with the header, and deletes only what was posted
 * once a host accepts it. The sendingFlag passed in lets one send run at a time, and blocked names
 * from the service fill the two maps passed in.
 */
package com.ss.android.common.applog;

import android.content.Context;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.NetworkClient;
import com.ss.android.deviceregister.core.DeviceInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AppLog's uploader thread. It follows the page queue's session changes and sends the stored
 * events, page ends and launches in batches, with the header, to AppLog's host URLs; what the
 * service accepted is deleted. It sends when a session ends, when a page session starts (with
 * send_launch_timely) and once per batch interval. Event names the service returns as blocked
 * go into AppLog's block lists.
 */
class EventSender extends Thread {
    private static final int BATCH_SIZE = 100;

    private final Context context;
    private final LinkedList<PageEvent> pageQueue;
    private final AtomicBoolean sendingFlag;
    private final Map<String, String> blockedEventsV1;
    private final Map<String, String> blockedEventsV3;
    private final JSONArray launches = new JSONArray();
    /**
     * header, timeSync, the interval and sendLaunchTimely are set from other threads and read by
     * the loop, hence volatile.
     */
    private volatile JSONObject header;
    private volatile JSONObject timeSync;
    /**
     * 60000 ms, one minute between timed sends until setBatchInterval changes it.
     */
    private volatile long batchIntervalMs = 60000;
    private volatile int sendLaunchTimely = 1;
    /**
     * The clock starts at construction, so the first timed send comes one interval after the
     * sender is created.
     */
    private long lastSendTime = System.currentTimeMillis();

    EventSender(Context context, JSONObject header, LinkedList<PageEvent> pageQueue, AtomicBoolean sendingFlag,
                List<AppLog.SessionListener> sessionListeners, Session session,
                Map<String, String> blockedEventsV1, Map<String, String> blockedEventsV3) {
        super("EventSender");
        this.context = context;
        this.header = header;
        this.pageQueue = pageQueue;
        this.sendingFlag = sendingFlag;
        this.blockedEventsV1 = blockedEventsV1;
        this.blockedEventsV3 = blockedEventsV3;
    }

    void setBatchInterval(long batchIntervalMs) {
        this.batchIntervalMs = batchIntervalMs;
        // Notifying requires the queue's monitor. It wakes a waiting loop so the new interval is
        // used at once rather than after the old wait ends.
        synchronized (pageQueue) {
            pageQueue.notify();
        }
    }

    void setSendLaunchTimely(int sendLaunchTimely) {
        this.sendLaunchTimely = sendLaunchTimely;
    }

    void updateHeader(JSONObject header) {
        this.header = header;
    }

    void setTimeSync(JSONObject timeSync) {
        this.timeSync = timeSync;
    }

    /** Drops the device details from the header, as the config now forbids them. */
    void onHeaderPolicyChanged() {
        DeviceInfo.removeDetailInfo(header);
    }

    @Override
    public void run() {
        while (!AppLog.stopped) {
            boolean sendNow = false;
            synchronized (pageQueue) {
                if (pageQueue.isEmpty()) {
                    try {
                        // The wait is the time left in the interval, at least 1 ms, because
                        // wait(0) would block until notified. For example, with a 60000 ms
                        // interval and the last send 45000 ms ago the wait is 15000 ms; at 70000
                        // ms ago the difference is negative and the wait is 1 ms.
                        pageQueue.wait(Math.max(batchIntervalMs - (System.currentTimeMillis() - lastSendTime), 1));
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread.
                        return;
                    }
                }
                while (!pageQueue.isEmpty()) {
                    sendNow |= onPageEvent(pageQueue.poll());
                }
            }
            // The send runs outside the queue lock, so AppLog can keep queuing during network I/O.
            if (sendNow || System.currentTimeMillis() - lastSendTime >= batchIntervalMs) {
                lastSendTime = System.currentTimeMillis();
                send();
            }
        }
    }

    /** True when the page event calls for sending now. */
    private boolean onPageEvent(PageEvent event) {
        if (!(event instanceof SessionChange)) {
            return false;
        }
        SessionChange change = (SessionChange) event;
        // An ended session always asks for a send; a new one first queues its launch entry.
        boolean sendNow = change.oldSession != null;
        if (change.newSession != null) {
            try {
                synchronized (launches) {
                    launches.put(new JSONObject().put("session_id", change.newSession.uuid)
                            .put("datetime", AppLog.formatTime(change.newSession.startTime)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // For example, the first session has oldSession null: with sendLaunchTimely 1 it sends
            // now, and with 0 its launch waits for the next timed send.
            sendNow |= sendLaunchTimely > 0;
        }
        return sendNow;
    }

    private void send() {
        // When another send holds the flag this one is skipped. Only the thread that set the flag
        // clears it, in finally.
        if (!sendingFlag.compareAndSet(false, true)) {
            return;
        }
        try {
            AppLogDatabase db = AppLogDatabase.getInstance(context);
            while (true) {
                List<Long> eventIds = new ArrayList<>();
                List<Long> pageIds = new ArrayList<>();
                JSONObject batch = db.loadEvents(BATCH_SIZE, eventIds);
                JSONArray terminate = db.loadPageEnds(pageIds);
                int launchCount;
                synchronized (launches) {
                    launchCount = launches.length();
                    if (launchCount > 0) {
                        // The toString round trip copies the launches, so the batch does not share
                        // the live array. launchCount records how many went out, so entries added
                        // during the post stay behind.
                        batch.put("launch", new JSONArray(launches.toString()));
                    }
                }
                // Nothing is pending, so the loop stops.
                if (eventIds.isEmpty() && pageIds.isEmpty() && launchCount == 0) {
                    return;
                }
                if (terminate.length() > 0) {
                    batch.put("terminate", terminate);
                }
                batch.put("magic_tag", "ss_app_log");
                batch.put("header", header);
                if (timeSync != null) {
                    batch.put("time_sync", timeSync);
                }
                batch.put("_gen_time", System.currentTimeMillis());
                // On failure nothing is deleted, and the rows and launches wait for the next send.
                if (!post(batch.toString().getBytes("UTF-8"))) {
                    return;
                }
                db.delete("event", eventIds);
                db.delete("page", pageIds);
                synchronized (launches) {
                    for (int i = 0; i < launchCount; i++) {
                        launches.remove(0);
                    }
                }
                // A batch with fewer than 100 events means the table is drained. For example, 250
                // stored events go out as 100, 100 and 50. Page ends are all taken in the first
                // pass, so later passes only carry any that arrived in the meantime.
                if (eventIds.size() < BATCH_SIZE) {
                    return;
                }
            }
        } catch (Exception e) {
            // A JSON or encoding error ends this send and keeps every row for the next one.
            Logger.w("AppLog", "send batch failed: " + e);
        } finally {
            sendingFlag.set(false);
        }
    }

    /** Posts to the host URLs in order until one accepts the batch. */
    private boolean post(byte[] data) {
        String[] urls = AppLog.getHostUrls();
        // No URLs or no network client counts as a failed post.
        if (urls == null || NetworkClient.getDefault() == null) {
            return false;
        }
        for (String origin : urls) {
            try {
                String url = NetworkHelper.addCommonParams(origin, true);
                String response = AppLog.isEncryptionEnabled()
                        ? NetworkHelper.postEncrypted(url, data, context, false, null)
                        : NetworkClient.getDefault().post(url, data, true, "application/json; charset=utf-8", false);
                JSONObject result = new JSONObject(response);
                // Only a reply that echoes magic_tag "ss_app_log" with message "success" is
                // accepted. Any other reply, including one that is not JSON, moves on to the next
                // URL.
                if ("ss_app_log".equals(result.optString("magic_tag"))
                        && "success".equals(result.optString("message"))) {
                    readBlocklist(result.optJSONObject("blocklist"));
                    return true;
                }
            } catch (Throwable e) {
                Logger.w("AppLog", "send to " + origin + " failed: " + e);
            }
        }
        return false;
    }

    private void readBlocklist(JSONObject blocklist) {
        if (blocklist == null) {
            return;
        }
        JSONArray v1 = blocklist.optJSONArray("v1");
        JSONArray v3 = blocklist.optJSONArray("v3");
        for (int i = 0; v1 != null && i < v1.length(); i++) {
            // Keys are event names; a name that repeats just overwrites its entry.
            blockedEventsV1.put(v1.optString(i), "blocked");
        }
        for (int i = 0; v3 != null && i < v3.length(); i++) {
            blockedEventsV3.put(v3.optString(i), "blocked");
        }
    }
}

package com.ss.android.common.applog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import analytics.sdk.log.core.stats.launch.StartTracker;

import base.common.applog.core.AppInfo;

import com.bytedance.common.utility.HttpResponseException;
import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.NetworkClient;
import com.bytedance.common.utility.NetworkTypeMonitor;
import com.bytedance.common.utility.NetworkUtils;
import com.bytedance.common.utility.StringUtils;
import com.bytedance.common.utility.collection.CollectionUtils;
import com.bytedance.common.utility.thread.BackgroundTask;
import com.service.middleware.applog.ApplogService;
import com.ss.android.common.applog.EventBlocker;
import com.ss.android.common.applog.EventFilter;
import com.ss.android.common.applog.PageStatsStore;
import com.ss.android.deviceregister.ChildModeSwitchCallback;
import com.ss.android.deviceregister.DeviceParamsProvider;
import com.ss.android.deviceregister.DeviceRegister;
import com.ss.android.deviceregister.DeviceRegisterManager;
import com.ss.android.deviceregister.core.DeviceInfo;
import com.ss.android.deviceregister.core.EventReporter;
import com.ss.android.deviceregister.core.RegisterCallback;
import com.ss.android.deviceregister.core.SpHelper;
import com.ss.android.deviceregister.impl.RegisterSettings;
import com.ss.android.deviceregister.impl.crypto.keys.KeyProvider;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be initialized with {@link #init(Context, boolean, UrlConfig)} before use.
 */
@Deprecated
public class AppLog {

    /**
     * Created lazily under lock by getInstance; static helpers such as nextEventIndex,
     * putEventIndex and onEventWithFlag read it and fall back when it is still null.
     */
    private static volatile AppLog instance;
    static SessionCallback extraCallback;
    /**
     * Set by init; the setters that must run before init throw once it is true, and in debug
     * builds getInstance throws while it is false.
     */
    private static boolean initialized;
    private static boolean utilityInitialized;
    /**
     * Handed to DeviceRegister.init by initialize, so a change only takes effect when made before
     * init.
     */
    private static boolean deviceRegisterEnabled;
    /**
     * Read when the header is filled, when a google_aid arrives and when a launch report starts;
     * setChildMode changes only this flag, while switchChildMode also resets stored data.
     */
    private static volatile boolean childMode;
    /**
     * Read inside Runnables run on the main thread, so callbacks never reach it from the reaper
     * thread directly.
     */
    static volatile EventCallback eventCallback;


    /**
     * Recorded by setLastActivity, only for Activity contexts.
     */
    static String lastActivityName;
    /**
     * Recorded by onPageStartTracked for every non-empty page name.
     */
    static String lastPageName;
    /**
     * When null, isUploadAllowed, isEncryptionEnabled and isGateEnabled all return true.
     */
    static ModeGate modeGate;
    /**
     * Assigned by init; the URL getters read it without a null check, so init must run before any
     * of them.
     */
    private static UrlConfig urlConfig;
    /**
     * Copied into event params by addAbSdkVersion when non-empty.
     */
    private static String abSdkVersion;
    /**
     * When non-null, told about every event the reaper handles, before session checks or blocking
     * by the database path.
     */
    private static EventMonitor eventMonitor;

    /**
     * Put into the header as user_unique_id by registerDevice when non-empty.
     */
    private static String userUniqueId;
    private static volatile ApplogService applogService;
    /**
     * Always the application context, so the singleton never keeps an Activity alive.
     */
    private final Context context;
    /**
     * Working request header; each change is followed by a copy filtered by headerKeys for the
     * sender, and several paths also rebuild cachedHeader.
     */
    private final JSONObject header;
    /**
     * Supplies the network type that onEventInternal stores as "nt" in each event's params.
     */
    private final NetworkTypeMonitor networkHelper;

    // ---- Session Information ----
    private Session session;

    /**
     * Page most recently started; onPageEnd compares its hash with the ending page and then clears
     * it.
     */
    PageInfo currentPage;

    /**
     * Loaded from preferences before the reaper starts, passed to DeviceRegister.init, and
     * overwritten when a config carries forbid_report_phone_detail_info.
     */
    private boolean forbidPhoneDetail = false;

    /**
     * Set when a device id update was queued, so the next register result does not query the config again
     */
    private boolean deviceIdUpdated = false;

    /**
     * App version code from versionProvider; compared with configVersion to tell whether stored
     * config belongs to the running version.
     */
    private int currentVersionCode = 1;

    /**
     * Version code for which a config was last applied or recorded; loadPreferences reads it from
     * preferences.
     */
    private int configVersion;

    /**
     * Set true in the constructor so messages queued while the reaper starts are accepted;
     * initialize replaces it with the header fill result and the reaper clears it if setup fails,
     * after which page, event and message handling return early.
     */
    volatile boolean started = false;

    /**
     * Snapshot built by refreshHeaderCache; stays null until the reaper has run it once.
     */
    private static volatile JSONObject cachedHeader = null;

    /**
     * Messages for the reaper thread, at most 2000; also the monitor that enqueueTask notifies and
     * the reaper waits on.
     */
    final LinkedList<Message> eventQueue = new LinkedList<>();
    /**
     * Shared with EventSender; receives SessionStart and SessionChange entries, at most 2000, and
     * notify wakes any thread waiting on it.
     */
    final LinkedList<PageEvent> pageQueue = new LinkedList<>();
    /**
     * Null until initialize builds it, so every header update checks it before forwarding.
     */
    volatile EventSender sender = null;
    /**
     * Together with photoInfoProvider, decides whether queryConfig adds a "photoinfo" object to
     * the config request.
     */
    private static volatile boolean photoInfoEnabled;
    private static volatile PhotoInfoProvider photoInfoProvider;

    // Below 0 until the first page starts.
    private long lastPauseTime = -1;

    // Configuration
    private long sessionIntervalMs = 30000;
    /**
     * Batch interval handed to the sender; config gives it in seconds and it is stored in
     * milliseconds.
     */
    private long batchIntervalMs = 60000;
    /**
     * Forwarded to the sender whenever config changes it.
     */
    private int sendLaunchTimely = 1;
    /**
     * When a config was last applied, or when a 5xx reply was recorded; queryConfig measures the
     * fetch interval from it.
     */
    private volatile long lastConfigTime;

    /**
     * Consulted only while eventFilterFlag is above 0, and only for event_v3 events.
     */
    private static volatile EventFilter eventFilter;
    /**
     * Any event it rejects is dropped in onEventInternal without a status callback.
     */
    private static volatile EventBlocker eventBlocker;
    /**
     * Loaded from the "event_filter" preference; above 0 it enables eventFilter and is sent to the
     * server in each config request.
     */
    private static volatile int eventFilterFlag = 0;
    /**
     * Makes the follow-up query in applyConfig happen once per instance.
     */
    private boolean firstConfigLoaded = false;

    // Interval between two config queries, in ms
    private volatile long fetchIntervalMs = 6 * 3600000;

    /**
     * When the last config request was sent; used to space out requests that have not been
     * answered yet.
     */
    private volatile long lastQueryTime;
    /**
     * Shared with EventSender; no code here reads or writes it.
     */
    private final AtomicBoolean sendingFlag = new AtomicBoolean();

    /**
     * Port from config; only a positive value that differs is taken and stored.
     */
    private int httpMonitorPort = 0;
    /**
     * Server time sync info.
     * {"server_time": seconds, "local_time": seconds}
     */
    private JSONObject timeSync = null;

    /**
     * Set by queryConfig just before a request and cleared by sendConfig; while true, further
     * queries return at once.
     */
    private volatile boolean configInFlight = false;

    /**
     * True when init received an Activity; it stops queryConfig from doubling the fetch interval
     * and is passed to DeviceRegister.init.
     */
    private static boolean activityContext = false;

    /**
     * Holds custom header entries added before the instance exists; initialize copies them under
     * the bundle's own lock into the header's "custom" object once.
     */
    private static final Bundle customBundle = new Bundle();

    /**
     * Configuration lock value
     */
    private static final Object configLock = new Object();
    /**
     * Once true, getInstance returns null, enqueueTask drops messages and releases their latches,
     * handleMessage ignores messages and the reaper loop ends.
     */
    static volatile boolean stopped = false;
    /**
     * Its value is copied into each new event's userId; the real-time path sends it as user_id
     * when positive.
     */
    static AtomicLong eventCounter = new AtomicLong();
    /**
     * Blocked v1 events, keyed by tag or tag + label
     */
    private final ConcurrentHashMap<String, String> blockedEventsV1 = new ConcurrentHashMap<>();
    /**
     * Blocked event_v3 names
     */
    private final ConcurrentHashMap<String, String> blockedEventsV3 = new ConcurrentHashMap<>();
    /**
     * Real-time event_v3 names, uploaded at once instead of being batched
     */
    private final ConcurrentHashMap<String, String> realTimeEvents = new ConcurrentHashMap<>();

    /**
     * Guards singleton creation and every rebuild of allowPushSet.
     */
    private static final Object lock = new Object();

    /**
     * Counter for event_v3 events; startSession resets both counters, so indexes restart with each
     * session.
     */
    private final AtomicLong eventIndexV3 = new AtomicLong();
    /**
     * Counter for every category other than event_v3.
     */
    private final AtomicLong eventIndexV1 = new AtomicLong();

    /**
     * The last time the 500 error occurred
     */
    private volatile long lastServerErrorTime;

    /**
     * Marks the thread that is sending the config request
     */
    private static final ThreadLocal<Boolean> configThreadFlag = new ThreadLocal<>();

    /**
     * Weak, so a listener is not kept alive by this class; it is told when setup or a config is
     * ready and whether a config request failed.
     */
    private static WeakReference<PageListener> pageListener = null;

    // Device register readiness and pending launch report
    private static volatile boolean initReady = false;
    /**
     * Set when a launch report is asked for before device registration is ready; onRegisterReady
     * replays the request.
     */
    private static volatile boolean pendingStart = false;
    /**
     * Time of the last launch report; startStatsIfNeeded allows at most one per 15 minutes.
     */
    private static long lastStartTime = 0;

    /**
     * Shared with EventSender; code here iterates it only while synchronized on the list itself.
     */
    static final List<SessionListener> sessionListeners = new ArrayList<>(2);
    /**
     * Supplies currentVersionCode in loadPreferences; also forwarded to DeviceRegisterManager.
     */
    private static AppInfo versionProvider;
    /**
     * Bound to the main looper so callbacks posted from any thread run on the UI thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Each of these five flags adds its number to the header's push_sdk array in registerDevice.
     */
    private static boolean allowPushType1 = true;
    private static boolean allowPushType2 = true;
    private static boolean allowPushType7 = true;
    private static boolean allowPushType8 = true;
    private static boolean allowPushType9 = true;
    /**
     * When true, onActivityResume does not ask for a launch report.
     */
    private static boolean autoStartDisabled = false;

    /**
     * Whitelist for every header copy made with new JSONObject(header, headerKeys); keys outside
     * it, such as user_agent added to a request copy, never reach the sender's copy or
     * cachedHeader.
     */
    public static final String[] headerKeys = new String[]{
            "appkey", "openudid", "sdk_version", "package", "channel", "display_name",
            "app_version", "version_code", "timezone", "access", "os", "os_version",
            "os_api", "device_model", "device_brand", "device_manufacturer", "language", "resolution",
            "display_density", "density_dpi", "carrier", "mcc_mnc", "clientudid",
            "install_id", "device_id", "sig_hash", "aid", "push_sdk", "rom", "release_build",
            "update_version_code", "manifest_version_code", "app_version_minor",
            "cpu_abi", "app_track", "not_request_sender", "rom_version",
            "region", "tz_name", "tz_offset", "sim_region", "custom",
            "google_aid", "app_language",
            "app_region", "ab_sdk_version",
            "user_unique_id"
    };
    /**
     * Types parsed from the config's allow_push_list; only positive numbers are kept.
     */
    private final HashSet<Integer> allowPushSet = new HashSet<>();
    /**
     * When false, flushStats discards stored image samples instead of writing them as events.
     */
    private volatile boolean allowOldImageSample = false;

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
            Locale.US);
    /**
     * Success and failure counts for the current session, saved by saveSessionStats, restored by
     * restoreSessionStats and written as an image/stats event by flushStats.
     */
    private AtomicInteger successCount = new AtomicInteger();
    private AtomicInteger failureCount = new AtomicInteger();
    /**
     * At most five samples are kept, oldest removed first.
     */
    private LinkedList<ImageSample> imageSamples = new LinkedList<>();
    /**
     * init sets it to 1; startSession sets it to 6 only while it is 0 or less.
     */
    public static int initState = 0;
    /**
     * Static, so it spans instances; updateConfig marks a request as a retry when the previous one
     * was less than 10 minutes earlier.
     */
    private static volatile long lastRetryTime;
    /**
     * Timestamp that notifyIfDue measures its 60 second spacing from; enqueuePage also refreshes
     * it.
     */
    private long lastActivityTime = System.currentTimeMillis();

    /**
     * Only local state is set up here; device registration, session restore and the sender are
     * built later by initialize on the reaper thread.
     */
    private AppLog(Context context) {
        new Random();
        DeviceRegisterManager.setSdkVersion("2.5.6.3");

        // Must come before loadLocalState, which reads preferences through this.context rather
        // than through the parameter.
        this.context = context.getApplicationContext();
        DeviceRegisterManager.setContext(this.context);
        header = new JSONObject();

        loadLocalState(context);

        // Set before the reaper starts so messages queued meanwhile are kept rather than having
        // their latches released at once.
        started = true;
        (new ActionReaper()).start();
        networkHelper = new NetworkTypeMonitor(this.context);
    }

    /**
     * Called by startSession, so both counters restart at 0 for each new session.
     */
    static void resetInstanceEventIndexes() {
        if (AppLog.instance != null) {
            instance.eventIndexV3.set(0);
            instance.eventIndexV1.set(0);
        }
    }

    /**
     * Runs the task inline when already on the main looper and posts it otherwise; a null task is
     * ignored.
     */
    private static void runOnMainThread(Runnable run) {
        if (run == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            mainHandler.post(run);
        }
    }

    /**
     * Posts a real-time event payload to each config URL in turn and stops at the first non-empty
     * reply; the result is true only when that reply has magic_tag ss_app_log and message
     * "success".
     */
    private boolean uploadConfig(String code) {
        try {
            Logger.d("AppLog", "app_log_config: " + code);
            byte[] postData = code.getBytes("UTF-8");
            String data = null;
            // No URLs means false, which makes the caller queue the event for normal storage.
            if (getConfigUrls() == null || getConfigUrls().length == 0) {
                return false;
            }
            for (String origin : getConfigUrls()) {
                String url = NetworkHelper.addCommonParams(origin, true);
                // The encrypted post gets its own clone; the plain fallback posts the original
                // bytes.
                byte[] tmpPostData = postData.clone();

                if (context != null && isEncryptionEnabled()) {
                    try {
                        data = NetworkHelper.postEncrypted(url, tmpPostData, context, false, null);
                    } catch (RuntimeException e) {
                        // Fall back to an unencrypted post
                        data = NetworkClient.getDefault()
                                .post(url, postData, true, "application/octet-stream;tt-data=b", false);
                    }
                } else {
                    data = NetworkClient.getDefault()
                            .post(url, postData, true, "application/octet-stream;tt-data=b", false);
                }

                // An empty reply moves on to the next URL; a non-empty one ends the loop either
                // way.
                if (data != null && data.length() != 0) {
                    JSONObject jo = new JSONObject(data);
                    if ("ss_app_log".equals(jo.optString("magic_tag"))) {
                        return "success".equals(jo.optString("message"));
                    }
                    return false;
                }
            }
        } catch (Throwable e) {
            // A 5xx status records the time, and tryHandleEventV3 then skips real-time upload for
            // 15 minutes.
            if (e instanceof HttpResponseException) {
                int responseCode = ((HttpResponseException) e).getResponseCode();
                if (responseCode >= 500 && responseCode < 600) {
                    lastServerErrorTime = System.currentTimeMillis();
                }
            }
            Logger.w("AppLog", "updateConfig exception: " + e);
        }
        return false;
    }

    /**
     * Synchronized so concurrent rebuilds do not interleave; on JSONException the previous
     * snapshot stays.
     */
    private synchronized void refreshHeaderCache() {
        try {
            cachedHeader = new JSONObject(header, headerKeys);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws once init has run, since initialize has already read the flag by then.
     */
    public static void setDeviceRegisterEnabled(boolean enabled) {
        if (initialized) {
            throw new IllegalStateException("please call before init");
        }
        AppLog.deviceRegisterEnabled = enabled;
    }

    static String formatTime(long time) {
        return dateFormat.format(new Date(time));
    }

    public static void setVersionProvider(AppInfo provider) {
        AppLog.versionProvider = provider;
        DeviceRegisterManager.setAppInfoProvider(provider);
    }

    /**
     * Returns -1 without an instance; otherwise it consumes a value from the same event_v3 counter
     * that handleEvent uses.
     */
    static long nextEventIndex() {
        return instance != null ? instance.eventIndexV3.getAndIncrement() : -1;
    }

    @Deprecated
    public static void setAppChannel(String channel) {
        if (initialized) {
            throw new IllegalStateException("please call before init");
        }
        DeviceRegisterManager.setAppChannel(channel);
    }

    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Changes only the flag and the register manager; the header and stored data are not reset,
     * unlike switchChildMode.
     */
    public static void setChildMode(boolean childMode) {
        AppLog.childMode = childMode;
        DeviceRegisterManager.setChildMode(childMode);
    }

    public static String getAbSdkVersion() {
        return AppLog.abSdkVersion;
    }

    /**
     * With an instance, the bundle goes to the reaper as a message so the header changes on that
     * thread; without one, it waits in customBundle for initialize. Both paths also pass it to
     * DeviceRegisterManager, and any error is swallowed.
     */
    @Deprecated
    public static void addCustomHeader(Bundle bundle) {
        try {
            if (bundle != null && bundle.size() > 0) {
                AppLog current = instance;
                if (current != null) {
                    current.queueCustomHeader(bundle);
                } else {
                    synchronized (customBundle) {
                        customBundle.putAll(bundle);
                    }
                }
                DeviceRegisterManager.addCustomHeader(bundle);
            }
        } catch (Throwable e) {
        }
    }

    public static String getDeviceIdValue() {
        return DeviceRegisterManager.getDeviceId();
    }

    private static void setRegisterKeys(String[] keys) {
        DeviceRegisterManager.setRegisterKeys(keys);
    }

    /**
     * Null when there is no instance or no open session.
     */
    public static String getSessionId() {
        if (instance != null && instance.session != null) {
            return instance.session.uuid;
        }
        return null;
    }

    public static void setModeGate(ModeGate gate) {
        AppLog.modeGate = gate;
    }

    static boolean isUploadAllowed() {
        return modeGate != null ? modeGate.isReportAllowed() : true;
    }

    public static void setLoggingEnabled(boolean enabled) {
        DeviceRegisterManager.setLoggingEnabled(enabled);
    }

    /**
     * Null until the reaper has called refreshHeaderCache after setup.
     */
    public static JSONObject getCachedHeader() {
        return cachedHeader;
    }

    public static void setDeviceParamsProvider(DeviceParamsProvider provider) {
        if (initialized) {
            throw new IllegalStateException("please call before init");
        }
        DeviceRegisterManager.setDeviceParamsProvider(provider);
    }

    public static ApplogService getApplogService() {
        return applogService;
    }

    public static void setDeviceExtra(String extra) {
        DeviceInfo.setDeviceExtra(extra);
    }

    /**
     * Throws only in debug builds when init has not run; after stop it returns null, and creation
     * happens under lock so only one instance is built.
     */
    public static AppLog getInstance(Context context) {
        if (!initialized && Logger.debug()) {
            throw new RuntimeException("please call after init");
        }
        synchronized (lock) {
            if (stopped) {
                return null;
            }
            if (instance == null) {
                instance = new AppLog(context);
                if (Logger.debug()) {
                    Logger.d("Process",
                            " AppLog = " + instance.toString() + " pid = "
                                    + String.valueOf(android.os.Process.myPid()));
                }

            }
        }
        return instance;
    }

    /**
     * Runs once on the reaper thread and returns false when any Exception escapes, which makes the
     * reaper give up. A DeviceRegister.init failure is rethrown only in debug builds, so in
     * release builds setup continues without it.
     */
    private boolean initialize() {
        try {
            try {
                DeviceRegister.init(context, forbidPhoneDetail,
                        new EventReporter() {
                            @Override
                            public void onEvent(String event, JSONObject jsonObject) {
                                base.common.applog.core.event.EventSender.send(event, jsonObject);
                            }
                        }, deviceRegisterEnabled, activityContext, childMode);
            } catch (Exception e) {
                e.printStackTrace();
                if (Logger.debug()) {
                    throw e;
                }
            }
            // started takes the header fill result, so a failed fill stops later page, event and
            // message handling.
            started = registerDevice(header, context);

            // The restored session lets events keep their earlier session after a restart;
            // restoreSessionStats runs even when it is null so the stored intervals load.
            session = AppLogDatabase.getInstance(context).loadSession(0L);
            restoreSessionStats(session);
            notifyListenerReady();

            // The sender learns the restored session's id through a SessionStart entry on
            // pageQueue.
            if (session != null) {
                Logger.i("AppLog", "start with last session " + session.uuid);
                // Notify the sender of the restored session
                SessionStart start = new SessionStart();
                start.sessionId = session.id;
                enqueuePage(start);
            }


            try {
                // Put the custom header collected before init
                Bundle bundle = new Bundle();
                synchronized (customBundle) {
                    bundle.putAll(customBundle);
                }
                if (bundle.size() > 0) {
                    JSONObject jsonObject = new JSONObject();
                    for (String key : bundle.keySet()) {
                        jsonObject.put(key, bundle.get(key));
                    }
                    header.put("custom", jsonObject);
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }

            // The sender gets a filtered copy, so later header edits reach it only through
            // updateHeader.
            JSONObject headerClone = new JSONObject(header, headerKeys);
            sender = new EventSender(context, headerClone, pageQueue, sendingFlag, sessionListeners,
                    session, blockedEventsV1, blockedEventsV3);
            sender.setBatchInterval(batchIntervalMs);
            sender.setSendLaunchTimely(sendLaunchTimely);
            sender.start();

            // With config stored for this app version, the filter is loaded from storage;
            // otherwise lastConfigTime goes to 0, so now - 0 exceeds any fetch interval and the
            // next scheduled query is not held back.
            if (eventFilterFlag > 0) {
                if (configVersion == currentVersionCode) {
                    eventFilter = EventFilter.load(context);
                } else {
                    lastConfigTime = 0;
                    eventFilter = EventFilter.fromConfig(context, null);
                }
            }
            return true;
        } catch (Exception e) {
            Logger.w("AppLog", "failed to start LogReaper: " + e);
            return false;
        }
    }

    static boolean isEncryptionEnabled() {
        return modeGate != null ? modeGate.isEncryptAllowed() : true;
    }

    static boolean isGateEnabled() {
        return modeGate != null ? modeGate.isRegisterAllowed() : true;
    }

    /**
     * Does nothing without an instance; each call consumes one event_v3 index.
     */
    static void putEventIndex(JSONObject object) {
        if (instance != null) {
            long eventIndex = instance.eventIndexV3.getAndIncrement();
            try {
                object.put("tea_event_index", eventIndex);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the callback at run time on the main thread, so a callback set after the post still
     * receives it.
     */
    static void notifyEventStatus(final int state) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                EventCallback callback = eventCallback;
                if (callback != null) {
                    callback.onEventStatus(state);
                }
            }
        });
    }

    public static String getUserUniqueId() {
        return userUniqueId;
    }

    static void notifyEventSaved(final boolean success, final long index) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                EventCallback callback = eventCallback;
                if (callback != null) {

                    callback.onEventSaved(success, index);
                }
            }
        });
    }

    /**
     * Only listeners that also implement ConfigListener receive the config; their exceptions are
     * swallowed.
     */
    private void notifyConfigListener(final JSONObject config) {
        WeakReference<PageListener> ref = pageListener;
        if (ref != null) {
            PageListener l = ref.get();
            if (l instanceof ConfigListener) {
                try {
                    ((ConfigListener) l).onConfigUpdate(config);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * An empty or null list posts nothing.
     */
    static void notifyIdsSent(final List<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                EventCallback callback = eventCallback;
                if (callback != null) {
                    callback.onIdsSent(ids);
                }
            }
        });
    }

    static void notifyIdsResult(final boolean success, final List<Long> ids) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                EventCallback callback = eventCallback;
                if (callback != null) {

                    callback.onIdsResult(success, ids);
                }
            }
        });
    }

    /**
     * Each name becomes one onTerminate call with "terminate" as the event.
     */
    static void notifyTerminated(final List<String> names) {
        if (CollectionUtils.isEmpty(names)) {
            return;
        }

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                EventCallback callback = eventCallback;
                if (callback != null) {
                    for (String name : names) {
                        callback.onTerminate("terminate", name, null, false,
                                "");
                    }
                }
            }
        });
    }

    /**
     * Returns true when it has taken the event for immediate upload, and false to let handleEvent
     * store it in the database. Only event_v3 events whose tag is in realTimeEvents and whose
     * params carry _event_v3 = 1 qualify, and events already marked retried never do, so a failed
     * upload is not tried again here.
     */
    private boolean tryHandleEventV3(final Event event) {
        try {
            long now = System.currentTimeMillis();
            if (event == null || event.retried) {
                return false;
            }

            // Within 15 minutes of the last 500 error, real-time upload is skipped
            if (now - lastServerErrorTime < 15 * 60 * 1000) {
                return false;
            }

            if (!"event_v3".equalsIgnoreCase(event.category)) {
                return false;
            }

            if (realTimeEvents == null
                    || realTimeEvents.size() <= 0
                    || StringUtils.isEmpty(event.tag)
                    || !realTimeEvents.containsKey(event.tag)
                    || StringUtils.isEmpty(event.extJson)) {
                return false;
            }

            JSONObject eventParams = new JSONObject(event.extJson);
            // The marker must be exactly 1; a missing marker reads as 0.
            if (eventParams.optInt("_event_v3", 0) != 1) {
                return false;
            }

            JSONObject data = new JSONObject();
            JSONObject jsonObject = new JSONObject();
            if (eventParams.has("nt")) {
                jsonObject.put("nt",
                        eventParams.optInt("nt"));
            }
            if (event.userId > 0) {
                jsonObject.put("user_id", event.userId);
            }

            // "nt" is moved from params to the top level of the record and the marker is dropped,
            // so neither appears in params.
            eventParams.remove("nt");
            eventParams.remove("_event_v3");

            jsonObject.put("event", event.tag);
            jsonObject.put("params", eventParams);
            jsonObject.put("session_id", event.sessionId);
            jsonObject.put("datetime", formatTime(event.timestamp));

            JSONArray array = new JSONArray();
            array.put(jsonObject);

            data.put("event_v3", array);
            if (timeSync != null) {
                data.put("time_sync", timeSync);
            }

            data.put("magic_tag", "ss_app_log");
            // The full working header goes out here, not a copy filtered by headerKeys.
            data.put("header", header);
            data.put("_gen_time", System.currentTimeMillis());

            final String json = data.toString();

            // Upload runs on a background task; on failure a copy marked retried is queued as an
            // EVENT, so handleEvent stores it and gives it a new index.
            new BackgroundTask() {
                @Override
                public void run() {
                    super.run();
                    try {
                        if (!uploadConfig(json)) {
                            Event config = new Event();
                            config.category = event.category;
                            config.tag = event.tag;
                            config.label = event.label;
                            config.value = event.value;
                            config.extValue = event.extValue;

                            // Mark as retried so it is stored through the normal path
                            config.retried = true;

                            config.userId = event.userId;
                            config.extJson = event.extJson;
                            config.isAd = event.isAd;
                            config.timestamp = event.timestamp;
                            Message message = new Message(MessageType.EVENT);
                            message.payload = config;
                            enqueueTask(message);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }.execute();
            return true;
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Query configuration
     */
    private void queryConfig(boolean retryEnabled, boolean immediate, final boolean deviceIdEmpty) {
        // Request is being made, ignore request
        if (configInFlight) {
            return;
        }

        // Nothing is requested until the header holds a usable device_id and a non-empty
        // install_id.
        if (header == null) {
            return;
        }

        String deviceId = header.optString("device_id", null);
        if (isEmptyDeviceId(deviceId)) {
            return;
        }

        String currentInstallId = header.optString("install_id", null);
        if (StringUtils.isEmpty(currentInstallId)) {
            return;
        }

        long now = System.currentTimeMillis();
        // The fetch interval is doubled when init did not get an Activity, no page has started yet
        // and the stored config matches this version.
        long fr = fetchIntervalMs;
        boolean sameVersion = (configVersion == currentVersionCode);
        if (!activityContext && lastPauseTime < 0 && sameVersion) {
            // Halve the query frequency
            fr *= 2;
        }

        // A sent but unanswered query blocks the next for 3 minutes when the config matches this
        // version and for 1 minute otherwise.
        long expiredTime = sameVersion ? 3 * 60000 : 60000;

        // An immediate query is skipped only while an unanswered query is still recent; a
        // scheduled one also needs the config to be older than the fetch interval. For example,
        // with a 6 hour interval, a config 7 hours old and a query 2 minutes ago, the scheduled
        // path returns; at 4 minutes it proceeds.
        if (immediate) {
            if (lastQueryTime > lastConfigTime && now - lastQueryTime < expiredTime) {
                return;
            }
        } else if (now - lastConfigTime >= fr) {
            if (now - lastQueryTime < expiredTime) {
                Logger.d("AppLog", "next query time : " + DateFormat.getDateTimeInstance()
                        .format(new Date(lastQueryTime + expiredTime)));
                return;
            }
        } else {
            return;
        }

        try {
            if (!NetworkUtils.isNetworkAvailable(context)) {
                return;
            }
            // Both are set before sending; sendConfig clears configInFlight once updateConfig
            // returns.
            lastQueryTime = now;
            configInFlight = true;
            // A filtered copy takes user_agent and photoinfo, so neither enters the working
            // header.
            JSONObject header = new JSONObject(this.header, headerKeys);
            String useragent = DeviceInfo.getUserAgent(context);
            if (!StringUtils.isEmpty(useragent)) {
                header.put("user_agent", useragent);
            }
            JSONObject reply = new JSONObject();
            reply.put("magic_tag", "ss_app_log");
            reply.put("header", header);
            reply.put("_gen_time", System.currentTimeMillis());
            if (photoInfoEnabled && photoInfoProvider != null) {
                JSONObject photoInfo = photoInfoProvider.getPhotoInfo();
                if (photoInfo != null) {
                    reply.put("photoinfo", photoInfo);
                }
            }
            final String data = reply.toString();


            // With retryEnabled the request runs on a new thread; otherwise it blocks the calling
            // thread.
            if (retryEnabled) {
                new Thread() {

                    @Override
                    public void run() {
                        sendConfig(data, deviceIdEmpty);
                    }
                }.start();
            } else {
                sendConfig(data, deviceIdEmpty);
            }
        } catch (Exception e) {
        }
    }

    public static void refreshDeviceRegister() {
        DeviceRegisterManager.refresh();
    }

    /**
     * Order matters: urlConfig and initialized are set before getInstance, which throws in debug
     * builds without the flag and starts the reaper that reads the URLs.
     */
    public static void init(Context context, boolean autoStart, UrlConfig urlConfig) {
        if (urlConfig == null) {
            throw new IllegalArgumentException("urlConfig must not be null");
        }
        AppLog.urlConfig = urlConfig;

        setRegisterKeys(urlConfig.registerKeys);
        initialized = true;
        // Only an Activity passed here sets the flag; it is never cleared.
        if (context instanceof Activity) {
            AppLog.activityContext = true;
        }
        getInstance(context);
        // The event cache is initialized once per process, even if init runs again.
        if (!utilityInitialized) {
            utilityInitialized = true;
            EventCache.getInstance().init();
        }

        AppLog.autoStartDisabled = !autoStart;
        initState = 1;
        ApplogServiceImpl.isServicePrepared = true;

        ApplogServiceImpl.handleCachedData();
    }

    /**
     * Returns true only for a non-empty language that differs from the header's; the header, the
     * sender's copy and the preference are then updated.
     */
    private boolean updateAppLanguage(String appLanguage) {
        if (StringUtils.isEmpty(appLanguage)) {
            return false;
        }
        try {
            String oldLanguage = header.optString("app_language", null);
            if (!appLanguage.equals(oldLanguage)) {
                header.put("app_language", appLanguage);
                if (sender != null) {
                    JSONObject headerClone = new JSONObject(header, headerKeys);
                    sender.updateHeader(headerClone);
                }
                context.getSharedPreferences(SpHelper.getSpName(), Context.MODE_PRIVATE).edit().
                        putString("app_language", appLanguage).commit();
                return true;
            }
        } catch (Throwable e) {
        }
        return false;
    }

    static String getReportUrl() {
        return urlConfig.reportUrl;
    }

    /**
     * Runs in the constructor before the reaper starts, so indexes and stored settings are in
     * place for initialize.
     */
    private void loadLocalState(Context context) {
        loadPreferences();

        resetEventIndexes();

        SharedPreferences prefNew = this.context.getSharedPreferences(SpHelper.getSpName(), Context.MODE_PRIVATE);
        forbidPhoneDetail = prefNew.getInt("forbid_report_phone_detail_info", 0) > 0;
    }

    /**
     * Both updates always run, so a language and a region can change together; the device info
     * update is sent once if either changed.
     */
    private void updateLanguageRegion(JSONObject jsonObject) {
        boolean needSyncRegister = false;
        String oldAppLanguage = jsonObject.optString("app_language", null);
        String appRegion = jsonObject.optString("app_region", null);
        if (updateAppLanguage(oldAppLanguage)) {
            needSyncRegister = true;
        }
        if (updateAppRegion(appRegion)) {
            needSyncRegister = true;
        }

        if (needSyncRegister) {
            DeviceRegisterManager.updateDeviceInfo();
            Logger.d("AppLog", "updateDeviceInfo call device_register");
        }
    }

    static String getRegisterUrl() {
        return urlConfig.registerUrl;
    }

    /**
     * With all five flags set, push_sdk becomes [1, 2, 7, 8, 9]. A JSON error here is ignored, and
     * the result comes from DeviceInfo.fillHeader.
     */
    private boolean registerDevice(final JSONObject header, final Context context) {
        try {
            JSONArray ja = new JSONArray();
            if (allowPushType1) {
                ja.put(1);
            }
            if (allowPushType2) {
                ja.put(2);
            }

            if (allowPushType7) {
                ja.put(7);
            }

            if (allowPushType8) {
                ja.put(8);
            }

            if (allowPushType9) {
                ja.put(9);
            }

            header.put("push_sdk", ja);
            String userId = getUserUniqueId();
            if (!TextUtils.isEmpty(userId)) {
                header.put("user_unique_id", userId);
            }
        } catch (Exception e) {
        }
        return DeviceInfo.fillHeader(context, header, childMode);
    }

    /**
     * Same steps as updateAppLanguage, for app_region.
     */
    private boolean updateAppRegion(String appRegion) {
        if (StringUtils.isEmpty(appRegion)) {
            return false;
        }
        try {
            String oldRegion = header.optString("app_region", null);
            if (!appRegion.equals(oldRegion)) {
                header.put("app_region", appRegion);
                if (sender != null) {
                    JSONObject headerClone = new JSONObject(header, headerKeys);
                    sender.updateHeader(headerClone);
                }

                context.getSharedPreferences(SpHelper.getSpName(), Context.MODE_PRIVATE).edit().
                        putString("app_region", appRegion).commit();
                return true;
            }
        } catch (Throwable e) {
        }
        return false;
    }

    static String getSettingsUrl() {
        return urlConfig.settingsUrl;
    }

    public static boolean isEmptyDeviceId(String deviceId) {
        return NetworkHelper.isBadDeviceId(deviceId);
    }

    static String[] getConfigUrls() {
        return urlConfig.configUrls;
    }

    private void resetEventIndexes() {
        eventIndexV3.set(0);
        eventIndexV1.set(0);
    }

    /**
     * Does nothing until the sender exists. Keys are merged into the existing "custom" object, and
     * a key sent again replaces its old value.
     */
    private void updateCustomHeader(Bundle bundle) {
        if (bundle != null && bundle.size() > 0) {
            if (sender != null) {
                try {
                    JSONObject jo = header.optJSONObject("custom");
                    if (jo == null) {
                        jo = new JSONObject();
                    }
                    for (String key : bundle.keySet()) {
                        jo.put(key, bundle.get(key));
                    }
                    header.put("custom", jo);
                    if (sender != null) {
                        JSONObject headerClone = new JSONObject(header, headerKeys);
                        sender.updateHeader(headerClone);
                    }
                    refreshHeaderCache();
                } catch (Throwable e) {
                }
            }

        }
    }

    static String[] getHostUrls() {
        return urlConfig.hostUrls;
    }

    /**
     * Checks whether the old device id was empty before overwriting it, and passes that to
     * queryConfig. Empty incoming values leave the old ids in place.
     */
    private void updateDeviceIds(JSONObject jo) {
        if (jo == null) {
            return;
        }
        String oldDeviceId = header.optString("device_id", null);
        boolean emptyId = isEmptyDeviceId(oldDeviceId);
        String device_id = jo.optString("device_id", null);
        String install_id = jo.optString("install_id", null);
        if (!StringUtils.isEmpty(device_id)) {
            try {
                header.put("device_id", device_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!StringUtils.isEmpty(install_id)) {
            try {
                header.put("install_id", install_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (sender != null) {
            try {
                JSONObject copyObj = new JSONObject(header, headerKeys);
                sender.updateHeader(copyObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        refreshHeaderCache();
        // Asks for config at once, on a new thread, now that the ids may be usable.
        queryConfig(true, true, emptyId);
    }

    /**
     * Only with a sender and a value that differs; in child mode the header is left unchanged but
     * the value is still stored in preferences.
     */
    private void updateGoogleAid(String googleAid) {
        if (StringUtils.isEmpty(googleAid)) {
            return;
        }
        if (sender != null) {
            try {
                String oldGoogleAid = header.optString("google_aid", null);
                if (!googleAid.equals(oldGoogleAid)) {
                    if (!childMode) {
                        header.put("google_aid", googleAid);
                        if (sender != null) {
                            JSONObject copyObj = new JSONObject(header, headerKeys);
                            sender.updateHeader(copyObj);
                        }
                    }
                    context.getSharedPreferences(SpHelper.getSpName(), Context.MODE_PRIVATE).edit().
                            putString("google_aid", googleAid).commit();
                }
            } catch (Throwable e) {
            }
        }
    }

    private void notifyListenerReady() {
        WeakReference<PageListener> ref = pageListener;
        if (ref != null) {
            PageListener l = ref.get();
            if (l != null) {
                try {
                    l.onReady();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The flag is passed as the third argument of DeviceInfo.fillHeader, the position
     * registerDevice fills with childMode.
     */
    private void updateHeader(Context context, boolean oldValue) {
        DeviceInfo.fillHeader(context, header, oldValue);

        if (sender != null) {
            try {
                JSONObject headerClone = new JSONObject(header, headerKeys);
                sender.updateHeader(headerClone);
            } catch (JSONException e) {
                Logger.e("AppLog", "updateHeader", e);
            }
        }
    }

    private void notifyMonitor(Event event) {
        if (eventMonitor != null) {
            eventMonitor.onEvent(event.category, event.tag, event.label, event.value, event.extValue, event.isAd,
                    event.extJson);
        }
    }

    private void notifyConfigResult(boolean success) {
        WeakReference<PageListener> ref = pageListener;
        if (ref != null) {
            PageListener l = ref.get();
            if (l != null) {
                try {
                    l.onConfigResult(success);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Runs under the list's lock; a listener that throws stops the rest and the exception reaches
     * startSession.
     */
    private void notifySessionStart(long sid) {
        if (sessionListeners == null) {
            return;
        }
        synchronized (sessionListeners) {
            for (SessionListener listener : sessionListeners) {
                listener.onSessionStart(sid);
            }
        }
    }

    public static void setLastActivity(Context context) {
        if (context instanceof Activity) {
            AppLog.lastActivityName = context.getClass().getName();
            String tag = AppLog.lastActivityName + "(" + String.valueOf(System.currentTimeMillis()) + ")";
        }
    }

    public static void onEvent(Context context, String category, String tag, String label, long value,
                               long extValue, JSONObject jsonObj) {
        onEventWithFlag(context, category, tag, label, value, extValue, false, jsonObj);
    }

    /**
     * The ab_sdk_version tag is added before the instance check, so cached events carry it too.
     * Without an instance the event goes to EventCache, before the category and tag check; with
     * one, an empty category or tag is reported as status 0 and dropped.
     */
    public static void onEventWithFlag(Context context, String category, String tag, String label, long value,
                                       long extValue, boolean isAd, JSONObject jsonObj) {
        addAbSdkVersion(jsonObj);

        AppLog current = AppLog.instance;
        if (current == null) {
            EventCache.getInstance().cacheEvent(category, tag, label, value, extValue, isAd, jsonObj);
            Logger.w("AppLog", "null context when onEvent");
            return;
        }

        if (StringUtils.isEmpty(category) || StringUtils.isEmpty(tag)) {
            notifyEventStatus(0);
            return;
        }

        if (current != null) {
            current.onEventInternal(category, tag, label, value, extValue, isAd, jsonObj);
        }
    }

    /**
     * Until onRegisterReady sets initReady, a request is only remembered; the check is repeated
     * under the class lock so a request cannot slip between the flag check and setting
     * pendingStart. Past that, a report runs at most once per 15 minutes and only with network;
     * for example, after a report at T a resume at T + 10 minutes sends nothing and one at T + 16
     * minutes sends.
     */
    private static void startStatsIfNeeded(Context context) {
        if (!initReady) {
            synchronized (AppLog.class) {
                if (!initReady) {
                    pendingStart = true;
                    return;
                }
            }
        }
        pendingStart = false;
        long now = System.currentTimeMillis();
        if (now - lastStartTime < 15 * 60 * 1000) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return;
        }
        // Set only when a tracker actually starts, so a skipped report does not restart the 15
        // minute window.
        lastStartTime = now;
        (new StartTracker(context, getReportUrl(), childMode)).start();
    }

    public static void onActivityPause(Context activity) {
        if (activity instanceof Activity) {
            AppLog.onPageEndTracked(activity, activity.getClass().getName(), activity.hashCode());
        }
    }

    public static String buildUrl(String originUrl, boolean needSetChannel) {
        return NetworkHelper.addCommonParams(originUrl, needSetChannel);
    }

    /**
     * An empty name is ignored; getInstance here throws in debug builds before init, and the
     * register manager is told about the pause even when no instance is returned.
     */
    public static void onPageEndTracked(Context context, String page, int hash) {
        if (TextUtils.isEmpty(page)) {
            return;
        }
        AppLog.PageInfo pageInfo = new AppLog.PageInfo(page, hash);
        AppLog a = AppLog.getInstance(context);
        if (a != null) {
            a.onPageEnd(pageInfo);
        }

        DeviceRegisterManager.onPause();
    }

    /**
     * The launch report check runs even when the context is not an Activity, as long as
     * autoStartDisabled is false.
     */
    public static void onActivityResume(Context activity) {
        if (activity instanceof Activity) {
            AppLog.onPageStartTracked(activity, activity.getClass().getName(), activity.hashCode());
        }
        if (!autoStartDisabled) {
            startStatsIfNeeded(activity.getApplicationContext());
        }
    }

    /**
     * A caller's own ab_sdk_version is kept, and nothing is added while the stored value is empty.
     */
    private static void addAbSdkVersion(JSONObject extraParam) {
        if (extraParam == null) {
            return;
        }

        if (extraParam.has("ab_sdk_version")
                || TextUtils.isEmpty(AppLog.abSdkVersion)) {
            return;
        }

        try {
            extraParam.put("ab_sdk_version", AppLog.abSdkVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void onPageStartTracked(Context context, String page, int hash) {
        if (TextUtils.isEmpty(page)) {
            return;
        }

        lastPageName = page;
        String tag = lastPageName + "(" + String.valueOf(System.currentTimeMillis()) + ")";
        AppLog.PageInfo pageInfo = new AppLog.PageInfo(page, hash);
        AppLog a = AppLog.getInstance(context);
        if (a != null) {
            a.onPageStart(pageInfo);
        }

        DeviceRegisterManager.onResume();
    }

    /**
     * Queues a child mode switch on the reaper thread and waits until it is handled
     */
    private static void clearOrResetWhenSwitchChildMode(boolean open, MessageType type, long clearTime,
            ChildModeSwitchCallback callback) {
        // The flag changes first, so it changes even without an instance.
        childMode = open;
        AppLog current = instance;
        if (current != null) {
            // Blocks the caller until the reaper thread has handled the message. This must not be
            // called from the ActionReaper thread itself, since only that thread handles it. A
            // message that nothing will handle releases the caller at once. With no instance, only
            // the flag changes.
            CountDownLatch latch = new CountDownLatch(1);
            Message message = new Message(type);
            // The direction travels as 1 or 0 in time; handleMessage reads it back as time > 0.
            message.time = open ? 1L : 0L;
            message.payload = new Pair<>(callback, clearTime);
            message.latch = latch;
            current.enqueueTask(message);
            try {
                latch.await();
            } catch (InterruptedException e) {
                Logger.e("AppLog", "clearOrResetWhenSwitchChildMode", e);
            }
        }
    }

    /**
     * Reads a flag given as a number (1 or more is true, 0 is false) or as a boolean
     */
    private static boolean getBoolOrDefault(JSONObject json, String key, boolean defaultValue) {
        // For example, 2 gives true and 0 gives false; "true" makes optInt fall back to -1 and is
        // then read by optBoolean; -1 itself ends at the default.
        if (json != null && !json.isNull(key)) {
            int value = json.optInt(key, -1);
            if (value >= 1) {
                return true;
            }
            if (value == 0) {
                return false;
            }
            return json.optBoolean(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Blocks the caller until the reaper has cleared data and opened a new session.
     */
    public static void switchChildMode(boolean open) {
        clearOrResetWhenSwitchChildMode(open, MessageType.CLEAR_WHEN_SWITCH_CHILD_MODE, 0L, null);
    }

    /**
     * Opening child mode removes the stored ids from the header; in both directions all database
     * data is cleared and a new session of the same page or non-page kind starts. Setting session
     * to null first makes startSession create a new one.
     */
    private void resetForChildMode(boolean open) {
        DeviceRegisterManager.clearWhenSwitchChildMode(open);
        if (open) {
            header.remove("openudid");
            header.remove("google_aid");
            header.remove("device_id");
            header.remove("install_id");
        }
        updateHeader(context, open);
        AppLogDatabase.getInstance(context).clearAll();
        Session current = session;
        boolean nonPage = current != null ? current.nonPage : true;
        session = null;
        startSession(System.currentTimeMillis(), nonPage);
    }

    public static void setApplogService(ApplogService service) {
        applogService = service;
    }

    /**
     * Sends a launch report at once, outside the 15 minute throttle, and passes the callback and
     * clear time to the register manager.
     */
    private void resetWhenSwitchChildMode(boolean open, long clearTime, ChildModeSwitchCallback callback) {
        new StartTracker(context, getReportUrl(), open).start();
        DeviceRegisterManager.resetWhenSwitchChildMode(open, clearTime, callback);
        updateHeader(context, open);
    }

    public static void setEventCallback(EventCallback cb) {
        AppLog.eventCallback = cb;
    }

    /**
     * Save the time when DNS is reported
     */
    void saveDnsReportTime(long t) {
        SharedPreferences preferences = context
                .getSharedPreferences(SpHelper.getSpName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor e = preferences.edit();
        e.putLong("dns_report_time", t);
        e.commit();
    }

    /**
     * Adds event_filter and, when encryption is allowed and keys are available, a key and iv to
     * the request; the log copy leaves those two out. It tries the register URL and then the
     * settings URL, and a reply tagged ss_app_log is queued as CONFIG_UPDATE for the reaper, so
     * the settings change on that thread.
     */
    boolean updateConfig(String code, boolean user) {
        try {
            JSONObject obj = new JSONObject(code);
            if (eventFilterFlag > 0) {
                obj.put("event_filter", eventFilterFlag);
            }

            // Logged without the key and iv
            String logData = obj.toString();
            String[] keyIv = null;

            byte[] postData;
            if (isEncryptionEnabled()) {
                keyIv = KeyProvider.getKeyAndIv();
                if (keyIv != null) {
                    obj.put("key", keyIv[0]);
                    obj.put("iv", keyIv[1]);
                }
            }

            String data = obj.toString();
            Logger.d("AppLog", "app_log_config: " + logData);
            postData = data.getBytes("UTF-8");
            String retry = null;

            long currentTime = System.currentTimeMillis();
            // For example, a previous call at T makes a call at T + 5 minutes a retry, while one
            // at T + 11 minutes is not; each call updates lastRetryTime.
            if (currentTime - lastRetryTime < 10 * 60 * 1000L) {
                retry = "b";
            }
            lastRetryTime = currentTime;

            for (int i = 0; i < 2; i++) {
                byte[] tmpPostData = postData.clone();

                String url = NetworkHelper.addCommonParams(i == 0 ? getRegisterUrl() : getSettingsUrl(),
                        true);
                try {
                    // An encrypted post that throws RuntimeException falls through to the plain
                    // post on the same URL in the same attempt, which leaves out the key and iv.
                    if (context != null && isEncryptionEnabled()) {
                        try {
                            data = NetworkHelper.postEncrypted(url, tmpPostData, context, retry != null, keyIv);
                            break;
                        } catch (RuntimeException e) {
                            // Fall back to an unencrypted post
                        }
                    }
                    if (retry != null) {
                        url += "&config_retry=b";
                    }
                    // The plain post sends logData, so the key and iv never go out unencrypted.
                    data = NetworkClient.getDefault()
                            .post(url, logData.getBytes("UTF-8"), true, "application/octet-stream;tt-data=b", false);
                    // Any post that returns ends the loop, even with a null or empty body, which
                    // then yields false.
                    break;
                } catch (Throwable e) {
                    if (e instanceof HttpResponseException) {
                        int responseCode = ((HttpResponseException) e).getResponseCode();
                        if (responseCode >= 500 && responseCode < 600) {
                            // A 5xx reply is recorded as if config had arrived, so the next
                            // scheduled query waits a full fetch interval; the rethrow ends the
                            // loop and the method returns false.
                            lastConfigTime = System.currentTimeMillis();
                            configVersion = currentVersionCode;
                            SharedPreferences.Editor prefNewCommit = context
                                    .getSharedPreferences(SpHelper.getSpName(), Context.MODE_PRIVATE).edit();
                            prefNewCommit.putLong("app_log_last_config_time", lastConfigTime);
                            prefNewCommit.putInt("app_log_last_config_version", configVersion);
                            prefNewCommit.commit();
                            throw e;
                        }
                    }

                    // A first failure that is not 5xx moves on to the settings URL; a second one
                    // ends the attempt.
                    if (i > 0) {
                        throw e;
                    }
                }
            }

            if (data != null && data.length() != 0) {
                Logger.v("AppLog", "app_log_config response: " + data);
                JSONObject jo = new JSONObject(data);
                if (!"ss_app_log".equals(jo.optString("magic_tag"))) {
                    return false;
                }
                Message message = new Message(MessageType.CONFIG_UPDATE);
                message.payload = jo;
                // The flag travels as a string and handleMessage parses it back with
                // Boolean.valueOf.
                message.extra = String.valueOf(user);
                enqueueTask(message);
                return true;
            }
        } catch (Throwable e) {
            Logger.w("AppLog", "updateConfig exception: " + e);
        }
        return false;
    }

    /**
     * Ignores null. When the queue holds 2000 messages the oldest is dropped first, so the size
     * stays at 2000.
     */
    void enqueueTask(Message message) {
        if (message == null) {
            return;
        }
        synchronized (eventQueue) {
            // Nothing handles it once stopped, or after the reaper failed to start, so a caller
            // waiting on it is released.
            if ((stopped || !started) && message.latch != null) {
                message.latch.countDown();
            }
            if (stopped) {
                return;
            }

            if (eventQueue.size() >= 2000) {
                // Drop the oldest message when the queue is full
                eventQueue.poll();
            }
            eventQueue.add(message);
            eventQueue.notify();
        }
    }

    /**
     * Wakes waiters on pageQueue at most once per 60 seconds since the last wake or page entry.
     */
    void notifyIfDue() {
        long now = System.currentTimeMillis();
        if (now - lastActivityTime > 60000) {
            lastActivityTime = now;
            synchronized (pageQueue) {
                pageQueue.notify();
            }
        }
    }

    /**
     * Refreshes lastActivityTime, so notifyIfDue will not wake pageQueue again within 60 seconds.
     */
    void enqueuePage(PageEvent pe) {
        if (pe == null) {
            return;
        }

        lastActivityTime = System.currentTimeMillis();

        synchronized (pageQueue) {
            if (pageQueue.size() >= 2000) {
                // Drop the oldest entry when the queue is full
                pageQueue.poll();
            }
            pageQueue.add(pe);
            pageQueue.notify();
        }
    }

    /* package */ void startSession(long now, boolean nonPage) {
        // The current session is kept when it is active or was active within sessionIntervalMs,
        // unless it is a non-page session and a page is starting. For example, with 30 seconds, an
        // event 20 seconds after the last page pause keeps the session, while a page start on a
        // non-page session opens a new one. Only a page start marks a kept session active.
        AppLogDatabase db = AppLogDatabase.getInstance(context);
        Session current = session;
        if (current != null && (current.active || now - current.lastActiveTime < sessionIntervalMs)
                && (!current.nonPage || nonPage)) {
            if (!nonPage) {
                current.active = true;
                current.lastActiveTime = now;
            }
            return;
        }
        // Session newly opened, send the statistics, save Session and notify the page Queue.
        flushStats();
        Session oldSession = session;

        Session newSession = new Session();
        newSession.uuid = generateUuid();
        newSession.startTime = now;
        // The new session takes index 0 of the event_v3 counter, so its first event_v3 event gets
        // 1.
        AppLog.resetInstanceEventIndexes();
        newSession.eventIndex = eventIndexV3.getAndIncrement();
        newSession.lastActiveTime = newSession.startTime;
        newSession.duration = 0;
        newSession.appVersion = DeviceInfo.getAppVersion();
        newSession.versionCode = DeviceInfo.getVersionCode();
        newSession.nonPage = nonPage;
        if (!nonPage) {
            newSession.active = true;
        }

        // A failed insert leaves no session; handleEvent then reports status 4 and drops the
        // event.
        long ret = db.insertSession(newSession);
        if (ret > 0) {
            newSession.id = ret;
            session = newSession;
            Logger.i("AppLog", "start new session " + newSession.uuid);
            notifySessionStart(ret);
        } else {
            session = null;
        }
        // The sender learns of the change through pageQueue; newSession is filled only for page
        // sessions.
        if (oldSession != null || session != null) {
            SessionChange sc = new SessionChange();
            sc.oldSession = oldSession;
            if (initState <= 0) {
                initState = 6;
            }
            if (session != null && !session.nonPage) {
                sc.newSession = session;
            }
            enqueuePage(sc);
        }
    }

    /**
     * Server time sync info
     */
    public JSONObject getTimeSync() {
        return timeSync;
    }

    /**
     * Apply the value returned by config
     */
    void applyConfig(JSONObject data, boolean user) {
        // Runs on the reaper thread for a CONFIG_UPDATE message. Each setting is read from the
        // "config" object, fields are changed when different, and one preferences commit stores
        // the result, so restoreSessionStats and loadPreferences restore the same values.
        if (data == null) {
            return;
        }

        lastConfigTime = System.currentTimeMillis();
        configVersion = currentVersionCode;

        // Record the server time for time sync
        try {
            // The server time is paired with local seconds and passed to the sender for later
            // events.
            long serverTime = data.optLong("server_time");
            if (serverTime > 0) {
                JSONObject obj = new JSONObject();
                obj.put("server_time", serverTime);
                obj.put("local_time", System.currentTimeMillis() / 1000);

                timeSync = obj;

                if (sender != null) {
                    sender.setTimeSync(timeSync);
                }
            }
        } catch (Exception e) {
        }

        // A reply without "config" is read as empty, so every setting below falls back to its
        // default; the batch interval, for example, goes back to 60 seconds.
        JSONObject config = data.optJSONObject("config");
        if (config == null) {
            config = new JSONObject();
        }
        String pushList = null;
        try {
            JSONArray list = config.optJSONArray("allow_push_list");
            if (list != null) {
                synchronized (lock) {
                    parseAllowPushList(allowPushSet, list);
                }
                pushList = list.toString();
            }
        } catch (Exception e) {
        }
        boolean imageSampleChanged = false;
        boolean oldImagePolicy =
                getBoolOrDefault(config, "allow_old_image_sample", false);
        if (oldImagePolicy != allowOldImageSample) {
            imageSampleChanged = true;
            allowOldImageSample = oldImagePolicy;
        }

        boolean configChanged = false;
        // Values are in seconds and only 15 to 300 are taken; 45 becomes 45000 ms, while 10 leaves
        // the current value.
        long si = config.optLong("session_interval", 0);
        if (si >= 15 && si <= 300) {
            si *= 1000;
            if (si != sessionIntervalMs) {
                configChanged = true;
                sessionIntervalMs = si;
            }
        }

        // No range check; a missing key means 60 seconds.
        long bi = config.optLong("batch_event_interval", 60) * 1000;
        if (bi != batchIntervalMs) {
            configChanged = true;
            batchIntervalMs = bi;
            if (sender != null) {
                sender.setBatchInterval(batchIntervalMs);
            }
        }

        // Seconds, allowed from 30 minutes to 48 hours; 600 becomes 600000 ms, below the floor, so
        // 6 hours is used instead.
        long fetchInterval =
                config.optLong("fetch_interval", 6 * 3600) * 1000L;
        if (fetchInterval < 1800 * 1000 || fetchInterval > 48 * 3600 * 1000L) {
            fetchInterval = 6 * 3600 * 1000L;
        }
        if (fetchInterval != fetchIntervalMs) {
            configChanged = true;
            fetchIntervalMs = fetchInterval;
        }

        // A missing key reads as 0 and replaces the current value.
        int intervention = config.optInt("send_launch_timely");
        if (intervention != sendLaunchTimely) {
            configChanged = true;
            sendLaunchTimely = intervention;

            if (sender != null) {
                sender.setSendLaunchTimely(sendLaunchTimely);
            }
        }

        int monitorPort = config.optInt("http_monitor_port");
        boolean localConfigHeadNeedReset = false;
        if (monitorPort > 0 && monitorPort != httpMonitorPort) {
            httpMonitorPort = monitorPort;
            localConfigHeadNeedReset = true;
        }
        boolean throttle = config.optInt("device_register_throttle", 0) != 0;
        Logger.d("AppLog", "get_deviceRegisterThrottle: " + throttle);
        boolean throttleChanged = false;
        if (throttle != RegisterSettings.throttle) {
            Logger.d("AppLog", "change_deviceRegisterThrottle: " + RegisterSettings.throttle);
            RegisterSettings.throttle = throttle;
            throttleChanged = true;
        }

        if (eventFilterFlag > 0) {
            eventFilter = EventFilter.fromConfig(context, config);
        }

        // -1 means absent and leaves the setting alone; any present value updates the flag, passes
        // the header to DeviceInfo.removeDetailInfo, rebuilds the cache and tells the sender.
        int forbidPhoneInfo = config.optInt("forbid_report_phone_detail_info", -1);
        SharedPreferences.Editor prefNewCommit = context
                .getSharedPreferences(SpHelper.getSpName(), Context.MODE_PRIVATE).edit();
        if (forbidPhoneInfo >= 0) {
            prefNewCommit.putInt("forbid_report_phone_detail_info", forbidPhoneInfo);
            forbidPhoneDetail = forbidPhoneInfo > 0;

            DeviceRegisterManager.setForbidPhoneDetail(forbidPhoneDetail);
            DeviceInfo.removeDetailInfo(header);
            refreshHeaderCache();
            if (sender != null) {
                sender.onHeaderPolicyChanged();
            }
        }

        // When any interval changed, all four are written together.
        if (configChanged) {
            prefNewCommit.putLong("session_interval", sessionIntervalMs);
            prefNewCommit.putLong("batch_event_interval", batchIntervalMs);
            prefNewCommit.putLong("fetch_interval", fetchIntervalMs);
            prefNewCommit.putInt("send_launch_timely", sendLaunchTimely);
        }
        if (pushList != null) {
            prefNewCommit.putString("allow_push_list", pushList);
        }
        if (imageSampleChanged) {
            prefNewCommit.putBoolean("allow_old_image_sample", allowOldImageSample);
        }
        if (localConfigHeadNeedReset) {
            prefNewCommit.putInt("http_monitor_port", httpMonitorPort);
        }
        if (throttleChanged) {
            Logger.d("AppLog", "save_deviceRegisterThrottle: " + throttle);
            prefNewCommit.putBoolean("device_register_throttle", throttle);
        }

        // Always written, so after a restart loadPreferences knows the config is fresh for this
        // version.
        prefNewCommit.putLong("app_log_last_config_time", lastConfigTime);
        prefNewCommit.putInt("app_log_last_config_version", configVersion);

        try {
            // The real-time set is replaced as a whole; a missing or empty list clears it and
            // removes the stored copy.
            JSONArray realTimeJa = config.optJSONArray("real_time_events");
            realTimeEvents.clear();
            if (realTimeJa == null || realTimeJa.length() <= 0) {
                prefNewCommit.remove("real_time_events");
            } else {
                int len = realTimeJa.length();
                for (int i = 0; i < len; i++) {
                    String event = realTimeJa.getString(i);
                    if (!StringUtils.isEmpty(event)) {
                        realTimeEvents.put(event, "timely");
                    }
                }
                prefNewCommit.putString("real_time_events", realTimeJa.toString());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        prefNewCommit.commit();

        notifyConfigListener(config);
        notifyListenerReady();

        // The first config applied with user true triggers one more immediate query.
        if (user && !firstConfigLoaded) {
            firstConfigLoaded = true;
            queryConfig(true, true, false);
        }
    }

    /**
     * Runs on the reaper thread. The event opens or keeps a non-page session, takes the next index
     * of its category's counter (a counter at 5 gives the event 5 and moves to 6), then either
     * goes to real-time upload or is stored in the database.
     */
    void handleEvent(Event event) {
        notifyMonitor(event);
        startSession(event.timestamp, true);
        if (session == null) {
            notifyEventStatus(4);
            return;
        }

        AtomicLong eventIndex =
                "event_v3".equalsIgnoreCase(event.category) ? eventIndexV3 : eventIndexV1;
        event.eventIndex = eventIndex.getAndIncrement();
        event.sessionId = session.id;

        if (tryHandleEventV3(event)) {
            return;
        }

        AppLogDatabase db = AppLogDatabase.getInstance(context);
        long ret = db.insertEvent(event);
        if (ret > 0) {
            event.id = ret;
            // Only a stored event can wake the sender early.
            notifyIfDue();
        }
        notifyEventSaved(ret > 0, event.eventIndex);
    }

    /**
     * Request the config from the server
     */
    void requestConfig(boolean first, boolean deviceIdUpdated) {
        // A scheduled, not immediate, query; first true runs it on a new thread, so the reaper
        // loop is not blocked by the network.
        queryConfig(first, false, deviceIdUpdated);
    }

    /**
     * Add log sampling data
     */
    void addImageSample(ImageSample sample) {
        // Keeps the five newest; a sixth sample removes the oldest first.
        if (imageSamples.size() >= 5) {
            imageSamples.removeFirst();
        }
        imageSamples.add(sample);
    }

    /**
     * Save Session statistics
     */
    void saveSessionStats(PageEnd pausePage, long now) {
        // Only a page session records these stats; the page end is saved under its id.
        if (session == null) {
            Logger.w("AppLog", "no session when onPause: " + pausePage.name);
        } else if (session.nonPage) {
            // The non-page Session does not need to record these statistics
            Logger.w("AppLog", "non-page session when onPause: " + pausePage.name);
        } else {
            // Marking the session inactive starts the idle time that checkSessionTimeout measures.
            session.active = false;
            session.lastActiveTime = now;
            pausePage.sessionId = session.id;
            AppLogDatabase.getInstance(context).savePageEnd(pausePage, now);
            try {
                JSONObject obj = new JSONObject();
                int count = successCount.get();
                int failCount = failureCount.get();
                obj.put("session_id", session.uuid);
                obj.put("cnt_success", count);
                obj.put("cnt_failure", failCount);

                JSONArray samples = new JSONArray();
                for (ImageSample sample : imageSamples) {
                    JSONObject sst = new JSONObject();
                    sst.put("url", sample.url);
                    sst.put("networktype", sample.networkType);
                    sst.put("time", sample.durationMs);
                    sst.put("timestamp", sample.timestamp);
                    samples.put(sst);
                }
                if (samples.length() > 0) {
                    obj.put("samples", samples);
                }

                SharedPreferences.Editor editor =
                        context.getSharedPreferences(SpHelper.getSpName(), Context.MODE_PRIVATE).edit();
                // Saved under the session uuid so restoreSessionStats can match it after a
                // restart.
                editor.putString("stats_value", obj.toString());
                editor.commit();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Clears configInFlight under configLock and wakes any waiter whatever the result. A failure
     * notifies the listener at once; success is reported later, when the reaper handles the queued
     * CONFIG_UPDATE.
     */
    boolean sendConfig(String reply, boolean trigger) {
        // Marks the current thread while the request runs and is removed afterwards, since the
        // thread may be reused.
        configThreadFlag.set(Boolean.TRUE);

        boolean result = updateConfig(reply, trigger);
        synchronized (configLock) {
            configInFlight = false;
            try {
                configLock.notifyAll();
            } catch (Exception e) {
            }
        }
        configThreadFlag.remove();

        if (!result) {
            notifyConfigResult(false);
        }

        return result;
    }

    void loadPreferences() {
        try {
            AppInfo provider = versionProvider;
            if (provider != null) {
                currentVersionCode = provider.getVersionCode();
            }
            long now = System.currentTimeMillis();
            SharedPreferences sp = context.getSharedPreferences(SpHelper.getSpName(), Context.MODE_PRIVATE);
            // configVersion is always loaded; the stored config time is used only when it matches
            // this version, and is capped at now, so a stored time in the future reads as the
            // current time.
            if ((configVersion = sp.getInt("app_log_last_config_version", 0)) == currentVersionCode) {
                long lastTime = sp.getLong("app_log_last_config_time", 0L);
                lastConfigTime = lastTime <= now ? lastTime : now;
            }
            try {
                String pushList = sp.getString("allow_push_list", null);
                if (pushList != null) {
                    synchronized (lock) {
                        parseAllowPushList(allowPushSet, new JSONArray(pushList));
                    }
                }
            } catch (Exception e) {
                Logger.w("AppLog", "load allow_push_list exception: " + e);
            }
            allowOldImageSample = sp.getBoolean("allow_old_image_sample", false);
            try {
                String events = sp.getString("real_time_events", null);
                if (!StringUtils.isEmpty(events)) {
                    JSONArray array = new JSONArray(events);
                    if (array.length() > 0) {
                        int length = array.length();
                        for (int i = 0; i < length; i++) {
                            String event = array.getString(i);
                            if (!StringUtils.isEmpty(event)) {
                                realTimeEvents.put(event, "timely");
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Restore the statistics of this Session
     */
    void restoreSessionStats(Session session) {
        // Clears samples and reloads intervals; the session interval is taken only between 15 and
        // 300 seconds, the others without checks. Counts and up to five samples are restored only
        // when the stored stats name this session's uuid; a sample missing a field throws and the
        // rest are skipped.
        try {
            imageSamples.clear();
            SharedPreferences sp = context.getSharedPreferences(SpHelper.getSpName(), Context.MODE_PRIVATE);

            long sessionInterval = sp.getLong("session_interval", 30000);
            if (sessionInterval >= 15000 && sessionInterval <= 300000) {
                sessionIntervalMs = sessionInterval;
            }

            batchIntervalMs = sp.getLong("batch_event_interval", 60000);
            fetchIntervalMs = sp.getLong("fetch_interval", 6 * 3600000);
            sendLaunchTimely = sp.getInt("send_launch_timely", 1);
            eventFilterFlag = sp.getInt("event_filter", 0);
            httpMonitorPort = sp.getInt("http_monitor_port", 0);
            RegisterSettings.throttle = sp.getBoolean("device_register_throttle", false);

            if (session == null) {
                return;
            }

            String value = sp.getString("stats_value", null);
            if (StringUtils.isEmpty(value)) {
                return;
            }
            JSONObject stats = new JSONObject(value);
            String sid = stats.optString("session_id", null);
            if (sid == null || !sid.equals(session.uuid)) {
                return;
            }

            int count = stats.optInt("cnt_success", 0);
            int failCount = stats.optInt("cnt_failure", 0);
            if (count > 0) {
                successCount.addAndGet(count);
            }
            if (failCount > 0) {
                failureCount.addAndGet(failCount);
            }

            if (stats.isNull("samples")) {
                return;
            }

            JSONArray samples = stats.getJSONArray("samples");
            int nLen = samples.length();
            if (nLen > 5) {
                nLen = 5;
            }
            for (int i = 0; i < nLen; i++) {
                JSONObject sst = samples.getJSONObject(i);
                String url = sst.optString("url", null);
                int type = sst.getInt("networktype");
                long elapsed = sst.getLong("time");
                long ts = sst.getLong("timestamp");
                if (!StringUtils.isEmpty(url)) {
                    ImageSample s = new ImageSample(url, type, elapsed, ts);
                    imageSamples.add(s);
                }
            }
        } catch (Exception e) {
        }
    }

    void updateUserAgent(String ua) {
        DeviceInfo.setUserAgent(context, ua);
    }

    /**
     * Measures the page duration from lastPauseTime, which onPageStart set, and queues a PAGE_END
     * for the reaper; the result is at least 1 second.
     */
    void onPageEnd(PageInfo page) {
        if (!started) {
            return;
        }
        if (page == null) {
            return;
        }

        String name = page.pageName;

        long now = System.currentTimeMillis();
        PageInfo pi = currentPage;
        // For an unmatched pause, the start is set 1010 ms back, which gives a 1 second duration.
        if (pi == null || pi != null && pi.pageHash != page.pageHash) {
            // onResume of this page was missed; fake a short duration so it is still counted
            Logger.w("AppLog", "unmatched onPause: " + name + (" " + (pi != null ? pi.pageName : "(null)")));
            lastPauseTime = now - 1010;
        }

        currentPage = null;

        // For example, a start at T and an end at T + 2500 ms give 2 seconds.
        int seconds = (int) ((now - lastPauseTime) / 1000);
        if (seconds <= 0) {
            seconds = 1;
        }
        lastPauseTime = now;
        if (Logger.debug()) {
            Logger.v("AppLog", "onPause " + seconds + " " + name);
        }

        PageEnd pe = new PageEnd();
        pe.name = name;
        pe.duration = seconds;

        Message message = new Message(MessageType.PAGE_END);
        message.payload = pe;
        message.time = now;
        enqueueTask(message);
    }

    /**
     * Replaces any page that was never ended; the start time in lastPauseTime is what onPageEnd
     * measures from.
     */
    void onPageStart(PageInfo page) {
        if (!started) {
            return;
        }
        if (page == null) {
            return;
        }

        if (currentPage != null) {
            Logger.w("AppLog", "onPause not call on " + currentPage.pageName);
        }

        long now = lastPauseTime = System.currentTimeMillis();
        currentPage = page;
        if (Logger.debug()) {
            Logger.v("AppLog", "onResume " + page.pageName);
        }

        Message message = new Message(MessageType.PAGE_START);
        message.time = now;
        enqueueTask(message);
    }

    void onEventInternal(String category, String tag, String label, long value, long extValue, boolean isAd,
            JSONObject jsonObj) {
        // Events arriving when setup failed get status 3.
        if (!started) {
            notifyEventStatus(3);
            return;
        }
        try {

            // Block lists apply only while the gate allows it; a hit reports status 2.
            if (isGateEnabled()) {
                if ("event_v3".equalsIgnoreCase(category)) {
                    if (blockedEventsV3 != null && blockedEventsV3.size() > 0
                            && !StringUtils.isEmpty(tag)
                            && blockedEventsV3.containsKey(tag)) {
                        Logger.d("AppLog", "hit block event v3");

                        notifyEventStatus(2);
                        return;
                    }
                } else {
                    if (blockedEventsV1 != null && blockedEventsV1.size() > 0) {
                        // v1 entries are keyed by tag plus label; tag "click" with label "btn"
                        // looks up "clickbtn".
                        String fixTag = tag;
                        if (!StringUtils.isEmpty(label)) {
                            fixTag += label;
                        }
                        if (blockedEventsV1.containsKey(fixTag)) {
                            Logger.d("AppLog", "hit block event v1");

                            notifyEventStatus(2);
                            return;
                        }
                    }
                }
            }
            // Event filter from the config, for event_v3 only
            if (eventFilterFlag > 0
                    && "event_v3".equalsIgnoreCase(category)
                    && eventFilter != null
                    && !eventFilter.accept(tag, jsonObj)) {
                return;
            }
            if (eventBlocker != null && !eventBlocker.accept(tag, jsonObj)) {
                return;
            }
        } catch (Throwable e) {
        }
        Event event = new Event();
        event.category = category;
        event.tag = tag;
        event.label = label;
        event.value = value;
        event.extValue = extValue;
        // Record the network type with the event
        NetworkUtils.NetworkType ns = networkHelper.getNetworkType();
        if (ns != null) {
            // When the network type is known, a params object is created if needed, so extJson is
            // never null in that case.
            if (jsonObj == null) {
                jsonObj = new JSONObject();
            }
            try {
                jsonObj.put("nt", ns.getValue());
            } catch (Exception e) {
            }
        }

        event.userId = eventCounter.get();

        // Event V3 timestamp special processing
        if (jsonObj != null && jsonObj.has("event_v3_reserved_field_time_stamp")) {
            try {
                event.timestamp = jsonObj.getLong("event_v3_reserved_field_time_stamp");
            } catch (Throwable e) {
                e.printStackTrace();
                // Processed to the current time in case of abnormality
                event.timestamp = System.currentTimeMillis();
            }
            jsonObj.remove("event_v3_reserved_field_time_stamp");
        } else {
            event.timestamp = System.currentTimeMillis();
        }
        String jsonString = null;
        if (jsonObj != null) {
            try {
                jsonString = jsonObj.toString();
            } catch (ConcurrentModificationException e) {
                // The params were modified concurrently; serialize once more for the error message
                String retried;
                try {
                    retried = jsonObj.toString();
                } catch (Exception ex) {
                    throw new RuntimeException("EventJsonEx=" + tag, ex);
                }
                throw new RuntimeException("EventJsonEx=" + retried, e);
            }
        }
        event.extJson = jsonString;
        event.isAd = isAd;
        event.retried = false;
        if (Logger.debug()) {
            StringBuilder sb = new StringBuilder();
            sb.append("onEvent ");
            sb.append(category);
            sb.append(" ");
            sb.append(tag);
            sb.append(" ");
            sb.append(label);
            if (value != 0 || extValue != 0 || jsonString != null) {
                sb.append(" ");
                sb.append(value);
            }
            if (extValue != 0 || jsonString != null) {
                sb.append(" ");
                sb.append(extValue);
            }
            if (jsonString != null) {
                sb.append(" ");
                sb.append(jsonString);
            }

            Logger.v("AppLog", sb.toString());
        }
        try {
            if (EventInspector.getInstance().isEnabled()) {
                EventInspector.getInstance()
                        .onEvent(category, tag, label, value, extValue, event.userId, event.timestamp,
                                jsonObj);
            }
        } catch (Exception e) {
        }
        Message message = new Message(MessageType.EVENT);
        message.payload = event;
        enqueueTask(message);
    }

    /**
     * The entries go into a new Bundle, so later changes to the caller's bundle do not reach the
     * queued message.
     */
    void queueCustomHeader(Bundle bundle) {
        try {
            Bundle b = new Bundle();
            b.putAll(bundle);
            Message message = new Message(MessageType.CUSTOMER_HEADER_UPDATE);
            message.payload = b;
            enqueueTask(message);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes only page sessions that are inactive and idle for at least sessionIntervalMs; with 30
     * seconds, a session paused 31 seconds ago is closed. Stats are written and the sender told of
     * the change before the next activity opens a new session.
     */
    void checkSessionTimeout() {
        if (session == null || session.nonPage) {
            return;
        }
        long now = System.currentTimeMillis();
        if (session != null && !session.active && now - session.lastActiveTime >= sessionIntervalMs) {
            flushStats();
            Session oldSession = session;
            session = null;
            SessionChange sc = new SessionChange();
            sc.oldSession = oldSession;
            enqueuePage(sc);
        }
    }

    /**
     * Counters are reset even when the session has no valid id, so those counts are lost. With a
     * valid id, nonzero counts become one image/stats event and up to five samples become
     * image/sample events; samples are cleared at the end in every case.
     */
    void flushStats() {
        if (session == null) {
            return;
        }

        AppLogDatabase db = AppLogDatabase.getInstance(context);
        int success = successCount.getAndSet(0);
        int failure = failureCount.getAndSet(0);

        if (session != null && session.id > 0) {

            if (success > 0 || failure > 0) {

                Event event = new Event();
                event.category = "image";
                event.tag = "stats";
                event.value = success;
                event.extValue = failure;
                event.timestamp = session.lastActiveTime;
                event.sessionId = session.id;

                db.insertEvent(event);
            }

            if (!allowOldImageSample) {
                imageSamples.clear();
            }

            int m = 0;
            for (ImageSample sample : imageSamples) {
                Event event = new Event();
                event.category = "image";
                event.tag = "sample";
                event.label = sample.url;
                event.value = sample.networkType;
                event.extValue = sample.durationMs;
                event.timestamp = sample.timestamp;
                event.sessionId = session.id;

                db.insertEvent(event);

                if (++m >= 5) {
                    break;
                }
            }
        }
        imageSamples.clear();
    }

    /**
     * Clears the set first and keeps positive values only; [1, 0, -3, 7] gives {1, 7}. A bad
     * element throws partway and leaves what was added so far.
     */
    void parseAllowPushList(HashSet<Integer> set, JSONArray array) throws JSONException {
        if (set != null && array != null) {
            set.clear();
            int length = array.length();
            for (int i = 0; i < length; i++) {
                int type = array.getInt(i);
                if (type > 0) {
                    set.add(type);
                }
            }
        }
    }

    /**
     * Runs only on the reaper thread, so the session, header and counters it touches are changed
     * by one thread.
     */
    void handleMessage(Message message) {
        if (!started) {
            return;
        }

        if (stopped) {
            return;
        }

        switch (message.type) {
            case PAGE_START:
                // The session is opened before page stats are recorded, so they get its uuid;
                // without a session they get an empty string.
                startSession(message.time, false);
                PageStatsStore.getInstance(context).onPageStart(message.time,
                        session != null ? session.uuid : "");
                notifyIfDue();
                break;
            case PAGE_END:
                PageStatsStore.getInstance(context).onPageEnd(message.time,
                        session != null ? session.uuid : "");
                if (message.payload instanceof PageEnd) {
                    saveSessionStats((PageEnd) message.payload, message.time);
                }
                notifyIfDue();
                break;
            case EVENT:
                if (message.payload instanceof Event) {
                    handleEvent((Event) message.payload);
                }
                break;
            case IMAGE_SAMPLE:
                if (message.payload instanceof ImageSample) {
                    addImageSample((ImageSample) message.payload);
                }
                break;
            case CONFIG_UPDATE:
                if (message.payload instanceof JSONObject) {
                    String trigger = message.extra;
                    boolean immediate = false;
                    try {
                        // Boolean.valueOf gives true only for "true", ignoring case, and false for
                        // anything else, including null.
                        immediate = Boolean.valueOf(trigger);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    applyConfig((JSONObject) message.payload, immediate);
                }

                // Reports success even when the payload was not a JSON object.
                notifyConfigResult(true);
                break;
            case UA_UPDATE:
                if (message.payload instanceof String) {
                    updateUserAgent((String) message.payload);
                }
                break;
            case SAVE_DNS_REPORT:
                if (message.time > 0) {
                    saveDnsReportTime(message.time);
                }
                break;
            case SAVE_MISC_LOG:
                if (!StringUtils.isEmpty(message.extra) && message.payload instanceof JSONObject) {
                    saveMiscLog(message.extra, (JSONObject) message.payload);
                }
                break;
            case CUSTOMER_HEADER_UPDATE:
                if (message.payload instanceof Bundle) {
                    updateCustomHeader((Bundle) message.payload);
                }
                break;
            case DEVICE_ID_UPDATE:
                if (message.payload instanceof JSONObject) {
                    updateDeviceIds((JSONObject) message.payload);
                }
                break;
            case UPDATE_GOOGLE_AID:
                if (message.payload instanceof String) {
                    updateGoogleAid((String) message.payload);
                }
                break;
            case UPDATE_APP_LANGUAGE_REGION:
                if (message.payload instanceof JSONObject) {
                    updateLanguageRegion((JSONObject) message.payload);
                }
                break;
            case CLEAR_WHEN_SWITCH_CHILD_MODE:
                // The latch is counted down here and again by the reaper loop; a CountDownLatch
                // already at zero ignores further counts.
                resetForChildMode(message.time > 0);
                if (message.latch != null) {
                    message.latch.countDown();
                }
                break;
            case RESET_WHEN_SWITCH_CHILD_MODE:

                boolean mode = message.time > 0;
                ChildModeSwitchCallback factory = null;
                long clearTime = 0L;

                // The payload is a Pair of callback and clear time, as built by
                // clearOrResetWhenSwitchChildMode.
                if (message.payload instanceof Pair) {
                    factory = (ChildModeSwitchCallback) ((Pair) message.payload).first;
                    clearTime = (Long) ((Pair) message.payload).second;
                }

                resetWhenSwitchChildMode(mode, clearTime, factory);
                if (message.latch != null) {
                    message.latch.countDown();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores nothing before setup succeeds or while there is no session with a positive id.
     */
    void saveMiscLog(String category, JSONObject jsonObject) {
        try {
            long sessionId = session != null ? session.id : 0;
            if (started && sessionId > 0) {
                if (StringUtils.isEmpty(category) || jsonObject == null) {
                    return;
                }
                AppLogDatabase db = AppLogDatabase.getInstance(context);
                db.insertMiscLog(sessionId, category, jsonObject.toString());
            }

        } catch (Exception e) {
        }
    }

    /**
     * Sole consumer of eventQueue, and also the device register listener; the listener callbacks
     * run on whatever thread the register manager uses, so they only queue messages or query
     * config.
     */
    private class ActionReaper extends Thread implements DeviceRegisterManager.OnDeviceRegisterListener {

        private boolean timedWait = false;

        public ActionReaper() {
            super("ActionReaper");
        }

        /**
         * Register listeners related to Device Register
         */
        private void registerDeviceListener() {
            DeviceRegisterManager.addOnDeviceRegisterListener(this);
        }

        @Override
        public void onDeviceIdUpdate(String deviceId, String installId) {
            // If the JSON puts fail, the message goes out without a payload and handleMessage
            // ignores it.
            Message message = new Message(MessageType.DEVICE_ID_UPDATE);
            JSONObject data = new JSONObject();
            try {
                data.put("device_id", deviceId);
                data.put("install_id", installId);
                message.payload = data;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            enqueueTask(message);
            // Tells the next register result to skip its own query, since handling this update
            // already queries config.
            deviceIdUpdated = true;
        }

        @Override
        public void onRegisterResult(boolean idle, boolean configChanged) {
            // Without a pending id update, an idle result triggers an immediate query on the
            // calling thread.
            if (deviceIdUpdated) {
                deviceIdUpdated = false;
            } else {
                if (idle) {
                    queryConfig(false, true, configChanged);
                }
            }
        }

        @Override
        public void onRegisterReady(boolean trigger) {
            // Replays a launch report that was asked for before readiness.
            initReady = true;
            if (pendingStart) {
                startStatsIfNeeded(context);
            }
        }

        @Override
        public void run() {
            // The listener is added before initialize so register callbacks during setup are not
            // missed.
            registerDeviceListener();

            if (!initialize()) {
                Logger.w("AppLog", "can not setup LogReaper");
                // Under the queue lock, setup failure clears started and releases every waiting
                // caller; later enqueues release their latches at once.
                synchronized (eventQueue) {
                    started = false;
                    for (Message queued : eventQueue) {
                        if (queued.latch != null) {
                            queued.latch.countDown();
                        }
                    }
                }
                return;
            }

            refreshHeaderCache();
            checkSessionTimeout();

            // After a message, the next empty wait lasts at most sessionIntervalMs; if it ends
            // with nothing queued, checkSessionTimeout runs and the loop returns to an unbounded
            // wait. For example, a page pause followed by 30 seconds of quiet closes the session
            // at the timed wake.
            do {
                Message message = null;

                synchronized (eventQueue) {
                    if (stopped) {
                        break;
                    }

                    if (!eventQueue.isEmpty()) {
                        message = eventQueue.poll();
                    } else {
                        try {
                            if (timedWait) {
                                eventQueue.wait(sessionIntervalMs);
                            } else {
                                eventQueue.wait();
                            }
                        } catch (InterruptedException e) {
                        }
                        if (stopped) {
                            break;
                        }
                        if (!eventQueue.isEmpty()) {
                            message = eventQueue.poll();
                        }
                    }
                }
                if (message != null) {
                    handleMessage(message);
                    // handleMessage returns early, without counting down, while not started.
                    if (message.latch != null) {
                        message.latch.countDown();
                    }
                    timedWait = true;
                } else if (timedWait) {
                    timedWait = false;
                    checkSessionTimeout();
                }
                // Config freshness is checked after every message or wake; queryConfig's throttles
                // keep most calls from sending anything.
                requestConfig(true, false);
            } while (true);

            Logger.d("AppLog", "ActionReaper quit");
        }
    }

    /**
     * Receives the config object after each applied update, in addition to the PageListener calls.
     */
    public interface ConfigListener extends PageListener {

        void onConfigUpdate(JSONObject configInfo);
    }

    public interface PageListener {

        void onReady();

        void onConfigResult(boolean ok);
    }

    public interface PhotoInfoProvider {

        JSONObject getPhotoInfo();
    }

    /**
     * One sample as recorded for image stats; flushStats writes networkType as the event value and
     * durationMs as the extra value.
     */
    static class ImageSample {

        public final String url;
        public final int networkType;
        public final long durationMs;
        public final long timestamp;

        public ImageSample(String url, int networkType, long durationMs, long timestamp) {
            this.url = url;
            this.networkType = networkType;
            this.durationMs = durationMs;
            this.timestamp = timestamp;
        }
    }

    /**
     * time carries a timestamp or, for child mode messages, 1 or 0; payload depends on the type;
     * extra holds a category or a boolean as text; latch, when set, is released once the message
     * is handled or cannot be handled.
     */
    static class Message {
        public final MessageType type;

        public Message(MessageType type) {
            this.type = type;
        }

        public long time;
        public Object payload;
        public CountDownLatch latch;
        public String extra;
    }

    enum MessageType {
        PAGE_START(0), PAGE_END(1), EVENT(2), IMAGE_SAMPLE(3), CONFIG_UPDATE(4), API_SAMPLE(5),
        UA_UPDATE(6), SAVE_ANR_TAG(7), SAVE_DNS_REPORT(8), SAVE_MISC_LOG(9), DEVICE_ID_UPDATE(10),
        CUSTOMER_HEADER_UPDATE(11), UPDATE_GOOGLE_AID(12), UPDATE_APP_LANGUAGE_REGION(13),
        CLEAR_WHEN_SWITCH_CHILD_MODE(14), RESET_WHEN_SWITCH_CHILD_MODE(15);

        MessageType(int value) {
        }
    }

    /**
     * pageHash lets onPageEnd match an end to the start of the same page object.
     */
    public static class PageInfo {

        public String pageName;
        public int pageHash;

        public PageInfo(String pageName, int pageHash) {
            this.pageName = pageName;
            this.pageHash = pageHash;
        }
    }

    public interface SessionListener {

        void onSessionStart(long sid);

        void onSessionEvent(long sid, String event, JSONObject info);

        void onSessionSave(long sid, String filePath, JSONObject screenshots);
    }

    public interface SessionCallback extends RegisterCallback {

    }

    public interface EventCallback {

        void onEventStatus(int state);

        void onEventSaved(boolean saved, long index);

        void onTerminate(String event, String msg, String timeStamp, boolean supportScreenShot,
                String screenshots);

        void onIdsSent(List<Long> ids);

        void onIdsResult(boolean success, List<Long> ids);
    }

    /**
     * Each check counts as true when no gate is set.
     */
    public interface ModeGate {

        boolean isReportAllowed();

        boolean isEncryptAllowed();

        boolean isRegisterAllowed();
    }
}

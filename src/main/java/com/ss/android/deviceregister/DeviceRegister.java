/*
 * Keeps the device id and install id. init loads them from the shared preferences file and tells
 * both listener lists. registerAsync then posts a header, built by DeviceInfo, to each register
 * URL in turn on a background thread until one answers with both ids. A successful answer replaces
 * the static ids, is written to preferences and is announced. Then every listener hears the
 * result, and the EventReporter, if one is set, gets a device_register_result event.
 * DeviceRegisterManager reads these statics and starts registrations, but nothing registers until
 * a context is set, as init does.
 */
package com.ss.android.deviceregister;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.common.utility.NetworkClient;
import com.ss.android.deviceregister.core.DeviceInfo;
import com.ss.android.deviceregister.core.EventReporter;
import com.ss.android.deviceregister.core.SpHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Registers the device with the register URLs and keeps the device id and install id it gets in
 * preferences. Its listeners, and DeviceRegisterManager's, hear of the ids and the results.
 */
public class DeviceRegister {
    /** Told of new ids, of each register result and whether ids were stored from before. */
    public interface Listener {
        /**
         * Called only with both ids non-empty: from init when they were stored, from
         * registerListener when they are known, and after a successful registration.
         */
        void onDeviceRegistrationInfoChanged(String did, String iid);

        /**
         * success means some URL answered with both ids; noPreviousDid tells whether ids were
         * missing when this registration began, whatever its outcome.
         */
        void onRemoteConfigUpdate(boolean success, boolean noPreviousDid);

        /**
         * True only when preferences held both ids; one without the other counts as none.
         */
        void onDidLoadLocally(boolean success);
    }

    /**
     * A copy-on-write list lets the register thread walk the listeners while other threads add to
     * them, without a lock.
     */
    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * At most one register thread runs at a time; a request made while one runs is dropped, not
     * queued.
     */
    private static final AtomicBoolean registering = new AtomicBoolean();
    private static volatile EventReporter reporter;
    /**
     * An empty string means unknown, which hasIds treats as missing.
     */
    static volatile String deviceId = "";
    static volatile String installId = "";

    /**
     * Loads the stored ids and tells the listeners; then registers on a thread of its own when
     * there are none, or always with reRegister. activityContext is not read.
     */
    public static void init(Context context, boolean forbidPhoneDetail, EventReporter eventReporter,
                            boolean reRegister, boolean activityContext, boolean childMode) {
        DeviceRegisterManager.setContext(context);
        DeviceRegisterManager.setForbidPhoneDetail(forbidPhoneDetail);
        DeviceRegisterManager.setChildMode(childMode);
        reporter = eventReporter;
        SharedPreferences prefs = prefs();
        deviceId = prefs.getString("device_id", "");
        installId = prefs.getString("install_id", "");
        boolean local = hasIds();
        // Listeners added before init hear the stored ids here; registerListener covers those
        // added later.
        for (Listener listener : listeners) {
            if (local) {
                listener.onDeviceRegistrationInfoChanged(deviceId, installId);
            }
            listener.onDidLoadLocally(local);
        }
        for (DeviceRegisterManager.OnDeviceRegisterListener listener : DeviceRegisterManager.listeners) {
            if (local) {
                listener.onDeviceIdUpdate(deviceId, installId);
            }
            listener.onRegisterReady(local);
        }
        // With stored ids and reRegister false, no request is made; for example, the test's init
        // with ids in preferences only loads them.
        if (!local || reRegister) {
            registerAsync();
        }
    }

    /** A listener registered once the ids are known hears them at once. */
    public static void registerListener(Listener listener) {
        // A listener added while the ids are unknown hears them only from a later successful
        // registration or from init.
        listeners.add(listener);
        if (hasIds()) {
            listener.onDeviceRegistrationInfoChanged(deviceId, installId);
        }
    }

    static boolean hasIds() {
        return !TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(installId);
    }

    private static SharedPreferences prefs() {
        return DeviceRegisterManager.context.getSharedPreferences(SpHelper.getSpName(), Context.MODE_PRIVATE);
    }

    static void clearIds() {
        deviceId = "";
        installId = "";
        if (DeviceRegisterManager.context != null) {
            // apply writes in the background, but the in-memory ids are already empty, so hasIds
            // is false at once.
            prefs().edit().remove("device_id").remove("install_id").apply();
        }
    }

    /** One registration at a time, on its own thread. */
    static void registerAsync() {
        // compareAndSet claims the flag atomically, so two callers cannot both start a thread;
        // without a context it returns without claiming it.
        if (DeviceRegisterManager.context != null && registering.compareAndSet(false, true)) {
            new Thread(() -> {
                try {
                    register();
                } finally {
                    // Released in finally so that a registration that throws still lets later ones
                    // start.
                    registering.set(false);
                }
            }, "DeviceRegister").start();
        }
    }

    private static void register() {
        // Captured before the loop, since a success overwrites the ids that hasIds reads.
        boolean noPreviousDid = !hasIds();
        String did = null;
        String iid = null;
        String[] urls = DeviceRegisterManager.registerUrls;
        // Stops at the first URL that yields both ids; with null or no URLs nothing is sent and
        // the result is a failure.
        for (int i = 0; urls != null && i < urls.length && did == null; i++) {
            try {
                JSONObject header = new JSONObject();
                // The header is rebuilt for each URL, so it carries the current child mode, ids
                // and custom keys.
                DeviceInfo.fillHeader(DeviceRegisterManager.context, header, DeviceRegisterManager.childMode);
                JSONObject body = new JSONObject().put("magic_tag", "ss_app_log").put("header", header)
                        .put("_gen_time", System.currentTimeMillis());
                String response = NetworkClient.getDefault().post(urls[i], body.toString().getBytes("UTF-8"),
                        true, "application/json; charset=utf-8", false);
                JSONObject result = new JSONObject(response);
                // An answer lacking either id counts as a failure and the next URL is tried;
                // optString gives an empty string for a missing key.
                if (!TextUtils.isEmpty(result.optString("device_id")) && !TextUtils.isEmpty(result.optString("install_id"))) {
                    did = result.optString("device_id");
                    iid = result.optString("install_id");
                }
            } catch (Exception e) {
                // Any exception, from the network or from unparsable JSON, just moves on to the
                // next URL.
                if (DeviceRegisterManager.loggingEnabled) {
                    Log.w("DeviceRegister", "register with " + urls[i] + " failed", e);
                }
            }
        }
        boolean success = did != null;
        if (success) {
            deviceId = did;
            installId = iid;
            // The fields are set before any listener is told, so a listener that calls getDeviceId
            // sees the new id.
            prefs().edit().putString("device_id", did).putString("install_id", iid).apply();
            for (Listener listener : listeners) {
                listener.onDeviceRegistrationInfoChanged(did, iid);
            }
            for (DeviceRegisterManager.OnDeviceRegisterListener listener : DeviceRegisterManager.listeners) {
                listener.onDeviceIdUpdate(did, iid);
            }
        }
        for (Listener listener : listeners) {
            listener.onRemoteConfigUpdate(success, noPreviousDid);
        }
        for (DeviceRegisterManager.OnDeviceRegisterListener listener : DeviceRegisterManager.listeners) {
            // configChanged is true only when a device with no ids got them; re-registering a
            // device that had ids gives (true, false).
            listener.onRegisterResult(success, success && noPreviousDid);
        }
        // Read once into a local so the null check and the call see the same volatile value.
        EventReporter eventReporter = reporter;
        if (eventReporter != null) {
            try {
                eventReporter.onEvent("device_register_result", new JSONObject().put("success", success ? 1 : 0));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

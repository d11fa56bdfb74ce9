/*
 * Test helper that starts the analytics against a LogService, reads AppLog's singleton, waits for
 * events and resets static state. start hands the service's URL to TTNet through the
 * ttnet.base.url system property, then blocks until AppLogger knows the device id and the cached
 * header names the same id. reset sets AppLog's stopped flag and wakes the threads waiting on its
 * queues. It then clears the statics of AppLog, AppLogger, DeviceRegister and
 * DeviceRegisterManager, together with the system property.
 */
package com.ss.android.common.applog;

import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.app.Application;

import com.ss.android.deviceregister.DeviceRegister;
import com.ss.android.deviceregister.DeviceRegisterManager;
import com.ss.android.ugc.aweme.feature.applog.AppLogger;
import com.ss.android.ugc.aweme.feature.net.TTNetHelper;
import com.ss.android.ugc.aweme.livewallpaper.WallpaperHost;

import java.util.List;

import logservice.LogService;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the analytics as the feature does (TTNet, then AppLogger.init) against the log service
 * stand-in, and stops it again. Robolectric keeps static state across tests, so reset() ends the
 * analytics threads and clears that state, as a new process would.
 */
public final class AnalyticsHost {
    public static LogService start(JSONObject config) throws Exception {
        LogService service = new LogService();
        service.setConfig(config);
        System.setProperty("ttnet.base.url", service.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        TTNetHelper.init(app, app);
        AppLogger.init(app);
        // Both conditions together ensure a test begins with a header that already names the
        // registered device.
        WallpaperHost.waitFor(() -> !AppLogger.getDid().isEmpty() && AppLog.getCachedHeader() != null
                && AppLogger.getDid().equals(AppLog.getCachedHeader().optString("device_id")));
        return service;
    }

    public static AppLog instance() {
        // Read by reflection since the field is not visible here; it is null before init and after
        // reset.
        return ReflectionHelpers.getStaticField(AppLog.class, "instance");
    }

    /** Waits until the log service has received an event_v3 event of that name. */
    public static JSONObject awaitEvent(LogService service, String name) throws Exception {
        // A one-element array lets the lambda hand back the match, since a lambda cannot assign a
        // local variable.
        JSONObject[] found = new JSONObject[1];
        WallpaperHost.waitFor(() -> {
            // Every received event is scanned on each poll, and the first with that name is
            // returned.
            for (JSONObject event : service.eventsV3()) {
                if (name.equals(event.optString("event"))) {
                    found[0] = event;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    public static void reset() throws Exception {
        AppLog old = instance();
        // Set before waking the queues so each woken thread sees it; the short sleep gives those
        // threads time to read it before it is set back to false.
        AppLog.stopped = true;
        if (old != null) {
            synchronized (old.eventQueue) {
                old.eventQueue.notifyAll();
            }
            synchronized (old.pageQueue) {
                old.pageQueue.notifyAll();
            }
            Thread.sleep(100);
        }
        AppLog.stopped = false;
        // These flags and the fields below return to their initial values, so the next start runs
        // the full init again.
        for (String field : new String[]{"initialized", "utilityInitialized", "initReady", "pendingStart", "childMode"}) {
            setStaticField(AppLog.class, field, false);
        }
        setStaticField(AppLog.class, "instance", null);
        setStaticField(AppLog.class, "cachedHeader", null);
        setStaticField(AppLog.class, "lastStartTime", 0L);
        ApplogServiceImpl.isServicePrepared = false;
        EventCache.getInstance().drain();
        setStaticField(AppLogger.class, "initialized", false);
        setStaticField(AppLogger.class, "deviceId", "");
        // needTighten goes back to true, unlike the other flags.
        setStaticField(AppLogger.class, "needTighten", true);
        // Listeners left over from earlier tests would otherwise hear later tests' ids.
        ReflectionHelpers.<List<?>>getStaticField(DeviceRegister.class, "listeners").clear();
        ReflectionHelpers.<List<?>>getStaticField(DeviceRegisterManager.class, "listeners").clear();
        setStaticField(DeviceRegister.class, "deviceId", "");
        setStaticField(DeviceRegister.class, "installId", "");
        System.clearProperty("ttnet.base.url");
    }
}

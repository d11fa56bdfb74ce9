package com.ss.android.deviceregister;

import android.content.Context;
import android.os.Bundle;

import base.common.applog.core.AppInfo;

import com.ss.android.deviceregister.impl.RegisterSettings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device register's settings and state, as AppLog sets and reads them; DeviceRegister does the
 * registering.
 */
public class DeviceRegisterManager {
    /** Told of new ids, of each register result and once the stored ids are loaded. */
    public interface OnDeviceRegisterListener {
        void onDeviceIdUpdate(String deviceId, String installId);

        void onRegisterResult(boolean success, boolean configChanged);

        void onRegisterReady(boolean loadedLocally);
    }

    static final List<OnDeviceRegisterListener> listeners = new CopyOnWriteArrayList<>();
    static volatile Context context;
    static volatile String sdkVersion;
    static volatile AppInfo appInfo;
    static volatile String appChannel;
    static volatile boolean childMode;
    static volatile boolean forbidPhoneDetail;
    static volatile boolean loggingEnabled;
    static volatile String[] registerUrls;
    static volatile DeviceParamsProvider deviceParamsProvider;
    static final Bundle customHeader = new Bundle();

    public static void setSdkVersion(String version) {
        sdkVersion = version;
    }

    public static void setContext(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static void setAppInfoProvider(AppInfo provider) {
        appInfo = provider;
    }

    public static void setAppChannel(String channel) {
        appChannel = channel;
    }

    public static void setChildMode(boolean open) {
        childMode = open;
    }

    public static void setForbidPhoneDetail(boolean forbid) {
        forbidPhoneDetail = forbid;
    }

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static void setDeviceParamsProvider(DeviceParamsProvider provider) {
        deviceParamsProvider = provider;
    }

    /** The register URLs, tried in order. */
    public static void setRegisterKeys(String[] keys) {
        registerUrls = keys;
    }

    /** Sent under "custom" with the next registration. */
    public static void addCustomHeader(Bundle bundle) {
        synchronized (customHeader) {
            customHeader.putAll(bundle);
        }
    }

    public static String getDeviceId() {
        return DeviceRegister.deviceId;
    }

    public static String getInstallId() {
        return DeviceRegister.installId;
    }

    public static AppInfo appInfo() {
        return appInfo;
    }

    public static String sdkVersion() {
        return sdkVersion;
    }

    public static String appChannel() {
        return appChannel;
    }

    public static boolean forbidPhoneDetail() {
        return forbidPhoneDetail;
    }

    /** The custom header keys added so far. */
    public static JSONObject customHeaderJson() throws JSONException {
        JSONObject custom = new JSONObject();
        synchronized (customHeader) {
            for (String key : customHeader.keySet()) {
                custom.put(key, customHeader.get(key));
            }
        }
        return custom;
    }

    public static void addOnDeviceRegisterListener(OnDeviceRegisterListener listener) {
        listeners.add(listener);
    }

    /** Registers again, unless throttled for a device that has its ids. */
    public static void refresh() {
        if (!(RegisterSettings.throttle && DeviceRegister.hasIds())) {
            DeviceRegister.registerAsync();
        }
    }

    /** The device info changed (language, region): registers again, as refresh does. */
    public static void updateDeviceInfo() {
        refresh();
    }

    /** A page came to the front: a device still without ids tries again. */
    public static void onResume() {
        if (!DeviceRegister.hasIds()) {
            DeviceRegister.registerAsync();
        }
    }

    public static void onPause() {
        // Nothing is pending on pause: registration results are stored as they arrive.
    }

    /**
     * Entering or leaving child mode: the stored ids are cleared and the device registers again
     * in the new mode.
     */
    public static void clearWhenSwitchChildMode(boolean open) {
        childMode = open;
        DeviceRegister.clearIds();
        DeviceRegister.registerAsync();
    }

    /** As clearWhenSwitchChildMode, for a switch that keeps the stored logs. */
    public static void resetWhenSwitchChildMode(boolean open, long clearTime, ChildModeSwitchCallback callback) {
        clearWhenSwitchChildMode(open);
    }
}

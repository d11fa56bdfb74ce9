/*
 * Builds the JSON header sent with each device registration. fillHeader writes OS, locale, time
 * zone, client id and app info keys, then the known ids, the custom keys and, unless phone details
 * are forbidden, device and display details. The app info, channel, SDK version, ids and forbid
 * flag all come from DeviceRegisterManager's statics, so they must be set before a header is
 * built. The user agent and device extra are cached in static fields, and the user agent is also
 * kept in the shared preferences file.
 */
package com.ss.android.deviceregister.core;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import base.common.applog.core.AppInfo;

import com.ss.android.deviceregister.DeviceRegisterManager;
import com.ss.android.deviceregister.cdid.CdidProvider;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills AppLog's header from the device, the package, the locale and the app info.
 */
public class DeviceInfo {
    /** Keys left out while the config forbids phone details. */
    private static final String[] DETAIL_KEYS = {"device_model", "device_brand", "device_manufacturer",
            "resolution", "display_density", "density_dpi", "cpu_abi", "rom", "carrier", "mcc_mnc", "device_extra"};
    private static volatile String deviceExtra;
    private static volatile String userAgent;

    public static void setDeviceExtra(String extra) {
        deviceExtra = extra;
    }

    /** The stored user agent, else the platform's. */
    public static String getUserAgent(Context context) {
        // Preferences are read once and the result is cached; with no stored value the http.agent
        // system property is used.
        if (userAgent == null) {
            userAgent = context.getSharedPreferences(SpHelper.getSpName(), Context.MODE_PRIVATE)
                    .getString("user_agent", System.getProperty("http.agent"));
        }
        return userAgent;
    }

    public static void setUserAgent(Context context, String agent) {
        // Cache and preferences are both updated, so later calls return this agent without reading
        // the file.
        userAgent = agent;
        context.getSharedPreferences(SpHelper.getSpName(), Context.MODE_PRIVATE).edit().putString("user_agent", agent).apply();
    }

    public static String getAppVersion() {
        AppInfo info = DeviceRegisterManager.appInfo();
        // Null when no app info provider is set; getVersionCode gives 0 in that case.
        return info != null ? info.getVersionName() : null;
    }

    public static int getVersionCode() {
        AppInfo info = DeviceRegisterManager.appInfo();
        return info != null ? info.getVersionCode() : 0;
    }

    /**
     * Writes the header keys; in child mode the ids that follow a person (openudid) are left out.
     * False without a context.
     */
    public static boolean fillHeader(Context context, JSONObject header, boolean childMode) {
        // Returns false without writing anything when either argument is null.
        if (context == null || header == null) {
            return false;
        }
        try {
            AppInfo info = DeviceRegisterManager.appInfo();
            header.put("sdk_version", DeviceRegisterManager.sdkVersion());
            header.put("package", context.getPackageName());
            header.put("os", "Android");
            header.put("os_version", Build.VERSION.RELEASE);
            header.put("os_api", Build.VERSION.SDK_INT);
            header.put("language", Locale.getDefault().getLanguage());
            header.put("region", Locale.getDefault().getCountry());
            header.put("tz_name", TimeZone.getDefault().getID());
            // tz_offset is in seconds and includes daylight time, e.g. 28800 at UTC+8; timezone is
            // the raw offset in whole hours, truncated by int division, so +5:30 (19800000 ms)
            // gives 5.
            header.put("tz_offset", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
            header.put("timezone", TimeZone.getDefault().getRawOffset() / 3600000);
            header.put("clientudid", CdidProvider.getCdid(context));
            if (info != null) {
                header.put("aid", info.getAppId());
                header.put("display_name", info.getAppName());
                header.put("app_version", info.getVersionName());
                header.put("version_code", info.getVersionCode());
                header.put("manifest_version_code", info.getManifestVersionCode());
                header.put("update_version_code", info.getUpdateVersionCode());
                // A channel set on DeviceRegisterManager overrides the app info's.
                header.put("channel", DeviceRegisterManager.appChannel() != null
                        ? DeviceRegisterManager.appChannel() : info.getChannel());
            }
            if (childMode) {
                // Removed rather than just skipped, in case the header object already held one.
                header.remove("openudid");
            } else {
                header.put("openudid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            }
            String deviceId = DeviceRegisterManager.getDeviceId();
            // The ids are added only once a device id is known; install_id then goes in with
            // whatever value it holds.
            if (deviceId != null && !deviceId.isEmpty()) {
                header.put("device_id", deviceId);
                header.put("install_id", DeviceRegisterManager.getInstallId());
            }
            JSONObject custom = DeviceRegisterManager.customHeaderJson();
            // custom is written only when keys were added.
            if (custom.length() > 0) {
                header.put("custom", custom);
            }
            if (!DeviceRegisterManager.forbidPhoneDetail()) {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                header.put("device_model", Build.MODEL);
                header.put("device_brand", Build.BRAND);
                header.put("device_manufacturer", Build.MANUFACTURER);
                // Height first, e.g. 2340*1080 on a portrait phone.
                header.put("resolution", metrics.heightPixels + "*" + metrics.widthPixels);
                header.put("density_dpi", metrics.densityDpi);
                header.put("display_density", metrics.density);
                // The first supported ABI, or an empty string on a device that lists none.
                header.put("cpu_abi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
                header.put("device_extra", deviceExtra);
            }
            // Runs after everything is written, so with details forbidden it also strips detail
            // keys already present in a reused header, including ones this method never writes.
            removeDetailInfo(header);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Removes the phone details while the config forbids them. */
    public static void removeDetailInfo(JSONObject header) {
        // Does nothing while phone details are allowed.
        if (header != null && DeviceRegisterManager.forbidPhoneDetail()) {
            for (String key : DETAIL_KEYS) {
                header.remove(key);
            }
        }
    }
}

/*
 * Configures the event-logging and device-registration libraries once per process and builds every
 * outgoing event. init sets a guard flag and does the setup on a new thread: it picks the tighten
 * mode, installs the network client, starts lifecycle logging with a config built from AppConfig,
 * hooks activity callbacks and listens for device registration so the device id gets stored.
 * sendEvent adds common app fields to each event before handing it to EventSender, and
 * setNeedTighten keeps the stored mode and the logger's child mode in step.
 */
package com.ss.android.ugc.aweme.feature.applog;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import base.common.applog.core.AppInfo;
import base.common.applog.core.event.EventSender;

import com.bytedance.common.utility.NetClientHolder;
import com.ss.android.common.applog.AppLog;
import com.ss.android.common.applog.AppLogConfig;
import com.ss.android.common.applog.AppLogConfigBuilder;
import com.ss.android.common.applog.AppLogLifecycle;
import com.ss.android.common.applog.UrlConfig;
import com.ss.android.deviceregister.DeviceRegister;
import com.ss.android.ugc.aweme.feature.net.TTNetClient;
import com.ss.android.ugc.aweme.livewallpaper.LiveWallPaperApplication;
import com.ss.android.ugc.aweme.livewallpaper.WallPaperManager;
import com.ss.android.ugc.aweme.livewallpaper.config.AppConfig;
import com.ss.android.ugc.aweme.livewallpaper.config.WallpaperLauncher;
import com.ss.android.ugc.aweme.livewallpaper.util.DebugLog;
import com.ss.android.ugc.aweme.livewallpaper.util.WallpaperHelper;
import com.ss.android.ugc.aweme.livewallpaper.util.WallpaperSettings;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLogger {
    /**
     * Set before the worker thread starts, so a second init call returns at once even while setup
     * is still running.
     */
    private static boolean initialized = false;
    /**
     * Empty until the registration listener reports a device id; getDid returns this value as is.
     */
    private static String deviceId = "";
    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    private static DeviceRegister.Listener deviceRegisterListener;
    /**
     * Starts true, is overwritten by init from saved settings and then by the background check,
     * and is read when the logging config is built.
     */
    private static boolean needTighten = true;

    /**
     * Reads the channel once so getChannel and getStoreChannel report the same value; the other
     * getters query AppConfig on every call, and the A/B fields and update version code are fixed
     * as empty or zero.
     */
    private static AppInfo buildAppInfo(final Context context) {
        final String channel = AppConfig.getChannel();
        return new AppInfo() {
            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public int getAppId() {
                return AppConfig.getAppId();
            }

            @Override
            public String getVersionName() {
                return AppConfig.getVersionName();
            }

            @Override
            public String getStoreChannel() {
                return channel;
            }

            @Override
            public String getExtraInfo() {
                return "";
            }

            @Override
            public String getAbClient() {
                return "";
            }

            @Override
            public String getAbFeature() {
                return "";
            }

            @Override
            public long getAbFlag() {
                return 0;
            }

            @Override
            public String getAbVersion() {
                return "";
            }

            @Override
            public String getAppName() {
                return AppConfig.getPictureEventTag();
            }

            @Override
            public String getChannel() {
                return channel;
            }

            @Override
            public int getManifestVersionCode() {
                return AppConfig.getVersionCode();
            }

            @Override
            public int getUpdateVersionCode() {
                return 0;
            }

            @Override
            public int getVersionCode() {
                return AppConfig.getVersionCode();
            }
        };
    }

    /**
     * Only created, resumed and paused are forwarded to the lifecycle logger; the other callbacks
     * are left empty, and the instance is kept in a static field as well as returned.
     */
    private static Application.ActivityLifecycleCallbacks createLifecycleCallbacks() {
        lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                AppLogLifecycle.onCreated(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                AppLogLifecycle.onResumed(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                AppLogLifecycle.onPaused(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
        return lifecycleCallbacks;
    }

    /**
     * Reporting and registration are always allowed; encryption is turned off only for debug
     * builds.
     */
    private static AppLog.ModeGate createAppLogSwitches() {
        return new AppLog.ModeGate() {
            @Override
            public boolean isReportAllowed() {
                return true;
            }

            @Override
            public boolean isRegisterAllowed() {
                return true;
            }

            @Override
            public boolean isEncryptAllowed() {
                return !AppConfig.isDebugBuild();
            }
        };
    }


    private static DeviceRegister.Listener createDeviceRegisterListener() {
        deviceRegisterListener = new DeviceRegister.Listener() {
            @Override
            public void onDeviceRegistrationInfoChanged(String did, String iid) {
                DebugLog.log("AppLog -- onDeviceRegistrationInfoChanged did: " + did + "   iid:" + iid);
                // Later reports overwrite the id, so getDid returns the most recent one.
                deviceId = did;
            }

            @Override
            public void onRemoteConfigUpdate(boolean updated, boolean sendLastNotDid) {
                DebugLog.log("AppLog -- onRemoteConfigUpdate success: " + updated + "   noPreviousDid:" + sendLastNotDid);
            }

            @Override
            public void onDidLoadLocally(boolean succ) {
                DebugLog.log("AppLog -- onDidLoadLocally success: " + succ);
            }
        };
        return deviceRegisterListener;
    }

    private static AppLogConfig createAppLog(Context context) {
        // The needTighten read here is the value set on the worker thread just before, since
        // createAppLog runs after that assignment on the same thread.
        AppLogConfigBuilder builder = AppLogConfigBuilder.create(context, true, createInitConfig(), buildAppInfo(context));
        builder.setModeGate(createAppLogSwitches());
        builder.setNeedTighten(needTighten);
        return builder.build();
    }

    private static UrlConfig createInitConfig() {
        // The registration URL appears twice in its array and the settings URL fills two slots,
        // all drawn from AppConfig.
        return new UrlConfig(new String[]{AppConfig.getAppLogUrl()}, new String[]{AppConfig.getAppLogUrl()}, new String[]{AppConfig.getRegisterUrl(), AppConfig.getRegisterUrl()}, "https://" + AppConfig.getHost() + "/service/2/app_alert_check/", AppConfig.getSettingsUrl(), new String[]{AppConfig.getAppLogUrl()}, AppConfig.getSettingsUrl(), "https://service.example");
    }

    public static String getDid() {
        return deviceId;
    }

    public static void init(Application application) {
        if (initialized) {
            return;
        }
        initialized = true;
        // Seeds the mode synchronously from saved settings, so setNeedTighten calls made before
        // the worker thread finishes compare against a known value.
        needTighten = WallpaperSettings.isNeedTighten();
        new Thread(() -> {
            // Order matters here: child mode and the network client are set before the lifecycle
            // logger starts with its config, and activity callbacks and the registration listener
            // are hooked only afterwards.
            needTighten = WallpaperHelper.checkNeedTighten(application);
            AppLog.setChildMode(needTighten);
            NetClientHolder.setNetClient(new TTNetClient());
            AppLogLifecycle.init(createAppLog(application));
            application.registerActivityLifecycleCallbacks(createLifecycleCallbacks());
            DeviceRegister.registerListener(createDeviceRegisterListener());
        }).start();
    }

    /**
     * Sends the event with only the common fields.
     */
    public static void onEvent(String tag) {
        sendEvent(tag, null);
    }

    public static void sendEvent(String event, Map<String, Object> params) {
        // Common fields go in first, so a caller's entry with the same key, such as app_id,
        // replaces them.
        JSONObject json = new JSONObject();
        try {
            json.put("app_id", AppConfig.getAppId());
            json.put("is_compose_download", WallPaperManager.getInstance().hasComposeFeature());
            json.put("is_compose", WallPaperManager.getInstance().isComposeImpl());
            json.put("is_ssa", WallpaperLauncher.isLiteSupported() ? 1 : 0);
            json.put("is_to_lite", WallpaperLauncher.shouldOpenLite(LiveWallPaperApplication.getAppContext()) ? 1 : 0);
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    json.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException e) {
            // A JSON failure is only printed; the event is still sent with whatever fields were
            // added before it.
            e.printStackTrace();
        }
        EventSender.send(event, json);
    }

    public static void setNeedTighten(boolean tighten) {
        // Calls switchChildMode only on an actual change, e.g. true to false; repeating the
        // current value does nothing.
        if (needTighten != tighten) {
            needTighten = tighten;
            AppLog.switchChildMode(tighten);
        }
    }
}

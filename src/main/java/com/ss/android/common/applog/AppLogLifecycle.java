package com.ss.android.common.applog;

import android.app.Activity;

/**
 * Joins the app to AppLog: init hands it the config, and the activity callbacks report pages.
 */
public class AppLogLifecycle {
    /**
     * Mode gate, app info as version provider and child mode first, since AppLog reads them when
     * its instance starts; then AppLog.init.
     */
    public static void init(AppLogConfig config) {
        AppLog.setModeGate(config.modeGate);
        AppLog.setVersionProvider(config.appInfo);
        AppLog.setChildMode(config.needTighten);
        AppLog.init(config.context, config.autoStart, config.urlConfig);
    }

    public static void onCreated(Activity activity) {
        AppLog.setLastActivity(activity);
    }

    public static void onResumed(Activity activity) {
        AppLog.onActivityResume(activity);
    }

    public static void onPaused(Activity activity) {
        AppLog.onActivityPause(activity);
    }
}

/*
 * Holds what AppLogLifecycle.init passes on to AppLog. The four final values come from
 * AppLogConfigBuilder.create, while modeGate stays null and needTighten stays false unless the
 * builder sets them.
 */
package com.ss.android.common.applog;

import android.content.Context;

import base.common.applog.core.AppInfo;

/**
 * What AppLogLifecycle.init hands to AppLog; built by AppLogConfigBuilder.
 */
public class AppLogConfig {
    final Context context;
    final boolean autoStart;
    final UrlConfig urlConfig;
    final AppInfo appInfo;
    AppLog.ModeGate modeGate;
    boolean needTighten;

    AppLogConfig(Context context, boolean autoStart, UrlConfig urlConfig, AppInfo appInfo) {
        this.context = context;
        this.autoStart = autoStart;
        this.urlConfig = urlConfig;
        this.appInfo = appInfo;
    }
}

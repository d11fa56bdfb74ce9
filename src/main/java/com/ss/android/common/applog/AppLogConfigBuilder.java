package com.ss.android.common.applog;

import android.content.Context;

import base.common.applog.core.AppInfo;

/**
 * Builds the AppLogConfig: the context, auto start, endpoints and app info that AppLog.init and
 * setVersionProvider take, plus the mode gate and child mode.
 */
public class AppLogConfigBuilder {
    private final AppLogConfig config;

    private AppLogConfigBuilder(AppLogConfig config) {
        this.config = config;
    }

    public static AppLogConfigBuilder create(Context context, boolean autoStart, UrlConfig urlConfig, AppInfo appInfo) {
        return new AppLogConfigBuilder(new AppLogConfig(context, autoStart, urlConfig, appInfo));
    }

    public AppLogConfigBuilder setModeGate(AppLog.ModeGate modeGate) {
        config.modeGate = modeGate;
        return this;
    }

    public AppLogConfigBuilder setNeedTighten(boolean needTighten) {
        config.needTighten = needTighten;
        return this;
    }

    public AppLogConfig build() {
        return config;
    }
}

package com.ss.android.ugc.aweme.feature;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ss.android.common.applog.AppLog;
import com.ss.android.ugc.aweme.feature.applog.AppLogger;
import com.ss.android.ugc.aweme.livewallpaper.WallpaperHost;

import logservice.LogService;

import org.json.JSONObject;

/**
 * The app's first start as a user has it: the log service stand-in is up, the network points at
 * it, and the Application's feature install completes, which loads the feature and its analytics.
 */
public final class FeatureHost {
    public static LogService start() throws Exception {
        LogService service = new LogService();
        service.setConfig(new JSONObject().put("batch_event_interval", 1));
        System.setProperty("ttnet.base.url", service.baseUrl());
        shadowOf(Looper.getMainLooper()).idle();
        WallpaperHost.waitFor(() -> !AppLogger.getDid().isEmpty() && AppLog.getCachedHeader() != null
                && AppLog.getCachedHeader().has("device_id"));
        return service;
    }
}

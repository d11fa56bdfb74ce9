package com.ss.android.ugc.aweme.livewallpaper;

import static org.robolectric.util.ReflectionHelpers.setStaticField;

import com.ss.android.common.applog.AnalyticsHost;
import com.ss.android.ugc.aweme.feature.wallpaper.ActiveReporter;
import com.ss.android.ugc.aweme.feature.wallpaper.WallpaperPrefs;

/**
 * Robolectric keeps the app's static singletons across tests in one run, while it gives every
 * test a new Application. Tests call this after each test so that the next one starts the app
 * afresh, as a new process would: the feature, its stores and the analytics.
 */
public final class AppReset {
    public static void reset() throws Exception {
        setStaticField(WallPaperManager.class, "instance", null);
        setStaticField(WallpaperPrefs.class, "repo", null);
        setStaticField(ActiveReporter.class, "handler", null);
        setStaticField(ActiveReporter.class, "lastReportDate", "");
        AnalyticsHost.reset();
    }
}

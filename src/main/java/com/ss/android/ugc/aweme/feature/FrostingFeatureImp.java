/*
 * Implements the FrostingFeature contract by wiring startup work and the main page view to event
 * logging. init must run first: it hands the application to the key-value store and network
 * helper, starts AppLogger, records app start and sends an application_launch event.
 * attachMainView creates and adds the main page view and times how long it takes to reach its
 * first posted runnable and its first global layout; refreshMainView only acts once that view
 * exists.
 */
package com.ss.android.ugc.aweme.feature;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.bytedance.keva.KevaBuilder;
import com.ss.android.ugc.aweme.feature.applog.AppLogger;
import com.ss.android.ugc.aweme.feature.net.TTNetHelper;
import com.ss.android.ugc.aweme.feature.ui.widget.WallpaperMainPageView;
import com.ss.android.ugc.aweme.feature.wallpaper.ActiveReporter;
import com.ss.android.ugc.aweme.livewallpaper.FrostingFeature;
import com.ss.android.ugc.aweme.livewallpaper.util.DebugLog;
import com.ss.android.ugc.aweme.livewallpaper.util.WallpaperHelper;
import com.ss.android.ugc.aweme.livewallpaper.util.WallpaperSettings;

import java.util.HashMap;
import java.util.Map;

public class FrostingFeatureImp implements FrostingFeature {

    private WallpaperMainPageView mainPageView;

    /**
     * Flags are sent as 1 or 0 rather than booleans, e.g. a first-install launch with the other
     * app absent sends is_first_install_launch=1 and has_tt=0.
     */
    private void mobAppLaunch(Application application) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("is_first_install_launch", ActiveReporter.isFirstInstall() ? 1 : 0);
        boolean hasTikTok = WallpaperHelper.isTikTokInstalled(application);
        params.put("has_tt", hasTikTok ? 1 : 0);
        AppLogger.sendEvent("application_launch", params);
    }

    @Override
    public boolean tryOpenComposeView(Activity activity) {
        return false;
    }

    @Override
    public void resetNeedTightenMode(Context context) {
        // Pushes the current setting to AppLogger, which only switches child mode when the value
        // actually changes.
        AppLogger.setNeedTighten(WallpaperSettings.isNeedTighten());
        DebugLog.log("Life -- call change mode : " + WallpaperSettings.isNeedTighten());
    }

    @Override
    public void startTrackBackgroundActive() {
        ActiveReporter.start();
    }

    @Override
    public void attachMainView(ViewGroup viewGroup) {
        // Both timings below measure from this instant, so one captured start is shared by the
        // posted runnable and the layout listener.
        long start = System.currentTimeMillis();
        mainPageView = new WallpaperMainPageView(viewGroup.getContext());
        mainPageView.post(() -> {
            HashMap<String, Object> params = new HashMap<>();
            params.put("time", System.currentTimeMillis() - start);
            AppLogger.sendEvent("origin_post_time", params);
        });
        mainPageView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("time", System.currentTimeMillis() - start);
                        AppLogger.sendEvent("origin_draw_time", params);
                        // Removing the listener here keeps origin_draw_time to a single report for
                        // the first layout pass.
                        mainPageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
        viewGroup.addView(mainPageView);
        mainPageView.reportLaunch();
    }

    @Override
    public void refreshMainView() {
        // Does nothing when attachMainView has not been called yet.
        if (mainPageView != null) mainPageView.restoreState();
    }

    @Override
    public void init(Application application) {
        KevaBuilder.getInstance().setContext(application);
        TTNetHelper.init(application.getApplicationContext(), application);
        AppLogger.init(application);
        ActiveReporter.onAppStart();
        mobAppLaunch(application);
    }

    @Override
    public void sendAppLog(String event, Map<String, Object> param) {
        AppLogger.sendEvent(event, param);
    }
}

/*
 * Tests what the feature sends to analytics after a first start, using FeatureHost to bring up the
 * log service and wait for the device id. The daily-active test reaches into ActiveReporter by
 * reflection: it takes its private handler to trigger a recheck synchronously, and overwrites its
 * stored report date to simulate a new day. Counting events relies on a later marker event
 * reaching the log service first. The last test changes the companion's need_tighten text and
 * drives change_mode through the plugin provider, then reads child mode from AppLog and AppLogger
 * by reflection.
 */
package com.ss.android.ugc.aweme.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.ss.android.common.applog.AnalyticsHost;
import com.ss.android.common.applog.AppLog;
import com.ss.android.ugc.aweme.feature.applog.AppLogger;
import com.ss.android.ugc.aweme.feature.wallpaper.ActiveReporter;
import com.ss.android.ugc.aweme.feature.wallpaper.WallpaperPrefs;
import com.ss.android.ugc.aweme.livewallpaper.AppReset;
import com.ss.android.ugc.aweme.livewallpaper.WallpaperHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logservice.LogService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FrostingFeatureImpTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LogService service;

    @After
    public void tearDown() throws Exception {
        AppReset.reset();
        // FeatureHost.start has run in every test by the time tearDown runs, so service is set; a
        // test that failed before assigning it would make this throw.
        service.stop();
    }

    /**
     * Returns the params, as JSON strings, of every received event with the given name, so a
     * list's size is how many times that event arrived.
     */
    private List<String> received(String name) {
        List<String> found = new ArrayList<>();
        for (JSONObject event : service.eventsV3()) {
            if (name.equals(event.optString("event"))) {
                found.add(event.optJSONObject("params").toString());
            }
        }
        return found;
    }

    @Test
    public void theFeatureStartSendsTheLaunchAndTheDailyActiveEvents() throws Exception {
        service = FeatureHost.start();
        JSONObject launch = AnalyticsHost.awaitEvent(service, "application_launch").getJSONObject("params");
        // The log service started empty for this test, so this is the app's first launch.
        assertEquals(1, launch.getInt("is_first_install_launch"));
        assertEquals(0, launch.getInt("has_tt"));
        assertNotNull(AnalyticsHost.awaitEvent(service, "wall_paper_active"));
        // The first launch is remembered for the next start.
        assertFalse(WallpaperPrefs.isFirstInstallLaunch());
        assertTrue(ActiveReporter.isFirstInstall());
    }

    @Test
    public void theActiveEventGoesOutOncePerCalendarDay() throws Exception {
        service = FeatureHost.start();
        AnalyticsHost.awaitEvent(service, "wall_paper_active");
        // dispatchMessage runs the handler's code directly on the test thread, so the recheck has
        // finished when the call returns.
        Handler handler = ReflectionHelpers.getStaticField(ActiveReporter.class, "handler");
        // The six-hourly recheck on the same day sends nothing.
        handler.dispatchMessage(handler.obtainMessage(1234));
        // Events reach the log service asynchronously; waiting for a marker sent after the recheck
        // gives any wall_paper_active from the recheck the time to arrive before counting.
        AppLogger.onEvent("marker_one");
        AnalyticsHost.awaitEvent(service, "marker_one");
        assertEquals(1, received("wall_paper_active").size());
        // On another day it sends again.
        ReflectionHelpers.setStaticField(ActiveReporter.class, "lastReportDate", "a day before");
        handler.dispatchMessage(handler.obtainMessage(1234));
        AppLogger.onEvent("marker_two");
        AnalyticsHost.awaitEvent(service, "marker_two");
        assertEquals(2, received("wall_paper_active").size());
    }

    @Test
    public void sendEventAddsTheCommonFieldsFirstSoACallersParamWins() throws Exception {
        service = FeatureHost.start();
        Map<String, Object> params = new HashMap<>();
        // app_id is also one of the common fields, so a value of 5 arriving shows the caller's
        // entry overwrote it.
        params.put("app_id", 5);
        params.put("k", "v");
        AppLogger.sendEvent("custom_event", params);
        JSONObject sent = AnalyticsHost.awaitEvent(service, "custom_event").getJSONObject("params");
        assertEquals(5, sent.getInt("app_id"));
        assertEquals("v", sent.getString("k"));
        // The remaining keys were not passed by the caller and so must come from the common
        // fields.
        assertFalse(sent.getBoolean("is_compose_download"));
        assertFalse(sent.getBoolean("is_compose"));
        assertEquals(0, sent.getInt("is_ssa"));
        assertEquals(0, sent.getInt("is_to_lite"));
    }

    @Test
    public void changeModeFromTheCompanionSwitchesTheAnalyticsChildMode() throws Exception {
        service = FeatureHost.start();
        // The companion's answer is changed before the call, so the delayed re-read sees false.
        WallpaperHost.companion().texts.put("need_tighten", "false");
        // Child mode starts on, so the change afterwards is caused by change_mode.
        assertTrue(ReflectionHelpers.<Boolean>getStaticField(AppLog.class, "childMode"));
        app.getContentResolver().call(Uri.parse("content://com.ss.android.ugc.tiktok.livewallpaper.plugin"),
                "change_mode", null, new Bundle());
        // The provider re-reads need_tighten after a five-second delay.
        Thread.sleep(5000);
        // The sleep covers the provider's delay; waitFor then covers any further asynchronous work
        // before the asserts.
        WallpaperHost.waitFor(() -> !ReflectionHelpers.<Boolean>getStaticField(AppLog.class, "childMode"));
        assertFalse(ReflectionHelpers.<Boolean>getStaticField(AppLog.class, "childMode"));
        assertFalse(ReflectionHelpers.<Boolean>getStaticField(AppLogger.class, "needTighten"));
    }
}

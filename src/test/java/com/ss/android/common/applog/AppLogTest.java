/*
 * Robolectric tests of the analytics flow against a LogService. They cover device registration and
 * batch upload with the header, stored ids reaching an early listener, replay of events logged
 * before init and real time events. They also cover child mode switching, the ranges applyConfig
 * keeps, session reuse and config query throttling. Each test starts through AnalyticsHost, and
 * tearDown resets the app and stops the service. Private fields are read and set by reflection, so
 * timing rules are checked without waiting out real intervals.
 */
package com.ss.android.common.applog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.ss.android.deviceregister.DeviceRegister;
import com.ss.android.deviceregister.core.SpHelper;
import com.ss.android.ugc.aweme.feature.applog.AppLogger;
import com.ss.android.ugc.aweme.livewallpaper.AppReset;
import com.ss.android.ugc.aweme.livewallpaper.WallpaperHost;

import java.util.ArrayList;

import logservice.LogService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppLogTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LogService service;

    @After
    public void tearDown() throws Exception {
        // The reset runs before the service stops, so AppLog's threads end before its endpoint
        // goes away.
        AppReset.reset();
        if (service != null) {
            service.stop();
        }
    }

    private static JSONObject config(String json) throws Exception {
        return new JSONObject(json);
    }

    /**
     * Loads up to 100 stored events and matches the quoted name in their JSON text; any failure
     * counts as not stored.
     */
    private boolean stored(String name) {
        try {
            JSONArray events = AppLogDatabase.getInstance(app).loadEvents(100, new ArrayList<>()).optJSONArray("event_v3");
            return events != null && events.toString().contains("\"" + name + "\"");
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void theDeviceIsRegisteredAndEventsArriveInBatchesWithTheHeader() throws Exception {
        // An interval of 1 second (applyConfigKeepsItsRanges shows intervals are given in seconds)
        // lets the batch go out quickly.
        service = AnalyticsHost.start(config("{\"batch_event_interval\":1}"));
        String did = AppLogger.getDid();
        // The first id the service hands out.
        assertEquals("7000000000001", did);
        // start already waited for this match, so the first batch carries the id.
        assertEquals(did, AppLog.getCachedHeader().optString("device_id"));

        AppLog.onEvent(app, "event_v3", "test_event", null, 0, 0, new JSONObject().put("k", "v"));
        JSONObject event = AnalyticsHost.awaitEvent(service, "test_event");
        assertNotNull(event);
        assertEquals("v", event.getJSONObject("params").getString("k"));
        assertEquals(AppLog.getSessionId(), event.getString("session_id"));
        // The newest batch received must carry the registered device id in its header.
        JSONObject batch = service.batches.get(service.batches.size() - 1);
        assertEquals(did, batch.getJSONObject("header").optString("device_id"));
        // What the service accepted is deleted.
        WallpaperHost.waitFor(() -> !stored("test_event"));
        assertFalse(stored("test_event"));
    }

    @Test
    public void aListenerRegisteredBeforeTheStoredIdsLoadHearsThem() {
        // A later start: the first one stored the ids.
        app.getSharedPreferences(SpHelper.getSpName(), Context.MODE_PRIVATE).edit()
                .putString("device_id", "7000000000042").putString("install_id", "42").commit();
        // AppLogger's setup thread registers its listener before AppLog's thread loads the ids.
        DeviceRegister.registerListener(ReflectionHelpers.callStaticMethod(AppLogger.class, "createDeviceRegisterListener"));
        // Ids are stored and reRegister is false, so no request is made; the listener hears the
        // stored ids from init's loop.
        DeviceRegister.init(app, false, null, false, false, false);
        assertEquals("7000000000042", AppLogger.getDid());
    }

    @Test
    public void eventsSentBeforeInitAreReplayed() throws Exception {
        // Logged before any init; the test expects it to be delivered once analytics start.
        AppLog.onEvent(app, "event_v3", "early_event", null, 0, 0, new JSONObject());
        service = AnalyticsHost.start(config("{\"batch_event_interval\":1}"));
        assertNotNull(AnalyticsHost.awaitEvent(service, "early_event"));
    }

    @Test
    public void realTimeEventsListedByTheConfigGoOutAtOnce() throws Exception {
        // A 600 second batch interval means only the real time path can deliver an event within
        // the test.
        service = AnalyticsHost.start(config("{\"batch_event_interval\":600,\"real_time_events\":[\"now_event\"]}"));
        // Waits until the config's real time list is applied; sent earlier, now_event would only
        // be batched.
        WallpaperHost.waitFor(() -> ((java.util.Map<?, ?>) ReflectionHelpers.getField(AnalyticsHost.instance(), "realTimeEvents")).size() > 0);
        base.common.applog.core.event.EventSender.send("now_event", new JSONObject());
        base.common.applog.core.event.EventSender.send("later_event", new JSONObject());
        JSONObject event = AnalyticsHost.awaitEvent(service, "now_event");
        assertNotNull(event);
        assertTrue(!event.getJSONObject("params").has("_event_v3"));
        // After 300 ms only the real time event has arrived, since later_event waits for the
        // batch.
        Thread.sleep(300);
        assertEquals(1, service.eventsV3().size());
    }

    @Test
    public void childModeSwitchesOnlyOnAChangeAndClearsAndRestarts() throws Exception {
        // The long interval keeps the event in the database so that stored can see it.
        service = AnalyticsHost.start(config("{\"batch_event_interval\":600}"));
        AppLog.onEvent(app, "event_v3", "kept_event", null, 0, 0, new JSONObject());
        WallpaperHost.waitFor(() -> stored("kept_event"));
        String session = AppLog.getSessionId();
        // Child mode is on from the stored setting, so asking for it again changes nothing.
        AppLogger.setNeedTighten(true);
        assertTrue(stored("kept_event"));
        assertEquals(session, AppLog.getSessionId());

        // Turning child mode off clears the stored events and starts a new session.
        AppLogger.setNeedTighten(false);
        assertFalse(stored("kept_event"));
        assertNotEquals(session, AppLog.getSessionId());

        // After a stop nothing handles a switch, so it returns at once.
        AppLog.stopped = true;
        // Runs on its own thread with a join timeout, so a switch that blocked would fail the test
        // instead of hanging it.
        Thread tighten = new Thread(() -> AppLogger.setNeedTighten(true));
        tighten.start();
        tighten.join(5000);
        assertFalse(tighten.isAlive());
    }

    @Test
    public void applyConfigKeepsItsRanges() throws Exception {
        service = AnalyticsHost.start(new JSONObject());
        AppLog log = AnalyticsHost.instance();
        // Seconds in the config become milliseconds, e.g. 60 becomes 60000.
        log.applyConfig(config("{\"config\":{\"session_interval\":60,\"batch_event_interval\":5,\"fetch_interval\":3600}}"), false);
        assertEquals(60000L, (long) ReflectionHelpers.getField(log, "sessionIntervalMs"));
        assertEquals(5000L, (long) ReflectionHelpers.getField(log, "batchIntervalMs"));
        assertEquals(3600000L, (long) ReflectionHelpers.getField(log, "fetchIntervalMs"));
        // Out of range values (session 10 or 400 s, fetch 600 or 200000 s) and a missing batch
        // interval give 60000 and 21600000 ms, as the assertions below show.
        log.applyConfig(config("{\"config\":{\"session_interval\":10,\"fetch_interval\":600}}"), false);
        assertEquals(60000L, (long) ReflectionHelpers.getField(log, "sessionIntervalMs"));
        assertEquals(60000L, (long) ReflectionHelpers.getField(log, "batchIntervalMs"));
        assertEquals(21600000L, (long) ReflectionHelpers.getField(log, "fetchIntervalMs"));
        log.applyConfig(config("{\"config\":{\"session_interval\":400,\"fetch_interval\":200000}}"), false);
        assertEquals(60000L, (long) ReflectionHelpers.getField(log, "sessionIntervalMs"));
        assertEquals(21600000L, (long) ReflectionHelpers.getField(log, "fetchIntervalMs"));
    }

    @Test
    public void aSessionIsReusedWithinItsIntervalAndPagesDoNotKeepNonPageSessions() throws Exception {
        service = AnalyticsHost.start(new JSONObject());
        AppLog log = AnalyticsHost.instance();
        long now = System.currentTimeMillis();
        // true starts a non-page session; a second call 29 s later reuses it, while false starts a
        // new page session.
        log.startSession(now, true);
        String first = AppLog.getSessionId();
        log.startSession(now + 29000, true);
        assertEquals(first, AppLog.getSessionId());
        log.startSession(now + 29000, false);
        String page = AppLog.getSessionId();
        assertNotEquals(first, page);
        // A page session stays active, whatever the time, until its page ends.
        log.startSession(now + 600000, true);
        assertEquals(page, AppLog.getSessionId());
    }

    @Test
    public void configQueriesAreThrottled() throws Exception {
        service = AnalyticsHost.start(new JSONObject());
        AppLog log = AnalyticsHost.instance();
        // The first config asks for one more at once; let both finish.
        WallpaperHost.waitFor(() -> service.configQueries.size() >= 2 && !(boolean) ReflectionHelpers.getField(log, "configInFlight"));
        long now = System.currentTimeMillis();
        // With the config 10 s old and the last query 5 s ago, the query is skipped and
        // lastQueryTime stays unchanged.
        ReflectionHelpers.setField(log, "lastConfigTime", now - 10000);
        ReflectionHelpers.setField(log, "lastQueryTime", now - 5000);
        query(log);
        assertEquals(now - 5000, (long) ReflectionHelpers.getField(log, "lastQueryTime"));
        // Once the last query is older than the 3 minute gap, an immediate query goes out.
        ReflectionHelpers.setField(log, "lastQueryTime", now - 181000);
        query(log);
        assertTrue((long) ReflectionHelpers.getField(log, "lastQueryTime") >= now);
    }

    private static void query(AppLog log) {
        // The private method is called by reflection with typed boolean parameters, so the
        // primitive signature matches.
        ReflectionHelpers.callInstanceMethod(log, "queryConfig",
                ReflectionHelpers.ClassParameter.from(boolean.class, false),
                ReflectionHelpers.ClassParameter.from(boolean.class, true),
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
    }
}

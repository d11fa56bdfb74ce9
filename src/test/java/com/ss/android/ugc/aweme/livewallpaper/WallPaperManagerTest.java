/*
 * Checks the frostingfeature module request made at app start. The Application's own start records
 * one entry, which finishes once the main looper runs. After the statics are reset, a second init
 * finds the module without adding an entry.
 */
package com.ss.android.ugc.aweme.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import b.b.a.a.a.d.c_2;
import b.b.a.a.a.d.e;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WallPaperManagerTest {
    @After
    public void tearDown() throws Exception {
        AppReset.reset();
    }

    @Test
    public void firstStartInstallsTheFeatureAndALaterStartFindsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric builds the manifest's Application class, and its start has already run by
        // this point.
        assertTrue(app instanceof LiveWallPaperApplication);
        // The Application's start asked for the module; its session runs on the main thread.
        List<e> sessions = c_2.a(app).a().g();
        assertEquals(1, sessions.size());
        assertEquals("frostingfeature", sessions.get(0).f().get(0));
        // Running the queued main-thread work lets the entry finish, after which the first entry
        // reports 5.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, c_2.a(app).a().g().get(0).i());
        assertTrue(WallPaperManager.getInstance().hasFrostingFeature());

        AppReset.reset();
        // A fresh manager, as in a new process, must find the installed module rather than request
        // it again, so the count stays at one.
        WallPaperManager.getInstance().init(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, c_2.a(app).a().g().size());
        assertTrue(WallPaperManager.getInstance().hasPlugin("frostingfeature"));
    }
}

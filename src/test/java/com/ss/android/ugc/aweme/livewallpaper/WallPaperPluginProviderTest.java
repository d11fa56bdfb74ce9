/*
 * Sends calls to the plugin content provider through the app's ContentResolver and checks what
 * each method stores in WallpaperSettings and what it starts. The methods covered are preference
 * updates, a mode change that rereads need_tighten after a delay, and A/B info, either given by a
 * call or fetched from the companion provider.
 */
package com.ss.android.ugc.aweme.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;

import com.ss.android.ugc.aweme.livewallpaper.util.WallpaperHelper;
import com.ss.android.ugc.aweme.livewallpaper.util.WallpaperSettings;

import companion.CompanionProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallPaperPluginProviderTest {
    private static final Uri PLUGIN = Uri.parse("content://com.ss.android.ugc.tiktok.livewallpaper.plugin");
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        AppReset.reset();
    }

    /**
     * Puts a single string extra under key and calls method on the plugin provider; the returned
     * Bundle is not checked.
     */
    private void call(String method, String key, String value) {
        Bundle extras = new Bundle();
        extras.putString(key, value);
        app.getContentResolver().call(PLUGIN, method, null, extras);
    }

    @Test
    public void updatePreferencesStoresThemAndUpdatesTheVolumeOfThisAppsWallpaper() throws Exception {
        String prefs = "{\"enablePauseVideo\":true,\"soundProgress\":60}";
        call("update_preferences", "wallpaper_preferences", prefs);
        assertTrue(WallpaperSettings.isDoubleTapPauseEnabled());
        assertEquals(60, WallpaperSettings.getSoundSliderProgress());
        // No wallpaper of this app is set, so the service is not asked.
        assertNull(shadowOf(app).getNextStartedService());

        // Setting this app's service as the wallpaper component needs this permission; once it is
        // set, a preference update also starts the service with action_update_volume.
        shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        WallpaperManager.getInstance(app).setWallpaperComponent(new ComponentName(app, AmeLiveWallpaper.class));
        call("update_preferences", "wallpaper_preferences", prefs.replace("60", "10"));
        assertEquals(10, WallpaperSettings.getSoundSliderProgress());
        assertEquals("action_update_volume", shadowOf(app).getNextStartedService().getStringExtra("action"));
    }

    @Test
    public void changeModeRereadsNeedTightenAfterItsDelay() throws Exception {
        CompanionProvider companion = WallpaperHost.companion();
        // need_tighten reads true before the change; the companion's false only lands after the
        // delay change_mode waits, which the 5.5 s sleep outlasts.
        companion.texts.put("need_tighten", "false");
        assertTrue(WallpaperSettings.isNeedTighten());
        call("change_mode", "mode", "1");
        Thread.sleep(5500);
        assertFalse(WallpaperSettings.isNeedTighten());
    }

    @Test
    public void abInfoIsStoredFromTheCallAndFromTheCompanionAtStart() throws Exception {
        // Lets the start's own fetch, which found no companion, finish first.
        Thread.sleep(500);
        call("update_ab_info", "ab_info", "{\"vid\":\"1\"}");
        assertEquals("{\"vid\":\"1\"}", WallpaperSettings.getAbInfo());

        // Emptied first so that waitFor can tell when the fetch from the companion has written its
        // value.
        WallpaperSettings.setAbInfo("");
        WallpaperHost.companion().texts.put("ab_info", "{\"vid\":\"2\"}");
        WallpaperHelper.fetchAbInfo(app);
        WallpaperHost.waitFor(() -> !WallpaperSettings.getAbInfo().isEmpty());
        assertEquals("{\"vid\":\"2\"}", WallpaperSettings.getAbInfo());
    }
}

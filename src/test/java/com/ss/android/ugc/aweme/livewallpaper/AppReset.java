package com.ss.android.ugc.aweme.livewallpaper;

import java.lang.reflect.Field;

/**
 * Robolectric keeps the app's static singletons across tests in one run, while it gives every
 * test a new Application. Tests call this after each test so that the next one starts the app
 * afresh, as a new process would.
 */
public final class AppReset {
    public static void reset() throws Exception {
        Field instance = WallPaperManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}

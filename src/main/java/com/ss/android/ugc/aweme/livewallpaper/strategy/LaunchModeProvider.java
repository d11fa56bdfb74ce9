/*
 * A lazily created singleton whose getMode returns the fixed string "webview";
 * WallpaperLauncher.openWallpaper compares it with "webview" and "oneLink".
 */
package com.ss.android.ugc.aweme.livewallpaper.strategy;

public class LaunchModeProvider {
    private static LaunchModeProvider sInstance;

    private LaunchModeProvider() {
    }

    public static LaunchModeProvider getInstance() {
        if (sInstance == null) {
            sInstance = new LaunchModeProvider();
        }
        return sInstance;
    }

    public String getMode() {
        return "webview";
    }
}

package com.ss.android.ugc.aweme.livewallpaper;

import com.ss.android.ugc.aweme.livewallpaper.config.AppConfig;

/**
 * Which companion app this build serves. A release build serves the main app, any other the
 * Lite one, the same decision HelpActivity makes for its contact text.
 */
public class AppVariant {
    public static boolean isTikTok() {
        return AppConfig.isReleaseBuild();
    }

    public static boolean isMusically() {
        return !AppConfig.isReleaseBuild();
    }
}

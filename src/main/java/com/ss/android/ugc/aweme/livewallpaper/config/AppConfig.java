/*
 * Static configuration for the wallpaper app: app id, channel, version, logging endpoints, and the
 * URLs, packages and schemes of the app it opens. Each paired method asks
 * WallpaperLauncher.shouldOpenLite whether to return the Lite value or the trill value.
 * isReleaseBuild below returns true, so shouldOpenLite returns false at its first check, and each
 * pair returns its second value. Context comes from LiveWallPaperApplication.getAppContext, except
 * in getLiveWallpaperScheme, which takes the caller's.
 */
package com.ss.android.ugc.aweme.livewallpaper.config;

import android.content.Context;

import com.ss.android.ugc.aweme.livewallpaper.LiveWallPaperApplication;

public class AppConfig {
    public static int getAppId() {
        return 5921;
    }

    /**
     * The bare host shared by the settings, app-log and register URLs below; change them together.
     */
    public static String getHost() {
        return "log.wallpaper.example";
    }

    public static String getSettingsUrl() {
        return "https://log.wallpaper.example/service/2/log_settings/";
    }

    public static String getAppLogUrl() {
        return "https://log.wallpaper.example/service/2/app_log/";
    }

    public static String getPictureEventTag() {
        return "wallpaper_app_picture";
    }

    public static String getChannel() {
        return "google_play";
    }

    public static String getRegisterUrl() {
        return "https://log.wallpaper.example/service/2/device_register/";
    }

    public static String getHelperCenterUrl() {
        // The Lite/trill choice is the same call in every paired method here, so all of them
        // switch together.
        if (WallpaperLauncher.shouldOpenLite(LiveWallPaperApplication.getAppContext())) {
            return "snssdk1340://helper_center";
        }
        return "snssdk1180://helper_center";
    }

    public static String getFeedbackUrl() {
        if (WallpaperLauncher.shouldOpenLite(LiveWallPaperApplication.getAppContext())) {
            return "snssdk1340://feedback_input?feedback_id=15203";
        }
        return "snssdk1180://feedback_input?feedback_id=15203";
    }

    /**
     * Callers concatenate a query straight onto this value, so it carries no '?'. The Lite and
     * trill paths are spelled differently (live_wallpaper vs livewallpaper).
     */
    public static String getLiveWallpaperScheme(Context context) {
        if (WallpaperLauncher.shouldOpenLite(context)) {
            return "snssdk1340://live_wallpaper";
        }
        return "snssdk1180://livewallpaper";
    }

    /**
     * Fixed opposites of isDebugBuild; true here disables the whole Lite path in
     * WallpaperLauncher.shouldOpenLite.
     */
    public static boolean isReleaseBuild() {
        return true;
    }

    public static boolean isDebugBuild() {
        return false;
    }

    /**
     * WallpaperLauncher.markLiteReferrer compares against the exact Lite URL returned here, so the
     * two strings must stay identical.
     */
    public static String getStoreUrl() {
        if (WallpaperLauncher.shouldOpenLite(LiveWallPaperApplication.getAppContext())) {
            return "https://play.google.com/store/apps/details?id=com.zhiliaoapp.musically.go&referrer=utm_source%3Dtt_wallpaper";
        }
        return "https://play.google.com/store/apps/details?id=com.ss.android.ugc.trill&referrer=utm_source%3Dtt_wallpaper";
    }

    public static String getPackageName() {
        if (WallpaperLauncher.shouldOpenLite(LiveWallPaperApplication.getAppContext())) {
            return "com.zhiliaoapp.musically.go";
        }
        return "com.ss.android.ugc.trill";
    }

    /**
     * Hard-coded pair: name 29.0 goes with code 290.
     */
    public static String getVersionName() {
        return "29.0";
    }

    public static int getVersionCode() {
        return 290;
    }

    /**
     * The target package name with ".wallpapercaller" appended.
     */
    public static String getCallerPackage() {
        if (WallpaperLauncher.shouldOpenLite(LiveWallPaperApplication.getAppContext())) {
            return "com.zhiliaoapp.musically.go.wallpapercaller";
        }
        return "com.ss.android.ugc.trill.wallpapercaller";
    }
}

/*
 * Sends the user from the wallpaper to the target app: a deep link when it is installed, otherwise
 * a store page or a redirect link in a WebView or browser. openWallpaper first checks
 * shouldOpenLite, then branches on LaunchModeProvider's mode string and WallpaperHelper's install
 * check, logging each fallback through WallPaperManager.sendAppLog. shouldOpenLite combines a
 * build flag, a plugin flag, package and scheme checks, and two SharedPrefs flags written by
 * markLiteReferrer and setLiteReferrerByWallpaper.
 */
package com.ss.android.ugc.aweme.livewallpaper.config;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.ss.android.ugc.aweme.livewallpaper.WallPaperManager;
import com.ss.android.ugc.aweme.livewallpaper.strategy.LaunchModeProvider;
import com.ss.android.ugc.aweme.livewallpaper.util.AppVersionUtils;
import com.ss.android.ugc.aweme.livewallpaper.util.DebugLog;
import com.ss.android.ugc.aweme.livewallpaper.util.SharedPrefs;
import com.ss.android.ugc.aweme.livewallpaper.util.WallpaperHelper;

import java.util.HashMap;
import java.util.Objects;

public class WallpaperLauncher {
    /**
     * query is concatenated directly after the scheme, so any '?' separator must already be part
     * of it. fallbackUrl is handed to openTikTokOrFallback on each deep-link path.
     */
    public static void openWallpaper(Context context, String fallbackUrl, String query, WebView webView, ProgressBar progressBar) {
        String liveWallpaperScheme;
        if (shouldOpenLite(context)) {
            if (TextUtils.isEmpty(query)) {
                // Empty query: the scheme plus "?is_from_wallpaper=true"; non-empty: scheme,
                // query, then "&is_from_wallpaper=true".
                liveWallpaperScheme = AppConfig.getLiveWallpaperScheme(context) + "?is_from_wallpaper=true";
            } else {
                liveWallpaperScheme = AppConfig.getLiveWallpaperScheme(context) + query + "&is_from_wallpaper=true";
            }
            WallpaperHelper.openTikTokOrFallback(context, fallbackUrl, liveWallpaperScheme);
            return;
        }
        // With getMode returning "webview", this branch runs whenever the install check is false.
        if (Objects.equals(LaunchModeProvider.getInstance().getMode(), "webview") && !WallpaperHelper.isTikTokInstalled(context)) {
            if (webView != null) {
                // af_dp carries the trill scheme from AppConfig.getLiveWallpaperScheme,
                // percent-encoded.
                WallpaperHelper.loadUrlOrOpenExternal(context, "https://link.wallpaper.example/ONELINK_TEMPLATE_ID?af_xp=social&pid=WallpaperFromWebviewV4&is_retargeting=true&utm_source=tt_wallpaper_webview_v4&af_dp=" + "snssdk1180%3A%2F%2Flivewallpaper", Boolean.TRUE, webView, progressBar);
                WallPaperManager.getInstance().sendAppLog("open_one_link_by_webview", new HashMap<>());
            } else {
                // With no WebView, it tries the deep link anyway and logs "empty_webview".
                WallpaperHelper.openTikTokOrFallback(context, fallbackUrl, AppConfig.getLiveWallpaperScheme(context) + query);
                WallPaperManager.getInstance().sendAppLog("empty_webview", new HashMap<>());
            }
        } else if (!Objects.equals(LaunchModeProvider.getInstance().getMode(), "oneLink") || WallpaperHelper.isTikTokInstalled(context)) {
            if (WallpaperHelper.isTikTokInstalled(context)) {
                WallpaperHelper.openTikTokOrFallback(context, fallbackUrl, AppConfig.getLiveWallpaperScheme(context) + query);
                return;
            }
            // This store URL's referrer (tt_wallpaper_gp_v3) differs from AppConfig.getStoreUrl's.
            WallpaperHelper.openUrlInBrowser(context, "https://play.google.com/store/apps/details?id=com.ss.android.ugc.trill&referrer=utm_source%3Dtt_wallpaper_gp_v3");
            WallPaperManager.getInstance().sendAppLog("open_by_online_strategy", new HashMap<>());
        } else {
            // Only for mode "oneLink" with the app not installed: the redirect link opens outside
            // any WebView.
            WallpaperHelper.loadUrlOrOpenExternal(context, "https://link.wallpaper.example/ONELINK_TEMPLATE_ID?af_xp=social&pid=WallpaperFromBrowser&is_retargeting=true&utm_source=tt_wallpaper_browser&af_dp=" + "snssdk1180%3A%2F%2Flivewallpaper", Boolean.FALSE, null, null);
            WallPaperManager.getInstance().sendAppLog("open_one_link_by_browser", new HashMap<>());
        }
    }

    /**
     * Checks in order, where the first match wins. Release build gives false; no "supportlite"
     * plugin gives false; trill present gives false. A Lite install at version code 260500 or
     * above with the referrer flag gives true. Otherwise the result is true only if Lite is
     * absent. Example: debug build, plugin present, no trill, Lite at 250000: the version check
     * fails, Lite is installed, so the result is false.
     */
    public static boolean shouldOpenLite(Context context) {
        if (AppConfig.isReleaseBuild()) {
            return false;
        }
        if (!isLiteSupported()) {
            return false;
        }
        if (isTrillInstalled(context)) {
            return false;
        }
        // A suitable Lite install referred by the wallpaper, or no Lite install at all
        if (isLiteVersionSupported(context) && isLiteReferrerByWallpaper()) {
            return true;
        }
        return !isLiteInstalled(context);
    }

    public static void markLiteReferrer(String url) {
        // Only the exact Lite store URL sets the flag; nothing here clears it once set.
        if (TextUtils.equals(url, "https://play.google.com/store/apps/details?id=com.zhiliaoapp.musically.go&referrer=utm_source%3Dtt_wallpaper")) {
            SharedPrefs.putBoolean("mask_referrer_lite_key", true);
        }
    }

    public static void setLiteReferrerByWallpaper(boolean value) {
        SharedPrefs.putBoolean("referrer_lite_key_by_wallpaper_key", value);
    }

    private static boolean isLiteInstalled(Context context) {
        // Counts as installed if the package is found or the Lite scheme resolves.
        return WallpaperHelper.isPackageInstalled(context, "com.zhiliaoapp.musically.go") || WallpaperHelper.canHandleUri(context, "snssdk1340://live_wallpaper");
    }

    private static boolean isTrillInstalled(Context context) {
        return WallpaperHelper.isPackageInstalled(context, "com.ss.android.ugc.trill") || WallpaperHelper.canHandleUri(context, "snssdk1180://livewallpaper");
    }

    private static boolean isLiteReferrerByWallpaper() {
        boolean gpMark = SharedPrefs.getBoolean("mask_referrer_lite_key", false);
        boolean gpReferrer = true;
        // The key counts as false only when stored explicitly; a missing key leaves gpReferrer
        // true.
        if (SharedPrefs.contains("referrer_lite_key_by_wallpaper_key") && !SharedPrefs.getBoolean("referrer_lite_key_by_wallpaper_key", false)) {
            gpReferrer = false;
        }
        DebugLog.log("isLiteReferrerByWallpaper gpMark:" + gpMark + ",gpReferrer:" + gpReferrer);
        // Either flag is enough, so a missing key plus an unset mark still gives true.
        if (gpMark || gpReferrer) {
            return true;
        }
        return false;
    }

    public static boolean isLiteSupported() {
        return WallPaperManager.getInstance().hasPlugin("supportlite");
    }

    private static boolean isLiteVersionSupported(Context context) {
        boolean isLiteInstalled = isLiteInstalled(context);
        int versionCode = AppVersionUtils.getVersionCode(context, "com.zhiliaoapp.musically.go");
        DebugLog.log("Lite isInstall : " + isLiteInstalled + ",versionCode:" + versionCode);
        // The version code counts only together with the install check, so a missing package fails
        // regardless of its value.
        return isLiteInstalled && versionCode >= 260500;
    }
}

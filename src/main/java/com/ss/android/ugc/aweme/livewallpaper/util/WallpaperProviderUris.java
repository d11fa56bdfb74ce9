package com.ss.android.ugc.aweme.livewallpaper.util;

import android.net.Uri;

import com.ss.android.ugc.aweme.livewallpaper.config.AppConfig;

public class WallpaperProviderUris {
    /**
     * The authority is read on every call and not cached, so every URI built follows whatever
     * package AppConfig returns at that moment.
     */
    private static String getAuthority() {
        return AppConfig.getCallerPackage();
    }

    public static Uri getAbInfoUri() {
        return Uri.parse("content://" + getAuthority() + "/ab_info");
    }

    public static Uri getFallBackVideoPathUri() {
        return Uri.parse("content://" + getAuthority() + "/fall_back_video_path");
    }

    public static Uri getSourceUri() {
        return Uri.parse("content://" + getAuthority() + "/source");
    }

    public static Uri getSetWpResultUri() {
        return Uri.parse("content://" + getAuthority() + "/set_wp_result");
    }

    public static Uri getSyncDataToTtUri() {
        return Uri.parse("content://" + getAuthority() + "/sync_data_to_tt");
    }

    public static Uri getNeedTightenUri() {
        return Uri.parse("content://" + getAuthority() + "/need_tighten");
    }

    public static Uri getVideoHeightUri() {
        return Uri.parse("content://" + getAuthority() + "/video_height");
    }

    public static Uri getVideoPathUri() {
        return Uri.parse("content://" + getAuthority() + "/video_path");
    }

    public static Uri getVideoWidthUri() {
        return Uri.parse("content://" + getAuthority() + "/video_width");
    }

    public static Uri getVolumeUri() {
        return Uri.parse("content://" + getAuthority() + "/volume");
    }

    public static Uri getWallpaperJsonUri() {
        return Uri.parse("content://" + getAuthority() + "/wallpaper_json");
    }
}

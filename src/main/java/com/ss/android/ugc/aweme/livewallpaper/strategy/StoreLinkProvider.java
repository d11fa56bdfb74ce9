/*
 * A lazily created singleton whose getStoreUrl returns a fixed store URL, the same string
 * AppConfig.getStoreUrl returns when not using Lite.
 */
package com.ss.android.ugc.aweme.livewallpaper.strategy;

import android.content.Context;

public class StoreLinkProvider {
    private static StoreLinkProvider sInstance;

    private StoreLinkProvider() {
    }

    public static StoreLinkProvider getInstance() {
        if (sInstance == null) {
            sInstance = new StoreLinkProvider();
        }
        return sInstance;
    }

    public String getStoreUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=com.ss.android.ugc.trill&referrer=utm_source%3Dtt_wallpaper";
    }
}

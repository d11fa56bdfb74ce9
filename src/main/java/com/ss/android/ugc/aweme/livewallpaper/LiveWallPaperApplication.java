/*
 * Application that publishes itself as a static context, then on create initializes the
 * WallPaperManager singleton before calling WallpaperHelper.fetchAbInfo.
 */
package com.ss.android.ugc.aweme.livewallpaper;

import android.content.Context;

import b.b.a.a.a.c.b_2;

import com.ss.android.ugc.aweme.livewallpaper.util.DebugLog;
import com.ss.android.ugc.aweme.livewallpaper.util.WallpaperHelper;

public class LiveWallPaperApplication extends b_2 {

    private static Context appContext;

    public static Context getAppContext(){
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set here rather than in onCreate so getAppContext is already non-null for code that runs
        // before onCreate; until this point it is null.
        appContext = this;
    }



    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.log("Life -- LiveWallPaperApplication.onCreate()");
        WallPaperManager.getInstance().init(this);

        WallpaperHelper.fetchAbInfo(this);
    }
}

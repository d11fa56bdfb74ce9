/*
 * Content provider used only through call(), which dispatches on the method name to start the
 * wallpaper service, store preferences, recompute tighten mode or save the ab_info string. Its
 * data methods return null or 0, and unknown method names fall through with no effect.
 */
package com.ss.android.ugc.aweme.livewallpaper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.ss.android.ugc.aweme.livewallpaper.util.DebugLog;
import com.ss.android.ugc.aweme.livewallpaper.util.WallpaperHelper;
import com.ss.android.ugc.aweme.livewallpaper.util.WallpaperSettings;

import org.json.JSONObject;

public class WallPaperPluginProvider extends ContentProvider {
    public WallPaperPluginProvider() {
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        final Context context = getContext();
        DebugLog.log("Life -- call method: " + method);
        switch (method) {
            case "call_plugin":
                // Copies every extra into an explicit intent for AmeLiveWallpaper, so the caller's
                // bundle becomes the service's start arguments.
                if (context != null && extras != null) {
                    Intent intent = new Intent();
                    intent.replaceExtras(extras);
                    intent.setClass(getContext(), AmeLiveWallpaper.class);
                    context.startService(intent);
                }
                break;
            case "update_preferences":
                if (context != null && extras != null) {
                    try {
                        // Absent fields default to false and 0. A parse failure is swallowed
                        // before any setting is written, and the volume is reapplied only after
                        // both settings are saved.
                        JSONObject jsonObject = new JSONObject(extras.getString("wallpaper_preferences"));
                        boolean pauseVideo = jsonObject.optBoolean("enablePauseVideo", false);
                        int progress = jsonObject.optInt("soundProgress", 0);

                        WallpaperSettings.setDoubleTapPauseEnabled(pauseVideo);
                        WallpaperSettings.setSoundSliderProgress(progress);

                        WallpaperHelper.updateVolume(context);

                    } catch (Exception e) {
                    }
                }

                break;
            case "change_mode":
                if (context != null && extras != null){
                    // Waits 5000 ms on a new thread before recomputing tighten mode; if the sleep
                    // is interrupted, it only prints and carries on at once.
                    new Thread(() -> {
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        WallPaperManager.getInstance().resetTightenMode(context);
                    }).start();
                }

                break;
            case "update_ab_info":
                if (extras != null){
                    // An absent key stores the empty string.
                    WallpaperSettings.setAbInfo(extras.getString("ab_info", ""));
                }

        }
        // Returns the caller's own extras object, or null when none was sent.
        return extras;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

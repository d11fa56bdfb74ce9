/*
 * Reads version data from the package manager. getVersionLabel builds a display label for this
 * app, and getVersionCode returns the numeric version code of any named package, with -1 as the
 * value for "unknown".
 */
package com.ss.android.ugc.aweme.livewallpaper.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.ss.android.ugc.aweme.livewallpaper.config.AppConfig;

public class AppVersionUtils {
    public static String getVersionLabel(Context context) {
        String text = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The label is "v", then versionName, then a suffix chosen by
            // AppConfig.isReleaseBuild(); e.g. versionName "2.1" on a release build gives
            // "v2.1(t)". If the lookup throws, the empty string set above is returned.
            text = "v" + packageInfo.versionName
                    + (AppConfig.isReleaseBuild() ? "(t)" : "(m)");

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return text;
    }

    public static int getVersionCode(@Nullable Context context, @Nullable String packageName) {
        // -1 comes back for a null context, a null or empty package name, a null package manager,
        // a missing package or any other lookup exception.
        int versionCode = -1;
        if (context == null || TextUtils.isEmpty(packageName)) {
            return versionCode;
        }
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return versionCode;
        }

        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                versionCode = packageInfo.versionCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }
}

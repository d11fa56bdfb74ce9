/*
 * Static accessors over one Keva store, livewallpaper.SpUtils, opened lazily. It holds the consent
 * flag, the first-launch flag and the first-launch time.
 */
package com.ss.android.ugc.aweme.feature.wallpaper;

import com.bytedance.keva.Keva;

public class WallpaperPrefs {

    private static Keva repo;

    /**
     * The store is opened on the first call to any accessor and reused afterwards.
     */
    private static Keva getRepo() {
        if (repo == null) {
            repo = Keva.getRepo("livewallpaper.SpUtils");
        }
        return repo;
    }

    private static final String KEY_IS_AGREE_DIALOG = "KEY_IS_AGREE_DIALOG";

    // 第一次安装后启动的时间
    private static final String FIRST_INSTALL_LAUNCH_TIME = "first_install_launch_time";

    /**
     * Defaults to true until setFirstInstallLaunch(false) stores a value.
     */
    public static boolean isFirstInstallLaunch() {
        return getRepo().getBoolean("is_first_install_launch",true);

    }

    public static void setFirstInstallLaunch(boolean first){
        getRepo().storeBoolean("is_first_install_launch",first);
    }

    /**
     * 是否同意协议
     */
    public static boolean isAgreed() {
        // Defaults to false, so the consent dialog keeps showing until setAgreed(true) is called.
        return getRepo().getBoolean(KEY_IS_AGREE_DIALOG, false);
    }

    public static void setAgreed(boolean value) {
        getRepo().storeBoolean(KEY_IS_AGREE_DIALOG, value);
    }

    public static long getFirstInstallLaunchTime(){
        // -1 means no time has been stored; ActiveReporter.onAppStart checks for this value.
        return getRepo().getLong(FIRST_INSTALL_LAUNCH_TIME,-1);
    }

    public static void setFirstInstallLaunchTime(long time){
        getRepo().storeLong(FIRST_INSTALL_LAUNCH_TIME,time);
    }
}

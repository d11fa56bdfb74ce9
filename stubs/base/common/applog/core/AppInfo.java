package base.common.applog.core;

import android.content.Context;

/**
 * Stand-in for the analytics SDK's app description: what the app tells the analytics client
 * about itself.
 */
public interface AppInfo {
    Context getContext();

    int getAppId();

    String getVersionName();

    String getStoreChannel();

    String getExtraInfo();

    String getAbClient();

    String getAbFeature();

    long getAbFlag();

    String getAbVersion();

    String getAppName();

    String getChannel();

    int getManifestVersionCode();

    int getUpdateVersionCode();

    int getVersionCode();
}

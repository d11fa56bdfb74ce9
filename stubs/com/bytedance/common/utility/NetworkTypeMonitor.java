/*
 * Reports NONE without a connected network, else WIFI, MOBILE or OTHER by connection type.
 */
package com.bytedance.common.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stand-in for the network utility library's network type reader.
 */
public class NetworkTypeMonitor {
    private final Context context;

    public NetworkTypeMonitor(Context context) {
        this.context = context;
    }

    public NetworkUtils.NetworkType getNetworkType() {
        NetworkInfo info = NetworkUtils.activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return NetworkUtils.NetworkType.NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkUtils.NetworkType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkUtils.NetworkType.MOBILE;
            default:
                return NetworkUtils.NetworkType.OTHER;
        }
    }
}

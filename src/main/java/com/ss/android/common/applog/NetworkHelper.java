package com.ss.android.common.applog;

import android.content.Context;
import android.net.Uri;

import com.bytedance.common.utility.NetworkClient;
import com.bytedance.common.utility.StringUtils;

import org.json.JSONObject;

/**
 * AppLog's URL and upload helpers.
 */
class NetworkHelper {
    private static final String[][] COMMON_PARAMS = {
            {"device_id", "device_id"}, {"iid", "install_id"}, {"aid", "aid"}, {"app_name", "display_name"},
            {"version_code", "version_code"}, {"os_version", "os_version"}, {"device_type", "device_model"},
            {"device_brand", "device_brand"}, {"language", "language"}};

    /**
     * Appends the common query parameters, taken from AppLog's cached header, that the URL lacks:
     * ids, app and device; the channel too when needSetChannel. Before the header exists the URL
     * is returned as given.
     */
    static String addCommonParams(String url, boolean needSetChannel) {
        JSONObject header = AppLog.getCachedHeader();
        if (StringUtils.isEmpty(url) || header == null) {
            return url;
        }
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon();
        for (String[] param : COMMON_PARAMS) {
            append(builder, uri, param[0], header.optString(param[1]));
        }
        append(builder, uri, "device_platform", "android");
        if (needSetChannel) {
            append(builder, uri, "channel", header.optString("channel"));
        }
        return builder.build().toString();
    }

    private static void append(Uri.Builder builder, Uri uri, String name, String value) {
        if (!StringUtils.isEmpty(value) && uri.getQueryParameter(name) == null) {
            builder.appendQueryParameter(name, value);
        }
    }

    /**
     * Posts data gzip-compressed and marked so (tt-data=a); a retry is marked in the URL.
     * keyIv, when given, is already inside the data.
     */
    static String postEncrypted(String url, byte[] data, Context context, boolean retry, String[] keyIv) throws Exception {
        NetworkClient client = NetworkClient.getDefault();
        if (client == null) {
            throw new IllegalStateException("no network client");
        }
        return client.post(retry ? url + "&config_retry=b" : url, data, true, "application/octet-stream;tt-data=a", false);
    }

    /**
     * True for an empty id, or a number that is not positive ("0", "-1").
     */
    static boolean isBadDeviceId(String deviceId) {
        if (StringUtils.isEmpty(deviceId)) {
            return true;
        }
        try {
            return Long.parseLong(deviceId.trim()) <= 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}

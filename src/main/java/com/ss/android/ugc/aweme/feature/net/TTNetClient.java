/*
 * Maps NetworkClient's request methods onto ttnet. Each URL is split into a base (scheme, host,
 * port) and a path with its query. The base selects an ICommonApi instance through
 * com.bytedance.ttnet.m.e.e, and the path goes to get or postData. String maps are turned into the
 * list form the api takes. d installs a default TLS socket factory before posting and turns every
 * failure into HttpResponseException. option.a is the sync flag, and it is false when no option is
 * given.
 */
package com.ss.android.ugc.aweme.feature.net;

import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.bytedance.common.utility.NetworkClient;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * {@link NetworkClient} 的 ttnet 实现，需要带 ttnet。
 */
public class TTNetClient extends NetworkClient {

    /**
     * A null map returns null, not an empty list, so the api receives null. Entries keep the map's
     * iteration order.
     */
    private static List<b.a.d.x.b_2> toParamList(Map<String, String> map) {
        if (map == null) {
            return null;
        }
        List<b.a.d.x.b_2> list = new ArrayList<>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            list.add(new b.a.d.x.b_2(entry.getKey(), entry.getValue()));
        }
        return list;
    }

    private static Pair<String, String> splitUrl(String url) {
        Uri uri = Uri.parse(url);
        StringBuilder sb = new StringBuilder();
        String scheme = uri.getScheme();
        String host = uri.getHost();
        int port = uri.getPort();
        if (host != null) {
            if (scheme != null) {
                sb.append(scheme);
                sb.append("://");
            }
            sb.append(host);
            if (port > 0) {
                sb.append(':');
                sb.append(port);
            }
        }
        String baseUrl = sb.toString();

        String urlPath = uri.getPath();
        String query = uri.getQuery();
        if (query != null) {
            urlPath += "?" + query;
        }
        return new Pair<>(baseUrl, urlPath);
    }


    /**
     * 为 HttpsURLConnection 设置默认的 SSLSocketFactory，使用系统默认的证书校验
     */
    public static void initSslSocketFactory() {
        // Failures are only printed, so the caller goes on with whatever default factory was in
        // place before.
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // null trust managers: the platform's default certificate validation is used
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(
                    sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public String b(String url, Map<String, String> rawParams, NetworkClient.a option)
            throws Exception {
        Log.e("jdoe", " ------ get");
        Pair<String, String> pair = splitUrl(url);
        String baseUrl = pair.first;
        String urlPath = pair.second;
        // rawParams go into the header-list slot, -1 into the leading integer, and option.a into
        // the sync flag.
        return com.bytedance.ttnet.m.e.e(baseUrl, ICommonApi.class)
                .get(-1, urlPath, toParamList(rawParams), option != null ? option.a : false)
                .b().a();
    }

    @Override
    public String d(String url, byte[] postBody, Map<String, String> headersMap, NetworkClient.a option) throws com.bytedance.common.utility.HttpResponseException {
        // This runs on every post, so each call replaces the process-wide HttpsURLConnection
        // default factory.
        initSslSocketFactory();
        try {
            Pair<String, String> pair = splitUrl(url);
            String baseUrl = pair.first;
            String urlPath = pair.second;
            ICommonApi api = com.bytedance.ttnet.m.e.e(baseUrl, ICommonApi.class);
            String contentType = null;
            // Content-Type is removed from the caller's own map, so it travels with postBody in
            // the body object and not in the header list. With a null map, contentType stays null.
            if (headersMap != null) {
                contentType = headersMap.get("Content-Type");
                headersMap.remove("Content-Type");
            }
            List<b.a.d.x.b_2> params = toParamList(headersMap);

            boolean isSync = option != null ? option.a : false;
            return api.postData(-1, urlPath, new b.a.d.a0.e(contentType, postBody), params, isSync).b().a();
        } catch (Exception e) {
            // A ServerException keeps its status code. Any other failure, including one from
            // splitUrl or the api lookup, is reported with code 0 and the original message.
            if (e instanceof ServerException) {
                throw new com.bytedance.common.utility.HttpResponseException(((ServerException) e).getStatusCode(), e.getMessage());
            } else {
                throw new com.bytedance.common.utility.HttpResponseException(0, e.getMessage());
            }
        }
    }
}

/*
 * Sets ttnet up at app start. init installs a WallpaperTTNetDepend for the given context, then
 * calls TTNetInit.tryInitTTNet with a URL-rewriting interceptor and a monitor that logs the
 * outcome of each call. A Throwable from either step is printed and swallowed, so init never
 * throws.
 */
package com.ss.android.ugc.aweme.feature.net;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.bytedance.ttnet.TTNetInit;

public class TTNetHelper {
    private static final String TAG = "c";
    /**
     * For both failed (b) and successful (a) calls, logs the two timing values, the URL and the
     * trace code; b also prints the throwable's stack trace.
     */
    private static b.a.b.a.a.c.e.i<com.bytedance.ttnet.i.b_2> apiMonitor = new b.a.b.a.a.c.e.i<com.bytedance.ttnet.i.b_2>() {
        @Override
        public void b(long apiCreate, long apiPost, String url, String traceCode, com.bytedance.ttnet.i.b_2 ttApiInfo, Throwable throwable) {
            Log.e(TAG, "monitorApiError duration: " + apiCreate + " sendTime:" + apiPost + "  url:" + url + "  traceCode:" + traceCode + "   e:" + throwable.getMessage());
            throwable.printStackTrace();
        }

        @Override
        public void a(long apiCreate, long apiPost, String url, String traceCode, com.bytedance.ttnet.i.b_2 ttApiInfo) {
            Log.e(TAG, "monitorApiOk duration: " + apiCreate + " sendTime:" + apiPost + "  url:" + url + "  traceCode:" + traceCode);

        }
    };

    /**
     * c passes the URL and flag to AppLog.buildUrl, d returns the URL unchanged, and the other
     * callbacks do nothing.
     */
    private static final b.a.b.a.a.c.e.b_2<com.bytedance.ttnet.i.b_2> apiInterceptor = new b.a.b.a.a.c.e.b_2<com.bytedance.ttnet.i.b_2>() {

        @Override
        public String c(String url, boolean isGeckoQuery) {
            return com.ss.android.common.applog.AppLog.buildUrl(url, isGeckoQuery);
        }

        @Override
        public String d(String url, boolean isGeckoQuery, Object... args) {
            return url;

        }

        @Override
        public void b(String url, Throwable throwable, long apiCreate, com.bytedance.ttnet.i.b_2 ttApiInfo) {
        }

        @Override
        public void a(String url, long apiCreate, com.bytedance.ttnet.i.b_2 ttApiInfo) {

        }


        @Override
        public void e() {
        }
    };

    public static void init(Context context, Application application) {
        try {
            TTNetInit.setTTNetDepend(new WallpaperTTNetDepend(context));
            // The depend is set first, before initialisation is tried, and the interceptor and
            // monitor above are passed in.
            TTNetInit.tryInitTTNet(context, application, apiInterceptor, apiMonitor, null, true, false);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}

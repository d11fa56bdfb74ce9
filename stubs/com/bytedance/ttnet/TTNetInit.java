package com.bytedance.ttnet;

import android.app.Application;
import android.content.Context;

import com.bytedance.ttnet.i.b_2;

import b.a.b.a.a.c.e.i;

/**
 * Stand-in for the TTNet client's set-up: it keeps the app's dependency, URL interceptor and
 * monitor for the requests that m.e's services send.
 */
public class TTNetInit {
    static volatile d_2 depend;
    public static volatile b.a.b.a.a.c.e.b_2<b_2> interceptor;
    public static volatile i<b_2> monitor;

    public static void setTTNetDepend(d_2 ttNetDepend) {
        depend = ttNetDepend;
    }

    public static void tryInitTTNet(Context context, Application application, b.a.b.a.a.c.e.b_2<b_2> apiInterceptor,
                                    i<b_2> apiMonitor, Object extra, boolean mainProcess, boolean delay) {
        interceptor = apiInterceptor;
        monitor = apiMonitor;
    }
}

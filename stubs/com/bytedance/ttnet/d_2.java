package com.bytedance.ttnet;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the TTNet client's app dependency: what the app supplies to the network stack.
 * This stand-in keeps it and reads none of it.
 */
public interface d_2 {
    int getAppId();

    boolean j();

    Map<String, String> k();

    void m(String sessionId, JSONObject jsonObject);

    String g();

    String h(Context context, String key, String value);

    String b();

    int l(Context context, String key, int value);

    ArrayList<String> i();

    Context a();

    void onColdStartFinish();

    void c(Context context, JSONObject jsonObject);

    void f(Context context, Map<String, ?> map);

    void d(Context context, String key, String value, JSONObject jsonObject);

    String[] e();
}

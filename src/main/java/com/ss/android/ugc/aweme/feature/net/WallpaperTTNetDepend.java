/*
 * Gives ttnet fixed configuration: the app id from AppConfig, the context passed in, a fixed
 * domain, a two-entry host map and two config host names. Most other callbacks return an empty
 * string, zero, null or false, or do nothing. d logs each event key, label and JSON.
 */
package com.ss.android.ugc.aweme.feature.net;

import android.content.Context;
import android.util.Log;

import com.ss.android.ugc.aweme.livewallpaper.config.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WallpaperTTNetDepend implements com.bytedance.ttnet.d_2 {

    private Context context;

    /**
     * The context is stored as given and handed back by a().
     */
    public WallpaperTTNetDepend(Context context) {
        this.context = context;
    }

    @Override
    public int getAppId() {
        return AppConfig.getAppId();
    }

    @Override
    public boolean j() {
        return false;
    }

    @Override
    public Map<String, String> k() {
        Map<String, String> map = new HashMap<>();
        map.put("httpdns", "203.0.113.10");
        map.put("netlog", "netlog.netconfig.example ");
        return map;
    }

    @Override
    public void m(String sessionId, JSONObject jsonObject) {

    }

    @Override
    public String g() {
        // Fixed domain returned on every call.
        return "appdomain.example";
    }


    @Override
    public String h(Context context, String key, String value) {
        return "";
    }

    @Override
    public String b() {
        return null;
    }


    @Override
    public int l(Context context, String key, int value) {
        return 0;
    }


    @Override
    public ArrayList<String> i() {
        return null;
    }



    @Override
    public Context a() {
        return context;
    }

    @Override
    public void onColdStartFinish() {

    }

    @Override
    public void c(Context context, JSONObject header) {


    }


    @Override
    public void f(Context context, Map<String, ?> map) {


    }

    @Override
    public void d(Context context, String key, String value, JSONObject jo) {
        // jo must not be null, since toString is called on it.
        Log.e("rsmith","event: " + key + " label: " + value + " json: " + jo.toString());
    }

    @Override
    public String[] e() {
        // Returns a new two-element array on every call.
        return new String[]{"tnc-a.netconfig.example", "tnc-b.netconfig.example"};
    }
}

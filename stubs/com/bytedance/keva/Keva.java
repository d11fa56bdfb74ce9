package com.bytedance.keva;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the Keva key-value store: a repo is the Android preferences file of its name,
 * opened with the context KevaBuilder was given.
 */
public class Keva {
    private final SharedPreferences prefs;

    private Keva(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static Keva getRepo(String name) {
        return new Keva(KevaBuilder.getInstance().context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void storeBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public void storeLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }
}

/*
 * Static wrappers around the app's default SharedPreferences, fetched again on every call through
 * LiveWallPaperApplication.getAppContext(). That context must therefore be available before any
 * method here runs. Absent keys read as false, 0 or "". Writes use apply(), which updates memory
 * at once and saves to disk in the background.
 */
package com.ss.android.ugc.aweme.livewallpaper.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.ss.android.ugc.aweme.livewallpaper.LiveWallPaperApplication;

public final class SharedPrefs {
  public static boolean contains(@NonNull String key) {
    return getPrefs().contains(key);
  }

  public static boolean getBoolean(@NonNull String key) {
    return getBoolean(key, false);
  }

  public static boolean getBoolean(@NonNull String key, boolean defaultValue) {
    return getPrefs().getBoolean(key, defaultValue);
  }

  public static int getInt(@NonNull String key) {
    return getInt(key, 0);
  }

  public static int getInt(@NonNull String key, int defaultValue) {
    return getPrefs().getInt(key, defaultValue);
  }

  private static SharedPreferences getPrefs() {
    return PreferenceManager.getDefaultSharedPreferences(LiveWallPaperApplication.getAppContext());
  }

  public static String getString(@NonNull String key) {
    // A missing key gives "" rather than null. Because Editor.putString with a null value removes
    // the key, a stored null also reads back as "".
    return getPrefs().getString(key, "");
  }

  public static void putBoolean(@NonNull String key, boolean value) {
    SharedPreferences.Editor editor = getPrefs().edit();
    // The null check only skips the write; nothing reports that the value was not stored.
    if (editor != null) {
      editor.putBoolean(key, value).apply();
    }
  }

  public static void putInt(@NonNull String key, int value) {
    SharedPreferences.Editor editor = getPrefs().edit();
    if (editor != null) {
      editor.putInt(key, value).apply();
    }
  }

  public static void putString(@NonNull String key, String value) {
    SharedPreferences.Editor editor = getPrefs().edit();
    if (editor != null) {
      editor.putString(key, value).apply();
    }
  }
}

/*
 * Writes messages to the Android log at error level under one fixed tag, and only when
 * AppConfig.isDebugBuild() is true.
 */
package com.ss.android.ugc.aweme.livewallpaper.util;

import android.util.Log;

import com.ss.android.ugc.aweme.livewallpaper.config.AppConfig;

public class DebugLog {
  public static void log(String message) {
    if (AppConfig.isDebugBuild()) {
      Log.e("AmeLiveWallpaper", message);
    }
  }
}

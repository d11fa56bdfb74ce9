/*
 * Decides whether a wallpaper tap command completes a double tap. It remembers the last tap's time
 * and position in static fields shared by every caller.
 */
package com.ss.android.ugc.aweme.livewallpaper.util;

import android.app.WallpaperManager;

public class TapDetector {
  // Squared distance limit between the two taps
  private static int tapSlop = 10000;
  private static long doubleTapIntervalMs = 300;


  private static long lastTapTime;
  private static int lastTapX;
  private static int lastTapY;

  public static boolean isDoubleTap(String action, int x, int y) {
    boolean handled = false;
    if (!WallpaperManager.COMMAND_TAP.equals(action)) {
      return false;
    }

    long time = System.currentTimeMillis();
    // The second tap must come within 300 ms and lie within a squared distance below 10000, i.e.
    // under 100 px. E.g. (0,0) then (60,70) gives 3600+4900=8500, which counts as a double tap.
    // Every tap becomes the new reference, so three quick taps report two doubles.
    if (time - lastTapTime <= doubleTapIntervalMs) {
      int xDiff = x - lastTapX;
      int yDiff = y - lastTapY;
      if (((xDiff * xDiff) + (yDiff * yDiff)) < tapSlop) {
        handled = true;
      }
    }

    lastTapTime = time;
    lastTapX = x;
    lastTapY = y;

    return handled;
  }
}

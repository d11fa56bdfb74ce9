/*
 * Checks TapDetector's double-tap rule: a tap counts when it follows the previous tap quickly and
 * less than 100 px away, and a drop command does not count.
 */
package com.ss.android.ugc.aweme.livewallpaper.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperManager;

import com.ss.android.ugc.aweme.livewallpaper.AppReset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TapDetectorTest {
    @After
    public void tearDown() throws Exception {
        AppReset.reset();
    }

    @Test
    public void twoCloseQuickTapsAreADoubleTap() throws Exception {
        // Waiting 301 ms lets any tap left from an earlier test expire, so the first tap has
        // nothing to pair with.
        Thread.sleep(301);
        assertFalse(TapDetector.isDoubleTap(WallpaperManager.COMMAND_TAP, 100, 100));
        assertFalse(TapDetector.isDoubleTap(WallpaperManager.COMMAND_DROP, 100, 100));
        // From (100, 100) to (150, 180) is √(50² + 80²) ≈ 94.3 px, under the 100 px limit.
        assertTrue(TapDetector.isDoubleTap(WallpaperManager.COMMAND_TAP, 150, 180));
        // Every tap becomes the reference, so a third quick tap near the second counts too.
        assertTrue(TapDetector.isDoubleTap(WallpaperManager.COMMAND_TAP, 150, 180));
    }

    @Test
    public void farOrSlowTapsAreNot() throws Exception {
        TapDetector.isDoubleTap(WallpaperManager.COMMAND_TAP, 0, 0);
        // 60 and 80 make exactly 100 px, which is not under the limit.
        assertFalse(TapDetector.isDoubleTap(WallpaperManager.COMMAND_TAP, 60, 80));
        Thread.sleep(301);
        // The same spot 301 ms after the previous tap is too late to pair with it, even at zero
        // distance.
        assertFalse(TapDetector.isDoubleTap(WallpaperManager.COMMAND_TAP, 60, 80));
    }
}

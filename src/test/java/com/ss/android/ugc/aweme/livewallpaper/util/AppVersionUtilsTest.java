/*
 * Checks AppVersionUtils: the label read from the app's manifest, and the version code of another
 * package. The version code falls back to -1 when the package is not installed, the context is
 * null or the name is empty.
 */
package com.ss.android.ugc.aweme.livewallpaper.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.ss.android.ugc.aweme.livewallpaper.AppReset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppVersionUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        AppReset.reset();
    }

    @Test
    public void versionLabelComesFromTheManifest() {
        assertEquals("v29.0(t)", AppVersionUtils.getVersionLabel(app));
    }

    @Test
    public void versionCodeOfAnotherPackageOrMinusOne() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.zhiliaoapp.musically.go";
        info.versionCode = 260500;
        // Robolectric's package manager reports this package with versionCode 260500 until the
        // next test.
        shadowOf(app.getPackageManager()).installPackage(info);
        assertEquals(260500, AppVersionUtils.getVersionCode(app, "com.zhiliaoapp.musically.go"));
        // This package is not installed in this run, so the result is -1, the same as for a null
        // context or an empty package name below.
        assertEquals(-1, AppVersionUtils.getVersionCode(app, "com.ss.android.ugc.trill"));
        assertEquals(-1, AppVersionUtils.getVersionCode(null, "com.zhiliaoapp.musically.go"));
        assertEquals(-1, AppVersionUtils.getVersionCode(app, ""));
    }
}

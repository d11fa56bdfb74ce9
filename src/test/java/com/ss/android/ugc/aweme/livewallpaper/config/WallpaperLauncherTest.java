/*
 * Checks where WallpaperLauncher sends the user. In a release build the lite path is off and the
 * scheme is fixed. Without the companion app installed, a WebView loads the one-link page and the
 * progress bar is shown. With it installed, the scheme plus its query opens as an activity.
 */
package com.ss.android.ugc.aweme.livewallpaper.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.ss.android.ugc.aweme.livewallpaper.AppReset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WallpaperLauncherTest {
    /**
     * A fresh activity per test, since JUnit makes a new instance of the class for each test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() throws Exception {
        AppReset.reset();
    }

    @Test
    public void liteIsOffInAReleaseBuild() {
        assertFalse(WallpaperLauncher.shouldOpenLite(activity));
        assertEquals("snssdk1180://livewallpaper", AppConfig.getLiveWallpaperScheme(activity));
    }

    @Test
    public void webviewModeWithoutTheAppLoadsTheOneLinkPage() {
        WebView webView = new WebView(activity);
        ProgressBar progressBar = new ProgressBar(activity);
        // Hidden first so that the VISIBLE check below shows the launcher turned it on.
        progressBar.setVisibility(View.GONE);
        WallpaperLauncher.openWallpaper(activity, "main", "", webView, progressBar);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The af_dp parameter carries the scheme URL-encoded, so its colon and slashes appear as
        // %3A and %2F.
        assertEquals("https://link.wallpaper.example/ONELINK_TEMPLATE_ID?af_xp=social&pid=WallpaperFromWebviewV4"
                + "&is_retargeting=true&utm_source=tt_wallpaper_webview_v4&af_dp=snssdk1180%3A%2F%2Flivewallpaper", url);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withTheAppInstalledTheSchemeOpens() {
        PackageInfo info = new PackageInfo();
        // Installing this package name is what switches openWallpaper from loading the WebView to
        // starting the scheme.
        info.packageName = "com.ss.android.ugc.trill";
        shadowOf(activity.getPackageManager()).installPackage(info);
        WebView webView = new WebView(activity);
        WallpaperLauncher.openWallpaper(activity, "main", "?enter_from=main", webView, new ProgressBar(activity));
        assertEquals("snssdk1180://livewallpaper?enter_from=main", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(null, shadowOf(webView).getLastLoadedUrl());
    }
}

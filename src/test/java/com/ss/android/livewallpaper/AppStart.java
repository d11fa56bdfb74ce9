/*
 * Runs the whole app once under Robolectric with native graphics and prints what a user would see
 * instead of asserting it. A local log service receives analytics, and the main looper is drained
 * so the feature install, activity setup and dialogs complete. Captured intents stand in for real
 * launches: the help screen is built from the intent the main page starts, and the wallpaper
 * service from the intent the plugin call starts. Later steps poll with WallpaperHost.waitFor
 * because their results arrive asynchronously, so the order of calls matters.
 */
package com.ss.android.livewallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ss.android.ugc.aweme.livewallpaper.AmeLiveWallpaper;
import com.ss.android.ugc.aweme.livewallpaper.WallpaperHost;
import com.ss.android.ugc.aweme.livewallpaper.util.FileUtils;
import com.ss.android.ugc.aweme.livewallpaper.util.WallpaperSettings;

import com.ss.android.ugc.aweme.feature.applog.AppLogger;
import com.ss.android.ugc.aweme.feature.ui.HelpActivity;
import com.ss.android.ugc.tiktok.livewallpaper.R;

import companion.CompanionProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import logservice.LogService;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The README's start example: Robolectric boots the Application from the manifest, which installs
 * and loads the feature; the launcher activity opens with the feature's main page and its consent
 * dialog, whose texts are printed, and its screen is written to
 * target/screenshots/main_activity.png. The help screen opens from the main page and is printed
 * and written too. Then the companion app's stand-in sets a wallpaper through
 * call_plugin, and the config the wallpaper engine plays and the results the companion received
 * are printed. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        LogService logService = new LogService();
        // Points network requests at the log service; it is set before the first idle, during
        // which the feature install and its analytics start.
        System.setProperty("ttnet.base.url", logService.baseUrl());
        logService.setConfig(new JSONObject().put("batch_event_interval", 1));
        // The first start installs the feature module; its session runs on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // setup() runs the activity through create, start and resume; the idle after it lets
        // posted work, such as showing the consent dialog, run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== Consent dialog (first launch)");
        // The cast assumes the most recently shown dialog is the consent AlertDialog; any other
        // dialog type here would throw ClassCastException.
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        printTexts(consent.getWindow().getDecorView());
        // The button id comes from the feature module's R class because the dialog's views are the
        // feature's; the idle after the click lets the agreement take effect before the main page
        // is printed.
        consent.findViewById(com.ss.android.ugc.tiktok.livewallpaper.frostingfeature.R.id.btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== Launcher screen: the feature's main page");
        printTexts(activity.findViewById(R.id.main_page_container));
        // The decor view is already laid out by setup(), so its width and height are non-zero as
        // screenshot requires.
        screenshot(activity.getWindow().getDecorView(), "main_activity.png");

        activity.findViewById(com.ss.android.ugc.tiktok.livewallpaper.frostingfeature.R.id.icon_help).performClick();
        // Robolectric records started activities instead of launching them, so the help intent is
        // taken here and built into a HelpActivity by hand.
        Intent help = shadowOf(activity).getNextStartedActivity();
        HelpActivity helpActivity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        System.out.println("== Help screen");
        printTexts(helpActivity.getWindow().getDecorView());
        screenshot(helpActivity.getWindow().getDecorView(), "help_activity.png");

        System.out.println("== The companion app sets a wallpaper");
        CompanionProvider companion = WallpaperHost.companion();
        Bundle extras = new Bundle();
        // The video comes from a content URI on the companion's provider; the JSON supplies the
        // size, volume and mute state printed later from WallpaperSettings.
        extras.putString("wallpaper_uri", "content://" + WallpaperHost.COMPANION + "/video_path");
        extras.putString("wallpaper_json", "{\"width\":720,\"height\":1280,\"volume\":0.6,"
                + "\"should_mute\":false,\"source\":\"detail\",\"file_name\":\"v1.mp4\"}");
        // The plugin provider answers call_plugin by starting the wallpaper service, which
        // Robolectric records on the application rather than running.
        activity.getContentResolver().call(Uri.parse("content://com.ss.android.ugc.tiktok.livewallpaper.plugin"),
                "call_plugin", null, extras);
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        // startCommand(0, 1) passes flags 0 and start id 1, as the system would for a first start.
        AmeLiveWallpaper service = Robolectric.buildService(AmeLiveWallpaper.class, intent).create().startCommand(0, 1).get();
        // Waits, by reading the service's private field, until the request has been turned into a
        // pending config; creating the surface earlier would find nothing to play.
        WallpaperHost.waitFor(() -> ReflectionHelpers.getField(service, "pendingConfig") != null);
        WallpaperHost.engine(service, false).onSurfaceCreated(WallpaperHost.surface());
        // The companion's results list fills only after playback begins on the new surface.
        WallpaperHost.waitFor(() -> !companion.results.isEmpty());
        File played = new File(FileUtils.getWallpaperVideoPath(activity));
        System.out.println("  engine plays " + WallpaperSettings.getVideoWidth() + "x" + WallpaperSettings.getVideoHeight()
                + ", volume " + WallpaperSettings.getSoundSliderProgress() + "%, muted "
                + WallpaperSettings.isCurrentWallpaperMuted() + ", file " + played + " (" + played.length() + " bytes)");
        System.out.println("  results the companion received: " + companion.results);

        System.out.println("== Analytics");
        // The device id arrives from registration with the log service, so it may still be empty
        // here and is polled for.
        WallpaperHost.waitFor(() -> !AppLogger.getDid().isEmpty());
        System.out.println("  registered device id: " + AppLogger.getDid());
        WallpaperHost.waitFor(() -> !logService.eventsV3().isEmpty());
        for (JSONObject event : logService.eventsV3()) {
            System.out.println("  log service received: " + event.optString("event") + " " + event.optJSONObject("params"));
        }
        // Stops the log service so it does not outlive the test.
        logService.stop();
    }

    /**
     * Walks the view tree depth-first and prints each non-empty text; a view that is not VISIBLE
     * is skipped together with its whole subtree, so hidden labels never appear.
     */
    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Draws the view into an ARGB_8888 bitmap of its laid-out size, so the view must be measured:
     * createBitmap throws on a zero width or height. Files go under the screenshot.dir property,
     * or target by default, and the directory is created if needed; the quality 100 is ignored for
     * PNG.
     */
    static void screenshot(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("screenshot.dir", "target"), name);
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("  screenshot: " + out.getAbsolutePath());
    }
}

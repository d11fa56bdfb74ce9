/*
 * Tests the feature's main page inside the launcher after a fresh FeatureHost start. launch drains
 * the main looper after setup so posted work, such as the consent dialog and analytics, has run.
 * setThisAppsWallpaper makes this app's live wallpaper the current one, which several tests need
 * before launching because the page reads that state. Results that leave the process, such as
 * events and preferences sent to the companion, are polled with WallpaperHost.waitFor.
 */
package com.ss.android.ugc.aweme.feature.ui.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ss.android.common.applog.AnalyticsHost;
import com.ss.android.livewallpaper.MainActivity;
import com.ss.android.livewallpaper.MainActivityTest;
import com.ss.android.ugc.aweme.feature.FeatureHost;
import com.ss.android.ugc.aweme.feature.ui.HelpActivity;
import com.ss.android.ugc.aweme.feature.wallpaper.WallpaperPrefs;
import com.ss.android.ugc.aweme.livewallpaper.AmeLiveWallpaper;
import com.ss.android.ugc.aweme.livewallpaper.AppReset;
import com.ss.android.ugc.aweme.livewallpaper.WallPaperManager;
import com.ss.android.ugc.aweme.livewallpaper.WallpaperHost;
import com.ss.android.ugc.aweme.livewallpaper.util.WallpaperSettings;
import com.ss.android.ugc.tiktok.livewallpaper.frostingfeature.R;

import companion.CompanionProvider;

import java.time.Duration;

import logservice.LogService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WallpaperMainPageViewTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LogService service;

    @Before
    public void setUp() throws Exception {
        service = FeatureHost.start();
    }

    @After
    public void tearDown() throws Exception {
        AppReset.reset();
        service.stop();
    }

    /**
     * Returns the controller, not the activity, so a test can drive later lifecycle steps such as
     * pause and resume.
     */
    private ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private void setThisAppsWallpaper() throws Exception {
        // Robolectric's WallpaperManager refuses setWallpaperComponent without this permission.
        shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        WallpaperManager.getInstance(app).setWallpaperComponent(new ComponentName(app, AmeLiveWallpaper.class));
    }

    @Test
    public void theLauncherShowsTheMainPageAndTheConsentOnlyUntilAgreed() throws Exception {
        MainActivity activity = launch().get();
        assertNotNull(activity.findViewById(R.id.volume_seek_bar));
        JSONObject launch = AnalyticsHost.awaitEvent(service, "main_activity_launch").getJSONObject("params");
        // A launch from the launcher icon is logged with enter_from set to enter_launch.
        assertEquals("enter_launch", launch.getString("enter_from"));

        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView content = consent.findViewById(R.id.content_tv);
        // The test takes the first clickable link in the consent text as the terms-of-service
        // link.
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        links[0].onClick(content);
        assertEquals("https://www.legal-pages.example/legal/terms-of-service?lang=en",
                shadowOf(activity).getNextStartedActivity().getDataString());
        JSONObject click = AnalyticsHost.awaitEvent(service, "click_protocol_link").getJSONObject("params");
        // A link clicked inside the consent dialog is logged with enter_from set to dialog.
        assertEquals("dialog", click.getString("enter_from"));

        consent.findViewById(R.id.btn).performClick();
        assertFalse(consent.isShowing());
        assertTrue(WallpaperPrefs.isAgreed());
        // Advancing the main looper by 200 ms runs the delayed work that follows the agreement,
        // including the vibration checked below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The start button shakes while the phone vibrates.
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(new long[]{0, 50, 400, 50}, shadowOf(vibrator).getPattern());

        // A second launch after agreeing must show no new dialog, so the count of shown dialogs
        // stays the same.
        int shown = ShadowDialog.getShownDialogs().size();
        launch();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void theStartButtonLoadsTheOneLinkPageWithoutTheApp() {
        // No companion app is installed here, so the start button falls back to the web view
        // instead of a deep link.
        MainActivity activity = clickStart();
        WebView webView = activity.findViewById(R.id.webview_onelink);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://link.wallpaper.example/"));
        // The loading view stays visible, since the shadow web view never finishes loading.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webview_loading).getVisibility());
    }

    /** Launches and clicks the main page's start button. */
    private MainActivity clickStart() {
        MainActivity activity = launch().get();
        // The main page covers the launcher's own views, its button among them.
        View page = activity.findViewById(com.ss.android.ugc.tiktok.livewallpaper.R.id.main_page_container);
        // Looking the button up inside the page finds the page's own start button and not the
        // launcher's.
        page.findViewById(R.id.start_livewallpaper).performClick();
        return activity;
    }

    /** The link the main page's start button opens. */
    private String startLink() {
        // Consumes the recorded intent, so each call needs a fresh launch and click.
        return shadowOf(clickStart()).getNextStartedActivity().getDataString();
    }

    @Test
    public void theStartButtonTellsTheAppWhetherThisStartIsTheFirst() throws Exception {
        MainActivityTest.installCompanionApp();
        // The log service started empty, so this start is the first one.
        assertEquals("snssdk1180://livewallpaper?is_first_install_launch=true", startLink());
        // A later start of the app, on the stored preferences.
        AppReset.reset();
        service.stop();
        WallPaperManager.getInstance().init(app);
        service = FeatureHost.start();
        assertEquals("snssdk1180://livewallpaper?is_first_install_launch=false", startLink());
    }

    @Test
    public void theVolumeBarAndTheSwitchStoreSyncAndLog() throws Exception {
        CompanionProvider companion = WallpaperHost.companion();
        setThisAppsWallpaper();
        MainActivity activity = launch().get();
        SeekBar bar = activity.findViewById(R.id.volume_seek_bar);
        // setProgress alone does not call onStopTrackingTouch, so the listener is invoked by hand
        // to run the store, sync and log steps.
        bar.setProgress(40);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(40, WallpaperSettings.getSoundSliderProgress());
        // A volume change while this app's wallpaper is current starts the wallpaper service with
        // the update action.
        assertEquals("action_update_volume", shadowOf(app).getNextStartedService().getStringExtra("action"));
        assertEquals(40, AnalyticsHost.awaitEvent(service, "adjust_wallpaper_volume").getJSONObject("params").getInt("progress"));
        WallpaperHost.waitFor(() -> !companion.preferences.isEmpty());
        // The first preferences sync the companion receives must carry the new volume of 40.
        assertTrue(companion.preferences.get(0).getString("wallpaper_preferences").contains("\"soundProgress\":40"));

        activity.findViewById(R.id.double_tap_switch).performClick();
        assertTrue(WallpaperSettings.isDoubleTapPauseEnabled());
        // Turning the switch on is logged with action 1.
        assertEquals(1, AnalyticsHost.awaitEvent(service, "click_double_tap_to_pause_switch").getJSONObject("params").getInt("action"));
        // The switch's sync is the companion's second preferences entry, after the volume's.
        WallpaperHost.waitFor(() -> companion.preferences.size() > 1);
        assertTrue(companion.preferences.get(1).getString("wallpaper_preferences").contains("\"enablePauseVideo\":true"));
    }

    @Test
    public void aMutedWallpaperOfThisAppLocksTheBar() throws Exception {
        // Muted is set before either launch so both pages read it on creation.
        WallpaperSettings.setCurrentWallpaperMuted(true);
        MainActivity activity = launch().get();
        // Muted, but not this app's wallpaper: the bar stays free.
        assertTrue(activity.findViewById(R.id.volume_seek_bar).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.mute_tips_view).getVisibility());

        setThisAppsWallpaper();
        ActivityController<MainActivity> controller = launch();
        activity = controller.get();
        assertFalse(activity.findViewById(R.id.volume_seek_bar).isEnabled());
        View tips = activity.findViewById(R.id.mute_tips_view);
        assertEquals(View.VISIBLE, tips.getVisibility());
        long now = SystemClock.uptimeMillis();
        tips.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(app.getString(com.ss.android.ugc.tiktok.livewallpaper.R.string.wallpaper_set_error_due_copyright),
                ShadowToast.getTextOfLatestToast());

        // Unmuted, the bar is free again on the next resume.
        WallpaperSettings.setCurrentWallpaperMuted(false);
        // The page re-reads the mute state on resume, so pausing and resuming the same activity
        // unlocks the bar without a new launch.
        controller.pause().resume();
        assertEquals(View.GONE, tips.getVisibility());
        SeekBar bar = activity.findViewById(R.id.volume_seek_bar);
        assertTrue(bar.isEnabled());
        // The bar's alpha returns to fully opaque once it is unlocked.
        assertEquals(1f, bar.getAlpha(), 0f);
    }

    @Test
    public void theHelpIconAndTheGuideOpen() {
        MainActivity activity = launch().get();
        activity.findViewById(R.id.icon_help).performClick();
        // The help icon starts HelpActivity explicitly, by class name.
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.set_wallpaper_help).performClick();
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        for (int id : new int[]{R.id.step_1_desc, R.id.step_2_desc}) {
            TextView step = guide.findViewById(id);
            // Each step description carries exactly one inline image span.
            assertEquals(1, ((Spanned) step.getText()).getSpans(0, step.length(), ImageSpan.class).length);
        }
        guide.findViewById(R.id.close_iv).performClick();
        // The close icon dismisses the guide dialog.
        assertFalse(guide.isShowing());
    }
}

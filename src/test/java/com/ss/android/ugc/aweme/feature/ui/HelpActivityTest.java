/*
 * Tests the help screen after a first feature start. The menu test turns on activity checking and
 * adds a browser, so without the companion app both companion entries resolve to the store page;
 * after the companion is installed the same entries open deep links, which shows the choice is
 * made on each click. Every menu click is also expected to log one click_settings_button event.
 * The version label counts quick taps and appends the channel and device id on the seventh, with
 * the count restarting after a pause.
 */
package com.ss.android.ugc.aweme.feature.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.ss.android.common.applog.AnalyticsHost;
import com.ss.android.livewallpaper.MainActivityTest;
import com.ss.android.ugc.aweme.feature.FeatureHost;
import com.ss.android.ugc.aweme.feature.applog.AppLogger;
import com.ss.android.ugc.aweme.feature.ui.widget.AutoRTLImageView;
import com.ss.android.ugc.aweme.livewallpaper.AppReset;
import com.ss.android.ugc.aweme.livewallpaper.WallpaperHost;
import com.ss.android.ugc.tiktok.livewallpaper.frostingfeature.R;

import logservice.LogService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    private LogService service;
    private HelpActivity activity;

    @Before
    public void setUp() throws Exception {
        service = FeatureHost.start();
        activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        AppReset.reset();
        service.stop();
    }

    /**
     * Throws a NullPointerException if the click started no activity, which makes a missing launch
     * fail the test.
     */
    private String clickAndGetUrl(int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    /**
     * Counts events named click_settings_button among everything the log service has received so
     * far.
     */
    private int settingsClicks() {
        int clicks = 0;
        for (JSONObject event : service.eventsV3()) {
            clicks += "click_settings_button".equals(event.optString("event")) ? 1 : 0;
        }
        return clicks;
    }

    @Test
    public void theMenuOpensDeepLinksOrTheStoreAndTheLegalPages() throws Exception {
        // Without the companion app, both of its entries open the store page in the browser.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        // A browser that handles https VIEW intents with DEFAULT category lets the store URL
        // resolve while the companion scheme does not.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("https");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        String store = "https://play.google.com/store/apps/details?id=com.ss.android.ugc.trill&referrer=utm_source%3Dtt_wallpaper";
        assertEquals(store, clickAndGetUrl(R.id.menu_report_problem));
        assertEquals(store, clickAndGetUrl(R.id.menu_help));
        // Installed only now, so the two clicks above took the no-companion path.
        MainActivityTest.installCompanionApp();
        assertEquals("snssdk1180://feedback_input?feedback_id=15203", clickAndGetUrl(R.id.menu_report_problem));
        assertEquals("snssdk1180://helper_center", clickAndGetUrl(R.id.menu_help));
        assertEquals("https://www.legal-pages.example/legal/privacy-policy?lang=en", clickAndGetUrl(R.id.menu_privacy));
        assertEquals("https://www.legal-pages.example/legal/terms-of-service?lang=en", clickAndGetUrl(R.id.menu_terms_of_service));
        // Six clicks happened in all: two store links, two deep links and the two legal pages,
        // each expected to log once.
        WallpaperHost.waitFor(() -> settingsClicks() == 6);
        assertEquals(6, settingsClicks());

        activity.findViewById(R.id.back_icon).performClick();
        // The back icon finishes the activity instead of starting anything.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sevenQuickTapsOnTheVersionShowTheChannelAndDeviceId() throws Exception {
        TextView version = activity.findViewById(R.id.version_info);
        TextView contact = activity.findViewById(R.id.contact_us);
        assertEquals("v29.0(t)", version.getText().toString());
        String text = contact.getText().toString();
        // Six taps leave the contact text unchanged; only the seventh appends.
        for (int i = 0; i < 6; i++) {
            version.performClick();
        }
        assertEquals(text, contact.getText().toString());
        version.performClick();
        // The channel and device id are appended on their own lines after the original text.
        assertEquals(text + "\ngoogle_play\n" + AppLogger.getDid(), contact.getText().toString());

        // A tap 500 ms or more after the last starts the count again.
        Thread.sleep(500);
        String appended = contact.getText().toString();
        for (int i = 0; i < 6; i++) {
            version.performClick();
        }
        // After the pause the count restarts, so six taps do not reach seven and nothing more is
        // appended.
        assertEquals(appended, contact.getText().toString());
    }

    @Test
    public void menuItemsTakeTheirTextIconAndMirrorFlagFromThePinnedAttrs() {
        TextView privacyText = activity.findViewById(R.id.menu_privacy).findViewById(R.id.tv_content);
        assertEquals(activity.getString(R.string.privacy_policy), privacyText.getText().toString());
        AutoRTLImageView privacyIcon = activity.findViewById(R.id.menu_privacy).findViewById(R.id.icon_view);
        AutoRTLImageView reportIcon = activity.findViewById(R.id.menu_report_problem).findViewById(R.id.icon_view);
        // The privacy icon is set to mirror and the report icon is not, and each drawable's
        // auto-mirrored state must match its needMirror flag.
        assertTrue(ReflectionHelpers.<Boolean>getField(privacyIcon, "needMirror"));
        assertTrue(privacyIcon.getDrawable().isAutoMirrored());
        assertFalse(ReflectionHelpers.<Boolean>getField(reportIcon, "needMirror"));
        assertFalse(reportIcon.getDrawable().isAutoMirrored());
    }
}

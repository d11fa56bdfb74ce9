/*
 * Tests the launcher's own screen without the feature's main page in the way. A shadow
 * package-manager entry makes a companion activity resolve the snssdk1180 scheme, and the start
 * and helper-center buttons then open their deep links. With activity checking on and no handler,
 * the start button starts nothing and shows the install toast instead. AppReset runs after each
 * test.
 */
package com.ss.android.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.ss.android.ugc.aweme.livewallpaper.AppReset;
import com.ss.android.ugc.tiktok.livewallpaper.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void tearDown() throws Exception {
        AppReset.reset();
    }

    /** Lets an activity of the companion app handle the snssdk1180 scheme. */
    public static void installCompanionApp() {
        // The activity must be known to the shadow package manager before an intent filter can be
        // attached to it.
        ComponentName handler = new ComponentName("com.ss.android.ugc.trill", "com.ss.android.ugc.trill.Deeplink");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(handler);
        // Implicit VIEW intents resolve only against filters with the DEFAULT category, so the
        // filter needs the scheme, the action and that category.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("snssdk1180");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    @Test
    public void startButtonAndHelperCenterOpenTheDeepLinks() throws Exception {
        installCompanionApp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.start_livewallpaper).performClick();
        // getNextStartedActivity removes the intent it returns, so the next call sees the
        // helper-center intent and not this one again.
        assertEquals("snssdk1180://livewallpaper", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.helper_center).performClick();
        assertEquals("snssdk1180://feedback_record", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutAHandlerTheInstallToastShows() {
        // With checkActivities on, starting an intent that no activity resolves throws as on a
        // device, which drives the button into its toast path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.start_livewallpaper).performClick();
        // Null shows that no intent was recorded as started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.install_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactTextFollowsTheVariant() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView contact = activity.findViewById(R.id.contact_us);
        // The expected text is read from the resources, so the check follows whichever value the
        // build variant supplies.
        assertEquals(activity.getString(R.string.contact_us), contact.getText().toString());
    }
}

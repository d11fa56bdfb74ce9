/*
 * Help and settings screen. Every menu row goes through onClick, which logs a
 * click_settings_button event. Feedback and help open through WallpaperHelper with a fallback URL
 * from AppConfig. Privacy and terms open the legal URLs from ConsentDialog.getProtocolUrl. The
 * contact line shows a string chosen by build type. The version label also works as a hidden
 * trigger: enough rapid taps append the channel and device id to the contact text.
 */
package com.ss.android.ugc.aweme.feature.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ss.android.ugc.aweme.feature.applog.AppLogger;
import com.ss.android.ugc.aweme.livewallpaper.config.AppConfig;
import com.ss.android.ugc.aweme.livewallpaper.ui.BaseActivity;
import com.ss.android.ugc.aweme.livewallpaper.util.AppVersionUtils;
import com.ss.android.ugc.aweme.livewallpaper.util.WallpaperHelper;
import com.ss.android.ugc.tiktok.livewallpaper.frostingfeature.R;

import java.util.HashMap;
import java.util.Map;

public class HelpActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tap counter and time of the last tap on the version label, used only by
     * onVersionInfoClicked.
     */
    private int clickCount = 0;
    private long lastClickTime = 0L;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Called after super.attachBaseContext, so it receives the activity once its base context
        // is attached.
        b.b.a.a.a.c.a.b(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallpaper_activity_help);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.back_icon).setOnClickListener(this);
        findViewById(R.id.menu_report_problem).setOnClickListener(this);
        findViewById(R.id.menu_help).setOnClickListener(this);
        findViewById(R.id.menu_privacy).setOnClickListener(this);
        findViewById(R.id.menu_terms_of_service).setOnClickListener(this);
        TextView contactUs = findViewById(R.id.contact_us);

        int contactText = AppConfig.isReleaseBuild()
                ? com.ss.android.ugc.tiktok.livewallpaper.R.string.contact_us
                : com.ss.android.ugc.tiktok.livewallpaper.R.string.contact_musically;
        contactUs.setText(getString(contactText));

        TextView versionInfo = findViewById(R.id.version_info);
        versionInfo.setText(AppVersionUtils.getVersionLabel(this));
        versionInfo.setOnClickListener(v -> onVersionInfoClicked(contactUs, v));
    }

    /**
     * A tap within 500 ms of the previous one increments the count; a slower tap resets it to 0.
     * The count starts at 0 and the first tap also yields 0, so seven quick taps in a row reach 6,
     * and the seventh is the first to append. Each further quick tap appends the channel and
     * device id again.
     */
    private void onVersionInfoClicked(TextView contactUs, View v) {
        long timestamp = System.currentTimeMillis();
        if (timestamp - lastClickTime < 500) {
            clickCount++;
        } else {
            clickCount = 0;
        }
        lastClickTime = timestamp;

        if (clickCount > 5) {
            contactUs.setText(
                    contactUs.getText().toString()
                            + "\n" + AppConfig.getChannel()
                            + "\n" + AppLogger.getDid());
        }
    }

    /**
     * Feedback and help each pass their own key to WallpaperHelper. The tracked name
     * "terms_of_service" differs from the protocol key "terms", which is the one getProtocolUrl
     * recognises.
     */
    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.back_icon) {
            finish();
        } else if (i == R.id.menu_report_problem) {
            trackSettingsClick("feedback");
            WallpaperHelper.openTikTokOrFallback(this, "feedback", AppConfig.getFeedbackUrl());
        } else if (i == R.id.menu_help) {
            trackSettingsClick("help");
            WallpaperHelper.openTikTokOrFallback(this, "click_help", AppConfig.getHelperCenterUrl());
        } else if (i == R.id.menu_privacy) {
            trackSettingsClick("privacy");
            openProtocolLink("privacy");
        } else if (i == R.id.menu_terms_of_service) {
            trackSettingsClick("terms_of_service");
            openProtocolLink("terms");
        }
    }

    private void trackSettingsClick(String type) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        AppLogger.sendEvent("click_settings_button", params);
    }

    /**
     * Logs the same click_protocol_link event as the consent dialog's spans, but with enter_from
     * set to "setting", so the two entry points can be told apart.
     */
    private void openProtocolLink(String type) {
        Map<String, Object> params = new HashMap<>();
        params.put("enter_from", "setting");
        params.put("type", type);
        AppLogger.sendEvent("click_protocol_link", params);

        String url = ConsentDialog.getProtocolUrl(type);
        WallpaperHelper.openUrlInBrowser(this, url);
    }

}

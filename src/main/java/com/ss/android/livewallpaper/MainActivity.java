package com.ss.android.livewallpaper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.android.ugc.aweme.livewallpaper.AppVariant;
import com.ss.android.ugc.aweme.livewallpaper.WallPaperManager;
import com.ss.android.ugc.tiktok.livewallpaper.R;

/**
 * The main activity of the live wallpaper app. It hosts the feature's main page, which covers
 * this screen's own views once the feature is loaded.
 */
public class MainActivity extends Activity implements WallPaperManager.Listener {

    /**
     * This routine open an Uri.
     *
     * @param uri the uri to open
     */
    private void openUri(String uri) {
        Intent intent = new Intent();
        intent.setData(Uri.parse(uri));
        try {
            startActivity(intent);
        } catch (Exception e) {
            // Reached when no installed app handles the URI's scheme, so the user is asked to
            // install the app that does.
            Toast.makeText(MainActivity.this, getString(R.string.install_app), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This routine setup helper center text.
     */
    private void setupHelperCenter() {
        TextView helperCenter = findViewById(R.id.helper_center);
        helperCenter.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // setFlags replaces every paint flag, anti-aliasing included, so anti-aliasing must be
        // turned back on after it and not before.
        helperCenter.getPaint().setAntiAlias(true);
        helperCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUri("snssdk1180://feedback_record");
            }
        });
    }

    /**
     * This routine setup button for start live wallpaper action.
     */
    private void setupStartButton() {
        TextView button = findViewById(R.id.start_livewallpaper);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUri("snssdk1180://livewallpaper");
            }
        });
    }

    /**
     * This routine sets the contact us text depending on the app variant.
     */
    private void updateContactText() {
        TextView contactUs = findViewById(R.id.contact_us);
        if (AppVariant.isTikTok()) {
            contactUs.setText(getString(R.string.contact_us));
        } else if (AppVariant.isMusically()) {
            contactUs.setText(getString(R.string.contact_musically));
        }
    }

    /**
     * It will add translucent flag to the activity depending on the os version.
     */
    public void setTranslucentStatus() {
        // FLAG_TRANSLUCENT_STATUS exists only from KitKat (API 19) onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.live_photo_activity_main);
        // The content view must be set first, because the setup methods below look up views in it
        // with findViewById.
        setTranslucentStatus();
        setupStartButton();
        setupHelperCenter();
        updateContactText();
        WallPaperManager.getInstance().registerListener("MainActivity", this);
        onFeatureLoaded();
    }

    /**
     * Also called from onCreate: before the feature is loaded it does nothing.
     */
    @Override
    public void onFeatureLoaded() {
        if (!WallPaperManager.getInstance().tryOpenComposeView(this)) {
            WallPaperManager.getInstance().attachMainView(findViewById(R.id.main_page_container));
        }
    }

    @Override
    public void onFeatureFailed() {
        // This screen's own views stay and keep working.
    }

    @Override
    protected void onResume() {
        super.onResume();
        WallPaperManager.getInstance().refreshMainView();
    }

    @Override
    protected void onDestroy() {
        WallPaperManager.getInstance().unregisterListener("MainActivity");
        super.onDestroy();
    }
}

/*
 * Builds the wallpaper app's main screen: a start button, two help entries, a double-tap-to-pause
 * switch, a volume slider and a WebView with a progress bar that WallpaperLauncher uses when the
 * start button opens the wallpaper. A user change to a setting is stored in WallpaperSettings
 * first, then updatePreferences applies the volume and pushes both settings to a content provider
 * on a background thread, and an analytics event is sent. The host calls restoreState to load
 * stored settings into the widgets and lock the slider for a muted wallpaper, and reportLaunch to
 * log the launch and show the consent dialog, whose dismissal vibrates and shakes the start
 * button.
 */
package com.ss.android.ugc.aweme.feature.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import sdk.base.app.startup.agent.core.AppLoggerAttacher;

import com.ss.android.ugc.aweme.feature.applog.AppLogger;
import com.ss.android.ugc.aweme.feature.ui.HelpActivity;
import com.ss.android.ugc.aweme.feature.ui.ConsentDialog;
import com.ss.android.ugc.aweme.feature.ui.WallpaperGuideDialog;
import com.ss.android.ugc.aweme.feature.wallpaper.ActiveReporter;
import com.ss.android.ugc.aweme.feature.wallpaper.SamsungChecker;
import com.ss.android.ugc.aweme.livewallpaper.config.WallpaperLauncher;
import com.ss.android.ugc.aweme.livewallpaper.ui.drawable.ThumbDrawable;
import com.ss.android.ugc.aweme.livewallpaper.util.ToastUtils;
import com.ss.android.ugc.aweme.livewallpaper.util.WallpaperHelper;
import com.ss.android.ugc.aweme.livewallpaper.util.WallpaperProviderUris;
import com.ss.android.ugc.aweme.livewallpaper.util.WallpaperSettings;
import com.ss.android.ugc.tiktok.livewallpaper.frostingfeature.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WallpaperMainPageView extends RelativeLayout implements View.OnClickListener {

    private Switch doubleTapSwitch;
    private SeekBar volumeSeekBar;
    private TextView startButton;
    private View muteTipsView;
    private View pauseVideoLayout;
    /**
     * Handed to WallpaperLauncher.openWallpaper with the progress bar; its client below decides
     * how each link is loaded.
     */
    private WebView oneLinkWebView;
    /**
     * Hidden here once a non-web link is handed to another app.
     */
    private ProgressBar loadingProgressBar;

    public WallpaperMainPageView(Context context) {
        this(context, null);
    }

    public WallpaperMainPageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WallpaperMainPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        AppLoggerAttacher.attach(context);
        // Inflated into this view before setupViews, which looks up the layout's views by id.
        LayoutInflater.from(context).inflate(R.layout.view_main_page, this);
        setupViews(context);
    }

    private void setupViews(Context context) {
        startButton = findViewById(R.id.start_livewallpaper);
        startButton.setOnClickListener(this);

        volumeSeekBar = findViewById(R.id.volume_seek_bar);
        doubleTapSwitch = findViewById(R.id.double_tap_switch);
        muteTipsView = findViewById(R.id.mute_tips_view);

        TextView titleAudio = findViewById(R.id.tv_sound);
        pauseVideoLayout = findViewById(R.id.ll_pause_video);
        oneLinkWebView = findViewById(R.id.webview_onelink);
        loadingProgressBar = findViewById(R.id.webview_loading);

        findViewById(R.id.set_wallpaper_help).setOnClickListener(this);
        findViewById(R.id.icon_help).setOnClickListener(this);

        // restoreState calls setChecked, which fires this listener when the stored value differs
        // from the current one. That is no change of the setting, so nothing is written, synced or
        // sent.
        doubleTapSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onDoubleTapChanged(buttonView, isChecked));

        volumeSeekBar.setThumb(new ThumbDrawable(context));
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saved only when the user releases the thumb, so one drag gives one write, one
                // sync and one event, however many steps it moved.
                WallpaperSettings.setSoundSliderProgress(volumeSeekBar.getProgress());
                updatePreferences();
                reportVolumeChange(volumeSeekBar.getProgress());
            }
        });
        // Starts enabled and opaque. restoreState disables the bar and dims it to 0.75 while it is
        // locked, and its other branch undoes that.
        volumeSeekBar.setEnabled(true);
        volumeSeekBar.setAlpha(1f);

        // The pause-video setting row is hidden on Samsung devices; the switch still exists and is
        // restored.
        if (SamsungChecker.isSamsung()) {
            pauseVideoLayout.setVisibility(View.GONE);
        }

        oneLinkWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        oneLinkWebView.getSettings().setJavaScriptEnabled(true);
        oneLinkWebView.getSettings().setSupportZoom(true);
        oneLinkWebView.getSettings().setBuiltInZoomControls(true);
        oneLinkWebView.getSettings().setUseWideViewPort(true);
        oneLinkWebView.getSettings().setLoadWithOverviewMode(true);
        oneLinkWebView.getSettings().setAppCacheEnabled(true);
        oneLinkWebView.getSettings().setDomStorageEnabled(true);
        oneLinkWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load a null URL itself.
                if (url == null) {
                    return false;
                }

                // If starting the external app throws, for example when no app handles the scheme,
                // true is still returned so the WebView does not try to load it either.
                try {
                    // Non-web schemes are handed to an external app
                    if (!url.startsWith("http://")
                            && !url.startsWith("https://")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(intent);
                        loadingProgressBar.setVisibility(GONE);
                        return true;
                    }
                } catch (Exception e) {
                    return true;
                }
                // http and https pages stay in this WebView; true is returned because the load is
                // started here.
                view.loadUrl(url);
                return true;
            }
        });
    }

    private void onDoubleTapChanged(CompoundButton buttonView, boolean isChecked) {
        // Example: stored value true, restoreState calls setChecked(true) on an unchecked switch,
        // the listener gets true, which equals the stored value, so it returns at once.
        if (isChecked == WallpaperSettings.isDoubleTapPauseEnabled()) {
            return;
        }
        // Stored before updatePreferences, because syncPreferences reads the value back from
        // WallpaperSettings.
        WallpaperSettings.setDoubleTapPauseEnabled(isChecked);
        updatePreferences();
        reportDoubleTapChange(isChecked);
    }

    @Override
    public void onClick(View v) {
        String eventName;
        // The start button logs its own event and returns early; the two help cases set eventName
        // and fall through to the shared log call; any other id returns without logging.
        switch (v.getId()) {
            case R.id.start_livewallpaper:
                AppLogger.onEvent("click_go_set_btn");
                if (getContext() != null) {
                    // The third argument carries ActiveReporter.isFirstInstall as text, such as
                    // "?is_first_install_launch=true" when it yields true.
                    WallpaperLauncher.openWallpaper(getContext(),
                            "go_set", "?is_first_install_launch=" +
                            ActiveReporter.isFirstInstall(),
                            oneLinkWebView,
                            loadingProgressBar);
                }
                return;
            case R.id.set_wallpaper_help:
                if (getContext() != null) {
                    new WallpaperGuideDialog(getContext()).show();
                }
                eventName = "click_how_to_set_wallpaper";
                break;
            case R.id.icon_help:
                Context context = getContext();
                // HelpActivity opens only from an Activity context, yet the click is logged either
                // way.
                if (context != null && context instanceof Activity) {
                    context.startActivity(new Intent(context, HelpActivity.class));
                }
                eventName = "click_settings_entrance_button";
                break;
            default:
                return;
        }
        AppLogger.onEvent(eventName);
    }

    public void reportLaunch() {
        final Context context = getContext();
        // Does nothing unless the view sits in an Activity, whose Intent supplies the entry
        // source.
        if (context != null && context instanceof Activity) {
            ConsentDialog.showIfNeeded(context, (dialog) -> onDialogDismiss(dialog));

            final Activity activity = (Activity) context;
            String enterFrom = activity.getIntent().getStringExtra("enter_from");
            // A missing or empty "enter_from" extra is logged as "enter_launch".
            if (TextUtils.isEmpty(enterFrom)) {
                enterFrom = "enter_launch";
            }
            Map<String, Object> params = new HashMap<>();
            params.put("has_tt", WallpaperHelper.isTikTokInstalled(context));
            params.put("enter_from", enterFrom);
            AppLogger.sendEvent("main_activity_launch", params);
        }
    }

    private void onDialogDismiss(DialogInterface dialogInterface) {
        vibrateAndShake(startButton);
    }

    /**
     * Neither setter here calls onStopTrackingTouch, and the switch listener returns early for the
     * stored value, so restoring writes, syncs and reports nothing.
     */
    public void restoreState() {
        doubleTapSwitch.setChecked(WallpaperSettings.isDoubleTapPauseEnabled());
        volumeSeekBar.setProgress(WallpaperSettings.getSoundSliderProgress());

        if (getContext() != null) {
            // The slider is locked only when a live wallpaper is set and it is muted; with a null
            // context the slider keeps its previous state.
            if (WallpaperHelper.isLiveWallpaperSet(getContext()) && WallpaperSettings.isCurrentWallpaperMuted()) {
                volumeSeekBar.setEnabled(false);
                muteTipsView.setVisibility(VISIBLE);
                volumeSeekBar.setAlpha(0.75f);
                // Set on every pass through this branch, replacing the earlier listener.
                muteTipsView.setOnTouchListener((v, event) -> onMuteTipsTouch(v, event));
            } else {
                volumeSeekBar.setEnabled(true);
                volumeSeekBar.setAlpha(1f);
                muteTipsView.setVisibility(GONE);
            }
        }
    }

    private boolean onMuteTipsTouch(View v, MotionEvent event) {
        Context context = getContext();
        if (context != null) {
            ToastUtils.showToast(context,
                    context.getString(com.ss.android.ugc.tiktok.livewallpaper.R.string.wallpaper_set_error_due_copyright));
        }
        return true;
    }

    /**
     * Sends, for example, {"enablePauseVideo":true,"soundProgress":50} as the
     * "wallpaper_preferences" string in a Bundle through the provider method "update_preferences".
     * Any exception, including a failing provider call, is printed and dropped, so the UI is
     * unaffected.
     */
    private synchronized void syncPreferences() {
        try {
            JSONObject object = new JSONObject();
            object.put("enablePauseVideo", WallpaperSettings.isDoubleTapPauseEnabled());
            object.put("soundProgress", WallpaperSettings.getSoundSliderProgress());

            Bundle bundle = new Bundle();
            bundle.putString("wallpaper_preferences", object.toString());
            getContext().getContentResolver().call(
                    WallpaperProviderUris.getSyncDataToTtUri(), "update_preferences", "", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reportVolumeChange(int progress) {
        Map<String, Object> map = new HashMap<>();
        map.put("progress", progress);
        AppLogger.sendEvent("adjust_wallpaper_volume", map);
    }

    private void reportDoubleTapChange(boolean isOn) {
        Map<String, Object> map = new HashMap<>();
        // Logged as 1 for on and 0 for off.
        map.put("action", isOn ? 1 : 0);
        AppLogger.sendEvent("click_double_tap_to_pause_switch", map);
    }

    /**
     * Keyframe times are fractions of one run. X jumps between 0 and twice the amplitude while Y
     * alternates between minus and plus the amplitude, both ending at 0 so the view comes back to
     * rest; with amplitude 4 that is X up to 8 pixels and Y within plus or minus 4.
     */
    private ObjectAnimator createShakeAnimator(View view, int amplitude, int duration) {
        final PropertyValuesHolder transXHolder = PropertyValuesHolder.ofKeyframe(
                View.TRANSLATION_X,
                Keyframe.ofFloat(0f, 0f),
                Keyframe.ofFloat(0.1f, amplitude * 2),
                Keyframe.ofFloat(0.2f, 0),
                Keyframe.ofFloat(0.3f, amplitude * 2),
                Keyframe.ofFloat(0.5f, 0f),
                Keyframe.ofFloat(0.7f, amplitude * 2),
                Keyframe.ofFloat(0.9f, amplitude),
                Keyframe.ofFloat(1f, 0f));

        final PropertyValuesHolder transYHolder = PropertyValuesHolder.ofKeyframe(
                View.TRANSLATION_Y,
                Keyframe.ofFloat(0f, 0f),
                Keyframe.ofFloat(0.1f, -amplitude),
                Keyframe.ofFloat(0.2f, amplitude),
                Keyframe.ofFloat(0.3f, -amplitude),
                Keyframe.ofFloat(0.5f, amplitude),
                Keyframe.ofFloat(0.7f, -amplitude),
                Keyframe.ofFloat(0.9f, amplitude),
                Keyframe.ofFloat(1f, 0f));

        // The duration is for one run; repeats add whole runs.
        return ObjectAnimator.ofPropertyValuesHolder(
                view, transXHolder, transYHolder).setDuration(duration);
    }

    private void updatePreferences() {
        if (getContext() != null) {
            WallpaperHelper.updateVolume(getContext());
            // The volume is updated on the calling thread. The provider sync runs on a new thread
            // each time; the syncs run one at a time, each sending the settings as they are then.
            new Thread(() -> syncPreferences()).start();
        }
    }

    /**
     * Returns at once for a null view; otherwise the work is posted 200 ms later on a Handler
     * bound to the calling thread's Looper.
     */
    private void vibrateAndShake(View view) {
        if (view == null) {
            return;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    final Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    // Repeat index 0 loops the pattern (wait 0, vibrate 50 ms, pause 400 ms,
                    // vibrate 50 ms) from the start, so it runs every 500 ms until cancelled.
                    vibrator.vibrate(new long[]{0, 50, 400, 50}, 0);

                    final ObjectAnimator animator = createShakeAnimator(view, 4, 400);
                    // Repeat count 2 gives three runs of 400 ms, 1200 ms in all; onAnimationEnd
                    // then cancels the looping vibration.
                    animator.setRepeatCount(2);
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            vibrator.cancel();
                        }
                    });
                    animator.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 200);
    }
}

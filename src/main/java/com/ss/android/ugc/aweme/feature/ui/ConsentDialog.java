/*
 * Shows a consent dialog that cannot be cancelled until the user agrees; showIfNeeded opens it
 * only when WallpaperPrefs.isAgreed is false. onCreate loads the layout, shows the terms and
 * privacy names in bold as clickable spans, and logs a show event. Tapping a span logs the click
 * and opens the legal URL from getProtocolUrl, which HelpActivity also uses. Tapping the button
 * stores agreement, dismisses the dialog and calls the caller's listener.
 */
package com.ss.android.ugc.aweme.feature.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ss.android.ugc.aweme.feature.applog.AppLogger;
import com.ss.android.ugc.aweme.feature.wallpaper.WallpaperPrefs;
import com.ss.android.ugc.aweme.livewallpaper.util.WallpaperHelper;
import com.ss.android.ugc.tiktok.livewallpaper.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ConsentDialog extends AlertDialog {


    private final Context context;
    /**
     * Not registered with setOnDismissListener, so it runs only from the continue button, and it
     * must not be null there.
     */
    private DialogInterface.OnDismissListener dismissListener;

    public ConsentDialog(Context context, DialogInterface.OnDismissListener dismissListener) {
        super(context);
        this.context = context;
        this.dismissListener = dismissListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.ss.android.ugc.tiktok.livewallpaper.frostingfeature.R.layout.dialog_consent);
        // Back presses and outside taps cannot close the dialog; the shown code closes it only
        // from the continue button.
        setCancelable(false);
        setupViews();
        Window window = getWindow();
        if (window != null) {
            // Clears the default dialog window background, so only what the layout itself draws is
            // visible.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        AppLogger.onEvent("consent_dialog_show");
    }

    @Override
    public void show() {
        // If super.show throws, the message is reported under show_compliance_err and not
        // rethrown, and the dialog stays hidden.
        try {
            super.show();
        } catch (Exception e) {
            WallpaperHelper.reportError("show_compliance_err", e.getMessage());
        }
    }

    /**
     * 展示同意书
     *
     * @return true 未同意，显示协议弹窗， false 已经同意过，
     */
    public static boolean showIfNeeded(Context context, DialogInterface.OnDismissListener listener) {
        // When true is returned, the listener fires only after the user taps continue; when false,
        // it is never called.
        if (!WallpaperPrefs.isAgreed()) {
            new ConsentDialog(context, listener).show();
            return true;
        }

        return false;
    }

    /**
     * Finds each link name in the formatted sentence and gives it a bold span and a ProtocolSpan.
     * For example, in "Read Terms and Privacy" the name "Terms" starts at 5, so its spans cover 5
     * to 10. indexOf takes the first occurrence, so if a name also appears earlier in the sentence
     * the span lands there. If a translation drops a name, indexOf returns -1 and setSpan throws.
     */
    private SpannableString buildConsentText() {
        String termsOfService = context.getString(R.string.consentbox_link_termsofservice);
        String privacyPolicy = context.getString(R.string.consentbox_link_privacypolicy);

        String text = context.getString(R.string.wallpaper_consentbox_modal_world_desc, termsOfService, privacyPolicy);

        int startIndexTerms = text.indexOf(termsOfService);
        int endIndexTerms = startIndexTerms + termsOfService.length();

        int startIndexPrivacy = text.indexOf(privacyPolicy);
        int endIndexPrivacy = startIndexPrivacy + privacyPolicy.length();

        SpannableString spannableString = new SpannableString(text);

        spannableString.setSpan(new StyleSpan(Typeface.BOLD), startIndexTerms, endIndexTerms, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ProtocolSpan("terms"), startIndexTerms, endIndexTerms, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new StyleSpan(Typeface.BOLD), startIndexPrivacy, endIndexPrivacy, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ProtocolSpan("privacy"), startIndexPrivacy, endIndexPrivacy, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;

    }

    private void setupViews() {
        TextView contentText = findViewById(com.ss.android.ugc.tiktok.livewallpaper.frostingfeature.R.id.content_tv);
        contentText.setText(buildConsentText());
        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        contentText.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(com.ss.android.ugc.tiktok.livewallpaper.frostingfeature.R.id.btn).setOnClickListener(this::onContinueClicked);

    }

    /**
     * The flag is saved before dismissing, so showIfNeeded returns false from then on.
     */
    private void onContinueClicked(View v) {
        WallpaperPrefs.setAgreed(true);
        dismiss();
        dismissListener.onDismiss(this);

        AppLogger.onEvent("consent_dialog_click_continue");
    }

    /**
     * type is "terms" or "privacy" here, the two keys getProtocolUrl recognises.
     */
    private static class ProtocolSpan extends ClickableSpan {
        private final String type;

        public ProtocolSpan(String type) {
            this.type = type;
        }

        @Override
        public void onClick(View widget) {
            String url = getProtocolUrl(type);

            Map<String, Object> params = new HashMap<>();
            params.put("enter_from", "dialog");
            params.put("type", type);
            AppLogger.sendEvent("click_protocol_link", params);

            WallpaperHelper.openUrlInBrowser(widget.getContext(), url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // super applies the default link styling, then the link colour is replaced with a
            // fixed dark grey.
            super.updateDrawState(ds);
            ds.setColor(Color.parseColor("#333333"));
        }
    }

    /**
     * Adds the device's default language code; with an English locale, "terms" gives the
     * terms-of-service URL ending in lang=en. Any other type returns an empty string, which
     * callers pass straight to openUrlInBrowser.
     */
    public static String getProtocolUrl(String type) {
        String language = Locale.getDefault().getLanguage();
        if (TextUtils.equals("privacy", type)) {
            return "https://www.legal-pages.example/legal/privacy-policy?lang=" + language;
        } else if (TextUtils.equals("terms", type)) {
            return "https://www.legal-pages.example/legal/terms-of-service?lang=" + language;
        }
        return "";
    }
}

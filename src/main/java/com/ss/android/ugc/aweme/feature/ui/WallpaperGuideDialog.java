/*
 * Guide dialog shown at the bottom of the screen at full width, with the layout
 * wallpaper_dialog_how_to_set_guide. onCreate applies the dialog style, window gravity and
 * bottom_dialog_anim animation. setupListeners then wires the close icon and replaces the "%s" in
 * each step's text with a 17dp icon image.
 */
package com.ss.android.ugc.aweme.feature.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import b.b.a.a.a.c.a;

import com.ss.android.ugc.tiktok.livewallpaper.frostingfeature.R;

public class WallpaperGuideDialog extends AlertDialog {

    public WallpaperGuideDialog(Context context) {
        super(context, R.style.WallPaperGuideDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        if (context != null) {
            a.a(context);
        }
        setContentView(R.layout.wallpaper_dialog_how_to_set_guide);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.bottom_dialog_anim);
            // MATCH_PARENT replaces the default dialog width so the window spans the screen; its
            // height wraps its content.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        setupListeners();
    }

    /**
     * Scales to exactly width by height, ignoring the aspect ratio. For example, a 48x24 source
     * scaled to 17x17 uses factors 0.354 and 0.708. The float multiply avoids integer division,
     * and filtering is on.
     */
    private Bitmap scaleBitmap(Bitmap b, int width, int height) {
        int sourceWidth = b.getWidth();
        int sourceHeight = b.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(width / (sourceWidth * 1f), height / (sourceHeight * 1f));
        return Bitmap.createBitmap(b, 0, 0, sourceWidth, sourceHeight, matrix, true);
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating; 17dp at density 2.75 gives
     * 46.75 + 0.5 = 47.25, which becomes 47. Returns 0 when the context, resources or metrics are
     * missing.
     */
    private int dpToPx(Context context, double dp) {
        if (context == null || context.getResources() == null || context.getResources().getDisplayMetrics() == null) {
            return 0;
        }
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5);
    }

    private void setupListeners() {
        findViewById(R.id.close_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        insertStepIcon(findViewById(R.id.step_1_desc), R.drawable.icon_arrow_turn_up_right);
        insertStepIcon(findViewById(R.id.step_2_desc), R.drawable.icon_live_wallpaper);

    }

    /**
     * The text must contain a literal "%s", since the resource is not formatted, and the image
     * span covers those two characters. If "%s" is missing, indexOf returns -1 and setSpan throws.
     * Using toString drops any styling the text already had.
     */
    private void insertStepIcon(TextView textView, int iconRes) {
        int iconSize = dpToPx(getContext(), 17);
        Bitmap b = BitmapFactory.decodeResource(getContext().getResources(), iconRes);
        Bitmap bitmap = scaleBitmap(b, iconSize, iconSize);

        ImageSpan span = new ImageSpan(getContext(), bitmap);
        SpannableString spannableString = new SpannableString(textView.getText().toString());
        int position = textView.getText().toString().indexOf("%s");
        spannableString.setSpan(span, position, position + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
    }
}

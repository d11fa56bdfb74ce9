/*
 * A solid oval drawable for the volume bar's thumb, 20dp on each side, sized in pixels from the
 * display density.
 */
package com.ss.android.ugc.aweme.livewallpaper.ui.drawable;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

/**
 * The volume bar's thumb: a solid circle, 20dp across.
 */
public class ThumbDrawable extends GradientDrawable {
    public ThumbDrawable(Context context) {
        // For example, a density of 3.0 gives 60 pixels; the cast drops any fraction.
        int size = (int) (20 * context.getResources().getDisplayMetrics().density);
        setShape(OVAL);
        setColor(Color.parseColor("#FE2C55"));
        setSize(size, size);
    }
}

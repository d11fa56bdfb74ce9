/*
 * Extends ImageView so that its image, background and, from API 23, foreground drawables are
 * marked auto-mirrored and flip under a right-to-left layout direction. The constructor marks
 * whatever drawables exist once the superclass is built, and the setBackground and
 * setImageDrawable overrides mark drawables set later. The needMirror flag gates only the
 * constructor pass and the image drawable; backgrounds set later are marked whenever they are
 * non-null on API 19 and up.
 */
package com.ss.android.ugc.aweme.feature.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Marks its image, background and foreground drawables as auto-mirrored
 * so they are flipped in RTL layouts.
 */

public class AutoRTLImageView extends ImageView {
    /**
     * Defaults to true. Turning it off affects only later setImageDrawable calls; drawables
     * already marked stay auto-mirrored.
     */
    private boolean needMirror = true;
    public AutoRTLImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoRTLImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Runs after field initializers, so needMirror is true here; this pass marks drawables
        // that were applied while the superclass constructor ran.
        applyAutoMirror(context);
    }

    private void applyAutoMirror(Context context) {
        // Drawable.setAutoMirrored needs API 19 (KITKAT); on older versions nothing is marked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && needMirror) {
            Drawable drawable = getDrawable();
            Drawable background = getBackground();

            Drawable foreground = null;
            // View.getForeground exists only from API 23 (M), so below that the foreground stays
            // null and is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                foreground = getForeground();
            }

            if (drawable != null) {
                drawable.setAutoMirrored(true);
            }
            if (background != null) {
                background.setAutoMirrored(true);
            }
            if (foreground != null) {
                foreground.setAutoMirrored(true);
            }
        }
    }

    @Override
    public void setBackground(Drawable background) {
        super.setBackground(background);
        // Unlike setImageDrawable, this does not check needMirror.
        if (background != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            background.setAutoMirrored(true);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (drawable != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && needMirror) {
            drawable.setAutoMirrored(true);
        }
    }

    /**
     * Does not revisit the current drawable, so it must be called before setImageDrawable to take
     * effect, as MenuItemView does.
     */
    public void setNeedMirror(boolean needMirror) {
        this.needMirror = needMirror;
    }
}

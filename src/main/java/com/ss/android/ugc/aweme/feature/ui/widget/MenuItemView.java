/*
 * A FrameLayout that inflates a layout holding a text view and an AutoRTLImageView into itself,
 * then fills them from XML attributes: a text resource, an icon resource and a flag saying whether
 * the icon is mirrored in RTL. All setup runs once from the constructor. The mirror flag is handed
 * to the icon view before its drawable is set, so AutoRTLImageView's setImageDrawable applies it.
 */
package com.ss.android.ugc.aweme.feature.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ss.android.ugc.aweme.feature.FeatureIds;
import com.ss.android.ugc.tiktok.livewallpaper.frostingfeature.R;

public class MenuItemView extends FrameLayout {

    private TextView contentView;
    private AutoRTLImageView iconView;

    public MenuItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MenuItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        bindViews(context, attrs);
    }

    private void bindViews(Context context, AttributeSet attrs) {
        // Inflating with this as parent attaches the layout, so the findViewById calls below can
        // find its views.
        LayoutInflater.from(context).inflate(R.layout.view_menu_item, this);
        contentView = findViewById(R.id.tv_content);
        iconView = findViewById(R.id.icon_view);

        // The indices passed to the getters below are positions in FeatureIds.resourceIds: 0 is
        // the text, 1 the icon, 2 the mirror flag.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, FeatureIds.resourceIds);
        // -1 stands for an absent attribute, which leaves the text as inflated.
        int contentId = typedArray.getResourceId(0, -1);
        if (contentId != -1) {
            contentView.setText(contentId);
        }
        // Defaults to false when the attribute is absent, and is set before the icon so the
        // drawable assigned below follows it.
        boolean needMirror = typedArray.getBoolean(2, false);
        iconView.setNeedMirror(needMirror);
        int iconId = typedArray.getResourceId(1, -1);
        if (iconId != -1) {
            if (context.getResources() != null) {
                iconView.setImageDrawable(context.getResources().getDrawable(iconId));
            } else {
                iconView.setImageResource(iconId);
            }
        }
        // A TypedArray must be recycled once read; nothing reads it after this.
        typedArray.recycle();
    }
}

package com.heyzap.android.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab indicator: an icon above a label. The TabWidget selects the indicator of the current tab,
 * and the icon follows that selection.
 */
public class TabIndicatorView extends LinearLayout {
    private final ImageView icon;
    private final int iconRes;
    private final int selectedIconRes;

    public TabIndicatorView(Context context, String label, int iconRes, int selectedIconRes) {
        super(context);
        this.iconRes = iconRes;
        this.selectedIconRes = selectedIconRes;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        icon = new ImageView(context);
        icon.setImageResource(iconRes);
        addView(icon);

        TextView text = new TextView(context);
        text.setText(label);
        text.setTextSize(12);
        text.setGravity(Gravity.CENTER);
        addView(text);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        icon.setImageResource(selected ? selectedIconRes : iconRes);
    }
}

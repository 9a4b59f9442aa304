// Replaces FlycoTabLayout's CommonTabLayout (library not served) for this project: a row of equal
// tabs, each an icon over a title, with a red dot badge. No custom XML attributes.
package com.flyco.tablayout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;

import java.util.ArrayList;

public class CommonTabLayout extends LinearLayout {
    /**
     * These selected and unselected title colours are fixed here, whereas FlycoTabLayout's
     * CommonTabLayout reads them from its tl_textSelectColor and tl_textUnselectColor attributes.
     */
    static final int SELECTED_COLOR = 0xFF333333, UNSELECTED_COLOR = 0xFF999999;
    private final ArrayList<CustomTabEntity> tabs = new ArrayList<>();
    private final ArrayList<ImageView> icons = new ArrayList<>();
    private final ArrayList<TextView> titles = new ArrayList<>();
    private final ArrayList<TextView> badges = new ArrayList<>();
    private int currentTab;
    private OnTabSelectListener listener;

    public CommonTabLayout(Context context) {
        this(context, null);
    }

    public CommonTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * An empty list is accepted here and simply leaves no tabs, whereas FlycoTabLayout's
     * setTabData throws IllegalStateException on a null or empty list.
     */
    public void setTabData(ArrayList<CustomTabEntity> tabEntities) {
        removeAllViews();
        tabs.clear();
        icons.clear();
        titles.clear();
        badges.clear();
        tabs.addAll(tabEntities);
        for (int i = 0; i < tabs.size(); i++) {
            final int position = i;
            LinearLayout box = new LinearLayout(getContext());
            box.setOrientation(VERTICAL);
            box.setGravity(Gravity.CENTER);
            ImageView icon = new ImageView(getContext());
            box.addView(icon, new LayoutParams(dp(24), dp(24)));
            TextView title = new TextView(getContext());
            title.setText(tabs.get(i).getTabTitle());
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            box.addView(title);
            FrameLayout tab = new FrameLayout(getContext());
            tab.addView(box, new FrameLayout.LayoutParams(-1, -1));
            TextView badge = newBadge(getContext());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            lp.leftMargin = dp(16);
            lp.topMargin = dp(4);
            tab.addView(badge, lp);
            tab.setOnClickListener(v -> {
                if (position == currentTab) {
                    if (listener != null) listener.onTabReselect(position);
                } else {
                    setCurrentTab(position);
                    if (listener != null) listener.onTabSelect(position);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            icons.add(icon);
            titles.add(title);
            badges.add(badge);
        }
        setCurrentTab(Math.min(currentTab, Math.max(tabs.size() - 1, 0)));
    }

    public void setCurrentTab(int currentTab) {
        this.currentTab = currentTab;
        for (int i = 0; i < tabs.size(); i++) {
            boolean selected = i == currentTab;
            getChildAt(i).setSelected(selected);
            icons.get(i).setImageResource(selected ? tabs.get(i).getTabSelectedIcon() : tabs.get(i).getTabUnselectedIcon());
            titles.get(i).setTextColor(selected ? SELECTED_COLOR : UNSELECTED_COLOR);
        }
    }

    public int getCurrentTab() {
        return currentTab;
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    /** A small red dot on the tab at position. */
    public void showDot(int position) {
        TextView badge = badges.get(position);
        badge.setText("");
        badge.getLayoutParams().width = dp(8);
        badge.getLayoutParams().height = dp(8);
        badge.setVisibility(VISIBLE);
        badge.requestLayout();
    }

    public void hideMsg(int position) {
        badges.get(position).setVisibility(GONE);
    }

    int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** A hidden red round badge, shared with SlidingTabLayout. */
    static TextView newBadge(Context context) {
        TextView badge = new TextView(context);
        GradientDrawable round = new GradientDrawable();
        round.setColor(0xFFF43530);
        round.setCornerRadius(100 * context.getResources().getDisplayMetrics().density);
        badge.setBackground(round);
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badge.setGravity(Gravity.CENTER);
        badge.setVisibility(GONE);
        return badge;
    }
}

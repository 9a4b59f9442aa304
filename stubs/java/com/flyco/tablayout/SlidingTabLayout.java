// Replaces FlycoTabLayout's SlidingTabLayout (library not served) for this project: a scrollable
// row of titles, one per ViewPager page, with an underline below the current one and a number
// badge per title. A tap selects the page; a page change selects the title. No custom XML attributes.
package com.flyco.tablayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SlidingTabLayout extends HorizontalScrollView implements ViewPager.OnPageChangeListener {
    private final LinearLayout strip;
    private final ArrayList<TextView> titles = new ArrayList<>();
    private final ArrayList<TextView> badges = new ArrayList<>();
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private int currentTab;
    private float indicatorWidth = -1; // dp; -1: as wide as the tab

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        setWillNotDraw(false);
        indicatorPaint.setColor(CommonTabLayout.SELECTED_COLOR);
        strip = new LinearLayout(context);
        addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * No argument is checked here, whereas FlycoTabLayout's setViewPager throws
     * IllegalStateException on a null pager or adapter, on empty titles, or when the number of
     * titles differs from the page count.
     */
    public void setViewPager(ViewPager vp, String[] titles) {
        viewPager = vp;
        vp.removeOnPageChangeListener(this);
        vp.addOnPageChangeListener(this);
        strip.removeAllViews();
        this.titles.clear();
        badges.clear();
        for (int i = 0; i < titles.length; i++) {
            final int position = i;
            LinearLayout tab = new LinearLayout(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(dp(10), 0, dp(10), 0);
            TextView title = new TextView(getContext());
            title.setText(titles[i]);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            title.setSingleLine();
            tab.addView(title);
            TextView badge = CommonTabLayout.newBadge(getContext());
            badge.setPadding(dp(4), 0, dp(4), 0);
            badge.setMinWidth(dp(16));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, dp(16));
            lp.gravity = Gravity.TOP;
            lp.topMargin = dp(4);
            tab.addView(badge, lp);
            tab.setOnClickListener(v -> viewPager.setCurrentItem(position));
            strip.addView(tab, new LinearLayout.LayoutParams(-2, -1, 1));
            this.titles.add(title);
            badges.add(badge);
        }
        select(vp.getCurrentItem());
    }

    public TextView getTitleView(int tab) {
        return titles.get(tab);
    }

    /** The underline's width in dp. */
    public void setIndicatorWidth(float indicatorWidth) {
        this.indicatorWidth = indicatorWidth;
        invalidate();
    }

    public void showMsg(int position, int num) {
        TextView badge = badges.get(position);
        badge.setText(num > 99 ? "99+" : String.valueOf(num));
        badge.setVisibility(VISIBLE);
    }

    public void hideMsg(int position) {
        badges.get(position).setVisibility(GONE);
    }

    private void select(int position) {
        currentTab = position;
        for (int i = 0; i < titles.size(); i++) {
            titles.get(i).setSelected(i == position);
            titles.get(i).setTextColor(i == position ? CommonTabLayout.SELECTED_COLOR : CommonTabLayout.UNSELECTED_COLOR);
        }
        if (position < strip.getChildCount()) {
            View tab = strip.getChildAt(position);
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (currentTab >= strip.getChildCount()) return;
        View tab = strip.getChildAt(currentTab);
        float width = indicatorWidth > 0 ? dp(indicatorWidth) : tab.getWidth();
        float left = strip.getLeft() + tab.getLeft() + (tab.getWidth() - width) / 2;
        canvas.drawRect(left, getHeight() - dp(2), left + width, getHeight(), indicatorPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        select(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}

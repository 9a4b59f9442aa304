/*
 * Blocks swipes while still allowing programmatic page changes.
 */
package com.velvorio.commercialunion.widget

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * A ViewPager that ignores swipes; pages change only through setCurrentItem.
 */
class NoScrollViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    /**
     * Never intercepting lets touches reach the page's child views.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean = false

    /**
     * Reporting the touch as unhandled means a drag never moves the pager.
     */
    override fun onTouchEvent(ev: MotionEvent?): Boolean = false
}

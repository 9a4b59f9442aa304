/*
 * Rotates a fixed set of rows in one slot. setAdapter builds one view per adapter item, and the
 * ViewFlipper base fades from one row to the next on its own timer.
 */
package com.velvorio.commercialunion.widget.textbanner.adapter

import android.content.Context
import android.util.AttributeSet
import android.widget.ViewFlipper

/**
 * Shows its adapter's rows one at a time and flips to the next every few seconds.
 * T is the row type, A the adapter type.
 */
class TextBanner<T, A : BaseAdapter<T>>(context: Context, attrs: AttributeSet?) : ViewFlipper(context, attrs) {

    init {
        // This is in milliseconds, so each row stays on screen for 3 s before the next fades in.
        flipInterval = 3000
        setInAnimation(context, android.R.anim.fade_in)
        setOutAnimation(context, android.R.anim.fade_out)
    }

    /**
     * Replaces the rows with one view per adapter item; flipping runs while there are two or more.
     */
    fun setAdapter(adapter: BaseAdapter<*>) {
        // Stopping and clearing first means a second setAdapter call replaces the rows instead of
        // adding to them. With one row or none, flipping stays off.
        stopFlipping()
        removeAllViews()
        for (i in 0 until adapter.getCount()) {
            val view = adapter.onCreateView(this)
            adapter.onBindViewData(view, i)
            addView(view)
        }
        if (adapter.getCount() > 1) startFlipping()
    }
}

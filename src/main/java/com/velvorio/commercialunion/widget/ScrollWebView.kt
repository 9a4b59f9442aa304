/*
 * Forwards every WebView scroll change to one listener.
 */
package com.velvorio.commercialunion.widget

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * A WebView that reports each scroll to its OnScrollChangedListener.
 */
class ScrollWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {

    interface OnScrollChangedListener {
        fun OnScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int)
    }

    /**
     * Only one listener is held; setting another replaces it.
     */
    private var mListener: OnScrollChangedListener? = null

    fun setOnScrollChangedListener(listener: OnScrollChangedListener) {
        mListener = listener
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Called after super, with the new and old scroll offsets in pixels.
        mListener?.OnScrollChanged(l, t, oldl, oldt)
    }
}

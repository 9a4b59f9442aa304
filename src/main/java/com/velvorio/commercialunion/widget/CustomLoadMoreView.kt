/*
 * Supplies the load-more footer layout and the three state view ids the base LoadMoreView switches
 * between.
 */
package com.velvorio.commercialunion.widget

import com.chad.library.adapter.base.loadmore.LoadMoreView
import com.velvorio.commercialunion.R

/**
 * The lists' load-more footer (layout widget_load_more): loading, load failed (tap to retry) and
 * no more.
 */
class CustomLoadMoreView : LoadMoreView() {

    /**
     * The three ids below must all exist inside this layout.
     */
    override fun getLayoutId(): Int = R.layout.widget_load_more

    override fun getLoadingViewId(): Int = R.id.widget_load_more_loading

    override fun getLoadFailViewId(): Int = R.id.widget_load_more_fail

    override fun getLoadEndViewId(): Int = R.id.widget_load_more_end
}

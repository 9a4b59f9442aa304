/*
 * Placeholder fragment that shows fixed text. onCreateView is overridden without calling super and
 * returns its own TextView, and onRefresh closes a pull-to-refresh after a fixed delay.
 */
package com.velvorio.commercialunion.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.scwang.smartrefresh.layout.api.RefreshLayout

class TestFragment : BaseFragment() {
    override fun getLayoutId(): Int {
        return 0
    }

    override fun initData() {

    }

    companion object {
        fun newInstance(): TestFragment {
            return TestFragment()

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Needs a non-null container; the TextView takes its context from it.
        val textView = TextView(container!!.context)
        textView.text = "你好"
        return textView
    }

    override fun initView() {

    }

    fun onRefresh(refreshLayout: RefreshLayout) {
        // Posted on the refresh layout's own view, so finishRefresh runs on that view's thread
        // about 2000 ms later.
        refreshLayout.layout.postDelayed(object : Runnable {
            override fun run() {
                refreshLayout.finishRefresh()
            }
        }, 2000)
    }
}

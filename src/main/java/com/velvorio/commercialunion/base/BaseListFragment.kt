/*
 * Base fragment that pairs a pull-to-refresh layout with a paged RecyclerView list, leaving the
 * adapter and the fetching to subclasses through getAdapter and getData. The page field is the
 * shared state: pull-to-refresh resets it to 1 and clears the list, load-more adds one, and the
 * error button retries with it unchanged. Each path ends in getData, which reads page to choose
 * what to fetch.
 */
package com.velvorio.commercialunion.base

import android.graphics.Color
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.adapter.decoration.MyDividerItemDecoration
import com.velvorio.commercialunion.widget.CustomLoadMoreView

/**
 * 页面 RecyclerView + SmartRefreshLayout 通用封装
 */
abstract class BaseListFragment : BaseFragment() {
    /**
     * Page number getData should request; starts at 1.
     */
    var page: Int = 1
    lateinit var mAdapter: MyBaseQuickAdapter
    lateinit var errorButton:View
    var flag = true
    override fun initView() {

        // setListener
        view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                // After a 1000 ms delay the page is reset and the old rows are cleared, so the
                // refetched first page replaces the list instead of being appended to it.
                mHandler.postDelayed({
                    page = 1
                    mAdapter.data.clear()
                    getData()
                }, 1000)
            }
        })

        // error_layout
        val rvNews = view!!.findViewById<RecyclerView>(R.id.rv_news)
        initViewForRecycler(rvNews)
        // Tapping the error text calls getData again without touching page, so the same page is
        // retried.
        errorButton = error_view.findViewById<View>(R.id.tv_error)
        errorButton.setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                getData()
            }
        })

        // adapter
        view!!.findViewById<RecyclerView>(R.id.rv_news).layoutManager = LinearLayoutManager(mActivity)
        view!!.findViewById<RecyclerView>(R.id.rv_news).addItemDecoration(
            MyDividerItemDecoration(mActivity, Color.parseColor("#f2f2f2"))
        )
        view!!.findViewById<RecyclerView>(R.id.rv_news).itemAnimator = null// 禁止列表更新时动画闪烁
        // mAdapter is lateinit, so it has to be assigned here before setOnLoadMoreListener below
        // reads it.
        mAdapter = getAdapter()
        view!!.findViewById<RecyclerView>(R.id.rv_news).adapter = mAdapter

        // loadMore
        mAdapter.setOnLoadMoreListener(object : BaseQuickAdapter.RequestLoadMoreListener {
            override fun onLoadMoreRequested() {
                // Example: with page 1 shown, reaching the end of the list sets page to 2 and
                // getData fetches the second page.
                page = page + 1
                getData()
            }
        }, view!!.findViewById<RecyclerView>(R.id.rv_news))
        mAdapter.setLoadMoreView(CustomLoadMoreView())
    }

    abstract fun getAdapter(): MyBaseQuickAdapter
    abstract fun getData()

    override fun initData() {}

    override fun getLayoutId(): Int {
        return R.layout.fragment_news_list
    }

}

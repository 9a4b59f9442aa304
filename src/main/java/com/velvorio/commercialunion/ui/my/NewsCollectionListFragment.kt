/*
 * Shows the signed-in user's collected news as a paged list with a back button and a fixed title.
 * getData fetches the current page and passes it to showListData, and tapping a row opens
 * NewsDetailFragment in RoadActivity for that row's news_id. Unlike the browsing-history list, it
 * has no clear action and no page limit, so paging continues until the server has no more rows.
 */
package com.velvorio.commercialunion.ui.my

import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView

import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.velvorio.commercialunion.MyApplication
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.activity.RoadActivity
import com.velvorio.commercialunion.adapter.NewsAdapter
import com.velvorio.commercialunion.api.Api
import com.velvorio.commercialunion.api.DefaultListErrorConsumer
import com.velvorio.commercialunion.base.BaseFragment
import com.velvorio.commercialunion.base.BaseListFragment
import com.velvorio.commercialunion.ui.news.NewsDetailFragment
import com.velvorio.commercialunion.utils.RxUtils
import com.velvorio.commercialunion.widget.AlphaImageButton

import io.reactivex.functions.Consumer

class NewsCollectionListFragment : BaseListFragment() {

    override fun initData() {
        super.initData()
    }

    override fun initView() {
        super.initView()
        visible(view!!.findViewById<RelativeLayout>(R.id.title_bar))
        view!!.findViewById<AlphaImageButton>(R.id.iv_back).setOnClickListener {
            mActivity.onBackPressed()
        }
        view!!.findViewById<TextView>(R.id.tv_menu_title).text = "我的收藏"


        // optInt yields 0 if a row has no news_id, so the detail page is opened with id 0 instead
        // of failing.
        mAdapter.setOnItemClickListener { _, _, position ->
            val newsId = mAdapter.getItem(position)!!.optInt("news_id")
            RoadActivity.startActivity(
                mActivity,
                NewsDetailFragment.newInstance(newsId)
            )
        }
    }

    override fun onLazyLoad() {
        getData()
    }

    override fun getData() {
        val dialog = getLoadingTipDialog("加载中...")
        if (view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout) != null) {
            // The loading tip appears only for the first page when no pull-to-refresh is running.
            // Later pages and refreshes rely on the list's own indicators.
            if (view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout).state != RefreshState.Refreshing && page == 1) {
                dialog.show()
            }
        }
        val disposable = Api.instance.getNewsCollectList(MyApplication.userId, page)
            .compose(RxUtils.switchSchedulers())
            .subscribe(
                Consumer {
                    dialog.dismiss()
                    view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout)
                        .finishRefresh(100, !it.optBoolean("isFromCache"))
                    showListData(mAdapter, it)
                },
                object : DefaultListErrorConsumer() {
                    override fun error(it: Throwable) {
                        dialog.dismiss()
                        view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout).finishRefresh(100, false)
                        // On error the refresh is ended as failed and showListData receives null
                        // instead of a response object.
                        showListData(mAdapter, null)
                    }
                }
            )
        addDisposable(disposable)
    }


    override fun getAdapter(): NewsAdapter {
        return NewsAdapter(null, true)
    }

    companion object {
        fun newInstance(): BaseFragment {
            val fragment = NewsCollectionListFragment()
            val bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }
    }

}

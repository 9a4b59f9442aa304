/*
 * Shows the signed-in user's news browsing history as a paged list and lets them clear it. getData
 * fetches the current page and hands it to showListData, and tapping a row opens
 * NewsDetailFragment in RoadActivity for that row's news_id. Clearing goes from the title-bar
 * action to a confirmation dialog, then requestClearBrowser, and once the success tip closes, the
 * adapter is emptied. The clear action's visibility is shared state: getData's completion and both
 * clear outcomes toggle it. Every network subscription is passed to addDisposable.
 */
package com.velvorio.commercialunion.ui.my

import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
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
import com.velvorio.commercialunion.widget.TipLoadDialog

import io.reactivex.functions.Consumer

import org.json.JSONArray
import org.json.JSONObject

class NewsBrowserListFragment : BaseListFragment() {

    override fun initData() {
        super.initData()
    }

    override fun initView() {
        super.initView()
        // The right-hand title action doubles as the clear-history button, so it is made visible
        // together with the title bar.
        val tv_right_title = view!!.findViewById<TextView>(R.id.tv_right_title)
        visible(view!!.findViewById<RelativeLayout>(R.id.title_bar), tv_right_title)
        tv_right_title.text = "清除记录"
        view!!.findViewById<TextView>(R.id.tv_right_title).setOnClickListener { clearBrowser() }

        view!!.findViewById<AlphaImageButton>(R.id.iv_back).setOnClickListener {
            mActivity.onBackPressed()
        }
        view!!.findViewById<TextView>(R.id.tv_menu_title).text = "浏览记录"

        // optInt returns 0 when news_id is absent, so a malformed row still opens a detail page
        // with id 0 rather than throwing.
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

    private fun clearBrowser() {
        val dialog = MaterialDialog.Builder(mActivity)
            .customView(R.layout.item_dlg_unlogin, false)
            .show()
        // customView is nullable, so the ?. calls quietly skip any view the layout does not
        // contain instead of crashing.
        val tvText = dialog.customView?.findViewById<TextView>(R.id.tv_text)
        val tvCancel = dialog.customView?.findViewById<TextView>(R.id.tv_cancel)
        val tvLogin = dialog.customView?.findViewById<TextView>(R.id.tv_login)
        val ivImg = dialog.customView?.findViewById<ImageView>(R.id.iv_img)
        tvText?.text = "是否清除所有浏览记录"
        tvLogin?.text = "确定"
        ivImg?.setImageResource(R.mipmap.icon_default_header)
        tvCancel?.setOnClickListener { dialog.dismiss() }
        tvLogin?.setOnClickListener {
            // The confirmation closes before the loading tip opens in requestClearBrowser, so the
            // two dialogs are never on screen together.
            dialog.dismiss()
            requestClearBrowser()
        }
    }

    private fun requestClearBrowser() {
        val dialog = getLoadingTipDialog("操作中...")
        dialog.show()
        val disposable = Api.instance.clearAllBrowser(MyApplication.userId)
            .compose(RxUtils.switchSchedulers())
            .subscribe(
                Consumer {
                    // The loading tip is closed before the success tip, and the list reset waits
                    // until that success tip (created with 1000) is dismissed.
                    dialog.dismiss()
                    val successTipDialog = getSuccessTipDialog("清除成功", 1000)
                    successTipDialog.setDismissListener(object : TipLoadDialog.DismissListener{
                        override fun onDismissListener() {
                            // After a successful clear there is nothing left to clear, so the
                            // action is hidden.
                            gone(view!!.findViewById<TextView>(R.id.tv_right_title))
                            mAdapter.data.clear()
                            val jsonObject = JSONObject()
                            // An object whose DataSet is an empty array is the same shape the
                            // page-limit branch of getData uses to tell showListData that no rows
                            // came back.
                            jsonObject.put("DataSet", JSONArray())
                            showListData(mAdapter, jsonObject)
                            mAdapter.notifyDataSetChanged()
                        }
                    })
                        .show()
                },
                object : DefaultListErrorConsumer() {
                    override fun error(it: Throwable) {
                        // On failure the history is still there, so the clear action is shown
                        // again.
                        visible(view!!.findViewById<TextView>(R.id.tv_right_title))
                        dialog.dismiss()
                    }
                }
            )
        addDisposable(disposable)
    }

    override fun getData() {
        val dialog = getLoadingTipDialog("加载中...")
        if (view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout) != null) {
            // The blocking loading tip appears only on the first page and only outside a
            // pull-to-refresh. For example, page 2 or an active refresh shows no tip, because the
            // refresh header or load-more footer already indicates progress.
            if (view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout).state != RefreshState.Refreshing && page == 1) {
                dialog.show()
            }
        }
        // only the first five pages of history are loaded
        if (page >= 6) {
            // Here page is at least 6, so it can never equal 1 and the loading tip was never
            // shown; no dismiss is needed before returning.
            val jsonObject = JSONObject()
            jsonObject.put("DataSet", JSONArray())
            showListData(mAdapter, jsonObject)
            return
        }
        val disposable = Api.instance.getNewsBrowserList(MyApplication.userId, page)
            .compose(RxUtils.switchSchedulers())
            .doOnComplete {
                // This runs on completion, after the Consumer has already passed the page to
                // showListData, so the adapter size reflects the loaded rows. An error never
                // reaches this step.
                if (mAdapter != null && mAdapter.data.size > 0) {
                    visible(view!!.findViewById<TextView>(R.id.tv_right_title))
                } else {
                    gone(view!!.findViewById<TextView>(R.id.tv_right_title))
                }
            }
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
                        // The error path passes null rather than an empty DataSet and leaves the
                        // clear action's visibility unchanged.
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
        /**
         * Arguments are set to an empty Bundle; nothing is read from them in this class.
         */
        fun newInstance(): BaseFragment {
            val fragment = NewsBrowserListFragment()
            val bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }
    }

}

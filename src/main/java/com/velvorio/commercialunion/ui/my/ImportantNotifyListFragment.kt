/*
 * Shows a paged list of important notifications for the logged-in user and opens a detail screen
 * when a row is tapped. After initView wires the title bar and row clicks, onLazyLoad calls
 * getData. getData requests the current page on the background scheduler, then closes the loading
 * dialog, ends the refresh animation and passes the JSON, or null on error, to showListData.
 */
package com.velvorio.commercialunion.ui.my

import android.os.Bundle

import com.chad.library.adapter.base.BaseQuickAdapter
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.velvorio.commercialunion.MyApplication
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.activity.RoadActivity
import com.velvorio.commercialunion.adapter.NotifyAdapter
import com.velvorio.commercialunion.api.Api
import com.velvorio.commercialunion.api.DefaultListErrorConsumer
import com.velvorio.commercialunion.base.BaseFragment
import com.velvorio.commercialunion.base.BaseListFragment
import com.velvorio.commercialunion.base.MyBaseQuickAdapter
import com.velvorio.commercialunion.ui.notify.NotifyDetailFragment
import com.velvorio.commercialunion.utils.RxUtils

import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.fragment_news_list.*

import org.json.JSONObject

/**
 * Description:<重要通知列表界面><br>
 */
class ImportantNotifyListFragment : BaseListFragment() {


    companion object {

        fun newInstance(): BaseFragment {
            val fragment = ImportantNotifyListFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_news_list
    }

    override fun initView() {
        super.initView()
        visible(title_bar)
        tv_menu_title.text = "重要通知"
        iv_back.setOnClickListener {
            mActivity.onBackPressed()
        }
        // Each row is a JSON object, and its notify_id is the key passed to the detail screen. If
        // the field is absent, optInt yields 0.
        mAdapter.onItemClickListener =
            BaseQuickAdapter.OnItemClickListener { adapter, view, position ->
                val jsonObj = mAdapter.getItem(position)!!
                val key = jsonObj.optInt("notify_id")
                RoadActivity.startActivity(mActivity, NotifyDetailFragment.newInstance(key))
            }
    }

    override fun onLazyLoad() {
        getData()
    }

    override fun getData() {
        val loadingDialog = getLoadingTipDialog("加载中...")
        //首次展示loading框
        if (page == 1 && refresh_layout != null && refresh_layout.state != RefreshState.Refreshing){
            loadingDialog.show()
        }
        // The user id comes from the global user JSON, so getData expects a user to be logged in.
        var userId :Int?=if(MyApplication.globalUserBean!=null) MyApplication.globalUserBean!!.optInt("id") else null
        val d = Api.instance.getImportantNotifyList(userId!!,page)
            .compose(RxUtils.switchSchedulers())
            .subscribe(Consumer<JSONObject> {
                loadingDialog.dismiss()
                // The success flag is false when the response was served from cache, so a cached
                // result ends the refresh as unsuccessful.
                refresh_layout.finishRefresh(100, !it.optBoolean("isFromCache"))
                showListData(mAdapter, it)
            }, object : DefaultListErrorConsumer() {
                override fun error(throwable: Throwable) {
                    loadingDialog.dismiss()
                    refresh_layout.finishRefresh(100, false)
                    showListData(mAdapter, null)
                }
            })
        // Registering the subscription with the base fragment lets it be disposed with the
        // fragment.
        addDisposable(d)

    }


    override fun getAdapter(): MyBaseQuickAdapter {
        return NotifyAdapter(null,true)
    }

}

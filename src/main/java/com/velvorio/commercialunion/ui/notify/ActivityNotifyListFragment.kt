/*
 * Shows a paged list of notices for the logged-in user, fetched from the notify API with 2 as the
 * second argument. On lazy load and on every LoginEvent, checkLogin either shows the logged-out
 * panel or resets to page 1, clears the adapter and calls getData. getData forwards the response
 * to showListData, or null on error. Tapping an item marks it read in its JSON and opens its
 * detail screen.
 */
package com.velvorio.commercialunion.ui.notify

import android.os.Bundle
import android.view.View

import com.luck.picture.lib.rxbus2.RxBus
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.velvorio.commercialunion.MyApplication
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.activity.RoadActivity
import com.velvorio.commercialunion.adapter.NotifyAdapter
import com.velvorio.commercialunion.api.Api
import com.velvorio.commercialunion.api.DefaultErrorConsumer
import com.velvorio.commercialunion.api.DefaultListErrorConsumer
import com.velvorio.commercialunion.api.NotifyApiUtils
import com.velvorio.commercialunion.base.BaseFragment
import com.velvorio.commercialunion.base.BaseListFragment
import com.velvorio.commercialunion.base.MyBaseQuickAdapter
import com.velvorio.commercialunion.event.LoginEvent
import com.velvorio.commercialunion.ui.login.LoginActivity
import com.velvorio.commercialunion.utils.RxUtils
import com.velvorio.commercialunion.widget.TipLoadDialog

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.fragment_news_list2.*

import org.json.JSONObject

class ActivityNotifyListFragment : BaseListFragment() {
    override fun initData() {
        super.initData()
    }

    override fun initView() {
        super.initView()
        // Each LoginEvent re-runs checkLogin, so the list reloads or is hidden when the login
        // state changes.
        var disposable: Disposable = RxBus.getDefault().toObservable(LoginEvent::class.java)
            .subscribe(Consumer<LoginEvent> {
                checkLogin()
            }, object : DefaultErrorConsumer() {

            })
        addDisposable(disposable)
        mAdapter.setOnItemClickListener { _, _, i ->
            var jsonObject: JSONObject = mAdapter.getItem(i)!!
            // mark the notice as read locally before opening its detail
            jsonObject.put("read_id", 1)
            // Redraws the whole list so the tapped item's new read state is visible before the
            // detail screen opens.
            mAdapter.notifyDataSetChanged()
            // optInt returns 0 when notify_id is absent, so such an item opens a detail with id 0.
            var notify_id: Int = jsonObject.optInt("notify_id")
            RoadActivity.startActivity(mActivity, NotifyDetailFragment.newInstance(notify_id))
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the unread count on each resume, including when returning from a detail
        // screen.
        NotifyApiUtils.setNotifyCount()
    }

    override fun onLazyLoad() {
        checkLogin()
    }

    override fun initListener() {
        b_login.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.b_login -> {
                startAnotherActivity(LoginActivity::class.java)
            }
        }
    }

    override fun getData() {
        // Without a logged-in user this opens login instead of requesting, so the !! on the user
        // id below is reached only when globalUserBean is set.
        if (MyApplication.globalUserBean == null) {
            LoginActivity.startActivity(mActivity)
            return
        }
        var ld: TipLoadDialog = getLoadingTipDialog("加载中...")
        // The dialog appears only for page 1 when the layout is not already pull-refreshing, since
        // that has its own indicator; loads of page 2 or later show no dialog.
        if (page == 1 && refresh_layout != null && refresh_layout.state != RefreshState.Refreshing) {
            ld.show()
        }
        var disposable: Disposable =
            Api.instance.getNotifyList(MyApplication.globalUserBean?.optInt("id")!!, 2, page)
                .compose(RxUtils.switchSchedulers())
                .subscribe(Consumer<JSONObject> {
                    ld.dismiss()
                    // The success flag given to finishRefresh is false when the response is marked
                    // isFromCache.
                    refresh_layout.finishRefresh(100, !it.optBoolean("isFromCache"))
                    showListData(mAdapter, it);
                }, object : DefaultListErrorConsumer() {
                    override fun error(throwable: Throwable) {
                        ld.dismiss()
                        refresh_layout.finishRefresh(100, false)
                        // Passing null lets showListData handle the failed page the same way for
                        // every error.
                        showListData(mAdapter, null);
                    }
                })
        addDisposable(disposable)
    }

    override fun getAdapter(): MyBaseQuickAdapter {
        return NotifyAdapter(null)
    }

    private fun checkLogin() {
        if (MyApplication.globalUserBean == null) {
            gone(ll_in_login)
            visible(ll_un_login)
            iv_unlogin.setImageResource(R.mipmap.icon_data_erorr)
        } else {
            visible(ll_in_login)
            gone(ll_un_login)
            // Resetting the page and clearing the data before loading keeps a new user's notices
            // from being appended to the previous list.
            page = 1
            mAdapter.getData().clear()
            getData()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_news_list2
    }

    companion object {
        /**
         * The arguments are an empty Bundle, so the fragment reads no parameters from them.
         */
        fun newInstance(): BaseFragment {
            var fragment = ActivityNotifyListFragment()
            var bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }
    }
}

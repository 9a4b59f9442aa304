package com.velvorio.commercialunion.ui.notify

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.coorchice.library.SuperTextView
import com.luck.picture.lib.rxbus2.RxBus
import com.oushangfeng.pinnedsectionitemdecoration.PinnedHeaderItemDecoration
import com.scwang.smartrefresh.layout.SmartRefreshLayout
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
import com.velvorio.commercialunion.extension.optString2
import com.velvorio.commercialunion.ui.login.LoginActivity
import com.velvorio.commercialunion.utils.RxUtils
import com.velvorio.commercialunion.utils.TimeUtils
import io.reactivex.functions.Consumer
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class ConferenceNotifyListFragment : BaseListFragment() {

    companion object {
        fun newInstance(): BaseFragment {
            val fragment = ConferenceNotifyListFragment()
            val bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }
    }


    override fun getLayoutId(): Int {
        return R.layout.fragment_news_list2
    }

    override fun initData() {
        super.initData()

        headerObj = JSONObject()
        headerObj.put("isHeader", true)
        headerObj.put("title", "最近")

        footerObj = JSONObject()
        footerObj.put("isHeader", true)
        footerObj.put("title", "以往")

        mHeaderItemDecoration = PinnedHeaderItemDecoration.Builder(NotifyAdapter.TYPE_HEADER).create()
    }

    override fun initView() {
        super.initView()
        view!!.findViewById<RecyclerView>(R.id.rv_news).addItemDecoration(mHeaderItemDecoration)
        val result = RxBus.getDefault()
            .toObservable(LoginEvent::class.java)
            .subscribe(
                Consumer { t ->
                   checkLogin()
                }, object : DefaultErrorConsumer() {
                })
        addDisposable(result)

        mAdapter.onItemClickListener = object:BaseQuickAdapter.OnItemClickListener<Any?, BaseViewHolder?>{
            override fun onItemClick(adapter: BaseQuickAdapter<Any?, BaseViewHolder?>, view: View, position: Int) {
                val jsonObject = mAdapter.getItem(position)!!

                jsonObject.put("read_id",1)
                mAdapter.notifyDataSetChanged()

                val notify_id = jsonObject.optInt("notify_id")
                RoadActivity.startActivity(mActivity,NotifyDetailFragment.newInstance(notify_id))

            }
        }
    }

    override fun onResume() {
        super.onResume()
        NotifyApiUtils.setNotifyCount()
    }

    override fun onLazyLoad() {
        checkLogin()
    }

    override fun initListener() {
        view!!.findViewById<SuperTextView>(R.id.b_login).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.b_login -> {
                startAnotherActivity(LoginActivity::class.java)
            }
        }
    }

    @SuppressLint("SimpleDateFormat")
    override fun getData() {
        val jsonObject = MyApplication.globalUserBean
        if(jsonObject==null){
            LoginActivity.startActivity(mActivity)
            return
        }
        val ld = getLoadingTipDialog("加载中...")
        if (page == 1 && view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout) != null) {
            if (view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout).getState() != RefreshState.Refreshing)
                ld.show()
        }
        val user = MyApplication.globalUserBean
        val userId = user?.optInt("id")
        val resultGetList = Api.instance.getNotifyList(userId!!, 1,page)
            .compose(RxUtils.switchSchedulers())
            .subscribe(
                object: Consumer<JSONObject> {
                    override fun accept(json: JSONObject) {
                        ld.dismiss()
                        view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout).finishRefresh(100, (!json.optBoolean("isFromCache")))
                        val dataSet = json.optJSONArray("DataSet")
                        val jsonObject = JSONObject()
                        // No DataSet stays no DataSet, which showListData handles.
                        jsonObject.put("DataSet", dataSet?.let { handleListAndBack(it) })
                        jsonObject.put("PageIndex", json.optInt("PageIndex", -2))
                        jsonObject.put("PageCount", json.optInt("PageCount", -1))
                        showListData(mAdapter, jsonObject)
                    }
                }
            ,   object:DefaultListErrorConsumer() {
                    override fun error(throwable: Throwable) {
                        ld.dismiss()
                        this@ConferenceNotifyListFragment.view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout).finishRefresh(100, false)
                    }
                })

        addDisposable(resultGetList)
    }

    @SuppressLint("SimpleDateFormat")
    private fun handleListAndBack(list: JSONArray): JSONArray {
        val backArr = JSONArray()
        if (view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout) != null) {
            if (view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout).getState() == RefreshState.Refreshing) {
                if (page == 1) {
                    isAddHeader = false
                    isAddFooter = false
                }
            }
        }
        for (i in 0 until list.length()) {
            val item = list[i] as JSONObject
            val str = item.optString2("active_time")
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
            val time = Date()
            val time1 = TimeUtils.date2String(time,simpleDateFormat)
            val time2 = TimeUtils.date2String(TimeUtils.string2Date(str),simpleDateFormat)
            // span in days between the item's date and today
            val timeSpan = TimeUtils.getTimeSpan(time2,time1,simpleDateFormat,86400000)

            if (timeSpan >= 0 && i == 0 && !isAddHeader && page == 1) {
                backArr.put(headerObj)
                isAddHeader =true
            }
            if (timeSpan < 0 && !isAddFooter) {
                backArr.put(footerObj)
                isAddFooter = true
            }
            backArr.put(list[i])
        }
        return backArr
    }

    override fun getAdapter(): MyBaseQuickAdapter {
        return NotifyAdapter(null)
    }

    lateinit var mHeaderItemDecoration: PinnedHeaderItemDecoration
    lateinit var headerObj:JSONObject
    lateinit var footerObj:JSONObject
    var isAddHeader = false
    var isAddFooter = false
    /**
     * 检测登录状态
     */
    private fun checkLogin() {
        if (MyApplication.globalUserBean == null) {
            gone(view!!.findViewById<LinearLayout>(R.id.ll_in_login))
            visible(view!!.findViewById<View>(R.id.ll_un_login))
            view!!.findViewById<ImageView>(R.id.iv_unlogin).setImageResource(R.mipmap.icon_notify_no_login)
        } else {
            visible(view!!.findViewById<LinearLayout>(R.id.ll_in_login))
            gone(view!!.findViewById<View>(R.id.ll_un_login))
            // A new log-in loads page 1 again and places 最近/以往 anew.
            page = 1
            isAddHeader = false
            isAddFooter = false
            mAdapter.data.clear()
            getData()
        }

    }
}

/*
 * Runs the "My" tab, which switches between a logged-in profile header and a logged-out prompt and
 * routes menu taps to other screens. checkLogin reads MyApplication.globalUserBean to fill the
 * header. It runs from initView, from every onResume, and whenever a LoginEvent arrives on RxBus.
 * onClick gates most entries behind a complete-profile check before opening a fragment through
 * RoadActivity or starting LoginActivity.
 */
package com.velvorio.commercialunion.ui.my

import android.os.Bundle
import android.text.TextUtils
import android.view.View

import com.luck.picture.lib.rxbus2.RxBus
import com.velvorio.commercialunion.GlideApp
import com.velvorio.commercialunion.MyApplication
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.activity.RoadActivity
import com.velvorio.commercialunion.api.DefaultErrorConsumer
import com.velvorio.commercialunion.base.BaseFragment
import com.velvorio.commercialunion.event.LoginEvent
import com.velvorio.commercialunion.extension.optString3
import com.velvorio.commercialunion.ui.login.LoginActivity
import com.velvorio.commercialunion.ui.my.userinfo.UserInfoFragment
import com.velvorio.commercialunion.utils.LoginUtils
import com.velvorio.commercialunion.utils.StringUtils

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.fragment_my.*

/**
 * Description:<我的><br>
 */
class MyFragment : BaseFragment() {

    // Holds the LoginEvent subscription. It is assigned in initView and must be set before
    // onDestroyView disposes it.
    lateinit var d:Disposable
    companion object {

        fun newInstance(): BaseFragment {
            val fragment = MyFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_my
    }

    override fun initData() {
    }

    override fun initView() {
        //监听登录成功事件
        d = RxBus.getDefault().toObservable(LoginEvent::class.java).subscribe(Consumer<LoginEvent> {
            checkLogin()
        },object :DefaultErrorConsumer(){

        })
        addDisposable(d)
        checkLogin()
    }

    override fun initListener() {
        super.initListener()

        item_import_notify.setOnClickListener(this)
        item_collection.setOnClickListener(this)
        item_scan_history.setOnClickListener(this)
        item_setting.setOnClickListener(this)
        b_login.setOnClickListener(this)
        ll_my.setOnClickListener(this)

    }

    override fun onClick(v: View) {
        //查看："设置"、未登录界面不检验用户资料是否完整
        var isNeedCheckUserData = !(v.id == R.id.item_setting || v.id == R.id.b_login)
        //需要检验用户资料，且用户资料不完整时提示完善
        if (isNeedCheckUserData && LoginUtils.isToCompleteData()){
            LoginUtils.showToCompleteUserDataDlg(mActivity)
            return
        }
        when (v.id) {
            R.id.item_collection -> RoadActivity.startActivity(mActivity,NewsCollectionListFragment.newInstance())
            R.id.item_scan_history -> RoadActivity.startActivity(mActivity,NewsBrowserListFragment.newInstance())
            R.id.item_import_notify -> RoadActivity.startActivity(mActivity,ImportantNotifyListFragment.newInstance())
            R.id.item_setting -> RoadActivity.startActivity(mActivity,SettingFragment.newInstance())
            R.id.b_login ->startAnotherActivity(LoginActivity::class.java)
            R.id.ll_my ->RoadActivity.startActivity(mActivity,UserInfoFragment.newInstance())
        }
    }

    override fun onResume() {
        // Rechecking on resume reflects login state that changed while another screen was in
        // front.
        checkLogin()
        super.onResume()
    }

    private fun checkLogin() {
        if (MyApplication.globalUserBean != null) {
            visible(ll_in_login)
            gone(ll_un_login)
            val userName = MyApplication.globalUserBean!!.optString3("user_name")
            val phone = MyApplication.globalUserBean!!.optString3("mobile_phone")
            val headPic = MyApplication.globalUserBean!!.optString3("head_pic")
            var level = MyApplication.globalUserBean!!.optString3("level_name")
            var industryName = MyApplication.globalUserBean!!.optString3("industry_name")
            // With level "Gold" and industry "Retail" the line reads "Gold | Retail". With only
            // the level it reads "Gold". If the level is empty, the line is hidden, even when an
            // industry is present.
            if (!TextUtils.isEmpty(level) && !TextUtils.isEmpty(industryName)){
                visible(tv_level)
                tv_level.text = "$level | $industryName"
            }else if(!TextUtils.isEmpty(level)){
                visible(tv_level)
                tv_level.text = level
            }else{
                gone(tv_level)
            }
            // When user_name is empty, the phone number is shown as the display name.
            tv_name.text = if(StringUtils.isEmpty(userName)) phone else userName
            // If the avatar URL fails to load, Glide shows the default header icon instead.
            GlideApp.with(mActivity).load(headPic)
                    .error(R.mipmap.icon_default_header)
                    .into(iv_header)
        } else {
            gone(ll_in_login)
            visible(ll_un_login)
            iv_unlogin.setImageResource(R.mipmap.icon_data_erorr)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The subscription was also passed to addDisposable, so disposing it here ends it along
        // with the view.
        d.dispose();

    }
}

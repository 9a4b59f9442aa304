/*
 * Runs the app's three-tab main screen, handing the base tab activity the titles, normal and
 * pressed icons and fragments, which must all follow the same order. initFragments builds the
 * fragments, asks for app permissions and tags the user for Umeng push. initData listens for
 * NotifyCountEvent to toggle a dot on tab index 1, asks for the current notify count and checks
 * for updates after a delay. Selecting tab 1 may also prompt a logged-in user to complete their
 * profile, once.
 */
package com.velvorio.commercialunion.ui

import android.content.Context
import android.content.Intent
import com.flyco.tablayout.CommonTabLayout
import com.luck.picture.lib.rxbus2.RxBus
import com.velvorio.commercialunion.MyApplication
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.api.DefaultErrorConsumer
import com.velvorio.commercialunion.api.NotifyApiUtils
import com.velvorio.commercialunion.base.BaseFragment
import com.velvorio.commercialunion.base.BaseTabMainActivity
import com.velvorio.commercialunion.event.NotifyCountEvent
import com.velvorio.commercialunion.ui.my.MyFragment
import com.velvorio.commercialunion.ui.news.TabNewsFragment
import com.velvorio.commercialunion.ui.notify.TabNotifyFragment
import com.velvorio.commercialunion.utils.LoginUtils
import com.velvorio.commercialunion.utils.MyPermissionUtils
import com.velvorio.commercialunion.utils.push.UmengUtils

class MainActivity : BaseTabMainActivity() {

    /**
     * Index order matches titles and icons, so index 1 is the notify tab that the dot and
     * onMyTabSelect both target.
     */
    override lateinit var mFragments: MutableList<BaseFragment>

    override var titles = arrayOf("资讯", "通知", "我的")
    override var icons = arrayOf(
        R.mipmap.nav_news_normal,
        R.mipmap.nav_notify_normal,
        R.mipmap.nav_mine_normal)
    override var iconsPressed = arrayOf(
        R.mipmap.nav_news_pressed,
        R.mipmap.nav_notify_pressed,
        R.mipmap.nav_mine_pressed
    )

    override fun initFragments() {
        mFragments = ArrayList()
        mFragments.add(TabNewsFragment.newInstance())
        mFragments.add(TabNotifyFragment.newInstance())
        mFragments.add(MyFragment.newInstance())
        // The granted list is ignored; fragments are built whatever the permission outcome.
        MyPermissionUtils.requestAllAppPermission(mActivity, object : MyPermissionUtils.OnGrantedListener() {
            override fun onGranted(permissionsGranted: MutableList<String>?) {
            }
        })
        //友盟推送打标签
        UmengUtils.addToUser()
    }

    override fun initData() {
        super.initData()
        val disposable = RxBus.getDefault().toObservable(
            NotifyCountEvent::class.java)
            .subscribe({ notify ->
                if (notify.sum > 0) {
                    findViewById<CommonTabLayout>(R.id.tab_layout).showDot(1)
                } else {
                    findViewById<CommonTabLayout>(R.id.tab_layout).hideMsg(1)
                }
            }, object : DefaultErrorConsumer() {

            })
        addDisposable(disposable)
        // Called after the subscription above exists, so a count event it posts can reach it.
        NotifyApiUtils.setNotifyCount()

        // checkUpdate runs 2000 ms after initData, on mHandler.
        mHandler.postDelayed({
            checkUpdate()
        }, 2000)
    }

    override fun initView() {
        // The extra defaults to false, so only launches that set loginSuccess show the dialog, and
        // it is shown before super.initView runs.
        if (intent != null && intent.getBooleanExtra("loginSuccess", false)) {
            getSuccessTipDialog("登录成功").show()
        }

        super.initView()
    }

    override fun onMyTabSelect(position: Int) {
        super.onMyTabSelect(position)
        // The prompt needs a logged-in user and the tab at position 1, and appears at most once
        // while LoginUtils.isShowed stays true.
        if (position == 1
            && MyApplication.globalUserBean != null
            && LoginUtils.isToCompleteData()
            && !LoginUtils.isShowed) {
            LoginUtils.isShowed = true
            LoginUtils.showToCompleteUserDataDlg(mActivity)
        }
    }

    companion object {
        fun startActivity(context: Context) {
            // CLEAR_TOP with SINGLE_TOP finishes activities above an existing MainActivity and
            // delivers the intent to it through onNewIntent instead of creating a new instance.
            context.startActivity(Intent(context, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            })
        }
    }

}

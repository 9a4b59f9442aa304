/*
 * Builds the settings screen: a back button, a title, the app version label, a version-check row
 * and a logout button. Logout takes two steps: the button opens a confirmation dialog, and only
 * its confirm button calls loginItOut. loginItOut sends the logout request and, on success, clears
 * local login state, broadcasts a LoginEvent on RxBus and replaces the host activity with
 * LoginActivity. The request's subscription goes to addDisposable so the base fragment can track
 * it.
 */
package com.velvorio.commercialunion.ui.my

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.coorchice.library.SuperTextView
import com.luck.picture.lib.rxbus2.RxBus
import com.velvorio.commercialunion.MyApplication
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.api.Api
import com.velvorio.commercialunion.api.DefaultListErrorConsumer
import com.velvorio.commercialunion.base.BaseActivity
import com.velvorio.commercialunion.base.BaseFragment
import com.velvorio.commercialunion.event.LoginEvent
import com.velvorio.commercialunion.ui.login.LoginActivity
import com.velvorio.commercialunion.utils.LoginUtils
import com.velvorio.commercialunion.utils.MyAppUtils
import com.velvorio.commercialunion.utils.RxUtils
import com.velvorio.commercialunion.widget.AlphaImageButton

import io.reactivex.functions.Consumer

import org.json.JSONObject

class SettingFragment : BaseFragment() {
    companion object {
        /**
         * Attaches an empty Bundle, since the fragment reads no arguments.
         */
        fun newInstance(): BaseFragment {
            var fragment: SettingFragment = SettingFragment()
            var args: Bundle? = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_setting

    override fun initData() {

    }

    protected override fun initView() {
        this.requireView().findViewById<AlphaImageButton>(R.id.iv_back).setOnClickListener {
            mActivity.onBackPressed()
        }
        this.requireView().findViewById<TextView>(R.id.tv_menu_title).setText("设置")
        this.requireView().findViewById<TextView>(R.id.tv_version).setText(MyAppUtils.getAppVersionName())
        // Each tap builds and shows a new dialog from item_dlg_unlogin, then looks up its views.
        // The lookups are null-safe, so a layout without one of these ids leaves that part unset
        // instead of crashing.
        this.requireView().findViewById<SuperTextView>(R.id.b_login_out).setOnClickListener {
            val quiteLogin = MaterialDialog.Builder(mActivity)
                .customView(R.layout.item_dlg_unlogin, false)
                .show()
            val tvText: TextView? = quiteLogin?.customView?.findViewById(R.id.tv_text)
            val tvCancel: TextView? = quiteLogin?.customView?.findViewById(R.id.tv_cancel)
            val tvLogin: TextView? = quiteLogin?.customView?.findViewById(R.id.tv_login)
            val ivImg: ImageView? = quiteLogin?.customView?.findViewById(R.id.iv_img)

            tvText?.setText("确定要退出系统吗")
            tvLogin?.setText("确定")
            ivImg?.setImageResource(R.mipmap.icon_default_header)

            tvCancel?.setOnClickListener { quiteLogin?.dismiss() }
            // The confirmation dialog is dismissed before the request starts, so only the loading
            // dialog from loginItOut stays on screen.
            tvLogin?.setOnClickListener {
                quiteLogin?.dismiss()
                loginItOut()
            }
        }
    }

    override fun initListener() {
        requireView().findViewById<LinearLayout>(R.id.ll_check_version).setOnClickListener(this)
    }


    override fun onClick(v: View) {
        when (v.id) {
            // Requires the host activity to be a BaseActivity, because any other host makes this
            // cast throw.
            R.id.ll_check_version -> (mActivity as BaseActivity).checkUpdate(true, true)
        }
    }

    /**
     * On error only the loading dialog closes, so local login state is kept and the user stays on
     * this screen.
     */
    fun loginItOut() {
        val dialog = getLoadingTipDialog("操作中...")
        dialog.show()
        var disposable = Api.instance.loginOut(MyApplication.userId)
            .compose(RxUtils.switchSchedulers())
            .subscribe(object : Consumer<JSONObject> {
                override fun accept(json: JSONObject) {
                    dialog.dismiss()
                    // Local state is cleared before the event is posted, so subscribers already
                    // see the logged-out state. LoginActivity is started before this activity
                    // finishes.
                    LoginUtils.loginOut()
                    RxBus.getDefault().post(LoginEvent(null))
                    LoginActivity.startActivity(mActivity)
                    mActivity.finish()
                }
            }, object : DefaultListErrorConsumer() {
                override fun error(throwable: Throwable) {
                    dialog.dismiss()
                }
            })
        addDisposable(disposable)
    }
}

/*
 * Drives a login screen that accepts a phone number plus verification code, or an authorization
 * through the Tencent IWXAPI SDK. Text watchers enable the code button only for an 11-character
 * number once the cooldown has expired. The cooldown comes from a send time saved in SPUtils, so
 * it survives recreating the fragment. sendCode and checkCanTimeDown both feed the shared
 * codeObserver, which ticks the button label and re-enables it when the countdown ends or fails.
 * Both login paths store memberinfo through LoginUtils, open MainActivity and finish the host
 * activity.
 */
package com.velvorio.commercialunion.ui.login

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.luck.picture.lib.rxbus2.RxBus
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.api.Api
import com.velvorio.commercialunion.api.ConstantValues
import com.velvorio.commercialunion.api.DefaultErrorConsumer
import com.velvorio.commercialunion.api.DefaultListErrorConsumer
import com.velvorio.commercialunion.base.BaseFragment
import com.velvorio.commercialunion.bean.thirdbean.WXBaseRespBean
import com.velvorio.commercialunion.bean.thirdbean.WXUserInfoBean
import com.velvorio.commercialunion.ui.MainActivity
import com.velvorio.commercialunion.utils.LoginUtils
import com.velvorio.commercialunion.utils.RxUtils
import com.velvorio.commercialunion.utils.SPUtils
import com.velvorio.commercialunion.utils.TimeUtils
import com.velvorio.commercialunion.utils.ToastUtils
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.util.Date
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_login.*

import org.json.JSONObject

class LoginFragment : BaseFragment() {
    /**
     * Cooldown in seconds between verification code requests.
     */
    private val timeDown = 60L
    /**
     * Stays null until initData runs; loginWx uses safe calls, so before that a tap sends nothing.
     */
    private var api: IWXAPI? = null

    companion object {
        /**
         * Attaches an empty arguments Bundle; nothing in this class reads any argument.
         */
        fun newInstance(): LoginFragment {
            val loginFragment = LoginFragment()
            val args = Bundle()
            loginFragment.arguments = args
            return loginFragment
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_login

    override fun initData() {
        // The RxBus subscription registered here is how the authorization result returns: each
        // WXBaseRespBean posted on the bus starts loginFromWx with its code. It is kept through
        // addDisposable.
        api = WXAPIFactory.createWXAPI(mActivity, ConstantValues.WX_APP_ID, true)
        api?.registerApp(ConstantValues.WX_APP_ID)
        addDisposable(
            RxBus.getDefault().toObservable(WXBaseRespBean::class.java).subscribe(
                Consumer<WXBaseRespBean> { entity ->
                    loginFromWx(entity.code)
                }, object : DefaultErrorConsumer() {})
        )
    }

    override fun initView() {

        et_phone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Enables tv_code only when the text is exactly 11 characters and codeTimeDown is zero
            // or less. For example, typing the 11th digit 20 s after a send gives a cooldown of
            // 40, so the button stays disabled.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!TextUtils.isEmpty(s)) {
                    visible(iv_clear)
                    if (s.toString().length == 11 && codeTimeDown <= 0) {
                        tv_code.isEnabled = true
                        tv_code.setStrokeColor(resources.getColor(R.color.color_code_line_able))
                        tv_code.setTextColor(resources.getColor(R.color.color_code_txt_able))
                    } else {
                        tv_code.isEnabled = false
                        tv_code.setStrokeColor(resources.getColor(R.color.color_code_line_unable))
                        tv_code.setTextColor(resources.getColor(R.color.color_code_txt_unable))
                    }

                } else {
                    invisible(iv_clear)
                    tv_code.isEnabled = false
                    tv_code.setStrokeColor(resources.getColor(R.color.color_code_line_unable))
                    tv_code.setTextColor(resources.getColor(R.color.color_code_txt_unable))
                }
            }

        })

        et_code.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Only toggles the clear icon; the code field never changes the state of tv_code.
                if (!TextUtils.isEmpty(s)) {
                    visible(iv_clear2)
                } else {
                    invisible(iv_clear2)
                }
            }

        })

        // The watchers fire only on changes, so the initial disabled look must be set here.
        tv_code.isEnabled = false
        tv_code.setStrokeColor(resources.getColor(R.color.color_code_line_unable))
        tv_code.setTextColor(resources.getColor(R.color.color_code_txt_unable))

        // Resumes a cooldown that was still running when the screen was last left, using the
        // stored send time.
        checkCanTimeDown()


    }

    override fun initListener() {
        iv_close.setOnClickListener(this)
        et_phone.setOnClickListener(this)
        et_code.setOnClickListener(this)
        tv_code.setOnClickListener(this)
        iv_clear.setOnClickListener(this)
        iv_clear2.setOnClickListener(this)
        b_login.setOnClickListener(this)
        iv_wx.setOnClickListener(this)
        rl_pro.setOnClickListener(this)
        tv_pro.setOnClickListener(this)
        tv_pro_0.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_close -> mActivity.onBackPressed()
            R.id.iv_clear -> et_phone.setText("")
            R.id.iv_clear2 -> et_code.setText("")
            R.id.tv_code -> sendCode()
            R.id.b_login -> login()
            R.id.iv_wx -> loginWx()
            R.id.tv_pro -> showProtocolDlg()
            // The row and its label both toggle cb_pro, and iv_pro mirrors the new state. login
            // refuses to continue while cb_pro is unchecked.
            R.id.rl_pro, R.id.tv_pro_0 -> {
                cb_pro.isChecked = !cb_pro.isChecked
                if (cb_pro.isChecked) visible(iv_pro) else invisible(iv_pro)
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (resultCode) {

            0 -> {
                // A cancelled result may come with no data at all; then there is nothing to show.
                val entity: WXUserInfoBean =
                    data?.getSerializableExtra("userInfo") as? WXUserInfoBean ?: return
                Toast.makeText(mActivity, entity.nickname, Toast.LENGTH_SHORT).show()
            }

        }
    }

    @SuppressLint("SetTextI18n")
    private fun sendCode() {
        val loadingDialog = getLoadingTipDialog("加载中...")
        // The lambda trim removes any character at or below space from both ends.
        val mobileTxt = et_phone.text.toString().trim { it <= ' ' }
        // Stores the send time before the request is made; codeTimeDown later parses it back with
        // the same TimeUtils format.
        SPUtils.getInstance().put(ConstantValues.SP_CODE_TIME_KEY, TimeUtils.date2String(Date()))
        Api.instance.getMobileCode(mobileTxt)
            .compose(RxUtils.switchSchedulers())
            .flatMap<Long> { jsonObject: JSONObject ->
                loadingDialog.dismiss()
                getSuccessTipDialog("发送成功", 1000).show()
                Observable.interval(0, 1, TimeUnit.SECONDS)
                    .take(timeDown + 1)
                    .map { aLong ->
                        timeDown - aLong
                    }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { loadingDialog.dismiss() }
            .doOnSubscribe(object : Consumer<Disposable> {
                // Runs at subscription, before the request goes out, so the button is disabled and
                // the loading dialog is shown at once.
                override fun accept(disposable: Disposable) {
                    tv_code.isEnabled = false
                    tv_code.text = "($timeDown)重新获取"
                    tv_code.setStrokeColor(resources.getColor(R.color.color_code_line_unable))
                    tv_code.setTextColor(resources.getColor(R.color.color_code_txt_unable))
                    loadingDialog.show()
                }
            })
            .subscribe(codeObserver)
    }


    private fun checkCanTimeDown() {
        // This local shadows the 60 s field. For example, with 45 s left, take(46) and the map
        // emit 45 down to 0.
        val timeDown = codeTimeDown
        if (timeDown <= 0) return
        Observable.interval(0, 1, TimeUnit.SECONDS)
            .take(timeDown + 1)
            .map { aLong ->
                timeDown - aLong
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(object : Consumer<Disposable> {
                override fun accept(disposable: Disposable) {
                    tv_code.isEnabled = false
                    tv_code.text = "(" + timeDown + ")重新获取"
                    tv_code.setStrokeColor(resources.getColor(R.color.color_code_line_unable))
                    tv_code.setTextColor(resources.getColor(R.color.color_code_txt_unable))
                }
            })
            .subscribe(codeObserver)
    }

    // Seconds left before another code may be requested
    private val codeTimeDown: Long
        get() {

            val lastTime = SPUtils.getInstance()
                .getString(ConstantValues.SP_CODE_TIME_KEY)
            // Subtracts the seconds elapsed since the stored send time from timeDown. If the code
            // was sent 15 s ago this gives 45. Zero or less means no cooldown, and callers treat
            // it that way.
            return timeDown - (TimeUtils.getTimeSpan(
                TimeUtils.date2String(Date()),
                lastTime, 1000
            ))
        }

    /**
     * Only starts the authorization. The result comes back through the RxBus subscription set up
     * in initData, not as a return value here.
     */
    private fun loginWx() {
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "wechat_sdk_微信登录"
        api?.registerApp(ConstantValues.WX_APP_ID)
        api?.sendReq(req)
    }

    /**
     * Checks run in order and the first failure shows a toast and returns. The number must be
     * non-empty and exactly 11 characters, the code non-empty, and the agreement checked. Only
     * then is the request made.
     */
    private fun login() {
        val mobileTxt = et_phone.text.toString().trim()
        val codeTxt = et_code.text.toString().trim()
        if (TextUtils.isEmpty(mobileTxt)){
            ToastUtils.showShort("请输入手机号")
            return
        }

        if (mobileTxt.length!=11){
            ToastUtils.showShort("请输入11位的手机号码")
            return
        }

        if (TextUtils.isEmpty(codeTxt)){
            ToastUtils.showShort("请输入验证码")
            return
        }
        if (!cb_pro.isChecked){
            ToastUtils.showShort("请先阅读并同意用户协议")
            return
        }
        val loginDlg = getLoadingTipDialog("登录中...")
        loginDlg.show()
        addDisposable(
            Api.instance.login(mobileTxt,codeTxt)
                .compose(RxUtils.switchSchedulers())
                .subscribe(Consumer<JSONObject> {
                    loginDlg.dismiss()
                    // optJSONObject yields null when memberinfo is missing or is not an object,
                    // and that value goes to LoginUtils unchecked.
                    var userBean = it.optJSONObject("memberinfo")
                    LoginUtils.loginIn(userBean)
                    MainActivity.startActivity(mActivity)
                    mActivity.finish()
                }, object : DefaultListErrorConsumer() {
                    // Only closes the loading dialog here; other error handling belongs to
                    // DefaultListErrorConsumer.
                    override fun error(throwable: Throwable) {
                        loginDlg.dismiss()
                    }
                }))
    }

    /**
     * Takes the authorization code from the bus event and follows the same success path as the
     * phone login.
     */
    private fun loginFromWx(code: String) {
        val loginDlg = getLoadingTipDialog("登录中...")
        loginDlg.show()
        addDisposable(
            Api.instance.loginFromWx(code)
                .compose(RxUtils.switchSchedulers())
                .subscribe(Consumer<JSONObject> {
                    loginDlg.dismiss()
                    var userBean = it.optJSONObject("memberinfo")
                    LoginUtils.loginIn(userBean)
                    MainActivity.startActivity(mActivity)
                    mActivity.finish()
                }, object : DefaultListErrorConsumer() {
                    override fun error(throwable: Throwable) {
                        loginDlg.dismiss()
                    }
                }))
    }

    /**
     * One observer serves both countdown sources. onSubscribe hands each subscription to
     * addDisposable so it can be disposed with the fragment.
     */
    private val codeObserver = object : Observer<Long> {
        override fun onSubscribe(d: Disposable) {
            addDisposable(d)
        }

        // Each tick shows the seconds left, so the label ends at (0) just before onComplete.
        override fun onNext(aLong: Long) {
            tv_code.isEnabled = false
            tv_code.text = String.format("(%d)重新获取", aLong)
            tv_code.setStrokeColor(resources.getColor(R.color.color_code_line_unable))
            tv_code.setTextColor(resources.getColor(R.color.color_code_txt_unable))
        }

        // Reached when getMobileCode fails. The message is shown and the button becomes usable
        // again right away, although the send time was already saved.
        override fun onError(e: Throwable) {
            ToastUtils.showShort(e.message)
            tv_code.isEnabled = true
            tv_code.setStrokeColor(resources.getColor(R.color.color_code_line_able))
            tv_code.setTextColor(resources.getColor(R.color.color_code_txt_able))
            tv_code.text = "重新获取"
        }

        // Fires after the 0 tick and restores the enabled look and label.
        override fun onComplete() {
            tv_code.isEnabled = true
            tv_code.setStrokeColor(resources.getColor(R.color.color_code_line_able))
            tv_code.setTextColor(resources.getColor(R.color.color_code_txt_able))
            tv_code.text = "重新获取"
        }
    }

    /**
     * The tv_sure button only closes the dialog; it does not check cb_pro.
     */
    private fun showProtocolDlg(){
        var dialog = MaterialDialog.Builder(mActivity)
            .customView(R.layout.dlg_protocol,false)
            .build()
        var view = dialog.customView
        view?.findViewById<View>(R.id.tv_sure)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })
        dialog.show()
    }
}

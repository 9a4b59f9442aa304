/*
 * Lets the signed-in user fill in a member profile and submits it to the server: name, ID card
 * number, member level, industry and, when the stored user has no mobile phone, a phone number
 * with an SMS code. initData takes the current user JSON from MyApplication and subscribes to
 * RxBus events that carry the level and industry picked on screens this form opens. Both a fresh
 * code request and a cooldown restored from SharedPreferences feed the shared codeObserver, which
 * alone sets the code button's countdown label and re-enables it. register checks the fields in
 * order and builds the request body that updateUserInfo sends. On success, the response replaces
 * the global user object and the screen closes.
 */
package com.velvorio.commercialunion.ui.my.userinfo

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.luck.picture.lib.rxbus2.RxBus
import com.velvorio.commercialunion.MyApplication
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.activity.RoadActivity
import com.velvorio.commercialunion.api.Api
import com.velvorio.commercialunion.api.ConstantValues
import com.velvorio.commercialunion.api.DefaultErrorConsumer
import com.velvorio.commercialunion.api.DefaultListErrorConsumer
import com.velvorio.commercialunion.base.BaseFragment
import com.velvorio.commercialunion.event.IndustryEvent
import com.velvorio.commercialunion.event.MemberLevelEvent
import com.velvorio.commercialunion.extension.optString2
import com.velvorio.commercialunion.ui.login.ChooseIndustryFragment
import com.velvorio.commercialunion.ui.login.ChooseLevelFragment
import com.velvorio.commercialunion.utils.KeyboardUtils
import com.velvorio.commercialunion.utils.RxUtils
import com.velvorio.commercialunion.utils.SPUtils
import com.velvorio.commercialunion.utils.TimeUtils
import com.velvorio.commercialunion.utils.ToastUtils
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlinx.android.synthetic.main.fragment_register.*
import org.json.JSONException
import org.json.JSONObject

class UpdateUserInfoFragment : BaseFragment() {

    /**
     * Cooldown in seconds between verification code requests.
     */
    private val timeDown = 60L

    /**
     * Industry picked through IndustryEvent; null until one arrives. register refuses to submit
     * while it is null, and its "code" preselects the entry when the picker is reopened.
     */
    var industry: JSONObject? = null

    /**
     * Member level picked through MemberLevelEvent; null until one arrives. register needs its
     * "level_code", and its "level_id" is passed back to the level picker.
     */
    var level: JSONObject? = null

    /**
     * Set in initView to true only when the stored user has an empty mobile_phone. It makes phone
     * and code required, and adds them plus open_id to the request body.
     */
    var isFromWeiXin = false

    /**
     * Set in initData; initView and register read it, so using them before initData runs throws an
     * uninitialized-property error.
     */
    lateinit var userInfo: JSONObject


    override fun getLayoutId(): Int {
        return R.layout.fragment_register
    }

    companion object {
        /**
         * The arguments Bundle is empty; the fragment reads all its state from MyApplication and
         * RxBus instead of arguments.
         */
        fun newInstance(): UpdateUserInfoFragment {
            val fragment = UpdateUserInfoFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    override fun initData() {
        // The !! throws if no user is stored globally, so this form can only open after a user
        // object has been set.
        userInfo = MyApplication.globalUserBean!!

        // Each subscription is registered with addDisposable, so the listeners are tied to this
        // fragment. A later event overwrites the earlier selection and refreshes the field text.
        val disposable = RxBus.getDefault().toObservable(IndustryEvent::class.java)
            .subscribe(Consumer<IndustryEvent> { json ->
                industry = json.jsonObject
                et_industry.setText(industry!!.optString2("description"))
            }, object : DefaultErrorConsumer() {})
        addDisposable(disposable)

        val disposable1 = RxBus.getDefault().toObservable(MemberLevelEvent::class.java)
            .subscribe(Consumer<MemberLevelEvent> { json ->
                level = json.jsonObject
                et_position.setText(level!!.optString2("level_name"))
            }, object : DefaultErrorConsumer() {})
        addDisposable(disposable1)
    }

    override fun initView() {
        invisible(line_title)
        initClearView()
        // Without a phone number on file, the phone and verification code must be entered
        if (TextUtils.isEmpty(userInfo.optString2("mobile_phone"))) {
            isFromWeiXin = true
            visible(ll_need_phone)
        } else {
            isFromWeiXin = false
            gone(ll_need_phone)
        }

        // The code button always starts disabled. checkCanTimeDown below may show a remaining
        // countdown, and the phone watcher enables the button once a valid-length number is typed.
        tv_code.isEnabled = false
        tv_code.strokeColor = resources.getColor(R.color.color_code_line_unable)
        tv_code.setTextColor(resources.getColor(R.color.color_code_txt_unable))
        checkCanTimeDown()
    }

    override fun initListener() {
        iv_back.setOnClickListener(this)
        rl_pro.setOnClickListener(this)
        tv_pro.setOnClickListener(this)
        tv_pro_0.setOnClickListener(this)
        et_industry.setOnClickListener(this)
        et_position.setOnClickListener(this)
        b_register.setOnClickListener(this)
        tv_code.setOnClickListener(this)
        iv_name_clear.setOnClickListener(this)
        iv_id_card_clear.setOnClickListener(this)
        iv_phone_clear.setOnClickListener(this)
        iv_code_clear.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_back -> mActivity.onBackPressed()
            // The row and its label both toggle the checkbox, and the check icon's visibility
            // mirrors the new state.
            R.id.rl_pro, R.id.tv_pro_0 -> {
                cb_pro.isChecked = !cb_pro.isChecked
                if (cb_pro.isChecked) {
                    visible(iv_pro)
                } else {
                    invisible(iv_pro)
                }
            }
            R.id.tv_pro -> showProtocolDlg()
            R.id.tv_code -> sendCode()

            R.id.iv_name_clear -> et_name.setText("")
            R.id.iv_id_card_clear -> et_id_card.setText("")
            R.id.iv_phone_clear -> et_phone.setText("")
            R.id.iv_code_clear -> et_code.setText("")

            R.id.b_register -> register()

            // When nothing has been picked yet, -1 is passed so the picker starts with no
            // preselection; the choice comes back through the RxBus subscription in initData.
            R.id.et_industry -> RoadActivity.startActivity(
                mActivity,
                ChooseIndustryFragment.newInstance(industry?.optInt("code") ?: -1)
            )
            R.id.et_position -> RoadActivity.startActivity(
                mActivity,
                ChooseLevelFragment.newInstance(level?.optInt("level_id") ?: -1)
            )
        }
    }

    @SuppressLint("SetTextI18n")
    private fun sendCode() {
        val ld = getLoadingTipDialog("加载中...")
        // The request's error goes to codeObserver.onError, which re-enables the button, so a
        // failed send starts no countdown. The send time is stored first, as LoginFragment does,
        // so getCodeTimeDown resumes the cooldown when the form is reopened.
        SPUtils.getInstance().put(ConstantValues.SP_CODE_TIME_KEY, TimeUtils.date2String(Date()))
        // The interval is built only after the request emits, so the countdown starts on success.
        // take(timeDown + 1) with the map yields 61 values, 60, 59 … 0, one per second; then
        // onComplete re-enables the button.
        Api.instance.getMobileCode(et_phone.text.toString().trim())
            .compose(RxUtils.switchSchedulers())
            .flatMap {
                ld.dismiss()
                getSuccessTipDialog("发送成功", 1000).show()
                Observable.interval(0, 1, TimeUnit.SECONDS)
                    .take(timeDown + 1)
                    .map { aLong -> timeDown - aLong }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { ld.dismiss() }
            .doOnSubscribe {
                tv_code.isEnabled = false
                tv_code.text = "($timeDown)重新获取"
                tv_code.strokeColor = resources.getColor(R.color.color_code_line_unable)
                tv_code.setTextColor(resources.getColor(R.color.color_code_txt_unable))
                ld.show()
            }
            .subscribe(codeObserver)
    }

    // Seconds left before another code may be requested
    private fun getCodeTimeDown(): Long {
        val string = SPUtils.getInstance().getString(ConstantValues.SP_CODE_TIME_KEY)
        // getTimeSpan with unit 1000 gives the elapsed whole seconds since the stored send time.
        // For example, a code sent 15 seconds ago yields 60 − 15 = 45, and after 60 seconds or
        // more the result is zero or negative, which callers treat as no cooldown.
        return timeDown - TimeUtils.getTimeSpan(
            TimeUtils.date2String(Date()), string, 1000
        )
    }

    /**
     * Shared by sendCode and checkCanTimeDown. Each subscription's Disposable goes to
     * addDisposable, so a running countdown is tied to the fragment. onNext shows the remaining
     * seconds, and both onError and onComplete restore the enabled look and the plain "重新获取"
     * label.
     */
    private val codeObserver = object : Observer<Long> {
        override fun onSubscribe(d: Disposable) {
            addDisposable(d)
        }

        override fun onNext(aLong: Long) {
            tv_code.isEnabled = false
            tv_code.text = String.format("(%d)重新获取", aLong)
            tv_code.strokeColor = resources.getColor(R.color.color_code_line_unable)
            tv_code.setTextColor(resources.getColor(R.color.color_code_txt_unable))
        }

        override fun onError(e: Throwable) {
            ToastUtils.showShort(e.message)
            tv_code.isEnabled = true
            tv_code.strokeColor = resources.getColor(R.color.color_code_line_able)
            tv_code.setTextColor(resources.getColor(R.color.color_code_txt_able))
            tv_code.text = "重新获取"
        }

        override fun onComplete() {
            tv_code.isEnabled = true
            tv_code.strokeColor = resources.getColor(R.color.color_code_line_able)
            tv_code.setTextColor(resources.getColor(R.color.color_code_txt_able))
            tv_code.text = "重新获取"
        }
    }

    private fun checkCanTimeDown() {
        val codeTimeDown = getCodeTimeDown()
        // Nothing to resume when the cooldown is over, and the button stays in the disabled state
        // set by initView.
        if (codeTimeDown <= 0) {
            return
        }
        // This resumes a cooldown from an earlier send. With 45 seconds left, take(46) and the map
        // emit 45 down to 0, then onComplete enables the button.
        Observable.interval(0, 1, TimeUnit.SECONDS)
            .take(codeTimeDown + 1)
            .map { aLong -> codeTimeDown - aLong }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                tv_code.isEnabled = false
                tv_code.text = "(${codeTimeDown})重新获取"
                tv_code.strokeColor = resources.getColor(R.color.color_code_line_unable)
                tv_code.setTextColor(resources.getColor(R.color.color_code_txt_unable))
            }
            .subscribe(codeObserver)
    }

    private fun showProtocolDlg() {
        // The false argument keeps the protocol layout out of a scroll wrapper. Only the tv_sure
        // view, if the layout has one, closes the dialog.
        val dialog = MaterialDialog.Builder(mActivity)
            .customView(R.layout.dlg_protocol, false)
            .build()
        dialog.customView?.run {
            this.findViewById<View>(R.id.tv_sure)?.setOnClickListener { dialog.dismiss() }
        }
        dialog.show()
    }

    private fun initClearView() {
        // Each watcher shows its field's clear icon while the field has text and hides it when
        // empty; the matching clear icon's click in onClick empties the field.
        et_name.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!TextUtils.isEmpty(s)) {
                    visible(iv_name_clear)
                } else {
                    invisible(iv_name_clear)
                }
            }
        })

        et_id_card.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!TextUtils.isEmpty(s)) {
                    visible(iv_id_card_clear)
                } else {
                    invisible(iv_id_card_clear)
                }
            }
        })

        et_phone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!TextUtils.isEmpty(s)) {
                    visible(iv_phone_clear)
                    // The code button is enabled only when the number has exactly 11 characters
                    // and no cooldown is left. For example, 10 characters, or 11 with 20 seconds
                    // still to wait, both keep it disabled.
                    if (s.toString().length == 11 && getCodeTimeDown() <= 0) {
                        tv_code.isEnabled = true
                        tv_code.strokeColor = resources.getColor(R.color.color_code_line_able)
                        tv_code.setTextColor(resources.getColor(R.color.color_code_txt_able))
                    } else {
                        tv_code.isEnabled = false
                        tv_code.strokeColor = resources.getColor(R.color.color_code_line_unable)
                        tv_code.setTextColor(resources.getColor(R.color.color_code_txt_unable))
                    }
                } else {
                    invisible(iv_phone_clear)
                    tv_code.isEnabled = false
                    tv_code.strokeColor = resources.getColor(R.color.color_code_line_unable)
                    tv_code.setTextColor(resources.getColor(R.color.color_code_txt_unable))
                }
            }
        })

        et_code.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!TextUtils.isEmpty(s)) {
                    visible(iv_code_clear)
                } else {
                    invisible(iv_code_clear)
                }
            }
        })
    }

    /**
     * Checks run in order and stop at the first failure with a toast: name, ID card presence, then
     * the ConstantValues.REG_ID pattern, then level, industry, and phone and code only when
     * isFromWeiXin is true.
     */
    private fun register() {
        val userName = et_name.text.toString().trim()
        val docNo = et_id_card.text.toString().trim()
        val phone = et_phone.text.toString().trim()
        val code = et_code.text.toString().trim()

        if (TextUtils.isEmpty(userName)) {
            ToastUtils.showShort("姓名不能为空")
            return
        }
        if (TextUtils.isEmpty(docNo)) {
            ToastUtils.showShort("身份证不能为空")
            return
        }
        if (!Pattern.matches(ConstantValues.REG_ID, docNo)) {
            ToastUtils.showShort("身份证格式不正确")
            return
        }
        if (level == null) {
            ToastUtils.showShort("请选择会员级别")
            return
        }
        if (industry == null) {
            ToastUtils.showShort("请选择工商行业")
            return
        }
        if (TextUtils.isEmpty(phone) && isFromWeiXin) {
            ToastUtils.showShort("手机号不能为空")
            return
        }
        if (TextUtils.isEmpty(code) && isFromWeiXin) {
            ToastUtils.showShort("验证码不能为空")
            return
        }

        val jsonObject = JSONObject()
        jsonObject.put("user_name", userName)
        jsonObject.put("doc_no", docNo)
        // Only the level_code and industry code are sent, not the whole picked objects.
        jsonObject.put("level_code", level!!.optString2("level_code"))
        jsonObject.put("industry", industry!!.optString2("code"))
        if (isFromWeiXin) {
            jsonObject.put("mobile_phone", phone)
            jsonObject.put("mobile_code", code)
            jsonObject.put("open_id", userInfo.optString2("open_id"))
        }
        // introduction, head_pic and the member id are copied unchanged from the stored user, so
        // this request carries them along with the edited fields.
        jsonObject.put("introduction", userInfo.optString2("introduction"))
        jsonObject.put("head_pic", userInfo.optString2("head_pic"))
        jsonObject.put("member_id", userInfo.optString2("id"))

        updateUserInfo(jsonObject)
    }

    @Throws(JSONException::class)
    private fun updateUserInfo(jsonObject: JSONObject) {
        // The keyboard is hidden and a loading dialog is shown before the request. Both the
        // success path and the error path dismiss the dialog.
        KeyboardUtils.hideSoftInput(mActivity)
        val ld = getLoadingTipDialog("操作中...")
        ld.show()
        val disposable = Api.instance.updateUser(jsonObject)
            .compose(RxUtils.switchSchedulers())
            .subscribe(object : Consumer<JSONObject> {
                override fun accept(json: JSONObject) {
                    ld.dismiss()
                    // The server's response becomes the new global user, so screens that read
                    // MyApplication.globalUserBean afterwards see the updated profile before this
                    // form is closed.
                    MyApplication.globalUserBean = json
                    mActivity.onBackPressed()
                }
            }, object : DefaultListErrorConsumer() {
                override fun error(throwable: Throwable) {
                    ld.dismiss()
                }
            })
        addDisposable(disposable)
    }

}

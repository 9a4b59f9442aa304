/*
 * Receives WeChat's callback intents. onCreate and onNewIntent both pass the intent to the IWXAPI,
 * which calls back onReq or onResp on this activity when the intent is WeChat's. A successful auth
 * response has its code posted on RxBus. Every path ends in finish(), so the page never stays on
 * screen.
 */
package com.velvorio.commercialunion.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.luck.picture.lib.rxbus2.RxBus
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.velvorio.commercialunion.api.ConstantValues
import com.velvorio.commercialunion.bean.thirdbean.WXBaseRespBean

/**
 * 微信回调页面: 授权登录成功时把 code 以 WXBaseRespBean 发出 (LoginFragment 接收), 然后关闭
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The API is created before handleIntent runs, because both entry points call handleIntent
        // and it reads this field.
        api = WXAPIFactory.createWXAPI(this, ConstantValues.WX_APP_ID, false)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent() in step with the newest answer when the activity is reused
        // instead of being recreated.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        // An intent that is not WeChat's answer gets no callback, so the page closes here.
        if (!api.handleIntent(intent, this)) {
            finish()
        }
    }

    override fun onReq(req: BaseReq) {
        finish()
    }

    override fun onResp(resp: BaseResp) {
        // Only a SendAuth.Resp with ERR_OK carries a code to pass on. A cancelled or denied auth,
        // or any other response type, only closes the page.
        if (resp is SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            RxBus.getDefault().post(WXBaseRespBean(resp.code))
        }
        finish()
    }
}

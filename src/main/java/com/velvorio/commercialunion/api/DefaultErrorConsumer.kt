/*
 * Turns any request Throwable into user feedback. The message is first tried as a server BaseBean
 * body. A 401 errorcode opens TransparentActivity in a new task so the user can log in again. Any
 * other server error toasts errormsg, and a message that is not JSON is toasted as it stands.
 */
package com.velvorio.commercialunion.api

import com.google.gson.JsonParseException
import com.velvorio.commercialunion.MyApplication
import com.velvorio.commercialunion.activity.TransparentActivity
import com.velvorio.commercialunion.base.BaseBean
import com.velvorio.commercialunion.utils.ToastUtils
import com.velvorio.commercialunion.utils.Utils
import io.reactivex.functions.Consumer

/**
 * 默认的请求错误处理
 */
open class DefaultErrorConsumer : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        // RxUtils.CheckSuccessFunction throws the failed answer's body as the message; network
        // errors carry a plain message that is no JSON.
        val bean = try {
            // Gson returns null for a null message, and a non-JSON message throws
            // JsonParseException; both paths leave bean null.
            MyApplication.globalGson.fromJson(t.message, BaseBean::class.java)
        } catch (e: JsonParseException) {
            null
        }
        when {
            // A null bean means the failure did not come from a server answer, so the raw message
            // is shown.
            bean == null -> ToastUtils.showShort(t.message)
            // 登录已失效, 提示重新登录
            bean.errorcode == 401 -> TransparentActivity.startActivityWithNewTask(Utils.getApp(), bean.errormsg ?: "")
            else -> ToastUtils.showShort(bean.errormsg)
        }
    }
}

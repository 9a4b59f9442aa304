/*
 * Fetches the unread notice counts for the logged-in user and broadcasts them over RxBus as a
 * NotifyCountEvent, so any subscribed screen can update its badges. The push handler calls it
 * whenever a message arrives.
 */
package com.velvorio.commercialunion.api

import android.annotation.SuppressLint
import com.luck.picture.lib.rxbus2.RxBus
import com.velvorio.commercialunion.MyApplication
import com.velvorio.commercialunion.event.NotifyCountEvent
import com.velvorio.commercialunion.utils.RxUtils
import io.reactivex.functions.Consumer
import org.json.JSONArray
import org.json.JSONObject

object NotifyApiUtils {

    /**
     * 刷新未读通知数量, 结果以 NotifyCountEvent 发出; 未登录时不请求
     */
    @SuppressLint("CheckResult")
    fun setNotifyCount() {
        val userId = MyApplication.userId
        if (userId == 0) return
        // Errors go through DefaultErrorConsumer, so a 401 opens the re-login screen. A reply
        // without a data array still posts an event, carrying an empty array.
        Api.instance.getUnreadNumber(userId)
                .compose(RxUtils.switchSchedulers())
                .subscribe(Consumer<JSONObject> {
                    // data is an array of {notify_type_code, unread_count}
                    RxBus.getDefault().post(NotifyCountEvent(it.optJSONArray("data") ?: JSONArray()))
                }, DefaultErrorConsumer())
    }
}

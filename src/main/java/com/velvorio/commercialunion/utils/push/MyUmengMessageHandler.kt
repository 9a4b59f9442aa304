/*
 * Refreshes the unread notice count whenever a push message is handled.
 */
package com.velvorio.commercialunion.utils.push

import android.content.Context
import com.umeng.message.UmengMessageHandler
import com.umeng.message.entity.UMessage
import com.velvorio.commercialunion.api.NotifyApiUtils

/**
 * 收到推送消息(通知或自定义消息)后刷新未读通知数量
 */
class MyUmengMessageHandler : UmengMessageHandler() {

    override fun handleMessage(context: Context, msg: UMessage) {
        // super runs first, so the default handling still happens before the count request.
        super.handleMessage(context, msg)
        NotifyApiUtils.setNotifyCount()
    }
}

/*
 * Opens a notice's detail screen when its push notification is tapped.
 */
package com.velvorio.commercialunion.utils.push

import android.content.Context
import com.umeng.message.UmengNotificationClickHandler
import com.umeng.message.entity.UMessage
import com.velvorio.commercialunion.activity.RoadActivity
import com.velvorio.commercialunion.ui.notify.NotifyDetailFragment

/**
 * 点击通知的推送(自定义行为): 打开该通知的详情, 通知id在 extra 的 notify_id 里
 */
class MyUmengNotificationClickHandler : UmengNotificationClickHandler() {

    override fun dealWithCustomAction(context: Context, msg: UMessage) {
        // A missing or non-numeric notify_id ends the handler without opening anything.
        val notifyId = msg.extra["notify_id"]?.toIntOrNull() ?: return
        // Started as a new task because the given context is not necessarily an Activity.
        RoadActivity.startActivityNewTask(context, NotifyDetailFragment.newInstance(notifyId))
    }
}

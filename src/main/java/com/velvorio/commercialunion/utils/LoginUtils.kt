/*
 * Keeps the signed-in user in MyApplication.globalUserBean and passes log-in and log-out on to
 * push registration and RxBus listeners. loginIn sets that shared bean and loginOut clears it,
 * each alongside the push calls. isToCompleteData inspects the bean, and showToCompleteUserDataDlg
 * offers the profile editor when it is incomplete.
 */
package com.velvorio.commercialunion.utils

import android.content.Context
import android.text.TextUtils
import com.afollestad.materialdialogs.MaterialDialog
import com.luck.picture.lib.rxbus2.RxBus
import com.lzy.okgo.db.CacheManager
import com.velvorio.commercialunion.MyApplication
import com.velvorio.commercialunion.activity.RoadActivity
import com.velvorio.commercialunion.event.LoginEvent
import com.velvorio.commercialunion.event.NotifyCountEvent
import com.velvorio.commercialunion.extension.optString2
import com.velvorio.commercialunion.ui.my.userinfo.UpdateUserInfoFragment
import com.velvorio.commercialunion.utils.push.UmengUtils
import org.json.JSONArray
import org.json.JSONObject

object LoginUtils {

    /**
     * Clears push registration, the stored user and the whole OkGo cache, so the old user's cached
     * responses are dropped.
     * Then posts an empty NotifyCountEvent, so the notice badges and the 通知 dot clear.
     */
    fun loginOut() {
        UmengUtils.delFromUser()
        MyApplication.globalUserBean = null
        CacheManager.getInstance().clear()
        RxBus.getDefault().post(NotifyCountEvent(JSONArray()))
    }


    var isShowed = false
    fun loginIn(userBean: JSONObject) {
        // Stored before the push call and the event, so LoginEvent carries this new bean.
        MyApplication.globalUserBean = userBean
        UmengUtils.addToUser()
        RxBus.getDefault().post(LoginEvent(MyApplication.globalUserBean))
    }


    /**
     * Confirming opens UpdateUserInfoFragment inside RoadActivity, while cancelling only dismisses
     * the dialog.
     */
    fun showToCompleteUserDataDlg(context: Context) {
        MaterialDialog.Builder(context).title("提示").content("你的用户信息还没完善,立即去完善?").positiveText("确定").negativeText("取消")
            .onPositive { dialog, which ->
                dialog.dismiss()
                RoadActivity.startActivity(context, UpdateUserInfoFragment.newInstance())
            }
            .onNegative { dialog, which ->
                dialog.dismiss()
            }.show()
    }


    /**
     * True when nobody is logged in, or when mobile_phone or doc_no reads empty through
     * optString2. For example, a user with a phone but no doc_no still counts as incomplete.
     */
    fun isToCompleteData(): Boolean {
        val userData = MyApplication.globalUserBean
        if (userData == null) {
            return true
        }
        if (TextUtils.isEmpty(userData.optString2("mobile_phone")) || TextUtils.isEmpty(
                userData.optString2("doc_no")
            )
        ) {
            return true
        }
        return false
    }
}

/*
 * Shows a dialog that cannot be dismissed, over a transparent screen, with a message passed in as
 * "errorTitle". Confirming logs the user out, opens the login screen and closes this activity.
 */
package com.velvorio.commercialunion.activity

import android.content.Context
import android.content.Intent
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.base.BaseActivity
import com.velvorio.commercialunion.ui.login.LoginActivity
import com.velvorio.commercialunion.utils.LoginUtils

/**
 * 提示重新登录的透明页面
 *
 */
class TransparentActivity : BaseActivity() {

    private var title: String = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_transparent
    }

    override fun initData() {
        // Filled from the extra that startActivityWithNewTask provides.
        title = intent.getStringExtra("errorTitle")
    }

    override fun initView() {

        // Back presses and outside taps cannot close the dialog, so the confirm button is the only
        // way out.
        val dlg = MaterialDialog.Builder(mActivity)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .customView(R.layout.item_dlg_unlogin, false).build()
        val tvText = dlg.customView?.findViewById<TextView>(R.id.tv_text)
        val tvCancel = dlg.customView?.findViewById<TextView>(R.id.tv_cancel)
        val tvLogin = dlg.customView?.findViewById<TextView>(R.id.tv_login)
        tvLogin?.text = "确定"
        tvText?.text = title


        // The cancel button is hidden, leaving only the confirm button.
        gone(tvCancel!!)
        //点击确定跳转到登录页
        tvLogin?.setOnClickListener {
            dlg.dismiss()
            //退出登录
            LoginUtils.loginOut()
            LoginActivity.startActivity(mActivity, true)
            mActivity.finish()
        }
        dlg.show()
    }

    companion object {
        fun startActivityWithNewTask(context: Context, errorTitle: String) {
            val intent = Intent(context, TransparentActivity::class.java)
            intent.putExtra("errorTitle", errorTitle)
            // NEW_TASK allows this screen to be launched from a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}

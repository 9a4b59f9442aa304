/*
 * Lets the user edit their introduction. The field is prefilled from MyApplication.globalUserBean.
 * On confirm, the text is written under introduction into MyApplication.userJsonObject and sent
 * through Api.updateUser while a loading dialog is shown. On success a tip dialog appears, and
 * only when it is dismissed is the server's returned object stored as globalUserBean and the
 * hosting activity finished. On error the loading dialog is closed and the screen stays open.
 */
package com.velvorio.commercialunion.ui.my.userinfo

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import com.coorchice.library.SuperTextView
import com.velvorio.commercialunion.MyApplication
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.api.Api
import com.velvorio.commercialunion.api.DefaultListErrorConsumer
import com.velvorio.commercialunion.base.BaseFragment
import com.velvorio.commercialunion.extension.optString2
import com.velvorio.commercialunion.utils.RxUtils
import com.velvorio.commercialunion.widget.AlphaImageButton
import com.velvorio.commercialunion.widget.TipLoadDialog
import io.reactivex.functions.Consumer
import org.json.JSONObject

class UpdateRemarkFragment : BaseFragment() {

    companion object {
        /**
         * Takes no parameters and leaves the Bundle empty, because the screen reads the current
         * value from MyApplication instead of from arguments.
         */
        fun newInstance(): UpdateRemarkFragment {
            val fragment = UpdateRemarkFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    override fun initData() {
    }

    override fun initView() {
        requireView().findViewById<AlphaImageButton>(R.id.iv_close).setOnClickListener {
            mActivity.onBackPressed()
        }
        requireView().findViewById<TextView>(R.id.tv_title).text = "修改简介"
        // The non-null assertion makes this screen require a loaded user; a null globalUserBean
        // throws here.
        val jsonObject = MyApplication.globalUserBean!!
        requireView().findViewById<EditText>(R.id.et_remark).setText(jsonObject.optString2("introduction"))
        requireView().findViewById<SuperTextView>(R.id.b_ok).setOnClickListener {
            updateIt()
        }
    }

    private fun updateIt() {
        val editText = requireView().findViewById<EditText>(R.id.et_remark)
        val text = editText.text.toString()
        // No check is made on the text, so an empty field sends an empty introduction.
        val jsonObject = MyApplication.userJsonObject
        jsonObject.put("introduction", text)

        val loadingTipDialog = getLoadingTipDialog("加载中...")
        loadingTipDialog.show()
        val subscribe = Api.instance.updateUser(jsonObject)
            .compose<JSONObject>(RxUtils.switchSchedulers())
            .subscribe(Consumer<JSONObject> { json ->
                loadingTipDialog.dismiss()
                // globalUserBean is replaced only after this dialog closes, so UserInfoFragment,
                // which rereads it in onResume, shows the new introduction on return.
                getSuccessTipDialog("修改成功",1000).setDismissListener(object :TipLoadDialog.DismissListener{
                    override fun onDismissListener() {
                        loadingTipDialog.dismiss()
                        MyApplication.globalUserBean = json
                        mActivity.finish()
                    }
                }).show()
            }, object : DefaultListErrorConsumer() {
                override fun error(throwable: Throwable) {
                    loadingTipDialog.dismiss()
                }
            })
        // Handed to addDisposable so the base fragment tracks the request's subscription.
        addDisposable(subscribe)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_update_remark
    }

}

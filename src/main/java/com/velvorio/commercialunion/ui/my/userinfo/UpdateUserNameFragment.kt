/*
 * Lets the user edit their user_name, following the same flow as the introduction editor. The
 * field is prefilled from MyApplication.globalUserBean. On confirm, the text is written under
 * user_name into MyApplication.userJsonObject and sent through Api.updateUser behind a loading
 * dialog. On success a tip dialog is shown, and its dismissal stores the returned object as
 * globalUserBean and finishes the activity. The remark layout is reused, so the name is edited in
 * the et_remark view.
 */
package com.velvorio.commercialunion.ui.my.userinfo

import android.os.Bundle
import android.widget.EditText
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

class UpdateUserNameFragment : BaseFragment() {

    companion object {
        /**
         * No arguments are passed; the current name is read from MyApplication.
         */
        fun newInstance(): UpdateUserNameFragment {
            val fragment = UpdateUserNameFragment()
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
        // Throws when globalUserBean is null, so a user must already be loaded.
        val jsonObject = MyApplication.globalUserBean!!
        requireView().findViewById<EditText>(R.id.et_remark).setText(jsonObject.optString2("user_name"))
        requireView().findViewById<SuperTextView>(R.id.b_ok).setOnClickListener {
            updateIt()
        }
    }

    private fun updateIt() {
        val editText = requireView().findViewById<EditText>(R.id.et_remark)
        val text = editText.text.toString()
        val jsonObject = MyApplication.userJsonObject
        // Any text, including an empty one, is sent without validation.
        jsonObject.put("user_name", text)

        val loadingTipDialog = getLoadingTipDialog("加载中...")
        loadingTipDialog.show()
        val subscribe = Api.instance.updateUser(jsonObject)
            .compose<JSONObject>(RxUtils.switchSchedulers())
            .subscribe(Consumer<JSONObject> { json ->
                loadingTipDialog.dismiss()
                getSuccessTipDialog("修改成功",1000).setDismissListener(object :TipLoadDialog.DismissListener{
                    override fun onDismissListener() {
                        loadingTipDialog.dismiss()
                        // Stored only when the success dialog is dismissed; the error path leaves
                        // globalUserBean as it was.
                        MyApplication.globalUserBean = json
                        mActivity.finish()
                    }
                }).show()
            }, object : DefaultListErrorConsumer() {
                override fun error(throwable: Throwable) {
                    loadingTipDialog.dismiss()
                }
            })
        addDisposable(subscribe)
    }

    override fun getLayoutId(): Int {
        // Uses the same layout as UpdateRemarkFragment, and unlike that screen sets no title.
        return R.layout.fragment_update_remark
    }

}

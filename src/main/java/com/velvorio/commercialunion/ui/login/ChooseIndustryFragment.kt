/*
 * Lets the user pick one industry tag from a list loaded from the server, with the tag whose code
 * equals the selectId argument already selected. newInstance stores selectId, initData reads it,
 * and initView wires the buttons and calls getData. getData loads the list and passes it to
 * initTag, which builds the adapter and preselects a tag. On confirm, the chosen tag's JSONObject
 * is posted as an IndustryEvent and the host activity finishes.
 */
package com.velvorio.commercialunion.ui.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.luck.picture.lib.rxbus2.RxBus
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.api.Api
import com.velvorio.commercialunion.api.DefaultListErrorConsumer
import com.velvorio.commercialunion.base.BaseFragment
import com.velvorio.commercialunion.event.IndustryEvent
import com.velvorio.commercialunion.extension.optString2
import com.velvorio.commercialunion.utils.JsonUtils
import com.velvorio.commercialunion.utils.RxUtils
import com.velvorio.commercialunion.utils.ToastUtils
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import kotlinx.android.synthetic.main.fragment_choose_tag.*
import org.json.JSONArray
import org.json.JSONObject

class ChooseIndustryFragment : BaseFragment() {

    companion object {
        fun newInstance(selectId: Int): ChooseIndustryFragment {
            return ChooseIndustryFragment().apply {
                val bundle = Bundle()
                bundle.putInt("selectId", selectId)
                arguments = bundle
            }
        }
    }

    /**
     * -1 means nothing is preselected, since it matches no tag unless a code is really -1.
     */
    var selectedId: Int = -1

    override fun initData() {
        // Missing arguments throw NullPointerException; newInstance always sets them.
        arguments?.let {
            selectedId = it.getInt("selectId", -1)
        } ?: throw  NullPointerException()
    }

    override fun initView() {
        iv_close.setOnClickListener {
            mActivity.onBackPressed()
        }
        tv_title.text = "工商行业"
        b_ok.setOnClickListener {
            if (tg_group.selectedList.size == 0) {
                ToastUtils.showShort("请先选择")
            } else {
                // selectedList holds positions; with {3} this becomes "3", then 3, and getItem(3)
                // returns that tag's JSONObject.
                val index = JSONArray(tg_group.selectedList).get(0).toString().toInt()
                val tag = tg_group.adapter.getItem(index) as JSONObject
                RxBus.getDefault().post(
                    IndustryEvent(tag)
                )
                mActivity.finish()
            }
        }
        getData()
    }

    /**
     * Assigned only in initTag after a successful load, so reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var tagAdapter: TagAdapter<JSONObject>

    private fun getData() {
        val dlg = getLoadingTipDialog("加载中...").apply {
            show()
        }
        val disposable = Api.instance.getIndustryTagList()
            .compose(RxUtils.switchSchedulers())
            .subscribe({ json ->
                dlg.dismiss()
                val arr = json.optJSONArray("data")
                val list = JsonUtils.arrToList(arr)
                initTag(list)
            }, object : DefaultListErrorConsumer() {
                // On failure the dialog is dismissed and no tags are shown, so confirming only
                // shows the "select first" toast.
                override fun error(t: Throwable) {
                    dlg.dismiss()
                }
            })
        addDisposable(disposable)
    }

    private fun initTag(dataList: MutableList<JSONObject>) {
        tagAdapter = object : TagAdapter<JSONObject>(dataList) {
            override fun getView(parent: FlowLayout, position: Int, json: JSONObject): View {
                val tag = LayoutInflater.from(mActivity)
                    .inflate(R.layout.item_tag, parent, false) as TextView
                tag.text = json.optString2("description")
                return tag
            }
        }
        tg_group.adapter = tagAdapter
        dataList.forEach {
            // optInt gives 0 when code is missing; with selectedId 5 and code 5 at index 2,
            // position 2 is selected.
            if (it.optInt("code") == selectedId) {
                tagAdapter.setSelectedList(dataList.indexOf(it))
            }
        }
    }


    override fun getLayoutId(): Int {
        return R.layout.fragment_choose_tag
    }

}

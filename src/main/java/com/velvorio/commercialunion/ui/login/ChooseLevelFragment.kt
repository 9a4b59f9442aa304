/*
 * Lets the user pick one member level from a list loaded from the server and shown as tags, then
 * sends the chosen item back over RxBus. newInstance stores the preselected id in the arguments,
 * and initData copies it into selectedId. initView wires the close and confirm buttons and then
 * starts getData. On success, initTag builds the tag adapter and preselects the tag whose level_id
 * matches selectedId. Confirming posts a MemberLevelEvent carrying the selected item's JSONObject
 * and finishes the host activity.
 */
package com.velvorio.commercialunion.ui.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.coorchice.library.SuperTextView
import com.luck.picture.lib.rxbus2.RxBus
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.api.Api
import com.velvorio.commercialunion.api.DefaultListErrorConsumer
import com.velvorio.commercialunion.base.BaseFragment
import com.velvorio.commercialunion.event.MemberLevelEvent
import com.velvorio.commercialunion.extension.optString2
import com.velvorio.commercialunion.utils.JsonUtils
import com.velvorio.commercialunion.utils.RxUtils
import com.velvorio.commercialunion.utils.ToastUtils
import com.velvorio.commercialunion.widget.AlphaImageButton
import com.velvorio.commercialunion.widget.TipLoadDialog
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout
import org.json.JSONArray
import org.json.JSONObject

/**
 * 选择会员等级
 */
class ChooseLevelFragment : BaseFragment() {
    /**
     * A value of -1 means no preselection. initTag compares it with each item's "level_id".
     */
    var selectedId = -1

    companion object {
        fun newInstance(selectId:Int): ChooseLevelFragment {
            val fragment = ChooseLevelFragment()
            val bundle = Bundle()
            bundle.putInt("selectId", selectId)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_choose_tag
    }

    override fun initData() {
        // The fragment must be built through newInstance, because the arguments are dereferenced
        // with !! and would throw if they were absent.
        selectedId = arguments!!.getInt("selectId", -1)
    }
    override fun initView() {
        requireView().findViewById<AlphaImageButton>(R.id.iv_close).setOnClickListener {
            mActivity.onBackPressed()
        }
        requireView().findViewById<TextView>(R.id.tv_title).let {
            it.text = "会员级别"
        }
        requireView().findViewById<SuperTextView>(R.id.b_ok).setOnClickListener {
            val tgGroup = requireView().findViewById<TagFlowLayout>(R.id.tg_group)
            if(tgGroup.selectedList.size==0){
                ToastUtils.showShort("请先选择")
            }else {
                // selectedList holds tag positions, and wrapping it in a JSONArray takes the first
                // one, e.g. a selection of {2} gives "2" and then 2. That position indexes the
                // same list the adapter was built from.
                val posi = JSONArray(tgGroup.selectedList).get(0).toString().toInt()
                // The event carries the whole server JSONObject for the level, not just its id.
                RxBus.getDefault().post(MemberLevelEvent(tgGroup.adapter.getItem(posi) as JSONObject))
                // This finishes the whole hosting activity rather than only removing this
                // fragment.
                mActivity.finish()
            }
        }
        getData()
    }

    private fun getData() {
        val loadingDialog: TipLoadDialog = getLoadingTipDialog("加载中...")
        loadingDialog.show()
        val d = Api.instance.getMemberLevelList()
                .compose(RxUtils.switchSchedulers())
                .subscribe({ jsonObject: JSONObject ->
                    loadingDialog.dismiss()
                    val array = jsonObject.optJSONArray("data")
                    initTag(JsonUtils.arrToList(array))
                }, object : DefaultListErrorConsumer() {
                    // On failure only the loading dialog is closed here, so no adapter is set and
                    // the tag group stays empty.
                    override fun error(throwable: Throwable) {
                        loadingDialog.dismiss()
                    }
                })
        addDisposable(d)
    }

    //设置标签
    lateinit var tagAdapter: TagAdapter<JSONObject>

    private fun initTag(list: List<JSONObject>) {
        // The adapter is assigned only once the data has arrived, so the lateinit field is unset
        // while the request is pending.
        tagAdapter = object : TagAdapter<JSONObject>(list) {
            override fun getView(parent: FlowLayout, position: Int, t: JSONObject): View {
                val v = LayoutInflater.from(mActivity).inflate(R.layout.item_tag, parent, false) as TextView
                v.text = t.optString2("level_name")
                return v
            }
        }
        requireView().findViewById<TagFlowLayout>(R.id.tg_group).adapter = tagAdapter
        for (j in list) {
            // Each item whose level_id equals selectedId is marked, e.g. selectedId 3 with
            // level_id 3 at index 1 preselects tag 1. optInt gives 0 for a missing key, so -1
            // matches only an explicit -1.
            if (j.optInt("level_id") == selectedId) tagAdapter.setSelectedList(*intArrayOf(list.indexOf(j)))
        }
    }

}

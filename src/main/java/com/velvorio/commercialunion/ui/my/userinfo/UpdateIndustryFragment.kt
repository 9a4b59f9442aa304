/*
 * Lets the user pick one industry tag and saves it to the user profile. initData reads selectedId
 * from the "selectId" argument, and initView calls getData, which fetches the tag list and passes
 * it to initTag. initTag fills the TagFlowLayout and pre-selects the tag whose code matches.
 * Confirming takes the first selected tag and passes it to updateIt, which writes its code into
 * the shared MyApplication.userJsonObject and sends the whole object to updateUser. After the
 * success tip closes, the response becomes MyApplication.globalUserBean, an IndustryEvent carrying
 * the tag is posted and the host activity finishes.
 */
package com.velvorio.commercialunion.ui.my.userinfo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.coorchice.library.SuperTextView
import com.luck.picture.lib.rxbus2.RxBus
import com.velvorio.commercialunion.MyApplication
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.api.Api
import com.velvorio.commercialunion.api.DefaultListErrorConsumer
import com.velvorio.commercialunion.base.BaseFragment
import com.velvorio.commercialunion.event.IndustryEvent
import com.velvorio.commercialunion.extension.optString2
import com.velvorio.commercialunion.utils.JsonUtils
import com.velvorio.commercialunion.utils.RxUtils
import com.velvorio.commercialunion.utils.ToastUtils
import com.velvorio.commercialunion.widget.AlphaImageButton
import com.velvorio.commercialunion.widget.TipLoadDialog
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout

import io.reactivex.functions.Consumer

import org.json.JSONArray
import org.json.JSONObject

class UpdateIndustryFragment : BaseFragment() {
    /**
     * -1 is the fallback when there is no "selectId" argument, and initTag pre-selects only a tag
     * whose integer code equals this value.
     */
    var selectedId: Int = -1
    override fun getLayoutId(): Int = R.layout.fragment_choose_tag


    companion object {
        fun newInstance(selectId: Int): UpdateIndustryFragment {
            val fragment = UpdateIndustryFragment()
            val bundle = Bundle()
            bundle.putInt("selectId", selectId)
            fragment.arguments = bundle
            return fragment
        }
    }


    override fun initData() {
        // Throws if the fragment was created without arguments, but newInstance always supplies a
        // Bundle.
        selectedId = arguments!!.getInt("selectId", -1)
    }

    override fun initView() {
        requireView().findViewById<AlphaImageButton>(R.id.iv_close).setOnClickListener {
            mActivity.onBackPressed()
        }
        requireView().findViewById<TextView>(R.id.tv_title).setText("工商行业")
        requireView().findViewById<SuperTextView>(R.id.b_ok).setOnClickListener {
            val tgGroup = requireView().findViewById<TagFlowLayout>(R.id.tg_group)
            // selectedList holds the adapter positions of the selected tags.
            val selectedList = requireView().findViewById<TagFlowLayout>(R.id.tg_group).selectedList
            if (tgGroup.selectedList.size == 0) {
                //如果选中为空
                ToastUtils.showShort("请先选择")

            } else {
                // Takes the first selected position. A selection of {3} becomes the JSON array
                // [3], whose first element "3" parses to 3 and picks adapter item 3. With several
                // selections, only the first in the set's iteration order is used.
                val selectPosition = JSONArray(selectedList).get(0).toString().toInt()
                val tag = requireView().findViewById<TagFlowLayout>(R.id.tg_group).adapter.getItem(selectPosition) as JSONObject

                updateIt(tag)
                //如果选中不为空
            }
        }
        getData()
    }

    private fun updateIt(tag: JSONObject) {
        val userJsonObject = MyApplication.userJsonObject
        // The shared user object is changed before the request is sent, so after a failed update
        // it still holds the new industry code.
        userJsonObject.put("industry", tag.optString2("code"))
        val loadingTipDialog = getLoadingTipDialog("加载中...")
        loadingTipDialog.show()
        val disposable = Api.instance.updateUser(userJsonObject)
            .compose(RxUtils.switchSchedulers())
            .subscribe(object : Consumer<JSONObject> {
                override fun accept(json: JSONObject) {
                    loadingTipDialog.dismiss()
                    // Storing globalUserBean, posting the event and finishing the activity all
                    // wait until the success tip is dismissed, not just until the response
                    // arrives.
                    getSuccessTipDialog("修改成功", 1000).setDismissListener(object : TipLoadDialog.DismissListener{
                        override fun onDismissListener() {
                            loadingTipDialog.dismiss()
                            MyApplication.globalUserBean = json
                            RxBus.getDefault().post(IndustryEvent(tag))
                            mActivity.finish()
                        }
                    }).show()
                }
            }, object : DefaultListErrorConsumer() {
                override fun error(throwable: Throwable) {
                    loadingTipDialog.dismiss()
                }
            })
        addDisposable(disposable)
    }

    private fun getData() {
        val loadingTipDialog = getLoadingTipDialog("加载中...")
        loadingTipDialog.show()
        val disposable = Api.instance.getIndustryTagList()
            .compose(RxUtils.switchSchedulers())
            .subscribe(object : Consumer<JSONObject> {
                override fun accept(json: JSONObject) {
                    loadingTipDialog.dismiss()
                    // The tags come from the response's "data" array, one JSONObject per element
                    // in the order received.
                    val optJSONArray = json.optJSONArray("data")
                    val arrToObjList = JsonUtils.arrToList(optJSONArray)
                    initTag(arrToObjList)
                }
            }, object : DefaultListErrorConsumer() {
                override fun error(throwable: Throwable) {
                    loadingTipDialog.dismiss()
                }
            })
        addDisposable(disposable)
    }

    /**
     * Assigned only once the tag list has loaded, so reading it earlier throws.
     */
    lateinit var tagAdapter: TagAdapter<JSONObject>
    private fun initTag(arrToObjList: MutableList<JSONObject>) {
        tagAdapter = object : TagAdapter<JSONObject>(arrToObjList) {
            override fun getView(parent: FlowLayout, position: Int, t: JSONObject): View {
                // Each tag is a TextView inflated from item_tag and labelled with its
                // "description" field.
                val tv = LayoutInflater.from(mActivity).inflate(R.layout.item_tag,
                    parent, false) as TextView
                tv.setText(t.optString2("description"))
                return tv
            }
        }
        val tagFlowLayout = requireView().findViewById<TagFlowLayout>(R.id.tg_group)
        tagFlowLayout.adapter = tagAdapter
        arrToObjList.forEach {
            // For example, with selectedId 5 and a tag at index 2 whose code is 5, position 2 is
            // pre-selected. optInt gives 0 for a missing or non-numeric code.
            if(it.optInt("code") == selectedId){
                tagAdapter.setSelectedList(arrToObjList.indexOf(it))
            }
        }
    }
}

/*
 * Lets BaseQuickAdapter be fed JSONArray data by turning each array into the list of JSONObject
 * rows the base class holds. Both constructors pass null to super and then assign mData, and the
 * setNewData and addData overloads convert before delegating.
 */
package com.velvorio.commercialunion.base

import android.support.annotation.LayoutRes

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.velvorio.commercialunion.utils.JsonUtils

import org.json.JSONArray
import org.json.JSONObject

abstract class MyBaseQuickAdapter : BaseQuickAdapter<JSONObject, BaseViewHolder> {
    constructor(data: JSONArray?) : super(null) {
        mData = JsonUtils.arrToList(data)
    }

    constructor(@LayoutRes layoutResId: Int, data: JSONArray) : super(layoutResId, null) {
        mData = JsonUtils.arrToList(data)
    }

    fun setNewData(list: JSONArray) {
        super.setNewData(JsonUtils.arrToList(list))
    }

    fun addData(list: JSONArray) {
        super.addData(JsonUtils.arrToList(list))
    }
}

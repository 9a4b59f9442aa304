/*
 * Fills each hot-search row with its rank number and the news title; the rank is computed from the
 * row's position, not read from the item.
 */
package com.velvorio.commercialunion.adapter

import com.chad.library.adapter.base.BaseViewHolder
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.base.MyBaseQuickAdapter
import com.velvorio.commercialunion.extension.optString3
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hot news rows: the rank (1, 2, ...) and news_title.
 */
class HotSearchAdapter(data: JSONArray) : MyBaseQuickAdapter(R.layout.item_hot_search, data) {

    override fun convert(helper: BaseViewHolder, item: JSONObject) {
        // Header rows are subtracted so the first data row shows 1. For example, with one header
        // the first item sits at layout position 1, and 1 - 1 + 1 = 1.
        helper.setText(R.id.tv_hot_index, (helper.layoutPosition - headerLayoutCount + 1).toString())
        helper.setText(R.id.tv_hot_title, item.optString3("news_title"))
    }
}

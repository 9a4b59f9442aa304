/*
 * Binds one news JSON object to an item_news row: title, time, an optional category label and an
 * optional thumbnail. Every view is set in both directions on each bind. Rows are recycled, so a
 * view left untouched would keep the state of whatever row used it before.
 */
package com.velvorio.commercialunion.adapter

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseViewHolder
import com.velvorio.commercialunion.GlideApp
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.base.MyBaseQuickAdapter
import com.velvorio.commercialunion.extension.optString3
import com.velvorio.commercialunion.utils.ImgUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * News rows: news_title, update_time and a news_main_pic thumbnail (hidden when there is none).
 * isShowType is for lists that mix categories (search, collections, history): those rows also
 * show their type_name.
 */
class NewsAdapter(data: JSONArray?, val isShowType: Boolean = false) :
    MyBaseQuickAdapter(R.layout.item_news, data ?: JSONArray()) {

    override fun convert(helper: BaseViewHolder, item: JSONObject) {
        helper.setText(R.id.tv_news_title, item.optString3("news_title"))
        helper.setText(R.id.tv_news_time, item.optString3("update_time"))

        // The text is set even when the label is hidden, so a recycled row never shows a stale
        // type.
        val type = item.optString3("type_name")
        helper.setText(R.id.tv_news_type, type)
        // Shown only when the adapter was built with isShowType and the item has a non-empty
        // type_name. A plain category list passes false and never shows it.
        helper.getView<View>(R.id.tv_news_type).visibility =
            if (isShowType && !TextUtils.isEmpty(type)) View.VISIBLE else View.GONE

        val pic = item.optString3("news_main_pic")
        val iv = helper.getView<ImageView>(R.id.iv_news_img)
        // With no pic the image view collapses (GONE) and Glide is never started. Any other value
        // shows the view and loads the thumbnail.
        iv.visibility = if (TextUtils.isEmpty(pic)) View.GONE else View.VISIBLE
        if (!TextUtils.isEmpty(pic)) {
            // Asks ImgUtils for the 200x150 thumbnail URL, not the full picture. The placeholder
            // shows while loading, and the error image replaces it if the load fails.
            GlideApp.with(iv.context).load(ImgUtils.getThumb(pic, ImgUtils.ImgSize._200x150))
                .centerCrop()
                .placeholder(R.drawable.widget_img_placeholder)
                .error(R.mipmap.icon_img_load_error)
                .into(iv)
        }
    }
}

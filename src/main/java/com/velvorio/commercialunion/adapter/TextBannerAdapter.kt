/*
 * Shows JSON news items in a text banner: each row takes its title and description from the item.
 * A tap goes to a registered listener, or else opens the news detail screen for the item's id.
 */
package com.velvorio.commercialunion.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.activity.RoadActivity
import com.velvorio.commercialunion.extension.optString2
import com.velvorio.commercialunion.ui.news.NewsDetailFragment
import com.velvorio.commercialunion.utils.JsonUtils
import com.velvorio.commercialunion.widget.textbanner.adapter.BaseAdapter
import org.json.JSONArray
import org.json.JSONObject

/**
 * The base class is given null for its data; the list is filled in the init block from the
 * JSONArray argument instead.
 */
class TextBannerAdapter(context: Context?, data: JSONArray?) : BaseAdapter<JSONObject>(context, null) {

    var mListener: OnBannerItemClickListener?

    interface OnBannerItemClickListener {
        fun onItemClick(position: Int)
    }

    init {
        mListener = null
        mData = JsonUtils.arrToList(data)
    }

    override fun onBindViewData(convertView: View, position: Int) {
        val item = getItem(position)
        val tvTitle = convertView.findViewById<TextView>(R.id.tv_tip_title)
        val tvContent = convertView.findViewById<TextView>(R.id.tv_tip_content)
        tvTitle.text = item.optString2("news_title")
        tvContent.text = item.optString2("news_des")

        convertView.setOnClickListener {
            // A listener that a caller registered takes the click instead of the detail screen.
            if (mListener != null) {
                mListener!!.onItemClick(position)
                return@setOnClickListener
            }
            val context = convertView.context
            // optInt yields 0 when "id" is absent or not a number, so such an item opens the
            // detail screen for id 0.
            RoadActivity.startActivity(context, NewsDetailFragment.newInstance(item.optInt("id")))
        }
    }

    override fun onCreateView(parent: ViewGroup): View {
        // With attachToRoot false the row is returned unattached, and parent only supplies its
        // layout parameters.
        return mInflater.inflate(R.layout.item_news_text_banner_header, parent, false)
    }

    fun setOnBannerItemClickListener(listener: OnBannerItemClickListener) {
        mListener = listener
    }
}

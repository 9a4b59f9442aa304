/*
 * Renders a notice list that mixes two row kinds from one JSONArray: section headers, marked by an
 * isHeader flag, and notices. getDefItemViewType picks the kind per position.
 * onCreateDefViewHolder inflates the matching layout, and convert branches on the holder's view
 * type. The three must agree on TYPE_HEADER, or a header would be bound into a notice layout.
 */
package com.velvorio.commercialunion.adapter

import android.view.View
import android.view.ViewGroup
import com.chad.library.adapter.base.BaseViewHolder
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.base.MyBaseQuickAdapter
import com.velvorio.commercialunion.extension.optString3
import org.json.JSONArray
import org.json.JSONObject

/**
 * Notice rows (title, active_time, a dot while unread: read_id 0) and section header rows
 * ({"isHeader": true, "title": ...}, view type 0x101 like NotifyListBean.Notify). isImportant is
 * for the important list, whose notices have all been read, so it shows no dot.
 */
class NotifyAdapter(data: JSONArray?, val isImportant: Boolean = false) :
    MyBaseQuickAdapter(R.layout.item_notify, data ?: JSONArray()) {

    override fun getDefItemViewType(position: Int): Int {
        // Items without isHeader, and a null item, fall through to the default type, so only an
        // explicit true makes a header.
        return if (getItem(position)?.optBoolean("isHeader") == true) TYPE_HEADER else super.getDefItemViewType(position)
    }

    override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // Headers get their own layout. Every other type uses item_notify passed to the
        // constructor.
        if (viewType == TYPE_HEADER) return createBaseViewHolder(parent, R.layout.item_notify_header)
        return super.onCreateDefViewHolder(parent, viewType)
    }

    override fun convert(helper: BaseViewHolder, item: JSONObject) {
        // Header rows fill only tv_notify_header and return before any notice view is looked up.
        if (helper.itemViewType == TYPE_HEADER) {
            helper.setText(R.id.tv_notify_header, item.optString3("title"))
            return
        }
        // optInt gives 0 when read_id is missing, so a missing id counts as unread. For example,
        // read_id 0 shows the dot and read_id 7 does not. In the important list the dot is always
        // off.
        val unread = !isImportant && item.optInt("read_id") <= 0
        helper.setText(R.id.tv_notify_title, item.optString3("title"))
        helper.setText(R.id.tv_notify_time, item.optString3("active_time"))
        // INVISIBLE rather than GONE keeps the dot's space, so read and unread titles line up.
        helper.getView<View>(R.id.v_notify_unread).visibility = if (unread) View.VISIBLE else View.INVISIBLE
    }

    companion object {
        /**
         * Returned by getDefItemViewType for header rows, and checked again in
         * onCreateDefViewHolder and convert.
         */
        const val TYPE_HEADER = 0x101
    }
}

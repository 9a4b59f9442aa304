/*
 * Copies a JSONArray into a mutable list of JSONObjects, returning an empty list for null.
 */
package com.velvorio.commercialunion.utils

import org.json.JSONArray
import org.json.JSONObject

object JsonUtils {

    fun arrToList(list: JSONArray?): MutableList<JSONObject> {
        val mutableList = mutableListOf<JSONObject>()
        if (list == null) return mutableList
        (0 until list.length()).mapTo(mutableList) { list[it] as JSONObject }
        return mutableList
    }
}

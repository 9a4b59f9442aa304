/*
 * Reads JSON strings, mapping the text "null" in any letter case to null or an empty string.
 */
package com.velvorio.commercialunion.extension

import org.json.JSONObject

fun JSONObject.optString2(name: String): String? {
    val string = optString(name)
    return if (string.equals("null", true)) null else string
}

fun JSONObject.optString3(name: String): String {
    val string = optString(name)
    return if (string.equals("null", true)) "" else string
}

/*
 * Wraps one SharedPreferences file with string and boolean accessors. Writes use apply, so they
 * return at once and are written to disk in the background.
 */
package com.velvorio.commercialunion.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences 读写
 */
class SPUtils private constructor(private val sp: SharedPreferences) {

    fun put(key: String, value: String) {
        sp.edit().putString(key, value).apply()
    }

    fun put(key: String, value: Boolean) {
        sp.edit().putBoolean(key, value).apply()
    }

    /**
     * 没有值时返回 ""
     */
    fun getString(key: String): String = sp.getString(key, "") ?: ""

    /**
     * The caller supplies the fallback for a key that was never written.
     */
    fun getBoolean(key: String, defaultValue: Boolean): Boolean = sp.getBoolean(key, defaultValue)

    companion object {
        // Builds a new wrapper on every call. Android returns the same SharedPreferences for the
        // same name, so separate wrappers still see each other's writes.
        fun getInstance(spName: String = "spUtils"): SPUtils =
                SPUtils(Utils.getApp().getSharedPreferences(spName, Context.MODE_PRIVATE))
    }
}

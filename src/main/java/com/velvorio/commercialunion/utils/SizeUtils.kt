/*
 * Converts dp to pixels using the system display density.
 */
package com.velvorio.commercialunion.utils

import android.content.res.Resources

object SizeUtils {

    fun dp2px(dpValue: Float): Int {
        val scale = Resources.getSystem().displayMetrics.density
        // Adding 0.5 rounds to nearest. For example, 10.5dp at density 3 is 31.5, which becomes
        // 32px.
        return (dpValue * scale + 0.5f).toInt()
    }
}

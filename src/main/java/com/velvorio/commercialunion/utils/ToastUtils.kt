/*
 * Shows a short toast from the application context, so no Activity is needed.
 */
package com.velvorio.commercialunion.utils

import android.widget.Toast

object ToastUtils {

    fun showShort(text: CharSequence?) {
        Toast.makeText(Utils.getApp(), text, Toast.LENGTH_SHORT).show()
    }
}

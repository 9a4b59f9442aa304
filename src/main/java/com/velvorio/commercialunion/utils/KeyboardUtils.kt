/*
 * Detects and hides the soft keyboard for an activity by reading the visible window frame and
 * asking the InputMethodManager.
 */
package com.velvorio.commercialunion.utils

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.inputmethod.InputMethodManager

object KeyboardUtils {

    /**
     * 软键盘是否显示: 窗口可见区域底部比根布局底部高出 200dp 以上
     */
    fun isSoftInputVisible(activity: Activity): Boolean {
        val decorView = activity.window.decorView
        val rect = Rect()
        decorView.getWindowVisibleDisplayFrame(rect)
        // At density 3 the threshold is 600px. A root 2400px tall with a visible bottom of 1500
        // leaves 900px covered, so this returns true.
        return decorView.rootView.height - rect.bottom > SizeUtils.dp2px(200f)
    }

    fun hideSoftInput(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // With nothing focused, the decor view's token is used, so the call still closes the
        // window's keyboard.
        val view = activity.currentFocus ?: activity.window.decorView
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}

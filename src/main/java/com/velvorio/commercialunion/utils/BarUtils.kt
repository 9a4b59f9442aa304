/*
 * Makes the status bar transparent-style or coloured, with content drawn underneath it, and
 * switches its icons between dark and light. Because content extends under the bar, views that
 * must stay below it call addMarginTopEqualStatusBarHeight. The margin is read from the system
 * dimen status_bar_height.
 */
package com.velvorio.commercialunion.utils

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

/**
 * 状态栏: 内容延伸到状态栏下面, 需要的布局用 addMarginTopEqualStatusBarHeight 让出状态栏高度
 */
object BarUtils {

    fun setStatusBarColor(activity: Activity, color: Int) {
        val window = activity.window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later the window draws its own bar background. Layout flags let the
            // content extend under the bar, and the colour is then applied. Below Lollipop the
            // colour argument is ignored and the bar is only made translucent.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            window.statusBarColor = color
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    /**
     * 浅色模式: 状态栏文字图标为深色 (6.0 以上)
     */
    fun setStatusBarLightMode(activity: Activity, isLightMode: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = activity.window.decorView
            decorView.systemUiVisibility = if (isLightMode) {
                decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                // Clears only the light-bar bit and keeps every other visibility flag. Below API
                // 23 the call does nothing.
                decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }
    }

    fun addMarginTopEqualStatusBarHeight(view: View) {
        // The view's parent must give it MarginLayoutParams, or this cast throws.
        val params = view.layoutParams as ViewGroup.MarginLayoutParams
        // Adds to the existing margin rather than replacing it. A 16px margin with a 72px bar
        // becomes 88px, and calling this twice adds the bar height twice.
        params.topMargin += getStatusBarHeight()
        view.layoutParams = params
    }

    private fun getStatusBarHeight(): Int {
        val resources = Utils.getApp().resources
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        // Returns 0 when the system has no such dimen, leaving the margin unchanged.
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }
}

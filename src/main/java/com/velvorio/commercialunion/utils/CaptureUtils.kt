/*
 * Renders a view into a new ARGB_8888 bitmap, measuring and laying it out first if it has no size
 * yet.
 */
package com.velvorio.commercialunion.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

object CaptureUtils {

    /**
     * 把 View 画成 Bitmap; 还没有布局过的 View 先按内容大小测量布局
     */
    fun convertViewToBitmap(view: View): Bitmap {
        // UNSPECIFIED lets a view that was never laid out take its content size. If either
        // dimension is still 0, createBitmap throws.
        if (view.width <= 0 || view.height <= 0) {
            val spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            view.measure(spec, spec)
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }
}

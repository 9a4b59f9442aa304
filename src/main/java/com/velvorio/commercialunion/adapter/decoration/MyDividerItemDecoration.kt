/*
 * Draws a 1dp divider under RecyclerView rows: getItemOffsets reserves that height below each
 * item, and onDraw paints a rectangle into the reserved gap across the list width inside its
 * horizontal padding.
 */
package com.velvorio.commercialunion.adapter.decoration

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.utils.SizeUtils

class MyDividerItemDecoration : RecyclerView.ItemDecoration {

    private var dividerPaint: Paint = Paint()
    private var dividerHeight: Int = 0

    constructor(context: Context) {
        dividerPaint.color = context.getResources().getColor(R.color.divider_normal)
        dividerHeight = SizeUtils.dp2px(1.0f)
    }

    /**
     * color goes straight to the paint, so it must be a resolved color value, not a resource id.
     */
    constructor(context: Context, color: Int) {
        dividerPaint.color = color
        dividerHeight = SizeUtils.dp2px(1.0f)
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        // Every item gets this offset, the last one included, so a blank strip of dividerHeight
        // stays under the last row where onDraw paints nothing.
        outRect.bottom = dividerHeight
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {

        val childCount = parent.childCount
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight

        // No divider is drawn below the last child
        for (i in 0 until childCount - 1) {
            val child = parent.getChildAt(i)
            // For a child whose bottom is at 300 px and a dividerHeight of 3 px, the rectangle
            // spans y 300 to 303.
            var top = child.bottom.toFloat()
            val bottom = (child.bottom + dividerHeight).toFloat()
            c.drawRect(left.toFloat(), top, right.toFloat(), bottom, dividerPaint)
        }
    }
}

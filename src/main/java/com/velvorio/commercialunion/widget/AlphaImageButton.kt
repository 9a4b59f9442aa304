/*
 * Dims the button to half alpha while pressed.
 */
package com.velvorio.commercialunion.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageButton

/**
 * An ImageButton drawn at half alpha while it is pressed.
 */
class AlphaImageButton(context: Context, attrs: AttributeSet?) : ImageButton(context, attrs) {

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        // Both branches set alpha, so releasing always restores full opacity.
        alpha = if (pressed) 0.5f else 1f
    }
}

// Replaces the SuperTextView library (not served) for this project: a TextView that draws a
// rounded 1dp stroke in its stroke colour (none while the colour is 0). No custom XML attributes;
// the layouts give it android: attributes only (a fill comes from android:background).
package com.coorchice.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

public class SuperTextView extends TextView {
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int strokeColor;

    public SuperTextView(Context context) {
        this(context, null);
    }

    public SuperTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (strokeColor == 0) return;
        // The stroke width stays at 1dp and the corner radius at 4dp here; the SuperTextView
        // library lets callers set both, through setStrokeWidth and setCorner.
        float half = strokePaint.getStrokeWidth() / 2, corner = 4 * getResources().getDisplayMetrics().density;
        rect.set(getScrollX() + half, getScrollY() + half, getScrollX() + getWidth() - half, getScrollY() + getHeight() - half);
        strokePaint.setColor(strokeColor);
        canvas.drawRoundRect(rect, corner, corner, strokePaint);
    }
}

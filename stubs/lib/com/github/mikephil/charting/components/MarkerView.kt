// Stand-in for MPAndroidChart (not served by any registry): only what the app calls.
// The marker is a layout that the chart draws beside the highlighted point.
package com.github.mikephil.charting.components

import android.content.Context
import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF

open class MarkerView(context: Context, layoutResource: Int) : RelativeLayout(context) {
    init {
        LayoutInflater.from(context).inflate(layoutResource, this, true)
    }

    open fun refreshContent(e: Entry?, highlight: Highlight?) {
        measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        layout(0, 0, measuredWidth, measuredHeight)
    }

    open fun getOffset(): MPPointF = MPPointF(0f, 0f)

    fun draw(canvas: Canvas, posX: Float, posY: Float) {
        val offset = getOffset()
        canvas.save()
        canvas.translate(posX + offset.x, posY + offset.y)
        draw(canvas)
        canvas.restore()
    }
}

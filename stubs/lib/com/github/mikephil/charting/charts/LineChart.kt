// Stand-in for MPAndroidChart (not served by any registry): only what the app calls.
// A plain line of the first data set; a tap highlights the nearest entry and hands it to the marker.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.highlight.Highlight
import kotlin.math.roundToInt

class LineChart(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var data: LineData? = null
        set(value) { field = value; highlighted = null; invalidate() }
    var marker: MarkerView? = null
    private var highlighted: Entry? = null
    private val paint = Paint().apply { color = Color.WHITE; strokeWidth = 4f }

    private fun highlightValue(x: Float, dataSetIndex: Int) {
        val entry = data?.dataSet?.entries?.firstOrNull { it.x == x } ?: return
        highlighted = entry
        marker?.refreshContent(entry, Highlight(entry.x, entry.y, dataSetIndex))
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val entries = data?.dataSet?.entries ?: return false
        if (event.action == MotionEvent.ACTION_UP && entries.isNotEmpty() && width > 0) {
            // The tap's share of the view width picks the entry index. With unevenly spaced x
            // values this can choose a different entry than MPAndroidChart, which highlights the
            // entry closest to the touch.
            val index = (event.x / width * (entries.size - 1)).roundToInt().coerceIn(0, entries.size - 1)
            highlightValue(entries[index].x, 0)
            performClick()
        }
        return true
    }

    private fun position(entry: Entry, entries: List<Entry>): Pair<Float, Float> {
        val minX = entries.minOf { it.x }; val spanX = (entries.maxOf { it.x } - minX).coerceAtLeast(1f)
        val minY = entries.minOf { it.y }; val spanY = (entries.maxOf { it.y } - minY).coerceAtLeast(1f)
        return Pair((entry.x - minX) / spanX * width, height - (entry.y - minY) / spanY * height)
    }

    override fun onDraw(canvas: Canvas) {
        val entries = data?.dataSet?.entries ?: return
        for (i in 1 until entries.size) {
            val (x0, y0) = position(entries[i - 1], entries)
            val (x1, y1) = position(entries[i], entries)
            canvas.drawLine(x0, y0, x1, y1, paint)
        }
        val entry = highlighted ?: return
        val (x, y) = position(entry, entries)
        marker?.draw(canvas, x, y)
    }
}

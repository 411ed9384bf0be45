/*
 * Marker for MPAndroidChart that shows how long ago the highlighted entry was, followed by its
 * value. For a CandleEntry the value is the high; for any other entry it is y. The entry's data is
 * read as a "yyyy-MM-dd HH:mm:ss" string. The current time is built in that same format from a
 * GMT+02:00 clock. Both strings are then parsed in the device's default zone, so entry stamps are
 * compared as GMT+2 wall-clock times.
 */
package com.caldenex.History

import android.content.Context
import android.text.format.DateUtils
import android.widget.TextView

import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.CandleEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF
import com.caldenex.R

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class MyMarkerView(context: Context, layoutResource: Int) : MarkerView(context, layoutResource) {
    private val tvContent: TextView

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    override fun refreshContent(e: Entry?, highlight: Highlight?) {
        if (e is CandleEntry) {
            tvContent.setText(
                DateUtils.getRelativeTimeSpanString(
                    getDateInMillis(e.data.toString()),
                    getDateInMillis(getTimeNow()),
                    DateUtils.MINUTE_IN_MILLIS
                )
                    .toString() + " " + e.high
            )
        } else {
            tvContent.setText(
                DateUtils.getRelativeTimeSpanString(
                    getDateInMillis(e!!.data.toString()),
                    getDateInMillis(getTimeNow()),
                    DateUtils.MINUTE_IN_MILLIS
                )
                    .toString() + " " + e.y
            )
        }
        super.refreshContent(e, highlight)
    }

    override fun getOffset(): MPPointF {
        // Shifting by half the width and the full height centres the marker horizontally and
        // places it directly above the highlighted point.
        return MPPointF(-(width / 2).toFloat(), -height.toFloat())
    }

    init {
        tvContent = findViewById(R.id.tvContent)
    }
    /**
     * Any text that does not parse, including "null" from absent data, returns 0. That is the
     * epoch, so the relative span then reads as very long ago.
     */
    fun getDateInMillis(srcDate: String): Long {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        var date: Date? = null
        try {
            date = sdf.parse(srcDate)
            return date.getTime()
        } catch (e: ParseException) {
            e.printStackTrace()

        }
        return 0
    }

    fun getTimeNow(): String {
        // For example, at 10:00 UTC this yields "...12:00:00", which getDateInMillis then parses
        // as 12:00 in the device zone.
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+02:00"))
        val YEAR = String.format("%02d", calendar[Calendar.YEAR])
        // Calendar months start at 0, so adding 1 makes January "01".
        val MONTH = String.format("%02d", calendar[Calendar.MONTH] + 1)
        val DAY_OF_MONTH = String.format("%02d", calendar[Calendar.DAY_OF_MONTH])
        val HOUR_OF_DAY = String.format("%02d", calendar[Calendar.HOUR_OF_DAY])
        val MINUTE = String.format("%02d", calendar[Calendar.MINUTE])
        val SECOND = String.format("%02d", calendar[Calendar.SECOND])
        return "$YEAR-$MONTH-$DAY_OF_MONTH $HOUR_OF_DAY:$MINUTE:$SECOND"
    }

}

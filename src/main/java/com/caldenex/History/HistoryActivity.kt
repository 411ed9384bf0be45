/*
 * Charts one currency's buy prices in the order the server lists them. onCreate wires the back
 * button, puts a MyMarkerView on the chart and passes the "id" extra to getHistory. getHistory
 * sends an uncached GET and, on success, turns each point of the response's "data" array into one
 * chart entry. attachBaseContext applies the saved language before any of this runs.
 */
package com.caldenex.History

import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.caldenex.Lc
import com.caldenex.MyContextWrapper
import com.caldenex.R
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet

/**
 * Charts the buy price history of the currency whose price id comes in the "id" extra.
 */
class HistoryActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        findViewById<ImageView>(R.id.back).setOnClickListener { onBackPressed() }

        val chart = findViewById<LineChart>(R.id.chart)
        chart.marker = MyMarkerView(this, R.layout.marker_view)
        // The "!!" throws if the activity was started without an "id" extra.
        getHistory(chart, intent.getStringExtra("id")!!)
    }

    private fun getHistory(chart: LineChart, currencyId: String) {
        val queue = Lc.queue(this)
        // The address is Lc.url followed by "api/history-" and the id, so id "5" requests
        // "api/history-5".
        val request = JsonObjectRequest(Request.Method.GET, Lc.url + "api/history-" + currencyId, null,
            Response.Listener { response ->
                val array = response.getJSONArray("data")
                val entries = ArrayList<Entry>()
                // The x value is the array index, so points sit evenly spaced whatever time lies
                // between them.
                for (i in 0 until array.length()) {
                    // Commas are stripped and the text trimmed before parsing, so a "buy" of
                    // "89,500" becomes 89500f; text that still isn't a number makes toFloat throw
                    // inside the listener.
                    val point = array.getJSONObject(i)
                    // The point's time is the entry's data, so the marker can tell how long ago it was.
                    entries.add(Entry(i.toFloat(), point.getString("buy").replace(",", "").trim().toFloat(),
                        point.getString("created_at")))
                }
                // On an error only the stack trace is printed, so the chart keeps no data.
                chart.data = LineData(LineDataSet(entries, currencyId))
            },
            Response.ErrorListener { error ->
                error.printStackTrace()
            })
        // Caching is off so that each opening fetches the current history.
        request.setShouldCache(false)
        queue.add(request)
    }

    /**
     * This runs before onCreate, so the layout already inflates in the chosen language.
     */
    override fun attachBaseContext(newBase: Context) {
        // The language comes from the "lebanon" preferences and is "ar" when none is saved.
        val language = newBase.getSharedPreferences("lebanon", Context.MODE_PRIVATE).getString("language", "ar")!!
        super.attachBaseContext(MyContextWrapper.wrap(newBase, language))
    }
}

// Stand-in for MPAndroidChart (not served by any registry): only what the app calls.
package com.github.mikephil.charting.data

class LineDataSet(val entries: List<Entry>, val label: String)

class LineData(val dataSet: LineDataSet)

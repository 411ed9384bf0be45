// Stand-in for MPAndroidChart (not served by any registry): only what the app calls.
package com.github.mikephil.charting.data

class CandleEntry(x: Float, val high: Float, data: Any?) : Entry(x, high, data)

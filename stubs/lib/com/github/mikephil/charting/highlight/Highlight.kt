// Stand-in for MPAndroidChart (not served by any registry): only what the app calls.
package com.github.mikephil.charting.highlight

class Highlight(val x: Float, val y: Float, val dataSetIndex: Int)

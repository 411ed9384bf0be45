// Stand-in for MPAndroidChart (not served by any registry): only what the app calls.
package com.github.mikephil.charting.utils

class MPPointF(val x: Float, val y: Float)

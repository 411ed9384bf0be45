// Stand-in for MPAndroidChart (not served by any registry): only what the app calls.
package com.github.mikephil.charting.data

open class Entry(var x: Float, var y: Float, var data: Any?)

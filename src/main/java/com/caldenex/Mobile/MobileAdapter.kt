package com.caldenex.Mobile

import android.widget.ImageView

/**
 * MobileActivity writes the picked image here when a result arrives with request code 12315.
 */
var mImg: ImageView? = null

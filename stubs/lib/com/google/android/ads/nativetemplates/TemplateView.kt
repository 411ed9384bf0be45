// Stand-in for Google's native-ad templates (not served by any registry): a plain frame that shows
// the loaded native ad's headline on the chosen background. Ads never load here.
package com.google.android.ads.nativetemplates

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.formats.UnifiedNativeAd

class TemplateView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val headline = TextView(context).also { addView(it) }

    fun setStyles(styles: NativeTemplateStyle) {
        background = styles.colors["mainBackground"] as ColorDrawable?
        (styles.colors["primaryText"] as Int?)?.let { headline.setTextColor(it) }
    }

    fun setNativeAd(nativeAd: UnifiedNativeAd) {
        headline.text = nativeAd.headline
    }
}

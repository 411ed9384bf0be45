// Stand-in for Google's native-ad templates (not served by any registry): holds the colours the
// app picks for its native-ad template.
package com.google.android.ads.nativetemplates

import android.graphics.drawable.ColorDrawable

/**
 * Google's template gives each colour its own getter; this stub only keeps them in one map keyed
 * by name.
 */
class NativeTemplateStyle private constructor(val colors: Map<String, Any>) {

    class Builder {
        private val colors = HashMap<String, Any>()

        fun withMainBackgroundColor(drawable: ColorDrawable) = apply { colors["mainBackground"] = drawable }
        fun withPrimaryTextTypefaceColor(color: Int) = apply { colors["primaryText"] = color }
        fun withPrimaryTextBackgroundColor(drawable: ColorDrawable) = apply { colors["primaryTextBackground"] = drawable }
        fun withSecondaryTextTypefaceColor(color: Int) = apply { colors["secondaryText"] = color }
        fun withSecondaryTextBackgroundColor(drawable: ColorDrawable) = apply { colors["secondaryTextBackground"] = drawable }
        fun withCallToActionTypefaceColor(color: Int) = apply { colors["callToActionText"] = color }
        fun withCallToActionBackgroundColor(drawable: ColorDrawable) = apply { colors["callToActionBackground"] = drawable }
        fun build() = NativeTemplateStyle(colors)
    }
}

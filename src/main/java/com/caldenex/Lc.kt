/*
 * Shared helpers used across screens: an admin flag read from preferences, the backend base URL,
 * one lazily created Volley queue, and loading of a styled native ad into a template view. The
 * "lebanon" preferences file read here is the same one CountryActivity writes the language to.
 */
package com.caldenex

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.UnifiedNativeAd

object Lc {
    /**
     * Returns the "youare" flag from the shared preferences, or false when it was never stored.
     */
    fun isAdamin(context: Context): Boolean {
        return context.getSharedPreferences("lebanon", Context.MODE_PRIVATE).getBoolean("youare", false)
    }

    /**
     * Ends with a slash because callers append relative paths such as "api/dollar". The
     * "caldenex.url" system property points the app at another backend.
     */
    val url: String
        get() = System.getProperty("caldenex.url", "https://exchange-rates.example/")

    /**
     * Stays null until the first queue call creates it, and is then reused for the life of the
     * process.
     */
    private var queue: RequestQueue? = null

    /**
     * The app's one request queue, made on first use, so its dispatcher threads are started once
     * and not again for every request.
     */
    fun queue(context: Context): RequestQueue {
        // The application context is used so the long-lived queue holds no reference to the
        // activity that first asked for it.
        if (queue == null) queue = Volley.newRequestQueue(context.applicationContext)
        return queue!!
    }

    /**
     * Requests a native ad with the unit id from the "express" string resource and, when one
     * arrives, styles the template with a dark background, white primary text, transparent text
     * backgrounds and a red call-to-action. No failure listener is set, so the template stays
     * unfilled when no ad loads.
     */
    fun loadAdTemplate(activity: Activity, template: TemplateView) {
        val adLoader = AdLoader.Builder(
            activity,
            activity.getString(R.string.express)
        ).forUnifiedNativeAd { unifiedNativeAd ->
            val styles =
                NativeTemplateStyle.Builder().withMainBackgroundColor(
                    ColorDrawable(
                        Color.parseColor("#080C29")
                    )
                ).withPrimaryTextTypefaceColor(
                    Color.WHITE
                ).withSecondaryTextBackgroundColor(
                    ColorDrawable(
                        Color.TRANSPARENT
                    )
                ).withPrimaryTextBackgroundColor(
                    ColorDrawable(
                        Color.TRANSPARENT
                    )
                ).withCallToActionBackgroundColor(
                    ColorDrawable(
                        Color.parseColor("#EC3E3D")
                    )
                ).build()
            // Styles are applied before the ad is set, so the ad renders with them from the start.
            template.setStyles(styles)

            template.setNativeAd(unifiedNativeAd)
        }.build()
        // Loading is asynchronous; this returns at once and the callback above fills the template
        // later.
        adLoader.loadAd(AdRequest.Builder().build())
    }
}

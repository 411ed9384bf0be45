package com.caldenex

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import java.util.Locale

class MyContextWrapper(base: Context) : ContextWrapper(base) {
    companion object {
        /**
         * Returns the context with the given language ("ar", "en") as its locale, so resources
         * load in that language.
         */
        fun wrap(context: Context, language: String): ContextWrapper {
            val config = Configuration(context.resources.configuration)
            config.setLocale(Locale(language))
            return MyContextWrapper(context.createConfigurationContext(config))
        }
    }
}

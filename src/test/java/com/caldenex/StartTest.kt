package com.caldenex

import android.content.Context
import device.Phone
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Phone.boot()
    }

    @After
    fun tearDown() {
        Phone.backend.stop()
    }

    @Test
    fun splashMovesOnToTheMainScreenWithALanguageSaved() {
        app.getSharedPreferences("lebanon", Context.MODE_PRIVATE).edit().putString("language", "en").commit()
        Phone.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        assertTrue(Phone.runUntil(10000) { Phone.screen is MainActivity })
    }

    @Test
    fun firstStartGoesOnToTheLanguageChoice() {
        Phone.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        assertTrue(Phone.runUntil(10000) { Phone.screen is CountryActivity })
    }
}

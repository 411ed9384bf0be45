package com.caldenex

import com.caldenex.Db.DbHelper
import device.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {

    private fun launcher() = Phone.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    @Test
    fun splashShowsTheSavedLanguageAndMovesOnToTheMainScreen() {
        save("en")
        assertEquals(R.drawable.sp_english, imageOf(launcher().findViewById(R.id.splashImg)))
        waitFor { Phone.screen is MainActivity }
    }

    @Test
    fun firstStartShowsTheArabicSplashThenTheLanguageChoice() {
        assertEquals(R.drawable.splash, imageOf(launcher().findViewById(R.id.splashImg)))
        waitFor { Phone.screen is CountryActivity }
    }

    @Test
    fun languageChoiceStoresTheRatesAndOpensTheMainScreenInThatLanguage() {
        val country = open(CountryActivity::class.java)
        val arabic = country.findViewById<Check>(R.id.arabic)
        val english = country.findViewById<Check>(R.id.english)
        assertTrue(arabic.isChecked && !english.isChecked)
        waitFor { DbHelper(app).getPriceByTypeOnly("5")!!.size == 10 }
        tap(english)
        assertFalse(arabic.isChecked)
        tap(arabic)
        assertFalse(english.isChecked)
        tap(english)
        tap(country.findViewById(R.id.nextBtn))
        assertEquals("en", prefs().getString("language", null))
        waitFor { Phone.screen is MainActivity }
        assertEquals("US Dollar", Phone.screen!!.getString(R.string.usd))
        assertEquals("Lebanon", Phone.screen!!.findViewById<ButtonFont>(R.id.btnLep).text.toString())

        val again = open(CountryActivity::class.java)
        assertTrue(again.findViewById<Check>(R.id.english).isChecked)
        tap(again.findViewById(R.id.arabic))
        tap(again.findViewById(R.id.nextBtn))
        waitFor { Phone.screen is MainActivity }
        assertEquals("الدولار الأمريكي", Phone.screen!!.getString(R.string.usd))
        assertEquals("لبنان", Phone.screen!!.findViewById<ButtonFont>(R.id.btnLep).text.toString())
    }
}

/*
 * Checks the app's start path from the launcher activity. The splash picks its image from the
 * saved language, then moves on to the language choice on a first start or to the main screen
 * otherwise. Its interstitial ad callbacks must open the main screen only once, however late they
 * fire. The language screen's two checkboxes act as a pair, and its next button stores the choice
 * and opens the main screen with texts in that language.
 */
package com.caldenex

import android.app.Activity
import com.caldenex.Db.DbHelper
import com.google.android.gms.ads.InterstitialAd
import device.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class StartTest : AppTest() {

    /**
     * Starts whatever activity the manifest marks as the launcher, as tapping the app icon would.
     */
    private fun launcher() = Phone.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    @Test
    fun splashShowsTheSavedLanguageAndMovesOnToTheMainScreen() {
        save("en")
        val splash = launcher()
        assertEquals(R.drawable.sp_english, imageOf(splash.findViewById(R.id.splashImg)))
        waitFor { Phone.screen is MainActivity }
        // An ad that fails only after the wait has opened the main screen opens no second one.
        ad(splash).adListener.onAdFailedToLoad(0)
        Phone.run(100)
        assertEquals(1, Phone.started.count { it.component?.className == MainActivity::class.java.name })
    }

    @Test
    fun closingTheSplashAdOpensTheMainScreenOnce() {
        save("en")
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup()
        // The ad loads and closes while the splash is paused, so the start of the main screen can
        // only happen once the splash resumes, and it must happen exactly once.
        splash.pause()
        ad(splash.get()).adListener.onAdLoaded()
        ad(splash.get()).adListener.onAdClosed()
        splash.resume()
        Phone.run(100)
        assertEquals(1, Phone.started.count { it.component?.className == MainActivity::class.java.name })
    }

    private fun ad(splash: Activity) =
        SplashScreen::class.java.getDeclaredField("mInterstitialAd").apply { isAccessible = true }.get(splash) as InterstitialAd

    @Test
    fun firstStartShowsTheArabicSplashThenTheLanguageChoice() {
        // No language is saved yet, so the Arabic splash image must show.
        assertEquals(R.drawable.splash, imageOf(launcher().findViewById(R.id.splashImg)))
        waitFor { Phone.screen is CountryActivity }
    }

    @Test
    fun languageChoiceStoresTheRatesAndOpensTheMainScreenInThatLanguage() {
        val country = open(CountryActivity::class.java)
        val arabic = country.findViewById<Check>(R.id.arabic)
        val english = country.findViewById<Check>(R.id.english)
        assertTrue(arabic.isChecked && !english.isChecked)
        // Waits until the rates the screen loads are stored as ten rows of type 5.
        waitFor { DbHelper(app).getPriceByTypeOnly("5")!!.size == 10 }
        // Tapping either box unchecks the other, checked here in both directions.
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

        // Reopening the choice must show the saved English as checked, and picking Arabic must
        // switch the resources and labels back.
        val again = open(CountryActivity::class.java)
        assertTrue(again.findViewById<Check>(R.id.english).isChecked)
        tap(again.findViewById(R.id.arabic))
        tap(again.findViewById(R.id.nextBtn))
        waitFor { Phone.screen is MainActivity }
        assertEquals("الدولار الأمريكي", Phone.screen!!.getString(R.string.usd))
        assertEquals("لبنان", Phone.screen!!.findViewById<ButtonFont>(R.id.btnLep).text.toString())
    }
}

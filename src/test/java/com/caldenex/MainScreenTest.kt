/*
 * Drives MainActivity through its tabs, rate card, refresh, history link and dialogs against the
 * backend. Each check looks at the views, at what reached the backend, or at the stored database.
 * main() saves the language and admin flag before launching, because the activity reads them when
 * it attaches. Some tests launch the screen many times to check prompts tied to counts that
 * persist between launches.
 */
package com.caldenex

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.caldenex.Betrol.BetrolActivity
import com.caldenex.Converter.ConverterActivity
import com.caldenex.Db.DbHelper
import com.caldenex.Gold.GoldActivity
import com.caldenex.History.HistoryActivity
import com.caldenex.Mobile.MobileActivity
import com.caldenex.News.NewsActivity
import com.deisy.dei.Db.PriceModel
import com.github.mikephil.charting.charts.LineChart
import device.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf

class MainScreenTest : AppTest() {

    /**
     * English and non-admin unless a test says otherwise.
     */
    private fun main(language: String = "en", admin: Boolean = false): MainActivity {
        save(language, admin)
        return open(MainActivity::class.java)
    }

    @Test
    fun tabsReplaceTheContentAndHighlightTheTappedTab() {
        val main = main()
        // Maps each tab button to the fragment class that must then fill contentView.
        val tabs = mapOf(R.id.btnSy to SyriaFragment::class.java, R.id.btnGold to GoldActivity::class.java,
            R.id.btnNews to NewsActivity::class.java, R.id.btnMobile to MobileActivity::class.java,
            R.id.btnConverter to ConverterActivity::class.java, R.id.btnOil to BetrolActivity::class.java,
            R.id.btnLep to HomeFragment::class.java)
        // mapOf keeps insertion order, so the Lebanon tab is tapped last and the screen ends where
        // it started.
        for ((tab, screen) in tabs) {
            tap(main.findViewById(tab))
            waitFor { screen.isInstance(main.supportFragmentManager.findFragmentById(R.id.contentView)) }
            for (other in tabs.keys) {
                val color = (main.findViewById<View>(other).background as ColorDrawable).color
                // Only the tapped tab has the opaque colour 0xFFEC3E3D; every other tab's
                // background colour must be 0.
                assertEquals(if (other == tab) 0xFFEC3E3D.toInt() else 0, color)
            }
        }
    }

    @Test
    fun lebanonRatesAreFetchedStoredAndDrawn() {
        val main = main()
        // The price and the card's visibility arrive separately, so the wait covers both.
        waitFor { main.text(R.id.buy) == "89,500" && main.findViewById<View>(R.id.lCard).visibility == View.VISIBLE }
        assertEquals("89,700", main.text(R.id.sell))
        assertEquals("سعر صرف الدولار في السوق الموازية", main.text(R.id.pName))
        // The date, time and AM/PM fields keep the spaces the screen writes around them.
        assertEquals(listOf("2026-12-16 ", "01:05 ", " PM"), listOf(main.text(R.id.dateM), main.text(R.id.timeM), main.text(R.id.pmM)))
        // state_up on the refresh icon is the image for the fetched row's state.
        assertEquals(R.drawable.state_up, imageOf(main.findViewById(R.id.refresh)))
        assertEquals(listOf("89,000", "89,500", "89,300", "89,400"),
            listOf(R.id.homePrice, R.id.bank, R.id.out, R.id.srafeen).map { main.text(it) })
        // Five Lebanon rows of type "5" in the database show the response was stored as well as
        // drawn.
        assertEquals(5, DbHelper(app).getPriceByType("5", "lebanon")!!.size)
        assertEquals("صرافة الأمانة", main.text(R.id.lTitle))

        tap(main.findViewById(R.id.lCard))
        tap(main.findViewById(R.id.shareApp))
        // Lets queued work run before the started intents are read.
        Phone.run(100)
        assertEquals(listOf(Intent.ACTION_VIEW, Intent.ACTION_SEND), Phone.started.map { it.action })
        assertEquals("https://example.com/amana", Phone.started[0].dataString)

        // Changing the backend row proves refresh fetches again; its state "0" switches the icon
        // to state_down.
        backend.prices.first { it.getString("id") == "1" }.put("buy", "90,000").put("state", "0")
        tap(main.findViewById(R.id.refresh))
        waitFor { main.text(R.id.buy) == "90,000" }
        assertEquals(R.drawable.state_down, imageOf(main.findViewById(R.id.refresh)))
    }

    @Test
    fun storedRatesStayWhenTheBackendFails() {
        // This stored row is all the screen can show once the backend is stopped.
        val stored = PriceModel().apply {
            id = "1"; buy = "88,000"; sell = "88,100"; name = "stored"; country = "lebanon"; type = "5"; state = "0"
            updateAt = "2026-12-01 00:30:00"; createdAt = "2020-01-01 00:00:00"
        }
        DbHelper(app).insertPrice(stored)
        backend.stop()
        val main = main()
        // The stored price is asserted at once, with no wait, so it comes from the database as the
        // screen opens.
        assertEquals("88,000", main.text(R.id.buy))
        tap(main.findViewById(R.id.refresh))
        // The loading view shows straight after the tap and hides once the failed request returns.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.loading).visibility)
        waitFor { main.findViewById<View>(R.id.loading).visibility == View.GONE }
        // The stored update time of 00:30 is shown in 12-hour form, as "12:30 " and " AM".
        assertEquals(listOf("88,000", "12:30 ", " AM"), listOf(main.text(R.id.buy), main.text(R.id.timeM), main.text(R.id.pmM)))
    }

    @Test
    fun refreshHintShowsOnTheFirstTwoOpeningsOnly() {
        // Openings 1 and 2 must show the hint popup after 4000 of run time; opening 3 must not.
        for (opening in 1..3) {
            main()
            Phone.run(4000)
            assertEquals(opening <= 2, shadowOf(app).latestPopupWindow?.isShowing == true)
            shadowOf(app).latestPopupWindow?.dismiss()
        }
        // The counter stops at 2, the number of openings that showed the hint.
        assertEquals(2, prefs().getInt("istuto", 0))
    }

    @Test
    fun syriaRatesUseTheSyriaIds() {
        val main = main()
        tap(main.findViewById(R.id.btnSy))
        // The Syria fragment shows its own set of rates in the same view ids as the Lebanon
        // screen.
        waitFor { main.supportFragmentManager.findFragmentById(R.id.contentView) is SyriaFragment && main.text(R.id.buy) == "11,050" }
        assertEquals(listOf("11,150", "12:30 ", " AM", "11,000", "11,060", "11,080", "11,100"),
            listOf(R.id.sell, R.id.timeM, R.id.pmM, R.id.homePrice, R.id.bank, R.id.out, R.id.srafeen).map { main.text(it) })
        tap(main.findViewById(R.id.preveosePr))
        waitFor { Phone.screen is HistoryActivity }
        // The history opened from the Syria tab asks for price id "5".
        assertEquals("5", Phone.screen!!.intent.getStringExtra("id"))
    }

    @Test
    fun historyChartsTheCurrencyAndItsMarkerTellsTimeAndValue() {
        val main = main()
        waitFor { main.text(R.id.buy) == "89,500" }
        tap(main.findViewById(R.id.preveosePr))
        waitFor { Phone.screen is HistoryActivity }
        val history = Phone.screen as HistoryActivity
        val chart = history.findViewById<LineChart>(R.id.chart)
        waitFor { chart.data != null }
        // The backend's "buy" strings parsed in array order; "89,500" became 89500f.
        assertEquals(listOf(89600f, 89450f, 89500f), chart.data!!.dataSet.entries.map { it.y })
        // A tap at the chart's right edge highlights the last point.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, chart.width.toFloat(), 1f, 0))
        // The marker text must end with the point's value as a float and start with something
        // other than a space.
        val marker = chart.marker!!.text(R.id.tvContent)
        assertTrue(marker, marker.endsWith(" 89500.0"))
        assertFalse(marker.startsWith(" "))
        tap(history.findViewById(R.id.back))
        // The back image calls onBackPressed, which finishes the activity.
        assertTrue(history.isFinishing)
    }

    @Test
    fun ratingPromptOnTheFifteenthAndThirtiethLaunchOnly() {
        // Over 31 launches only launches 15 and 30 show the rating dialog; the 31st shows none.
        for (launch in 1..31) {
            main()
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals("launch $launch", launch == 15 || launch == 30, dialog?.findViewById<View>(R.id.ratingNow) != null)
            dialog?.dismiss()
            // Resetting stops the next launch from seeing this launch's dialog as its own.
            ShadowDialog.reset()
        }
    }

    @Test
    fun updatePromptShowsWithTheFlagAndItsButtonClearsIt() {
        assertNull(ShadowDialog.getLatestDialog().also { main() })
        // With "update" true the next launch shows the update dialog.
        prefs().edit().putBoolean("update", true).commit()
        main()
        val dialog = ShadowDialog.getLatestDialog()
        tap(dialog.findViewById(R.id.updateBtn))
        // The button turns the flag off, so later launches won't show the prompt.
        assertFalse(prefs().getBoolean("update", true))
        Phone.run(100)
        // The last started intent points at the app's store page for the com.caldenex package.
        assertEquals("market://details?id=com.caldenex", Phone.started.last().dataString)
    }

    @Test
    fun backAsksToCloseOrShare() {
        val main = main()
        main.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        // Share from the back dialog keeps the screen open; only close finishes it.
        tap(dialog.findViewById(R.id.mShare))
        assertFalse(main.isFinishing)
        main.onBackPressed()
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.close))
        assertTrue(main.isFinishing)
        Phone.run(100)
        // The first recorded intent is the share started by the earlier tap.
        assertEquals(Intent.ACTION_SEND, Phone.started.first().action)
    }

    @Test
    fun adminSendsAPriceNotification() {
        // Without the admin flag the notify button is hidden.
        assertEquals(View.GONE, main().findViewById<View>(R.id.sendNotify).visibility)
        val main = main(admin = true)
        tap(main.findViewById(R.id.sendNotify))
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        // Each tap toggles the title between two texts, so two taps land back on the one that is
        // sent.
        tap(dialog.findViewById(R.id.changeForm))
        assertEquals("انخفاض في سعر صرف الدولار", dialog.findViewById<EditText>(R.id.nTitle).text.toString())
        tap(dialog.findViewById(R.id.changeForm))
        assertEquals("ارتفاع في سعر صرف الدولار", dialog.findViewById<EditText>(R.id.nTitle).text.toString())
        tap(dialog.findViewById(R.id.sendNotifyBtn))
        waitFor { !dialog.isShowing }
        // Exactly one notification reaches the backend, with notify "1", the chosen title as op1
        // and the body text as op2.
        assertEquals(listOf(mapOf("notify" to "1", "op1" to "ارتفاع في سعر صرف الدولار", "op2" to "اضغط هنا لمشاهدة الأسعار")),
            backend.notifications)
    }
}

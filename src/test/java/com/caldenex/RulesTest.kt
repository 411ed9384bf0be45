/*
 * Checks separate rules of the app one at a time: how the local price table replaces, filters and
 * orders rows; the Arabic-to-English name maps of three list adapters; the phone field of the
 * new-deal screen; the home screen's reaction to a date it cannot parse; and the sponsored card's
 * hiding, showing and tapping. Screen tests drive the app through the open, tap, waitFor and save
 * helpers and change the backend's state between steps.
 */
package com.caldenex

import android.content.Intent
import android.view.View
import com.caldenex.Betrol.BetrolAdapter
import com.caldenex.Db.DbHelper
import com.caldenex.Gold.GoldAdapter
import com.caldenex.Market.MarketAdapter
import com.caldenex.Market.NewDealActivity
import com.deisy.dei.Db.PriceModel
import device.Phone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class RulesTest : AppTest() {

    /**
     * Builds a price row whose sell equals its buy and whose update time equals its creation time,
     * so that rows differ only in id, type, country, date and buy.
     */
    private fun row(id: String, type: String, country: String, created: String, buy: String = "1") = PriceModel().also {
        it.id = id; it.buy = buy; it.sell = buy; it.name = "n$id"; it.country = country; it.type = type; it.state = "0"
        it.updateAt = created; it.createdAt = created
    }

    @Test
    fun storageReplacesARowByIdFiltersByTypeAndCountryNewestFirst() {
        val db = DbHelper(app)
        assertEquals(emptyList<PriceModel>(), db.getPriceByType("5", "lebanon"))
        db.insertPrice(row("1", "5", "lebanon", "2020-01-01 00:00:00", "10"))
        db.insertPrice(row("2", "5", "lebanon", "2020-01-02 00:00:00"))
        db.insertPrice(row("5", "5", "syria", "2020-01-03 00:00:00"))
        db.insertPrice(row("7", "6", "lebanon", "2020-01-04 00:00:00"))
        // Id 1 is inserted again with buy 11. The expected list holds a single row 1 carrying 11,
        // so insertPrice replaces a row with the same id instead of adding a second one.
        db.insertPrice(row("1", "5", "lebanon", "2020-01-01 00:00:00", "11"))
        // Lebanon rows of type 5 are 2 (Jan 2) and 1 (Jan 1), so newest first gives 2 then 1. Row
        // 5 is in Syria and row 7 is type 6, so both are left out.
        assertEquals(listOf("2" to "1", "1" to "11"), db.getPriceByType("5", "lebanon")!!.map { it.id to it.buy })
        // Filtering by type alone brings in Syria's row 5 (Jan 3), which as the newest comes
        // first.
        assertEquals(listOf("5", "2", "1"), db.getPriceByTypeOnly("5")!!.map { it.id })
        // A type with no rows gives an empty list rather than null, as does the empty table
        // checked above.
        assertEquals(emptyList<PriceModel>(), db.getPriceByTypeOnly("8"))
    }

    @Test
    fun translationMapsShowKnownNamesAndZeroForOthers() {
        val gold = GoldAdapter(app, arrayListOf()).apply { putTranslate() }
        val fuel = BetrolAdapter(app, arrayListOf(), "L.L").apply { putTranslate() }
        val market = MarketAdapter(app, arrayListOf()).apply { putTranslte() }
        // A name missing from a map gives the string "0", not null and not the name itself.
        assertEquals(listOf("1G 21", "0"), listOf(gold.getTranslate("غرام الذهب 21"), gold.getTranslate("فضة")))
        assertEquals(listOf("Diesel", "0"), listOf(fuel.getTranslate("مازوت"), fuel.getTranslate("بنزين")))
        assertEquals(listOf("Akkar", "0"), listOf(market.getTranslate("عكار"), market.getTranslate("دمشق")))
    }

    @Test
    fun newDealKeepsANumberWithoutTheLebanesePrefix() {
        // The number starts with a prefix other than Lebanon's, so the field must show it exactly
        // as passed.
        val deal = open(NewDealActivity::class.java, Intent().putExtra("phone", "+9715123456"))
        assertEquals("+9715123456", deal.text(R.id.phone))
    }

    @Test
    fun malformedDateLeavesTheShownTime() {
        save("en")
        val main = open(MainActivity::class.java)
        // Waits until the backend's date has been shown, so that 01:05 is on screen before the
        // malformed date arrives.
        waitFor { main.text(R.id.timeM) == "01:05 " }
        val home = main.supportFragmentManager.findFragmentById(R.id.contentView) as HomeFragment
        // A day/month/year string with a bare hour. The check below expects the date and PM fields
        // to change while the time keeps 01:05.
        home.showDate(home.requireView(), "16/12/2026 1 PM")
        assertEquals(listOf("2026-12-16 ", "01:05 ", " PM"), listOf(main.text(R.id.dateM), main.text(R.id.timeM), main.text(R.id.pmM)))
    }

    @Test
    fun sponsoredCardHidesWithoutAnAdAndOpensAFacebookPage() {
        save("en")
        // With no ad on the backend, the card must end hidden once the prices have loaded.
        backend.ad = null
        val main = open(MainActivity::class.java)
        waitFor { main.text(R.id.buy) == "89,500" }
        Phone.run(300)
        assertEquals(View.GONE, main.findViewById<View>(R.id.lCard).visibility)

        backend.ad = JSONObject().put("title", "صفحتنا").put("name", "facebook page").put("img", "images/ad.png").put("url", "4242")
        // Refresh asks for the ad again, and now that one exists the card turns visible.
        tap(main.findViewById(R.id.refresh))
        waitFor { main.findViewById<View>(R.id.lCard).visibility == View.VISIBLE }
        tap(main.findViewById(R.id.lCard))
        Phone.run(100)
        // The ad's url field holds only a page id, and the app turns it into the Facebook address.
        assertEquals("https://facebook.com/4242", Phone.started.last().dataString)
        // The card's answer comes after the user has left the tab.
        val home = main.supportFragmentManager.findFragmentById(R.id.contentView) as HomeFragment
        val card = home.requireView()
        tap(main.findViewById(R.id.btnSy))
        main.supportFragmentManager.executePendingTransactions()
        // No assertion follows. The test passes if this late answer, delivered to the old view of
        // a fragment that is no longer shown, throws nothing during the next 300 ms.
        home.getAdArt(main, card)
        Phone.run(300)
    }
}

/*
 * Checks the gold, fuel and converter screens, all fed from the Lebanon price rows that
 * MainActivity fetches and stores. mainWithPrices waits until the buy rate shows, and the tests
 * treat that as the sign the rows are stored. list then opens a tab and lays out its rows, and
 * editPrice drives the admin price dialog, which ends by starting MainActivity again. convert
 * picks a currency, types an amount and reads the five value and label pairs.
 */
package com.caldenex

import android.widget.EditText
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.caldenex.Converter.ConverterActivity
import com.caldenex.Db.DbHelper
import com.deisy.dei.Db.PriceModel
import device.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class PricesTest : AppTest() {

    /** The main screen in the given language, once the Lebanon rows (gold and fuel too) are stored. */
    private fun mainWithPrices(language: String, admin: Boolean = false): MainActivity {
        save(language, admin)
        val main = open(MainActivity::class.java)
        waitFor { main.text(R.id.buy) == "89,500" }
        return main
    }

    private fun list(main: MainActivity, tab: Int): List<android.view.View> {
        tap(main.findViewById(tab))
        // The gold and fuel tabs both fill the goldRec list.
        waitFor { main.findViewById<RecyclerView>(R.id.goldRec)?.adapter != null }
        return rowsOf(main.findViewById(R.id.goldRec))
    }

    private fun editPrice(row: android.view.View, price: String) {
        tap(row)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.homePriceD).setText(price)
        tap(dialog.findViewById(R.id.updatP2))
        // Saving starts MainActivity again, so that intent marks the update as done.
        waitFor { Phone.started.any { it.component?.className == MainActivity::class.java.name } }
    }

    @Test
    fun goldRowsInEnglishAndAnAdminEditsAPrice() {
        val rows = list(mainWithPrices("en", admin = true), R.id.btnGold)
        // Names are shown as the backend gives them, so " Ounce Gold" keeps its leading space.
        assertEquals(listOf("Lira Gold", " Ounce Gold", "1KG", "1G 21", "1G 18"), rows.map { it.text(R.id.name) })
        assertEquals("$620", rows[0].text(R.id.price))
        editPrice(rows[0].findViewById(R.id.goldCard), "640")
        val row = backend.prices.first { it.getString("id") == "11" }
        // Row 11 is saved with the typed buy, a sell of "0" and state "1", and the history gets
        // the new buy as well.
        assertEquals(listOf("640", "0", "1"), listOf(row.getString("buy"), row.getString("sell"), row.getString("state")))
        assertEquals("640", backend.history.last().getString("buy"))
    }

    @Test
    fun fuelRowsWithTheirSuffixAndAnAdminEditsAPrice() {
        val arabic = list(mainWithPrices("ar"), R.id.btnOil)
        // In Arabic the fuel price carries the Arabic pound suffix; the English screen uses "L.L".
        assertEquals(listOf("اوكتان 95", "1,600,000ل.ل"), listOf(arabic[0].text(R.id.name), arabic[0].text(R.id.price)))
        tap(arabic[0].findViewById(R.id.price))
        // Without the admin flag, tapping a price opens no dialog.
        assertNull(ShadowDialog.getLatestDialog())

        val rows = list(mainWithPrices("en", admin = true), R.id.btnOil)
        assertEquals(listOf("Octan 95", "Octan 98", "Diesel", "Gaz 10kG"), rows.map { it.text(R.id.name) })
        assertEquals("1,600,000L.L", rows[0].text(R.id.price))
        editPrice(rows[3].findViewById(R.id.price), "1,400,000")
        val row = backend.prices.first { it.getString("id") == "12" }
        // The gas row is id 12; its new buy is saved with state "0".
        assertEquals(listOf("1,400,000", "0"), listOf(row.getString("buy"), row.getString("state")))
    }

    private fun convert(main: MainActivity, currency: Int, amount: String): List<String> {
        main.findViewById<Spinner>(R.id.category).setSelection(currency)
        Phone.run(50)
        main.findViewById<EditText>(R.id.cEdit).setText(amount)
        // Reads op1 to op5 and opp1 to opp5 by name, so the list alternates value, label for ten
        // strings.
        return (1..5).flatMap { listOf(main.text(resId("op$it")), main.text(resId("opp$it"))) }
    }

    private fun resId(name: String) = app.resources.getIdentifier(name, "id", app.packageName)

    private fun converter(): MainActivity {
        // An Egyptian pound rate stored before the screen opens; the fetch brings the new one.
        DbHelper(app).insertPrice(PriceModel().apply {
            // A stored Egyptian pound rate of "40" lets the later wait for 49.5 prove the fetch
            // replaced it.
            id = "18"; buy = "40"; sell = "40"; name = "old"; country = "lebanon"; type = "9"; state = "0"
        })
        val main = mainWithPrices("en")
        tap(main.findViewById(R.id.btnConverter))
        // jPrice reaching 49.5 shows the fetched rate reached the converter.
        waitFor { (main.supportFragmentManager.findFragmentById(R.id.contentView) as? ConverterActivity)?.jPrice == 49.5 }
        return main
    }

    @Test
    fun converterShowsFiveConvertedAmountsWithTheirLabels() {
        val main = converter()
        val shown = convert(main, 1, "2")
        assertEquals("US Dollar", main.text(R.id.cName1))
        // With 2 dollars, index 1: 2 × 11050 = 22100, 2 × 34.5 = 69, 2 × 0.95 = 1.9, 2 × 89500 =
        // 179000 and 2 × 49.5 = 99; 1000 dollars makes 11050000, expected with no decimal part.
        assertEquals(listOf("22100.0", "Syrian Pound", "69.0", "Turkish Lira", "1.9", "Euro", "179000.0", "Lebanese Pound",
            "99.0", "Egyptian Pound"), shown)
        // Large amounts are written out in full, and a lone point converts nothing.
        assertEquals("11050000", convert(main, 1, "1000")[0])
        // A lone "." converts as 0, shown as "0.0".
        assertEquals("0.0", convert(main, 1, ".")[0])
    }

    @Test
    fun withoutAnyRateTheConverterShowsZeros() {
        backend.stop()
        save("en")
        val main = open(MainActivity::class.java)
        tap(main.findViewById(R.id.btnConverter))
        main.supportFragmentManager.executePendingTransactions()
        // With no rate fetched or stored, every value is "0.0", for a typed amount and for an
        // empty one; the even indices are the values.
        assertEquals(List(5) { "0.0" }, convert(main, 5, "5").filterIndexed { i, _ -> i % 2 == 0 })
        assertEquals(List(5) { "0.0" }, convert(main, 5, "").filterIndexed { i, _ -> i % 2 == 0 })
    }

    @Test
    fun leavingTheConverterBeforeItsRatesArrive() {
        val main = mainWithPrices("en")
        tap(main.findViewById(R.id.btnConverter))
        main.supportFragmentManager.executePendingTransactions()
        tap(main.findViewById(R.id.btnLep))
        main.supportFragmentManager.executePendingTransactions()
        // Passes only if the converter's late response, arriving after the fragment was replaced,
        // throws nothing.
        Phone.run(500)
    }

    @Test
    fun eachCurrencyGoesThroughItsOwnDollarAmount() {
        val main = converter()
        // Typing a currency's own rate is one dollar, shown where that branch puts the dollar.
        val rates = listOf("11050", "1", "34.5", "49.5", "0.95", "89500")
        // Where the dollar appears for each currency index; -1 marks the dollar itself, whose
        // first slot shows 11050.0 instead.
        val dollarAt = listOf(0, -1, 1, 1, 3, 3)
        for (currency in 0..5) {
            val shown = convert(main, currency, rates[currency])
            // Currency 5 with 89500 typed, for example, must show "1.0" and "US Dollar" in slot 3.
            if (dollarAt[currency] < 0) assertEquals("11050.0", shown[0])
            else assertEquals(listOf("1.0", "US Dollar"), shown.subList(dollarAt[currency] * 2, dollarAt[currency] * 2 + 2))
        }
        val fragment = main.supportFragmentManager.findFragmentById(R.id.contentView) as ConverterActivity
        // subStr cuts "12.345678" to "12.34" rather than rounding to 12.35, while "1.2345" and
        // "1.5" come back unchanged.
        assertEquals(listOf("12.34", "1.2345", "1.5"), listOf("12.345678", "1.2345", "1.5").map { fragment.subStr(it) })
    }
}

/*
 * Checks the market screens: the deals list and its city filter, the phone sign-in that comes
 * before posting, and posting a new deal. rows() reads each laid-out deal row, choosing the
 * right-side or left-side view ids by the holder's view type, so a test can compare side, state,
 * address, price and phone in one list. Tests save the language first because the screens choose
 * English or Arabic labels from it.
 */
package com.caldenex

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.caldenex.Market.MarketActivity
import com.caldenex.Market.NewDealActivity
import com.caldenex.Market.VerfiyActivity
import com.google.firebase.auth.FirebaseAuth
import device.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class MarketTest : AppTest() {

    private fun rows(market: MarketActivity): List<List<String>> {
        val list = market.findViewById<RecyclerView>(R.id.coronaRec)
        return rowsOf(list).map { row ->
            val right = list.getChildViewHolder(row).itemViewType == 1
            val ids = if (right) listOf(R.id.state, R.id.address, R.id.price, R.id.phone)
            else listOf(R.id.stateL, R.id.addressL, R.id.priceL, R.id.phoneL)
            listOf(if (right) "right" else "left") + ids.map { row.text(it) }
        }
    }

    @Test
    fun dealsListSellRightBuyLeftInEnglishAndFilterByCity() {
        save("en")
        val market = open(MarketActivity::class.java)
        waitFor { market.findViewById<RecyclerView>(R.id.coronaRec).adapter?.itemCount == 3 }
        // Buy deals sit on the left and the sell deal on the right, in the order the adapter gives
        // them.
        assertEquals(listOf(
            listOf("left", "Buy", "Beirut", "89,550", "76444555"),
            listOf("left", "Buy", "Tripoli", "89,600", "71222333"),
            listOf("right", "Sell", "Beirut", "89,400", "03123456")), rows(market))

        tap(market.findViewById(R.id.categorySelect))
        // Index 13 of the district spinner is expected to be Beirut, which leaves two of the three
        // deals.
        market.findViewById<Spinner>(R.id.category).setSelection(13)
        waitFor { market.findViewById<RecyclerView>(R.id.coronaRec).adapter?.itemCount == 2 }
        assertEquals("Beirut", market.text(R.id.categoryText))
        assertEquals(listOf("Beirut", "Beirut"), rows(market).map { it[2] })
        // Index 0 is "All" and brings back every deal.
        market.findViewById<Spinner>(R.id.category).setSelection(0)
        waitFor { market.findViewById<RecyclerView>(R.id.coronaRec).adapter?.itemCount == 3 }
        assertEquals("All", market.text(R.id.categoryText))

        backend.deals.clear()
        tap(market.findViewById(R.id.refresh))
        // An empty backend list must empty the screen too, not keep the old rows.
        waitFor { market.findViewById<RecyclerView>(R.id.coronaRec).adapter?.itemCount == 0 }
        backend.stop()
        tap(market.findViewById(R.id.refresh))
        // With the backend down, refresh ends in an "Error" toast and the progress view hides.
        waitFor { ShadowToast.getTextOfLatestToast() == "Error" }
        assertEquals(View.GONE, market.findViewById<View>(R.id.cornoaProgress).visibility)
        // The last district is listed and can be picked.
        val districts = market.findViewById<Spinner>(R.id.category).adapter
        assertEquals("Keserouan", districts.getItem(districts.count - 1))
        // Picking the last district must work as well, checked through the label it shows.
        market.findViewById<Spinner>(R.id.category).setSelection(districts.count - 1)
        waitFor { market.text(R.id.categoryText) == "Keserouan" }
        tap(market.findViewById(R.id.back))
        assertTrue(market.isFinishing)
    }

    @Test
    fun postingADealSignsInByPhoneFirst() {
        // No user is signed in at the start, so adding a deal has to go through VerfiyActivity.
        assertNull(FirebaseAuth.getInstance().currentUser)
        save("ar")
        val market = open(MarketActivity::class.java)
        tap(market.findViewById(R.id.mViewAdd))
        waitFor { Phone.screen is VerfiyActivity }
        val verify = Phone.screen as VerfiyActivity
        tap(verify.findViewById(R.id.send))
        // An empty number fails with this toast and no code is sent.
        assertEquals("The phone number is empty.", ShadowToast.getTextOfLatestToast())
        verify.findViewById<EditText>(R.id.phone).setText("+96171123456")
        tap(verify.findViewById(R.id.send))
        verify.findViewById<EditText>(R.id.code).setText("123456")
        tap(verify.findViewById(R.id.confirm))
        waitFor { Phone.screen is NewDealActivity }
        assertTrue(verify.isFinishing)
        // NewDealActivity shows the number without its leading "+961".
        assertEquals("71123456", Phone.screen!!.text(R.id.phone))

        tap(market.findViewById(R.id.mViewAdd))
        Phone.run(100)
        // Once signed in, adding a deal goes straight to NewDealActivity.
        assertEquals(NewDealActivity::class.java.name, Phone.started.last().component!!.className)
        // The extra carries the full international number, not the shortened one the screen shows.
        assertEquals("+96171123456", Phone.started.last().getStringExtra("phone"))
    }

    @Test
    fun newDealIsPostedWithTheSameSideInEnglish() {
        save("en")
        // The intent has no component; open aims it at NewDealActivity.
        val deal = open(NewDealActivity::class.java, Intent().putExtra("phone", "+9613123456"))
        // With "+961" removed the number is seven digits, so the screen adds a leading 0.
        assertEquals("03123456", deal.text(R.id.phone))
        tap(deal.findViewById(R.id.categorySelect))
        // The last city in the list is the last district.
        val cities = deal.findViewById<Spinner>(R.id.category).adapter
        deal.findViewById<Spinner>(R.id.category).setSelection(cities.count - 1)
        // Index 1 of mSpiner is the sell side, which is posted as the Arabic state word.
        deal.findViewById<Spinner>(R.id.mSpiner).setSelection(1)
        Phone.run(100)
        assertEquals("Keserouan", deal.text(R.id.categoryText))
        deal.findViewById<EditText>(R.id.price).setText("89,650")
        deal.findViewById<EditText>(R.id.amount).setText("300")
        tap(deal.findViewById(R.id.insertBtn))
        // Inserting a deal returns to MarketActivity.
        waitFor { Phone.screen is MarketActivity }
        val posted = backend.deals.last()
        // Price and amount are posted as typed, the phone in its shortened form, and address and
        // state as Arabic words even though the screen is in English.
        assertEquals(listOf("89,650", "300", "03123456", "كسروان", "بيع"),
            listOf("price", "amount", "phone", "address", "state").map { posted.getString(it) })
    }
}

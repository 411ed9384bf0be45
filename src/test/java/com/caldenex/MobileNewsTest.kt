/*
 * Covers MainActivity's phone and news tabs as an admin: listing, searching and refreshing phones,
 * opening a news article, and posting phones and news with an image from the gallery result. tab()
 * saves English with the admin flag, opens the tab and waits for the given row count. pickImage
 * answers the picker's startActivityForResult with a content URI whose stream the shadow resolver
 * serves, so the upload has bytes to read.
 */
package com.caldenex

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.caldenex.News.NewsView
import device.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream

class MobileNewsTest : AppTest() {

    private fun tab(tab: Int, list: Int, count: Int): MainActivity {
        // The admin flag is what makes the add buttons usable.
        save("en", admin = true)
        val main = open(MainActivity::class.java)
        tap(main.findViewById(tab))
        waitFor { main.findViewById<RecyclerView>(list)?.adapter?.itemCount == count }
        return main
    }

    /** Picks an image in the chooser that the tapped view opened, as the gallery hands it back. */
    private fun pickImage(main: MainActivity, picker: View) {
        tap(picker)
        // Takes the request the picker started; receiveResult needs that same intent to route the
        // result back.
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val image = Uri.parse("content://media/external/images/1")
        // Three registered bytes let the URI be opened without any real media store.
        shadowOf(app.contentResolver).registerInputStream(image, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, Intent().setData(image))
    }

    @Test
    fun phoneGridSearchRefreshAndAnAdminAddsAPhone() {
        val main = tab(R.id.btnMobile, R.id.mobileRec, 3)
        val rows = rowsOf(main.findViewById(R.id.mobileRec))
        assertEquals(listOf("Galaxy A15", "165$"), listOf(rows[0].text(R.id.name), rows[0].text(R.id.price)))
        // The search matches regardless of case, so "IPHONE" leaves only "iPhone 15".
        main.findViewById<EditText>(R.id.search).setText("IPHONE")
        assertEquals(listOf("iPhone 15"), rowsOf(main.findViewById(R.id.mobileRec)).map { it.text(R.id.name) })

        tap(main.findViewById(R.id.add))
        val dialog = ShadowDialog.getLatestDialog()
        tap(dialog.findViewById(R.id.saveCrops))
        pickImage(main, dialog.findViewById(R.id.eImg))
        dialog.findViewById<EditText>(R.id.name).setText("Pixel 8")
        dialog.findViewById<EditText>(R.id.price).setText("499$")
        tap(dialog.findViewById(R.id.saveCrops))
        waitFor { ShadowToast.getTextOfLatestToast() == "تمت إضافة الهاتف" }
        // The backend names the image after the new phone's id, the fourth here.
        assertEquals(listOf("Pixel 8", "499$", "mobile-4.jpg"), listOf("name", "price", "img").map { backend.mobiles.last().getString(it) })

        tap(main.findViewById(R.id.refresh))
        // The progress view shows during the refresh and hides once the four rows arrive.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.mobileProgress).visibility)
        waitFor { main.findViewById<RecyclerView>(R.id.mobileRec).adapter?.itemCount == 4 }
        assertEquals(View.GONE, main.findViewById<View>(R.id.mobileProgress).visibility)

        // The admin saves another phone and leaves the tab before the answer comes.
        tap(main.findViewById(R.id.add))
        val again = ShadowDialog.getLatestDialog()
        pickImage(main, again.findViewById(R.id.eImg))
        tap(again.findViewById(R.id.saveCrops))
        // Leaving the tab detaches the fragment while the save request is still pending.
        tap(main.findViewById(R.id.btnLep))
        main.supportFragmentManager.executePendingTransactions()
        waitFor { backend.mobiles.size == 5 }
        // The test passes only if handling the late response on the detached fragment throws
        // nothing.
        Phone.run(200)
    }

    @Test
    fun newsListOpensTheArticleAndAnAdminAddsAndDeletesNews() {
        val main = tab(R.id.btnNews, R.id.expectRecycler, 2)
        val rows = rowsOf(main.findViewById(R.id.expectRecycler))
        assertEquals("ارتفاع أسعار المحروقات", rows[0].text(R.id.title))
        // The first row is the item with id 2, so its article loads backend.url plus "news-2".
        tap(rows[0].findViewById(R.id.cardNews))
        waitFor { Phone.screen is NewsView }
        val article = Phone.screen as NewsView
        val web = article.findViewById<WebView>(R.id.webView)
        assertEquals(backend.url + "news-2", shadowOf(web).lastLoadedUrl)
        assertEquals("ارتفاع أسعار المحروقات", article.text(R.id.mTitle))
        // Robolectric's WebView never takes focus, so back leaves the article.
        article.onBackPressed()
        assertTrue(article.isFinishing)

        tap(main.findViewById(R.id.add))
        val dialog = ShadowDialog.getLatestDialog()
        pickImage(main, dialog.findViewById(R.id.uploadImg))
        dialog.findViewById<EditText>(R.id.mContent).setText("خبر جديد")
        tap(dialog.findViewById(R.id.addExpect))
        waitFor { !dialog.isShowing }
        // The title comes from the content field and the image is named after the new item's id,
        // 3.
        assertEquals(listOf("خبر جديد", "news-3.jpg"), listOf("title", "img").map { backend.news.last().getString(it) })
        // The next post has no image of its own.
        tap(main.findViewById(R.id.add))
        val next = ShadowDialog.getLatestDialog()
        next.findViewById<EditText>(R.id.mContent).setText("خبر بلا صورة")
        tap(next.findViewById(R.id.addExpect))
        waitFor { !next.isShowing }
        // A post with no picked image is stored with the text "null" as its image.
        assertEquals("null", backend.news.last().getString("img"))

        // A long press on a row's image is handled, returns true, and deletes that item, id 1
        // here, on the backend.
        assertTrue(rows[1].findViewById<View>(R.id.nImg).performLongClick())
        waitFor { backend.news.none { it.getString("id") == "1" } }
    }
}

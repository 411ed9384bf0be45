/*
 * Shared base for the app's Robolectric tests. Each test gets a backend from Phone.boot, stopped
 * afterwards, plus helpers that write the preferences screens read as they attach. Other helpers
 * launch screens through Phone, poll until a condition holds, and read text, images and list rows
 * from views.
 */
package com.caldenex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import device.Phone
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Each test starts the backend stand-in and Firebase as the phone has them, and stops them after. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app = RuntimeEnvironment.getApplication()
    lateinit var backend: Backend

    @Before
    fun boot() {
        backend = Phone.boot()
    }

    @After
    fun stop() {
        backend.stop()
    }

    /**
     * The same file the activities read their language from in attachBaseContext.
     */
    fun prefs() = app.getSharedPreferences("lebanon", Context.MODE_PRIVATE)

    fun save(language: String, admin: Boolean = false) {
        // commit writes synchronously, so the values are in place before the next screen is
        // opened; "youare" holds the admin flag.
        prefs().edit().putString("language", language).putBoolean("youare", admin).commit()
    }

    fun <T : Activity> open(activity: Class<T>, intent: Intent = Intent(app, activity)): T {
        // Retargeting the intent lets callers pass one that carries extras but no component.
        intent.setClass(app, activity)
        @Suppress("UNCHECKED_CAST")
        return Phone.launch(intent) as T
    }

    /**
     * Fails with "timed out" when Phone.runUntil, given a limit of 15000, returns false.
     */
    fun waitFor(condition: () -> Boolean) = assertTrue("timed out", Phone.runUntil(15000, condition))

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    fun tap(view: View) = view.performClick()

    /** The rows a list shows, laid out tall enough to hold them all. */
    fun rowsOf(list: RecyclerView): List<View> {
        // Laying out in a box 10000 high makes the list bind every row that fits in that height,
        // not just the rows a screen would show.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 10000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Gives the resource id the view's drawable was made from; the cast fails for any view that
     * isn't an ImageView.
     */
    fun imageOf(view: View) = shadowOf((view as ImageView).drawable).createdFromResId
}

/*
 * Checks how the app's messaging service handles incoming push data. Each push builds a new
 * service under Robolectric and hands it a message carrying a chosen data map, and the tests then
 * read the shadow notification manager or the shared preferences. A notify value of 1 with an op1
 * title posts a notification whose tap opens the splash screen. A value of 2 stores an update flag
 * that follows the backend's version.
 */
package com.caldenex

import android.app.NotificationManager
import android.content.Context
import com.caldenex.Notification.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import device.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {
    /**
     * Shadow of the app's notification manager, read after the pushes to see what the service
     * posted.
     */
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    private fun push(vararg data: Pair<String, String>) {
        // Each push goes through a newly built and created service, as the system would deliver
        // it.
        val service = Robolectric.buildService(FirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("notify@fcm.googleapis.com").setData(mapOf(*data)).build())
    }

    @Test
    fun notifyOnePostsANotificationThatOpensTheSplash() {
        push("notify" to "1", "op1" to "ارتفاع في سعر صرف الدولار", "op2" to "اضغط هنا")
        val posted = shadowOf(notifications.allNotifications.single())
        assertEquals(listOf("ارتفاع في سعر صرف الدولار", "اضغط هنا"), listOf(posted.contentTitle, posted.contentText))
        val opens = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals(SplashScreen::class.java.name, opens.component!!.className)
    }

    @Test
    fun onlyNotifyOneWithATitlePostsAndOtherValuesAreIgnored() {
        // Three pushes: notify 1 without an op1 title, an unknown notify value, and no notify key
        // at all. None of them may post a notification or set the update flag.
        push("notify" to "1", "op2" to "no title")
        push("notify" to "3", "op1" to "t")
        push("op1" to "t")
        // Gives any asynchronous work from the pushes 300 ms to show up before the empty checks
        // run.
        Phone.run(300)
        assertEquals(0, notifications.allNotifications.size)
        assertTrue(!prefs().contains("update"))
    }

    @Test
    fun notifyTwoStoresTheUpdateFlagFromTheBackend() {
        push("notify" to "2")
        waitFor { prefs().contains("update") }
        assertTrue(prefs().getBoolean("update", false))
        // The flag is read again on each push of 2, so with this version it must turn false, and
        // with 100 below it must turn true again.
        backend.version = "12"
        push("notify" to "2")
        waitFor { !prefs().getBoolean("update", true) }
        // Versions compare as numbers: 100 is newer than 12.
        backend.version = "100"
        push("notify" to "2")
        waitFor { prefs().getBoolean("update", false) }
    }
}

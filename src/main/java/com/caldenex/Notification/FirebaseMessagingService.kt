/*
 * Handles incoming Firebase data messages, and the "notify" field picks the action. With "1" a
 * notification is posted using "op1" as its title and "op2" as its body. With "2" an update check
 * runs, and any other value or an empty payload is ignored. The update check uses the Volley queue
 * from Lc and leaves its result in shared preferences for other code to read. The notification
 * opens SplashScreen with an "isNotify" flag.
 */
package com.caldenex.Notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.pm.PackageInfoCompat
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.firebase.messaging.RemoteMessage
import com.caldenex.Lc
import com.caldenex.R
import com.caldenex.SplashScreen

class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {


    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        Log.d("devtag", "MessageReceved")
        if (remoteMessage.data.isNotEmpty()) {
            if (remoteMessage.data["notify"] == "1") {
                // A message without "op1" posts nothing, while a missing "op2" gives an empty
                // body.
                remoteMessage.data["op1"]?.let {
                    sendNotification(remoteMessage.data["op2"] ?: "", it)
                }
            } else if (remoteMessage.data["notify"] == "2") {
                checkUpdate()
            }
        }
    }

    /**
     * Asks the server for its version and stores under "update" in the "lebanon" preferences
     * whether that number is greater than the installed version code. For example, server "13"
     * against installed "12" stores true.
     */
    fun checkUpdate() {
        val sp = this.getSharedPreferences("lebanon", MODE_PRIVATE)
        val queue = Lc.queue(this)
        // Request a string response from the provided URL.
        val stringReq = StringRequest(

            Request.Method.GET, Lc.url + "api/check_update",
            Response.Listener { response ->
                try {
                    val pInfo = packageManager.getPackageInfo(packageName, 0)
                    // The version code is turned into text here and parsed back to a long for the
                    // comparison below.
                    val version = PackageInfoCompat.getLongVersionCode(pInfo).toString()
                    Log.d("devtag", "code: $version")
                    // Double quotes are stripped so that a quoted reply such as "13" parses as the
                    // number 13.
                    val updateFromServer = response.toString().replace("\"", "")
                    Log.d("devtagUpdate", updateFromServer)
                    if (updateFromServer.toLong() > version.toLong()) {
                        val editor = sp.edit()
                        editor.putBoolean("update", true)
                        editor.apply()
                    } else {
                        val editor = sp.edit()
                        editor.putBoolean("update", false)
                        editor.apply()
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { error -> error.printStackTrace() }
        )
        // Caching is off so that each check reaches the server instead of reusing an earlier
        // reply.
        stringReq.setShouldCache(false)
        queue.add(stringReq)
    }

    private fun sendNotification(messageBody: String, messageTitle: String) {

        // This one id serves as both the PendingIntent request code and the notification id, so
        // each new notification replaces the one already shown.
        val id = 123

        val intent = Intent(this, SplashScreen::class.java)
        intent.putExtra("isNotify", true)
        // The extra "iddd" carries the current time in milliseconds. FLAG_ONE_SHOT lets the
        // pending intent be sent only once.
        intent.putExtra("iddd", System.currentTimeMillis())
        val pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_ONE_SHOT)

        val largeIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_launcher)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, "home")
            .setLargeIcon(largeIcon)
            .setContentTitle(messageTitle)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // From Android O a notification needs its "home" channel, so the channel is created before
        // notify is called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("home", "Home", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }
        // Priority matters only below Android O; newer versions use the channel's importance.
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) notificationBuilder.setSmallIcon(R.drawable.icon_no_color)
        else notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)

        notificationManager.notify(id /* ID of notification */, notificationBuilder.build())


    }
    companion object {
        private const val TAG = "Devtag"
    }


}

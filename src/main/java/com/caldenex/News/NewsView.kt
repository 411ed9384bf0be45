/*
 * Displays a single news item. The "id" and "title" extras from the launching intent fill the
 * header text view and select the page Lc.url + "news-" + id. That page loads in a WebView with
 * JavaScript, script-opened windows, multiple windows, images and file access enabled. While the
 * WebView has focus, back presses step through its history before the activity closes.
 */
package com.caldenex.News

import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.caldenex.Lc
import com.caldenex.R
import com.caldenex.TextViewFont

class NewsView : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_view)

        // Both extras are read through !!, so starting this activity without any extras throws.
        // For example, id "42" loads Lc.url + "news-42".
        val id = intent.extras!!.getString("id")
        val title = intent.extras!!.getString("title")

        val textViewTitle = findViewById<TextViewFont>(R.id.mTitle)
        textViewTitle.setText(title)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            /* dark status bar icons on a light background */
            window.decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        }

        val webSettings = findViewById<WebView>(R.id.webView).getSettings()

        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.setSupportMultipleWindows(true)
        webSettings.loadsImagesAutomatically = true
        webSettings.allowFileAccess = true

        findViewById<WebView>(R.id.webView).scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        findViewById<WebView>(R.id.webView).loadUrl(Lc.url + "news-" + id)
        if (findViewById<WebView>(R.id.webView).canGoBack()) {
        }
    }

    override fun onBackPressed() {
        // History navigation happens only when the WebView holds focus and has a previous page.
        // Otherwise the default back handling runs and finish() closes the activity.
        if (findViewById<WebView>(R.id.webView).isFocused) {
            if (findViewById<WebView>(R.id.webView).canGoBack()) {
                findViewById<WebView>(R.id.webView).goBack();
                return;
            }
        }

        super.onBackPressed()
        finish()
    }
}

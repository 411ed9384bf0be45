/*
 * Shows a splash image chosen by the stored language, then opens MainActivity once a 5-second
 * timer fires, an interstitial ad closes, or the ad fails to load. The timer, the ad listener and
 * onResume share waitTimer and the interstitialCanceled flag. The flag is set when the ad is shown
 * or clicked or the main screen opens, so the timer is never the only path once an ad appears. It
 * also subscribes to the "notify" messaging topic.
 */
package com.caldenex

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Timer
import java.util.TimerTask

class SplashScreen : AppCompatActivity() {
    private var mInterstitialAd: InterstitialAd? = null;
    private var waitTimer:Timer? = null;
    private var interstitialCanceled = false;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)

// truy suiat ngôn ngữ đăzt ứng dung
        val prefs = getSharedPreferences("lebanon", Context.MODE_PRIVATE)
        // Without a stored value the language is "ar"; any other value picks the English image.
        val language = prefs.getString("language", "ar")

        if(language =="ar"){
            findViewById<ImageView>(R.id.splashImg).setImageResource(R.drawable.splash)
        }else{
            findViewById<ImageView>(R.id.splashImg).setImageResource(R.drawable.sp_english)

        }

        MobileAds.initialize(this)
        initInterstitialAd()
        // Ad loading starts first, but its listener dereferences waitTimer, which exists only
        // after this call.
        initTimer()
        FirebaseMessaging.getInstance().subscribeToTopic("notify")
            .addOnCompleteListener { task ->
                Log.d("alexsample", if (!task.isSuccessful) "faild" else "subscribed")
            }
    }

    private fun initTimer(){
        waitTimer = Timer()
        // TimerTask runs on a background thread, so the activity switch is posted to the UI
        // thread.
        waitTimer!!.schedule(object:TimerTask(){
            override fun run() {
                runOnUiThread {
                    startMainActivity()
                }

            }
        }, 5000)
    }
     fun startMainActivity (){
        // The timer, the ad and onResume may each get here; only the first opens the main screen.
        if (isFinishing) return
        waitTimer!!.cancel()
        // Setting the flag stops a late onAdLoaded from showing an ad over the main screen.
        interstitialCanceled=true;
        startActivity(Intent(this,MainActivity::class.java))
        finish()
    }
    private fun initInterstitialAd(){
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd!!.adUnitId=getString(R.string.full_ad)
        val adRequest = AdRequest.Builder().build()
        mInterstitialAd!!.loadAd(adRequest)
        mInterstitialAd!!.adListener = object: AdListener(){
            override fun onAdLoaded() {
                 // Cancelling the timer keeps the 5-second fallback from leaving while the ad is
                 // visible.
                 waitTimer!!.cancel()
                if(!interstitialCanceled){
                    mInterstitialAd!!.show()
                    interstitialCanceled=true
                }

            }
            override fun onAdClosed() {
                startMainActivity()
            }
            override fun onAdClicked() {
               // A click takes the user away; the flag makes onResume forward them on return.
               waitTimer!!.cancel()
                interstitialCanceled=true
            }
            override fun onAdFailedToLoad(loadAdError: Int) {
                startMainActivity()
            }
        }
    }
    override fun onResume() {
        super.onResume()
        if(interstitialCanceled){
            startMainActivity()
        }
    }
    /**
     * Runs before onCreate, so the stored language (default "ar") is applied before the layout
     * inflates.
     */
    override fun attachBaseContext(base: Context) {
        val prefs = base.getSharedPreferences("lebanon", Context.MODE_PRIVATE)
        val language = prefs.getString("language", "ar")!!
        val wrapper = MyContextWrapper.wrap(base, language)
        super.attachBaseContext(wrapper)
    }
}

/*
 * Hosts the app's main screen. If the "lebanon" preferences file has no stored language, it sends
 * the user to CountryActivity and builds nothing else. Otherwise it inflates the layout, preloads
 * an interstitial ad, and may show an update prompt and a rating prompt. It then wires a row of
 * tab buttons that swap fragments into contentView and highlight the tapped button. The same
 * preferences file holds the language, a launch counter and an update flag, and attachBaseContext
 * reads the language before onCreate runs.
 */
package com.caldenex

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.caldenex.Betrol.BetrolActivity
import com.caldenex.Converter.ConverterActivity
import com.caldenex.Gold.GoldActivity
import com.caldenex.Mobile.MobileActivity
import com.caldenex.News.NewsActivity
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {

    var currencyId:String = "0"
    var selectedCountr: Boolean = false
    // Overwritten in onCreate from preferences, so this initial value never decides which branch
    // runs.
    var language: String = "ar"
    // Assigned at the start of onCreate. checkRatingApp dereferences it with !!, so it must not be
    // called before that assignment.
    var sharedPreferences: SharedPreferences? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sharedPreferences = getSharedPreferences("lebanon", Context.MODE_PRIVATE)
        // The default "no" marks a language that was never chosen. It differs from the "ar"
        // default in attachBaseContext, so on a first run the context is wrapped in "ar" while
        // this branch still routes away.
        language = sharedPreferences!!.getString("language", "no")!!
        if (language == "no") {
            // In this branch setContentView is never called, so none of the view setup, ads or
            // dialogs below run.
            val intent = Intent(this@MainActivity, CountryActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        } else {
            setContentView(R.layout.activity_main)

            // Must run before any tab click, because loadAd dereferences mInterstitialAd with !!.
            initInterstitialAd()
            checkUpdate()
            checkRatingApp()
            btnSetup()
            // Only admins get the button that sends a price notification.
            if (Lc.isAdamin(this)) {
                sendNotify.visibility = View.VISIBLE
                sendNotify.setOnClickListener { sendNotifyDialog() }
            }
        }
    }

    fun btnSetup() {
        // Shows the home tab at startup without changing any button highlight. Tab highlighting
        // only happens through setupColor on a click.
        val mainFragment = HomeFragment()
        val ft = supportFragmentManager.beginTransaction().replace(R.id.contentView,mainFragment)
        ft.commit()

        btnLep.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val mainFragment = HomeFragment()
                // Only the btnLep, btnConverter and btnOil taps try to show an interstitial. The
                // other tabs switch without one.
                loadAd()
                setupColor(view!!,mainFragment)

            }
        })

        btnSy.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Each tap builds a new fragment instance, so a tab never keeps its state from an
                // earlier visit.
                val mainFragment = SyriaFragment()
                setupColor(view!!,mainFragment)

            }
        })

        btnGold.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val goldFragment = GoldActivity()
                setupColor(view!!, goldFragment)
            }
        })

        btnNews.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val newsFragment = NewsActivity()
                setupColor(view!!,newsFragment)


            }
        })

        btnMobile.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val mobileFragment = MobileActivity()
                setupColor(view!!,mobileFragment)
            }
        })

        btnConverter.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val mainFragment = ConverterActivity()
                loadAd()
                setupColor(view!!,mainFragment)
            }
        })

        btnOil.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val mainFragment = BetrolActivity()
                loadAd()
                setupColor(view!!,mainFragment)

            }
        })


    }


    // Clears the background of all seven tab buttons before highlighting the tapped one, which
    // keeps exactly one highlighted. This only holds if any new tab button is added to the reset
    // list.
    private fun setupColor (view:View,fragment:Fragment){

        btnOil.setBackgroundColor(Color.TRANSPARENT)
        btnLep.setBackgroundColor(Color.TRANSPARENT)
        btnSy.setBackgroundColor(Color.TRANSPARENT)
        btnGold.setBackgroundColor(Color.TRANSPARENT)
        btnNews.setBackgroundColor(Color.TRANSPARENT)
        btnConverter.setBackgroundColor(Color.TRANSPARENT)
        btnMobile.setBackgroundColor(Color.TRANSPARENT)
        view.setBackgroundColor(Color.parseColor("#EC3E3D"))
        // The replace is not added to the back stack, so pressing back never returns to the
        // previous tab. It goes to the onBackPressed dialog instead.
        val ft2 = supportFragmentManager.beginTransaction().replace(R.id.contentView,fragment)
        ft2.commit()
    }

    // Counts launches and asks for a rating on the 15th and 30th one
    private fun checkRatingApp() {

        val editor = sharedPreferences!!.edit()
        // apply() updates the in-memory preferences at once, so the read just below already sees
        // the incremented value. For example, a stored 14 becomes 15 and the dialog shows.
        editor.putInt("mcount", sharedPreferences!!.getInt("mcount", 0) + 1)
        editor.apply()

        val mStatus = sharedPreferences!!.getInt("mcount", 0)

        // The counter keeps growing after 30, so from the 31st launch on the prompt never appears
        // again.
        if (mStatus == 15 || mStatus == 30) {
            val dialog = Dialog(this, R.style.AppTheme_NoActionBar)
            dialog.setContentView(R.layout.rating_dialog)
            dialog.show()

            val window = dialog.window
            // The window background is set after show(); window is non-null here because the
            // dialog has a content view.
            window!!.setBackgroundDrawable(ColorDrawable(Color.parseColor("#BF0A103C")))

            dialog.findViewById<ButtonFont>(R.id.ratingNow).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dialog.dismiss()

                    try {
                        // The market: scheme needs an installed store app. If no activity handles
                        // it, the catch opens the same listing in a browser.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                    } catch (e: ActivityNotFoundException) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=$packageName")))
                    }
                }
            })

            dialog.findViewById<ButtonFont>(R.id.later).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dialog.dismiss()
                }
            })
        }

    }

    fun checkUpdate() {
        val pref = getSharedPreferences("lebanon", Context.MODE_PRIVATE)
        // The dialog appears on every launch while this flag is true. Only the update button
        // clears it, so closing the dialog any other way keeps the prompt for the next launch.
        val update = pref.getBoolean("update", false)
        if (update) {
            val udialog = Dialog(this, R.style.AppTheme_NoActionBar)
            udialog.setContentView(R.layout.new_update_dialog)
            udialog.show()

            udialog.findViewById<TextViewFont>(R.id.updateBtn).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    udialog.dismiss()
                    val editr = pref.edit()
                    editr.putBoolean("update", false)
                    // The flag is cleared before leaving for the store, so it is already false
                    // even if the store intent then fails.
                    editr.apply()

                    val appPackageName = packageName
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                    } catch (anfe: ActivityNotFoundException) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=$appPackageName")))
                    }
                }
            })
        }
    }

    override fun onBackPressed() {
        // Each back press builds a new dialog. The activity only closes through the close button,
        // which calls the default back handling.
        val dialog = Dialog(this@MainActivity, R.style.AppTheme_NoActionBar)
        dialog.setContentView(R.layout.dialog_close_app)
        dialog.show()
        val window = dialog.window
        window!!.setBackgroundDrawable(ColorDrawable(Color.parseColor("#BF0A103C")))


        dialog.findViewById<ButtonFont>(R.id.close).setOnClickListener {
            dialog.dismiss()
            super@MainActivity.onBackPressed()
        }

        // Shares a fixed promotional text as plain text. startActivity is called directly, with no
        // chooser and no catch for ActivityNotFoundException.
        dialog.findViewById<ButtonFont>(R.id.mShare).setOnClickListener {
            dialog.dismiss()
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, "بدك دولار ومش عم بتلاقي؟ بدك تعرف سعر السوق بشكل دقيق، من خلال هيدا التطبيق فيك تشتري وتبيع، وتعرف سعر الدولار لحظة بلحظة، بالإضافة لأسعار الذهب والمحروقات والهواتف، وكل أخبار الاقتصاد! خليك على اطلاع ونزل التطبيق \uD83D\uDC47\uD83C\uDFFB\uD83D\uDC47\uD83C\uDFFB\n" + "من متجر بلاي سوق الدولار اللبناني")
            sendIntent.type = "text/plain"
            startActivity(sendIntent)
        }

    }


    // Dialog that posts a price notification (title and description) to the server
    fun sendNotifyDialog(){
        val dialog = Dialog(this@MainActivity, R.style.AppTheme_NoActionBar)
        dialog.setContentView(R.layout.send_notify)
        dialog.show()

        dialog.findViewById<ImageView>(R.id.changeForm).setOnClickListener {
            val et:EditFont = dialog.findViewById(R.id.nTitle)
            // Toggles the title between two fixed texts. Any other content, including an edited or
            // empty title, is replaced by the second text. Both branches reset the description to
            // the same fixed text.
            if (et.text.toString() == "انخفاض في سعر صرف الدولار"){
                dialog.findViewById<EditFont>(R.id.nTitle).setText("ارتفاع في سعر صرف الدولار")
                dialog.findViewById<EditFont>(R.id.nDescr).setText("اضغط هنا لمشاهدة الأسعار")
            }
            else{
                dialog.findViewById<EditFont>(R.id.nTitle).setText("انخفاض في سعر صرف الدولار")
                dialog.findViewById<EditFont>(R.id.nDescr).setText("اضغط هنا لمشاهدة الأسعار")
            }



        }

        dialog.findViewById<ButtonFont>(R.id.sendNotifyBtn).setOnClickListener {
            // Each tap sends another POST. Nothing blocks repeated taps.
            val queue = Lc.queue(this)
            // The request body is built by getParams when the queue sends it. It therefore carries
            // whatever the two fields hold at that moment, not at tap time.
            val stringRequest:StringRequest =
                object : StringRequest(Request.Method.POST, Lc.url+"api/send_notify",
                    Response.Listener<String> { response ->
                        Toast.makeText(this, response.toString(),Toast.LENGTH_LONG).show()
                        // The dialog closes only on a successful response, whose body is shown as
                        // a toast. On an error the stack trace is printed and the dialog stays
                        // open for another try.
                        dialog.dismiss()
                    }, Response.ErrorListener { error ->
                        error.printStackTrace()
                    }) {
                    override fun getParams(): Map<String, String> {
                        val params:MutableMap<String,String> = HashMap<String,String>()

                        params["title"] = dialog.findViewById<EditFont>(R.id.nTitle).text.toString()
                        params["descr"] = dialog.findViewById<EditFont>(R.id.nDescr).text.toString()

                        return params
                    }
                }
            // Caching is turned off for this POST, so each tap always reaches the server.
            stringRequest.setShouldCache(false)
            queue.add(stringRequest)
        }
    }

    // Null until initInterstitialAd runs in onCreate. Nothing resets it afterwards.
    private var mInterstitialAd:InterstitialAd? = null
    private fun initInterstitialAd(){
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd!!.setAdUnitId(getString(R.string.full_ad))
        val adRequest = AdRequest.Builder().build()
        // The first ad starts loading at startup, so it may be ready by the first tab tap that
        // calls loadAd.
        mInterstitialAd!!.loadAd(adRequest)
        // A shown interstitial is used up, so the next one is loaded when it closes.
        mInterstitialAd!!.adListener = object : AdListener() {
            override fun onAdClosed() {
                mInterstitialAd!!.loadAd(AdRequest.Builder().build())
            }
        }
    }


    private fun loadAd(){
        // If the ad is still loading, the tap only logs and the tab switch goes ahead without an
        // ad.
        if (mInterstitialAd!!.isLoaded){
            mInterstitialAd!!.show()
        }
        else{
            Log.d("TAG", "The interstitial wasn't loaded yet.")
        }

    }
    // Runs before onCreate, so it reads preferences through newBase. It wraps the base context
    // with the stored language, falling back to "ar", so that resources resolve for that language.
    override fun attachBaseContext(newBase: Context) {
        val pref = newBase.getSharedPreferences("lebanon", MODE_PRIVATE)
        val language = pref.getString("language", "ar")!!
        val context: ContextWrapper = MyContextWrapper.wrap(newBase, language)
        super.attachBaseContext(context)

    }
}

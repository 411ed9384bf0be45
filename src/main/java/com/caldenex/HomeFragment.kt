/*
 * Shows exchange-rate prices, loaded first from the local database and then refreshed over the
 * network, inside a fragment, alongside native ads, a sponsored card and share and navigation
 * links. onCreateView wires the views, calls viewData to show the stored rows at once, then calls
 * getPrice. getPrice fetches the price list, writes every row through DbHelper, calls getAdArt and
 * calls viewData again, so the screen always renders from the database and never straight from the
 * response. The currencyId field is set by viewData and read later by the history click handler.
 */
package com.caldenex

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.deisy.dei.Db.PriceModel
import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.caldenex.Db.DbHelper
import com.caldenex.History.HistoryActivity
import com.caldenex.Market.MarketActivity

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class HomeFragment : Fragment() {
    var sharedPreferences : SharedPreferences? = null
    private var mInterstitialAd: InterstitialAd? = null

    var currencyId = "0"

    var selectedCountr = false

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_home, container, false)

        // The same "lebanon" preferences file holds the "istuto" counter that limits how often the
        // refresh hint popup appears.
        sharedPreferences = context!!.getSharedPreferences("lebanon", Context.MODE_PRIVATE)


        val builder = AdLoader.Builder(activity, resources.getString(R.string.express))
        // The callback runs once for each ad that loads and puts that ad into both template views,
        // so a later ad replaces an earlier one in both.
        val adLoader = builder.forUnifiedNativeAd { nativeAd ->

            val styles = NativeTemplateStyle.Builder().withMainBackgroundColor(ColorDrawable(Color.parseColor("#080C29")))
                    .withPrimaryTextTypefaceColor(Color.WHITE)
                    .withCallToActionTypefaceColor(Color.WHITE)
                    .withSecondaryTextTypefaceColor(Color.WHITE)
                    .withSecondaryTextBackgroundColor(ColorDrawable(Color.TRANSPARENT))
                    .withPrimaryTextBackgroundColor(ColorDrawable(Color.TRANSPARENT))
                    .withCallToActionBackgroundColor(ColorDrawable(Color.parseColor("#EC3E3D")))
                    .build()


            root.findViewById<TemplateView>(R.id.my_template).setStyles(styles)
            root.findViewById<TemplateView>(R.id.my_template).setNativeAd(nativeAd)
            root.findViewById<TemplateView>(R.id.my_template2).setStyles(styles)
            root.findViewById<TemplateView>(R.id.my_template2).setNativeAd(nativeAd)

        }.build()

        // Asks the loader for up to two ads in one request.
        adLoader.loadAds(AdRequest.Builder().build(), 2)

        root.findViewById<RelativeLayout>(R.id.UsdMark).setOnClickListener {
            startActivity(Intent(context, MarketActivity::class.java))
        }


        root.findViewById<RelativeLayout>(R.id.shareApp).setOnClickListener {
            // Fixed Arabic promotional text sent as plain text through the system share sheet.
            var msg  = "بدك دولار ومش عم بتلاقي؟ بدك تعرف سعر السوق بشكل دقيق، من خلال هيدا التطبيق فيك تشتري وتبيع، وتعرف سعر الدولار لحظة بلحظة، بالإضافة لأسعار الذهب والمحروقات والهواتف، وكل أخبار الاقتصاد! خليك على اطلاع ونزل التطبيق 👇🏻👇🏻\n" +
                    "من متجر بلاي سوق الدولار اللبناني"
            var shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.putExtra(Intent.EXTRA_TEXT,msg)
            shareIntent.type = "text/plain"
            startActivity(shareIntent)
        }

        // viewData shows whatever is already stored, so the screen is filled before the network
        // reply arrives; getPrice then refreshes the same views.
        if(context!=null) {
            viewData(root,"lebanon")
            getPrice(root,"lebanon","2",Lc.url+"api/dollar-lebanon")
        }

        root.findViewById<ImageView>(R.id.refresh).setOnClickListener {
            // getPrice hides this spinner again in both its success and error listeners.
            root.findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
            getPrice(root,"lebanon","2",Lc.url+"api/dollar-lebanon")
        }

        // Show the refresh hint popup only for the first two times
        if(sharedPreferences!!.getInt("istuto",0) <  2 ) {
            // The 3000 ms delay lets the layout settle before the popup is anchored to the refresh
            // icon.
            Handler().postDelayed({
                // The fragment may be detached by the time the delay ends; without this check the
                // popup and preference calls would run with no context.
                if (context != null) {
                    displayPopupWindow(root.findViewById<ImageView>(R.id.refresh))

                    // The counter is increased only when the popup is actually shown, so a skipped
                    // run does not count toward the limit.
                    val sharePut = sharedPreferences!!.edit()
                    sharePut.putInt(
                            "istuto",
                            sharedPreferences!!.getInt("istuto", 0) + 1
                    )
                    sharePut.apply()
                }
            }, 3000)
        }

        return root
    }

    fun displayPopupWindow(anchorView: View) {
        // requireContext throws if the fragment is detached; the caller checks context first.
        val popup = PopupWindow(requireContext())
        val layout = layoutInflater.inflate(R.layout.popup_content, null)
        popup.contentView = layout
        // Set content width and height
        popup.height = WindowManager.LayoutParams.WRAP_CONTENT
        popup.width = WindowManager.LayoutParams.MATCH_PARENT
        // Closes the popup window when touch outside of it - when looses focus
        popup.isOutsideTouchable = true
        // Focusable together with outside-touchable makes a tap outside the popup dismiss it.
        popup.isFocusable = true
        popup.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00FFFFFF")))
        // Show anchored to button
        popup.showAsDropDown(anchorView)
    }


    /**
     * Fetches one sponsored entry; the card is shown only when the response has a "title" key,
     * otherwise its visibility is left as it was.
     */
    fun getAdArt(context : Context,view: View) {

        val queue = Lc.queue(context)
        val url = Lc.url+"api/adsview"

        val jsonObjectRequest = JsonObjectRequest(
                Request.Method.GET, url, null,
                Response.Listener { response ->
                    if(response.has("title")) {
                        view.findViewById<CardView>(R.id.lCard).visibility= View.VISIBLE
                        view.findViewById<TextViewFont>(R.id.lTitle).text = response.getString("title")
                        view.findViewById<TextViewFont>(R.id.lName).text = response.getString("name")
                        // Glide is given the application context so the image load is not tied to
                        // this fragment's lifecycle.
                        Glide.with(context.getApplicationContext()).load( response.getString("img"))
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(view.findViewById<ImageView>(R.id.lImg))
                        view.findViewById<CardView>(R.id.lCard).setOnClickListener {

                            val name = response.getString("name")
                            // Any name containing "facebook" sends the "url" value to
                            // connectUsVia, which treats it as a page id rather than a full link.
                            if (name.contains("facebook")){
                                connectUsVia(response.getString("url"))
                            }else{
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.data = Uri.parse(response.getString("url"))
                                startActivity(intent)
                            }


                        }
                    }

                },
                Response.ErrorListener { error ->
                    error.printStackTrace()

                })

        // Response caching is turned off so every call asks the server again.
        jsonObjectRequest.setShouldCache(false)
        queue.add(jsonObjectRequest)

    }

    internal fun connectUsVia(id: String) {
        try {
            requireContext().packageManager.getPackageInfo("com.facebook.katana", 0)
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/$id")))
        } catch (e: Exception) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://facebook.com/$id")))
        }

    }

    /**
     * Called on creation and on every refresh tap; each success also calls getAdArt again and
     * rebuilds the screen from the database.
     */
    private fun getPrice(view: View,mCoutntry : String,state:String,url:String) {

        val queue = Lc.queue(requireContext())
        val db = DbHelper(requireContext())

        val jsonObjectRequest = JsonObjectRequest(
                Request.Method.GET, url, null,
                Response.Listener { response ->
                    view.findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                    if (context != null) {
                        getAdArt(context!!, view)
                    }

                    val array = response.getJSONArray("data")

                    // With an empty "data" array size is -1, and the range 0..-1 is empty, so
                    // nothing is inserted.
                    val size = array.length()-1

                    for (i in 0..size) {
                        val model = PriceModel()
                        model.id = array.getJSONObject(i).getString("id")
                        model.buy = array.getJSONObject(i).getString("buy")
                        model.sell = array.getJSONObject(i).getString("sell")
                        model.name = array.getJSONObject(i).getString("name")
                        model.country = array.getJSONObject(i).getString("country")
                        model.updateAt = array.getJSONObject(i).getString("updated_at")
                        model.createdAt = array.getJSONObject(i).getString("created_at")
                        model.type = array.getJSONObject(i).getString("type")
                        model.state = array.getJSONObject(i).getString("state")

                        // Each row is handed to DbHelper.insertPrice one by one; the rows are read
                        // back later by getPriceByType in viewData.
                        db.insertPrice(model)
                    }
                    // Checks again because the reply may arrive after the fragment has been
                    // detached, when resources and the toast would have no context.
                    if (context != null) {
                        Toast.makeText(context,resources.getString(R.string.updateM),Toast.LENGTH_LONG).show()
                        viewData(view,mCoutntry)
                    }

                },
                Response.ErrorListener { error ->
                    error.printStackTrace()
                    view.findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                })


        jsonObjectRequest.setShouldCache(false)
        // Timeout of 10000 ms, one retry, and a backoff multiplier of 1.0, so the retry keeps the
        // same timeout.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(10000, 1, 1.0f)
        queue.add(jsonObjectRequest)
    }

    /**
     * Reads the stored rows for type "5" and the given country and places each one in the view
     * chosen by its id; the !! throws if the helper returns null.
     */
    private fun viewData(view: View, countr : String) {
        val db = DbHelper(requireContext())
        val arrayList = db.getPriceByType("5",countr)!!

        val size = arrayList.size -1

        for (i in 0..size) {

            // Rows whose id matches none of these branches are skipped; if two rows share an id,
            // the later one overwrites the views.
            when(arrayList[i].id) {
                "1" -> {
                    // Stored here so the history click handler, which reads the field when tapped,
                    // opens the rows for this id; it stays "0" if no row with id "1" exists.
                    currencyId = arrayList[i].id

                    view.findViewById<TextViewFontBold>(R.id.buy).text =
                            arrayList[i].buy
                    view.findViewById<TextViewFontBold>(R.id.sell).text =
                            arrayList[i].sell
                    showDate(view,arrayList[i].updateAt)

                    view.findViewById<TextViewFont>(R.id.pName).text =
                             arrayList[i].name

                    // A state of "1" shows the up icon; any other value, including empty, shows
                    // the down icon.
                    if (arrayList[i].state == "1") {
                        view.findViewById<ImageView>(R.id.refresh).setImageResource(R.drawable.state_up)
                    }else{
                        view.findViewById<ImageView>(R.id.refresh).setImageResource(R.drawable.state_down)
                    }

                }
                "2" -> {
                    view.findViewById<TextViewFont>(R.id.homePrice).text =
                          arrayList[i].buy
                }
                "21" -> {
                    view.findViewById<TextViewFont>(R.id.bank).text =
                            arrayList[i].buy
                }
                "20" -> {
                    view.findViewById<TextViewFont>(R.id.out).text =
                            arrayList[i].buy
                }
                "19" -> {
                    view.findViewById<TextViewFont>(R.id.srafeen).text =
                            arrayList[i].buy
                }
            }
        }

        // The listener is set again on each call, replacing the previous one.
        view.findViewById<RelativeLayout>(R.id.preveosePr).setOnClickListener {

                val intent = Intent(context, HistoryActivity::class.java)
                intent.putExtra("id", currencyId)
                startActivity(intent)

        }

    }

    /**
     * Splits one timestamp string into a date view, a 12-hour time view and an AM/PM view.
     */
    fun showDate(view: View,myDate: String) {

        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US)
        val format2 = SimpleDateFormat("yyyy-MM-dd",Locale.US)

        try {
            formatter.setTimeZone(TimeZone.getDefault());
            format2.setTimeZone(TimeZone.getDefault());
            val date = formatter.parse(myDate)
            // parse reads only the leading date part and ignores the time that follows, so both
            // formatters can take the same string.
            val dateNw = format2.parse(myDate)

            val cal = Calendar.getInstance()
            cal.setTime(date)


            // Calendar.HOUR runs from 0 to 11; for 14:07:09 it gives 2, which the next step pads
            // to "02".
            var hour = cal[Calendar.HOUR].toString()

            hour = if (hour.length == 1){
                "0$hour"
            }else{
                hour.toString()
            }
            // Hour 0 means 12 o'clock on a 12-hour clock, at both midnight and noon, so "00"
            // becomes "12".
            hour = if(hour == "00") {
                "12"
            }else {
                hour
            }

            val min = String.format(Locale.US, "%02d", cal[Calendar.MINUTE])

            // AM_PM is 1 in the afternoon, so 14:07:09 shows "02:07 " and " PM".
            val amPm = if(cal[Calendar.AM_PM].toString() == "1"){
                "PM"
            }else {
                "AM"
            }

            view.findViewById<TextViewFontBold>(R.id.dateM).text = format2.format(dateNw)+" "
            view.findViewById<TextViewFontBold>(R.id.timeM).text = "$hour:$min "
            view.findViewById<TextViewFontBold>(R.id.pmM).text = " $amPm"

        } catch (e: ParseException) {
            // On a parse failure the three views keep their previous text.
            e.printStackTrace()
        }

    }

}

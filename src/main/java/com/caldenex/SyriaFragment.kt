/*
 * Shows one set of exchange prices for the "syria" country key, first from the local database and
 * then refreshed from the network. onCreateView builds the screen, starts native ad loading, wires
 * the buttons, renders cached rows through viewData and then calls getPrice. getPrice downloads
 * the rows, stores each one with DbHelper and calls viewData again, so the screen always reads
 * from the database rather than straight from the response. showDate formats a row's timestamp
 * into separate date, time and AM/PM views, and getAdArt fills an optional promotional card after
 * each successful price fetch.
 */
package com.caldenex

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.deisy.dei.Db.PriceModel
import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.caldenex.Db.DbHelper
import com.caldenex.History.HistoryActivity
import com.caldenex.Market.MarketActivity

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class SyriaFragment : Fragment() {

    /**
     * Stays "0" until viewData finds a row whose id is "5". The history button sends this value,
     * so it keeps the last id that viewData found.
     */
    var currencyId = "0"
    var sharedPreferences: SharedPreferences? = null

    var selectedCountr = false

    private var mInterstitialAd: InterstitialAd? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_home, container, false)

        sharedPreferences = context!!.getSharedPreferences("lebanon", Context.MODE_PRIVATE)

        //Load Ad
        val adLoader = AdLoader.Builder(activity!!, getString(R.string.express))
            .forUnifiedNativeAd { unifiedNativeAd ->
                val styles: NativeTemplateStyle = NativeTemplateStyle.Builder()
                    .withMainBackgroundColor(ColorDrawable(Color.parseColor("#080C29")))
                    .withPrimaryTextTypefaceColor(Color.WHITE)
                    .withSecondaryTextBackgroundColor(ColorDrawable(Color.TRANSPARENT))
                    .withPrimaryTextBackgroundColor(ColorDrawable(Color.TRANSPARENT))
                    .withCallToActionBackgroundColor(ColorDrawable(Color.parseColor("#EC3E3D")))
                    .build()

                var template = view.findViewById<TemplateView>(R.id.my_template)
                template.setStyles(styles)
                template.setNativeAd(unifiedNativeAd)

                var template2 = view.findViewById<TemplateView>(R.id.my_template2)
                template2.setStyles(styles)
                template2.setNativeAd(unifiedNativeAd)

            }
            .build()

        // Asks for up to two native ads. Each ad that arrives is applied to both templates, so a
        // later ad replaces the earlier one in both places.
        adLoader.loadAds(AdRequest.Builder().build(), 2)


        view.findViewById<RelativeLayout>(R.id.UsdMark).setOnClickListener {
            startActivity(Intent(context, MarketActivity::class.java))
        }


        // Sends the fixed text with ACTION_SEND and type text/plain. The system decides which apps
        // can receive it.
        view.findViewById<RelativeLayout>(R.id.shareApp).setOnClickListener {
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.putExtra(
                Intent.EXTRA_TEXT
                ,"بدك دولار ومش عم بتلاقي؟ بدك تعرف سعر السوق بشكل دقيق، من خلال هيدا التطبيق فيك تشتري وتبيع، وتعرف سعر الدولار لحظة بلحظة، بالإضافة لأسعار الذهب والمحروقات والهواتف، وكل أخبار الاقتصاد! خليك على اطلاع ونزل التطبيق 👇🏻👇🏻\n" +
                        "من متجر بلاي سوق الدولار اللبناني"
            )
            intent.type = "text/plain"
            startActivity(intent)
        }



        // Cached rows are shown first, so the screen has values while the request is still pending
        // or if it fails.
        if (context != null) {
            viewData(view, "syria")

            getPrice(view, "syria", "2", Lc.url + "api/dollar-syria")
        }



        // The spinner is made visible here, and only the success or error listener in getPrice
        // hides it again.
        view.findViewById<ImageView>(R.id.refresh).setOnClickListener {

            val load = view.findViewById<ProgressBar>(R.id.loading)
            load.visibility = View.VISIBLE

            getPrice(view, "syria", "2", Lc.url + "api/dollar-syria")

        }

        return view
    }



    /**
     * Fills the card only when the JSON object has a "title" key. The "name", "img" and "url" keys
     * are then read with getString, which throws if any of them is missing.
     */
    fun getAdArt(context: Context, view: View) {


        val requestQueue = Lc.queue(context)
        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.GET,
            Lc.url + "api/adsview", null,
            Response.Listener { response ->


                if (response.has("title")) {
                    view.findViewById<CardView>(R.id.lCard).visibility = View.VISIBLE

                    view.findViewById<TextViewFont>(R.id.lTitle).text =
                        response.getString("title")

                    view.findViewById<TextViewFont>(R.id.lName).text = response.getString("name")

                    Glide.with(context.applicationContext).load(response.getString("img"))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(view.findViewById<ImageView>(R.id.lImg))




                    // The listener captures the whole response, so "url" is read when the card is
                    // tapped, not when it is filled.
                    view.findViewById<CardView>(R.id.lCard).setOnClickListener {

                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(response.getString("url"))
                        startActivity(intent)


                    }
                }

            },
            Response.ErrorListener { error ->
                error.printStackTrace()


            })
        // With caching off, Volley keeps no stored copy, so each call returns the current server
        // content.
        jsonObjectRequest.setShouldCache(false)
        requestQueue.add(jsonObjectRequest)
    }


    /**
     * The refreshed rows go into the database, and the screen is then updated from there through
     * viewData.
     */
    private fun getPrice(view: View, country: String, state: String, url: String) {

        val requestQueue = Lc.queue(context!!)
        val dbHelper = DbHelper(context!!)

        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.GET,
            url, null,

            { response ->


                val load = view.findViewById<ProgressBar>(R.id.loading)
                load.visibility = View.GONE


                // The response arrives asynchronously, and the fragment may be detached by then.
                // In that case context is null, and this check skips the ad request.
                if (context != null) {
                    // The ad request is queued before the rows are parsed, so it is sent even if
                    // parsing below stops partway.
                    getAdArt(context!!, view)
                }


                val dataArray = response.getJSONArray("data")

                // Rows are inserted one at a time. If a later item lacks one of the nine keys,
                // getString throws, and the items before it are already stored.
                for (i in 0 until dataArray.length()) {

                    val pricemodel = PriceModel()
                    pricemodel.id = dataArray.getJSONObject(i).getString("id")
                    pricemodel.buy = dataArray.getJSONObject(i).getString("buy")
                    pricemodel.sell = dataArray.getJSONObject(i).getString("sell")
                    pricemodel.name = dataArray.getJSONObject(i).getString("name")
                    pricemodel.country = dataArray.getJSONObject(i).getString("country")
                    pricemodel.updateAt = dataArray.getJSONObject(i).getString("updated_at")
                    pricemodel.createdAt = dataArray.getJSONObject(i).getString("created_at")
                    pricemodel.type = dataArray.getJSONObject(i).getString("type")
                    pricemodel.state = dataArray.getJSONObject(i).getString("state")


                    dbHelper.insertPrice(pricemodel)

                }



                // This re-checks context after the database work, because getString and viewData
                // both need an attached fragment.
                if (context != null) {
                    Toast.makeText(context, getString(R.string.updateM), Toast.LENGTH_LONG).show()
                    viewData(view, country)
                }

            },
            Response.ErrorListener { error ->
                error.printStackTrace()

                val load = view.findViewById<ProgressBar>(R.id.loading)
                load.visibility = View.GONE

            })
        jsonObjectRequest.setShouldCache(false)
        requestQueue.add(jsonObjectRequest)
    }

    /**
     * Reads rows from getPriceByType("5", country) and matches each row by id to a view: "5" fills
     * buy, sell, date, name and the state icon, and "6", "27", "26" and "25" each fill one price
     * field from buy. Rows with other ids are ignored, and a view keeps its old text if no row
     * matches it.
     */
    private fun viewData(view: View, country: String) {

        val dbHelper = DbHelper(context!!)

        val list: ArrayList<PriceModel>? = dbHelper.getPriceByType("5", country)

        // The list is assumed non-null. A null list from DbHelper throws here.
        val size: Int = list!!.size



        for (i in 0 until size) {
            if (list[i].id.equals("5")) {
                currencyId = list[i].id
                view.findViewById<TextViewFontBold>(R.id.buy).text = list[i].buy
                view.findViewById<TextViewFontBold>(R.id.sell).text = list[i].sell
                showDate(view, list[i].updateAt)

                view.findViewById<TextViewFont>(R.id.pName).text = list[i].name

                // The refresh icon also shows the state of the id "5" row: "1" shows state_up, and
                // any other value shows state_down.
                if (list[i].state.equals("1")) {
                    view.findViewById<ImageView>(R.id.refresh).setImageResource(R.drawable.state_up)
                } else {
                    view.findViewById<ImageView>(R.id.refresh)
                        .setImageResource(R.drawable.state_down)
                }
            } else if (list[i].id.equals("6")) {
                view.findViewById<TextViewFont>(R.id.homePrice).text = list[i].buy
            } else if (list[i].id.equals("27")) {
                view.findViewById<TextViewFont>(R.id.bank).text = list[i].buy
            } else if (list[i].id.equals("26")) {
                view.findViewById<TextViewFont>(R.id.out).text = list[i].buy
            } else if (list[i].id.equals("25")) {
                view.findViewById<TextViewFont>(R.id.srafeen).text = list[i].buy
            }
        }



        // The listener is set again on every call. It reads currencyId when tapped, so it uses
        // whatever viewData stored last.
        view.findViewById<RelativeLayout>(R.id.preveosePr).setOnClickListener {
            val intent =
                Intent(context, HistoryActivity::class.java)
            intent.putExtra("id",currencyId)
            startActivity(intent)
        }




    }


    /**
     * Both formats read the same string. format2 parses only the leading "yyyy-MM-dd" part, and
     * format parses the full timestamp, which gives the hour and minute.
     */
    fun showDate(view: View, myDate: String) {

        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val format2 = SimpleDateFormat("yyyy-MM-dd", Locale.US)

        try {
            format.timeZone = TimeZone.getDefault()
            format2.timeZone = TimeZone.getDefault()

            val dateMySql = format.parse(myDate)
            // If either parse fails, the catch leaves all three text views unchanged.
            val date = format2.parse(myDate)

            val calendar = Calendar.getInstance()
            calendar.time = dateMySql
            // Calendar.HOUR runs from 0 to 11. For example, 14:05 gives 2, which is padded to
            // "02", and AM_PM gives 1, so the result is "02:05 PM".
            var hour: String = calendar.get(Calendar.HOUR).toString()
            if (hour.length == 1) {
                hour = "0$hour"
            }
            // Midnight and noon give HOUR 0, which becomes "00" after padding and is then shown as
            // "12". For example, 00:30 is shown as "12:30 AM".
            if (hour == "00") {
                hour = "12"
            }
            val minute: Int = calendar.get(Calendar.MINUTE)
            var mark = calendar.get(Calendar.AM_PM).toString()
            mark = if (mark == "1") "PM" else "AM"
            view.findViewById<TextViewFontBold>(R.id.dateM).text = "${format2.format(date)} "
            // The minute is padded to two digits, so 7 becomes "07".
            view.findViewById<TextViewFontBold>(R.id.timeM).text = "$hour:${minute.toString().padStart(2, '0')} "
            view.findViewById<TextViewFontBold>(R.id.pmM).text = " $mark"
        } catch (e: ParseException) {
            e.printStackTrace()
        }


    }


}

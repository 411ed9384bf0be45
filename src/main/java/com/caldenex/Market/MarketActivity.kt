/*
 * Shows a list of deals fetched from a JSON endpoint, filtered by district through a spinner. Its
 * text is in Arabic or English, following a language stored in the "lebanon" preferences. onCreate
 * reads that language, fills the translation map, loads all deals, then wires the back, refresh,
 * add-deal and spinner controls. Refresh and spinner selection both go through getMarket, which
 * sends an uncached Volley GET and installs a new adapter on success. attachBaseContext runs
 * before onCreate and wraps the context with the same stored language.
 */
package com.caldenex.Market

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.ads.nativetemplates.TemplateView
import com.google.firebase.auth.FirebaseAuth
import com.caldenex.Lc
import com.caldenex.MyContextWrapper
import com.caldenex.R
import com.caldenex.TextViewFont

class MarketActivity : AppCompatActivity() {
    /**
     * Stays false until the user taps the categorySelect layout. Until then onItemSelected ignores
     * callbacks, so the programmatic initial selection never triggers a fetch.
     */
    var isClickd: Boolean = false
    var sharedPreferences: SharedPreferences? = null

    /**
     * Arabic district names, with index 0 meaning all districts. Spinner positions index straight
     * into this list, so its order must match the adapter entries added in onCreate. The same
     * strings are the keys of map.
     */
    val array: ArrayList<String> = arrayListOf(
            "الكل",
            "البترون",
            "البقاع الغربي",
            "الشوف",
            "الكورة",
            "المتن",
            "المنية الضنية",
            "النبطية",
            "الهرمل",
            "بشري",
            "بعبدا",
            "بعلبك",
            "بنت جبيل",
            "بيروت",
            "شتورة",
            "جبيل",
            "جزين",
            "حاصبيا",
            "راشيا",
            "زغرتا",
            "صور",
            "صيدا",
            "طرابلس",
            "عاليه",
            "عكار",
            "كسروان"
    )
    /**
     * Set per language in onCreate. On selection it is replaced with the Arabic entry from array,
     * even in English mode.
     */
    var city: String = ""
    var lang: String = "ar"
    /**
     * Arabic-to-English district names filled by putTranslte. The English spinner labels are
     * looked up here.
     */
    var map: HashMap<String, String> = HashMap()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_market)
        sharedPreferences = getSharedPreferences("lebanon", Context.MODE_PRIVATE)
        // Falls back to "ar" when the key is absent. Any other stored value takes the English
        // branches below.
        lang = sharedPreferences!!.getString("language", "ar")!!
        // Must run before the spinner is filled, otherwise getTranslate would return "0" for every
        // district.
        putTranslte()

        if (lang == "ar") {
            city = "الكل"
        } else {
            city = "all"
        }
        // The first load always uses the unfiltered endpoint.
        getMarket(Lc.url + "api/get_deals")
        findViewById<ImageView>(R.id.back).setOnClickListener(View.OnClickListener { view: View? -> onBackPressed() })
        findViewById<ImageView>(R.id.refresh).setOnClickListener(View.OnClickListener { view: View? -> getMarket(Lc.url + "api/get_deals") })
        Lc.loadAdTemplate(this@MarketActivity, findViewById<TemplateView>(R.id.my_template1))
        // Without a signed-in Firebase user this opens VerfiyActivity. Otherwise the user's phone
        // number is passed as the "phone" extra to NewDealActivity.
        findViewById<RelativeLayout>(R.id.mViewAdd).setOnClickListener(View.OnClickListener { view: View? ->
            val mAuth = FirebaseAuth.getInstance()
            val currentUser = mAuth.currentUser

            if (currentUser == null) {
                startActivity(Intent(this@MarketActivity, VerfiyActivity::class.java))
            } else {
                Log.d("MarketLog", "onCreate: " + currentUser.phoneNumber)
                val intent = Intent(this@MarketActivity, NewDealActivity::class.java)
                intent.putExtra("phone", currentUser.phoneNumber)
                startActivity(intent)
            }
        })

        val adapter: ArrayAdapter<String> = object : ArrayAdapter<String>(this, R.layout.spaner_custom) {
            // The last entry, an empty placeholder added after the districts, stays hidden from the
            // dropdown; it is preselected below.
            override fun getCount(): Int {
                return super.getCount() - 1
            }
        }
        // The flag is set before the spinner opens, and from then on it stays true for the life of
        // the activity.
        findViewById<RelativeLayout>(R.id.categorySelect).setOnClickListener { v: View? -> isClickd = true; findViewById<Spinner>(R.id.category).performClick() }

        adapter.setDropDownViewResource(R.layout.costom_dropdown_item)
        // Both branches add entries in array order, so adapter positions 0 to 25 match array
        // positions, which onItemSelected relies on.
        if (lang == "ar") {
            for (element in array) {
                adapter.add(element)
            }
        } else {
            for (element in array) {
                adapter.add(getTranslate(element))
            }
        }
        adapter.add("")

        findViewById<Spinner>(R.id.category).adapter = adapter
        // adapter.count is one less than the list size, so this is index 26, the hidden placeholder,
        // and a tap on any district counts as a change.
        findViewById<Spinner>(R.id.category).setSelection(adapter.count)
        findViewById<Spinner>(R.id.category).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (isClickd) {
                    // The initial setSelection delivers position 26 while isClickd is still false.
                    // Without that guard, array[26] would throw, since array holds 26 entries.
                    city = array[position]
                    Log.d("MarketLogcity2", city + "p20")
                    if (lang == "ar") {
                        findViewById<TextViewFont>(R.id.categoryText).text = city
                    } else {
                        findViewById<TextViewFont>(R.id.categoryText).text = getTranslate(city)
                    }
                    // A district's Arabic name is appended to the path. Selecting Beirut, for
                    // example, requests Lc.url + "api/get_deals-بيروت", while "الكل" returns to
                    // the unfiltered endpoint.
                    if (city != "الكل") {
                        getMarket(Lc.url + "api/get_deals-" + city)
                    } else {
                        getMarket(Lc.url + "api/get_deals")
                    }
                }
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
            }

        }
    }

    private fun getMarket(url: String) {

        findViewById<ProgressBar>(R.id.cornoaProgress).visibility = View.VISIBLE
        val deals = ArrayList<MarketModel>()

        // Each call builds a fresh list and adapter, so results from a previous city are
        // replaced, not merged.
        val queue = Lc.queue(this@MarketActivity)
        val jsonObjectRequest: JsonObjectRequest =
                JsonObjectRequest(Request.Method.GET, url, null, Response.Listener { response ->
                    val jsonArray = response.getJSONArray("data")
                    for (j in 0 until jsonArray.length()) {
                        val obj = jsonArray.getJSONObject(j)
                        val model = MarketModel()
                        model.setId(obj.getString("id"))
                        model.setPhone(obj.getString("phone"))
                        model.setAddress(obj.getString("address"))
                        model.setState(obj.getString("state"))
                        model.setAmount(obj.getString("amount"))
                        model.setPrice(obj.getString("price"))
                        model.setCreatedAt(obj.getString("created_at"))
                        deals.add(model)
                    }
                    // An empty "data" array still hides the progress bar and installs an empty
                    // adapter, which clears the earlier list.
                    findViewById<ProgressBar>(R.id.cornoaProgress).visibility = View.GONE

                    val marketAdapter = MarketAdapter(this@MarketActivity, deals)
                    findViewById<RecyclerView>(R.id.coronaRec).setNestedScrollingEnabled(false)
                    findViewById<RecyclerView>(R.id.coronaRec).adapter = (marketAdapter)
                    // A staggered grid with one span lays the deals out as a single vertical
                    // column.
                    findViewById<RecyclerView>(R.id.coronaRec).layoutManager = (StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL))
                }, Response.ErrorListener { error: VolleyError ->
                    error.printStackTrace()
                    findViewById<ProgressBar>(R.id.cornoaProgress).visibility = View.GONE
                    // On failure the earlier list is left as it was; only the progress bar hides
                    // and a short toast appears.
                    Toast.makeText(this@MarketActivity, "Error", Toast.LENGTH_SHORT).show()
                })
        // Caching is turned off so refresh and repeated selections always reach the network rather
        // than a stored response.
        jsonObjectRequest.setShouldCache(false)
        queue.add(jsonObjectRequest)
    }

    fun getTranslate(key: String): String {
        // Any key absent from map, including the empty placeholder, yields the string "0" instead
        // of null.
        return if (map.get(key) != null)
            map.get(key)!!
        else
            "0"
    }

    fun putTranslte() {

        // A fresh map replaces the old one on each call. Its 26 keys are exactly the strings in
        // array, so every district has an English name.
        map = HashMap()
        map.put("الكل", "All")
        map.put("البترون", "Batroun")
        map.put("البقاع الغربي", "West Bekaa")
        map.put("الشوف", "Chouf")
        map.put("الكورة", "Koura")
        map.put("المتن", "Metn")
        map.put("المنية الضنية", "Minieh-Denniye")
        map.put("النبطية", "Nabatieh")
        map.put("الهرمل", "Hermel")
        map.put("بشري", "Becharre")
        map.put("بعبدا", "Baabda")
        map.put("بعلبك", "Baalbeck")
        map.put("بنت جبيل", "Bint Jbeil")
        map.put("بيروت", "Beirut")
        map.put("شتورة", "Chtoura")
        map.put("جبيل", "Jbeil")
        map.put("جزين", "Jezzine")
        map.put("حاصبيا", "Hasbaya")
        map.put("راشيا", "Rachaya")
        map.put("زغرتا", "Zgharta")
        map.put("صور", "Sour")
        map.put("صيدا", "Saida")
        map.put("طرابلس", "Tripoli")
        map.put("عاليه", "Aley")
        map.put("عكار", "Akkar")
        map.put("كسروان", "Keserouan")
    }

    override fun attachBaseContext(newBase: Context?) {
        // Reads the same preferences file and key as onCreate, so the wrapped resources and the
        // lang field agree on the language.
        val prefs: SharedPreferences = newBase!!.getSharedPreferences("lebanon", Context.MODE_PRIVATE)
        val language = prefs.getString("language", "ar")!!
        val context: ContextWrapper = MyContextWrapper.wrap(newBase, language)
        super.attachBaseContext(context)
    }
}

/*
 * Lets the user post a market deal made of a price, an amount, the phone number passed in the
 * launching intent, a buy-or-sell state and one of 25 district names, all sent to the server as
 * form fields. The UI language is read from the "lebanon" preferences both in attachBaseContext
 * and in onCreate. onCreate loads the Arabic-to-English name map first, because the English city
 * list is built from it. Two spinners write the shared fields state and city, and insertDeal reads
 * them, together with the text fields, when Volley builds the request body. A successful post
 * opens MarketActivity, and a failure shows the insert button again.
 */
package com.caldenex.Market

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.AuthFailureError
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.caldenex.ButtonFont
import com.caldenex.EditFont
import com.caldenex.Lc
import com.caldenex.MyContextWrapper
import com.caldenex.R
import com.caldenex.TextViewFont
import java.util.HashMap

class NewDealActivity : AppCompatActivity() {
    /**
     * Becomes true on the first tap of the city box and is never reset. Until then, city spinner
     * selection events leave city unchanged, including the one for the placeholder at layout.
     */
    var isClickd = false;
    var sharedPreferences: SharedPreferences? = null
    var state: String = ""
    /**
     * Arabic district names. The city spinner's selected index is mapped back through this list,
     * so the adapter must be filled in the same order.
     */
    val array: ArrayList<String> = arrayListOf(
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
    var city: String = ""
    var lang: String = "ar"
    /**
     * Arabic name to English name, filled by putTranslte.
     */
    var map: HashMap<String, String> = HashMap()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_deal)
        putTranslte()
        selectState()

        findViewById<ButtonFont>(R.id.insertBtn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                insertDeal()
            }

        })
        sharedPreferences =
            getSharedPreferences("lebanon", Context.MODE_PRIVATE)
        // Overwrites the "ar" default above with the stored language, falling back to "ar" when
        // none is stored.
        lang = sharedPreferences!!.getString("language", "ar")!!
        // Default sent as the address if no city is picked; the Arabic name in both languages, as a
        // pick sends.
        city = array[0]
        var extras=intent.extras
        // The launching intent must carry a "phone" extra of at least four characters, or the
        // substring call below throws.
        var uphone= extras!!.getString("phone")
        var prefix=uphone!!.substring(0,4)

        // A "+961" prefix is stripped before display. "+96131234567" becomes "31234567", which
        // starts with 3 and so is shown as "031234567". "+96171234567" is shown as "71234567".
        if(prefix=="+961") {
            var phoneLength = uphone.length
            var subnum = uphone.substring(4, phoneLength)
            var firstDigit = subnum.substring(0, 1);
            if(firstDigit=="3"){
                findViewById<TextView>(R.id.phone).text="0"+subnum
            }else{
                findViewById<TextView>(R.id.phone).text=subnum
            }
        }else{
            findViewById<TextView>(R.id.phone).text=uphone
        }
        val spinnerArrayAdapter = object : ArrayAdapter<String>(this, R.layout.spaner_custom) {

            // the last entry, the empty placeholder added after the cities, is not shown in the
            // drop-down list
            override fun getCount(): Int {
                return super.getCount()-1
            }
        }

        // The visible box opens the hidden-looking spinner and marks that the user is now choosing
        // a city.
        findViewById<RelativeLayout>(R.id.categorySelect).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                isClickd=true;
                findViewById<Spinner>(R.id.category).performClick();
            }

        })
        spinnerArrayAdapter.setDropDownViewResource(R.layout.costom_dropdown_item)
        // Entries are added in array order in either language, so an adapter position always
        // equals an array index.
        if(lang=="ar") {
            for (i in 0 until array.size) {
                spinnerArrayAdapter.add(array[i])
            }
        }else{
            for (i in 0 until array.size) {
                spinnerArrayAdapter.add(getTranslate(array[i]))
            }
        }
        spinnerArrayAdapter.add("")
        findViewById<Spinner>(R.id.category).adapter=spinnerArrayAdapter
        // count here is the overridden value: 26 entries minus one gives 25, the index of the
        // empty placeholder. The spinner therefore starts on a blank entry, and the selection
        // event this triggers is ignored because isClickd is still false.
        findViewById<Spinner>(R.id.category).setSelection(spinnerArrayAdapter.count)
        findViewById<Spinner>(R.id.category).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                if(isClickd){
                    // p2 indexes array directly, so city always holds the Arabic name whatever the
                    // shown language. English text is only shown in categoryText.
                    city = array[p2]
                    Log.d("walidalhasncity2", city+"p20")
                    if(lang=="ar") {
                        findViewById<TextViewFont>(R.id.categoryText).text = city
                    }else{
                        findViewById<TextViewFont>(R.id.categoryText).text = getTranslate(city)
                    }
                }

            }

            override fun onNothingSelected(p0: AdapterView<*>?) {

            }

        }

    }

    /**
     * Queues a POST of the deal. Nothing here blocks a second tap while the request is pending.
     */
    private fun insertDeal() {

        val stringRequest: StringRequest = object : StringRequest(
            Method.POST,
            Lc.url+"api/new_de/",
            Response.Listener { response ->


                val intent = Intent(this@NewDealActivity, MarketActivity::class.java)
                // Opens the market list once the server answers; the response body is not read.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            },
            Response.ErrorListener { error ->
                error.printStackTrace()
                // Hides the progress bar and shows the insert button again so the user can retry.
                findViewById<ProgressBar>(R.id.progressWait).visibility=View.GONE
                findViewById<ButtonFont>(R.id.insertBtn).visibility=View.VISIBLE
            }
        ) {
            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                // Volley calls this when it encodes the body, so the fields' current text and the
                // latest city and state are what get sent.
                val params: MutableMap<String, String> =
                    HashMap()

                params["price"] = findViewById<EditFont>(R.id.price).text.toString()
                params["amount"] = findViewById<EditFont>(R.id.amount).text.toString()
                params["phone"] = findViewById<TextView>(R.id.phone).text.toString()
                params["address"] = city
                // English labels are swapped for the Arabic words of the same meaning, so the
                // server gets the same value in both languages.
                params["state"] = state
                    .replace("Buy", "شراء")
                    .replace("Sell", "بيع")


                return params
            }
        }
        val requestQueue: RequestQueue = Lc.queue(this)
        requestQueue.add(stringRequest)
    }

    private fun selectState(){
        val sharedPref =
            getSharedPreferences("lebanon", Context.MODE_PRIVATE)
        // Any stored value other than "ar", including a missing one, gives the English labels.
        val lang = sharedPref.getString("language", "no")!!

        val states: ArrayList<String>
        // The two lists hold the same words in different orders. That is harmless because state
        // keeps the label text, not the position.
        if(lang=="ar") {
            states=arrayListOf("بيع", "شراء")
        }else{
            states=arrayListOf("Buy", "Sell")

        }
        val spinnerArrayAdapter = object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_item) {

        }
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        for (i in 0 until states.size) {
            spinnerArrayAdapter.add(states[i])
        }

        findViewById<Spinner>(R.id.mSpiner).adapter=spinnerArrayAdapter
        findViewById<Spinner>(R.id.mSpiner).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                // This also fires once for position 0 when the spinner is laid out, so state is set
                // even if the user never touches it.
                state =  p0!!.getItemAtPosition(p2).toString()
                (p0.getChildAt(0) as TextView).setTextColor(Color.WHITE)
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
            }

        }



    }

    /**
     * Returns the English name for an Arabic key, or "0" for a key not in map, so putTranslte must
     * have run first.
     */
    fun getTranslate(str:String):String {
        if(map[str]!=null)
            return map[str]!!;
        return "0"
    }
    /**
     * Replaces map with a new one. "الكل" maps to "All" but is not in array, so it never appears
     * in the city list here.
     */
    fun putTranslte(){
        map= HashMap<String, String>()

        map.put("الكل","All")
        map.put("البترون","Batroun")
        map.put("البقاع الغربي","West Bekaa")
        map.put("الشوف","Chouf")
        map.put("الكورة","Koura")
        map.put("المتن","Metn")
        map.put("المنية الضنية","Minieh-Denniye")
        map.put("النبطية","Nabatieh")
        map.put("الهرمل","Hermel")
        map.put("بشري","Becharre")
        map.put("بعبدا","Baabda")
        map.put("بعلبك","Baalbeck")
        map.put("بنت جبيل","Bint Jbeil")
        map.put("بيروت","Beirut")
        map.put("شتورة","Chtoura")
        map.put("جبيل","Jbeil")
        map.put("جزين","Jezzine")
        map.put("حاصبيا","Hasbaya")
        map.put("راشيا","Rachaya")
        map.put("زغرتا","Zgharta")
        map.put("صور","Sour")
        map.put("صيدا","Saida")
        map.put("طرابلس","Tripoli")
        map.put("عاليه","Aley")
        map.put("عكار","Akkar")
        map.put("كسروان","Keserouan")
    }

    /**
     * Runs before onCreate, so it reads the preference itself. The context returned by
     * MyContextWrapper.wrap for that language becomes this activity's base context.
     */
    override fun attachBaseContext(newBase: Context) {
        val sharedPref =
            newBase.getSharedPreferences("lebanon", Context.MODE_PRIVATE)
        val lang = sharedPref.getString("language", "ar")!!


        super.attachBaseContext(MyContextWrapper.wrap(newBase, lang))
    }
}

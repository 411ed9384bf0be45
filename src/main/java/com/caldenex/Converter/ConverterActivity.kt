/*
 * Shows a currency converter that turns one typed amount into five other currencies using
 * per-dollar buy rates. The rates come from rows in a local DbHelper table. They are read once
 * when the view is built, and again after a network request to Lc.url plus a fixed path has stored
 * fresh rows. Typing in cEdit or picking a currency in the spinner calls convertCur, which maps
 * the selected label to a one-letter code and hands it to testFun. testFun does the arithmetic and
 * fills op1–op5 and their labels opp1–opp5 through subStr. The five rate fields and mInput are
 * state that these paths share.
 */
package com.caldenex.Converter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.fragment.app.Fragment
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.deisy.dei.Db.PriceModel
import com.caldenex.Db.DbHelper
import com.caldenex.Lc
import com.caldenex.R
import kotlinx.android.synthetic.main.activity_converter.view.*
import org.json.JSONArray
import java.math.BigDecimal

/**
 * Extends Fragment, so the screen is built in onCreateView, and every helper takes the inflated
 * root view to write its results.
 */
class ConverterActivity : Fragment() {
    /**
     * Rates taken from the buy column are ePrice from id 17, jPrice from 18, lPrice from 1, sPrice
     * from 5 and tPrice from 15. Each stays 0.0 until a matching row is read, and dividing by a
     * 0.0 rate gives Infinity or NaN.
     */
    var ePrice: Double = 0.0
    var jPrice: Double = 0.0
    var lPrice :Double =0.0
    var sPrice :Double =0.0
    var tPrice :Double =0.0
    /**
     * Label of the chosen currency as shown in the spinner; convertCur compares it with string
     * resources, so while it is empty no conversion runs.
     */
    var selectCurrency:String = ""
    /**
     * Raw text of the amount field; testFun parses this field rather than any argument, so it must
     * be set before a conversion is triggered.
     */
    var mInput:String = ""
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        val root = inflater.inflate(R.layout.activity_converter, container, false)


        // The request is asynchronous, so the database reads below use rows already stored, and
        // getCurrency's listener overwrites the rates when the reply arrives.
        if (context != null) {
           getCurrency(Lc.url+"api/convert_currency")

    

        }
        // Spinner positions index this list directly in onItemSelected, so its order must match
        // the adapter's.
        val currency = arrayListOf(getString(R.string.syp), getString(R.string.usd),getString(R.string.mtry),
            getString(R.string.EGP),getString(R.string.euro),getString(R.string.LBP))

         val dbs = DbHelper(requireContext())
        val pT = dbs.getPriceByTypeOnly("5")!!
        for(i in 0 until pT.size) {
            if (pT[i].id.equals("5" )) {

                sPrice = pT[i].buy.replace(",","").trim().toDouble()

            }else if (pT[i].id.equals("1" )) {

                lPrice = pT[i].buy.replace(",","").trim().toDouble()

            }
        }


        // Same parsing for type "9" rows; ids 18, 17 and 15 fill jPrice, ePrice and tPrice, and
        // any other id is ignored.
        val p = dbs.getPriceByTypeOnly("9")!!
        for(i in 0 until p.size) {
            if (p[i].id.equals("18" )) {
                jPrice = p[i].buy.replace(",","").trim().toDouble()
            }else if (p[i].id.equals("17" )) {
                ePrice = p[i].buy.replace(",","").trim().toDouble()
                Log.d("devtagE", ePrice.toString())
            }else if (p[i].id.equals("15" )) {
                tPrice = p[i].buy.replace(",","").trim().toDouble()
                Log.d("devtagT", tPrice.toString())
            }
        }


        root.chnageCurenncy.setOnClickListener {
          dismissKeyboard(requireActivity())
        }


        // Each edit stores the text in mInput before converting. An emptied field is treated as
        // "0", so every output is recomputed from zero instead of keeping old values.
        root.cEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int,
                                           after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int,
                                       count: Int) {

                mInput = s.toString()

                if(s.toString() !="") {
                      convertCur(root, s.toString())

                }else{
                    mInput ="0"
                 convertCur(root,"0")
                }


            }

        })

        Lc.loadAdTemplate(requireActivity(),root.my_template2)

        // Forwards the click to the spinner so the button opens the same dropdown.
        root.openSpinnerBtN.setOnClickListener {
           root.category.performClick()
        }
        
        // The last added entry is hidden from the list and only used as the initial label
        val adapter = object: ArrayAdapter<String>(requireContext(), R.layout.spaner_custom) {
            override fun getCount(): Int {
                return super.getCount() - 1
            }
        }


        adapter.setDropDownViewResource(R.layout.costom_dropdown_item)
        val length: Int = currency.size
        for (i in 0 until length) {
            adapter.add(currency[i])
        }


        val spinner = root.category
        spinner.adapter = adapter

        // When this runs the adapter holds six items, so getCount returns 5 and position 5,
        // currency[5], is selected. Adding the seventh item next raises the real size to 7 and
        // getCount to 6, so that item never appears in the list.
        root.category.setSelection(adapter.getCount())
        adapter.add("الليرة اللبنانية")

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // position is always below getCount, at most 5, so it stays inside the six-entry
                // currency list. Reconversion only happens once a non-empty, non-"0" amount has
                // been typed.
                selectCurrency = currency[position]
                root.cName1.text = currency[position]

            if(mInput !="" && mInput != "0") {
                convertCur(root, mInput)

            }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

        }

        return root
    }

    /**
     * All rates are units per US dollar, so the amount is first divided by the source currency's
     * rate to get dollars, then multiplied by each target rate; for "d" the amount already is
     * dollars. Each branch fills op1–op5 with the five currencies other than the source, and
     * opp1–opp5 with matching labels, in an order that differs per branch. An unknown code leaves
     * the views unchanged.
     */
    fun testFun(root : View,typeIs:String){
        // A lone point or minus sign counts as zero.
        val userIn =  mInput.toDoubleOrNull() ?: 0.0

        if(typeIs =="d"){

            val syp = sPrice * userIn
            val tur = tPrice * userIn
            val euro = ePrice * userIn
            val LE = lPrice * userIn
            val egp = jPrice * userIn

            root.op1.text = subStr(syp.toString())
            root.op2.text = subStr(tur.toString())
            root.op3.text = subStr(euro.toString())
            root.op4.text = subStr(LE.toString())
            root.op5.text = subStr(egp.toString())

            root.opp1.text = getString(R.string.syp)
            root.opp2.text = getString(R.string.mtry)
            root.opp3.text = getString(R.string.euro)
            root.opp4.text = getString(R.string.LBP)
            root.opp5.text = getString(R.string.EGP)
        }
        if(typeIs =="t"){

            // Example: with tPrice 20, sPrice 10000 and input 100, dolar is 5.0 and syp is
            // 50000.0. With tPrice 0, dolar is Infinity or NaN, and every output shows "0.0"
            // through subStr.
            val dolar = userIn / tPrice
            val syp = sPrice * dolar
            val euro = ePrice * dolar
            val LE = lPrice * dolar
            val egp = jPrice * dolar

            root.op1.text = subStr(syp.toString())
            root.op2.text = subStr(dolar.toString())
            root.op3.text = subStr(euro.toString())
            root.op4.text = subStr(LE.toString())
            root.op5.text = subStr(egp.toString())

            root.opp1.text = getString(R.string.syp)
            root.opp2.text = getString(R.string.usd)
            root.opp3.text = getString(R.string.euro)
            root.opp4.text = getString(R.string.LBP)
            root.opp5.text = getString(R.string.EGP)
        }
        if(typeIs =="j"){

            val dolar = userIn / jPrice
            val syp = sPrice * dolar
            val euro = ePrice * dolar
            val LE = lPrice * dolar
            val tur = tPrice * dolar

            root.op1.text = subStr(syp.toString())
            root.op2.text = subStr(dolar.toString())
            root.op3.text = subStr(euro.toString())
            root.op4.text = subStr(LE.toString())
            root.op5.text = subStr(tur.toString())

            root.opp1.text = getString(R.string.syp)
            root.opp2.text = getString(R.string.usd)
            root.opp3.text = getString(R.string.euro)
            root.opp4.text = getString(R.string.LBP)
            root.opp5.text = getString(R.string.mtry)
        }

        if(typeIs =="s"){

            // Example: with sPrice 10000 and input 50000, dolar is 5.0 and is shown first,
            // labelled as dollars.
            val dolar = userIn / sPrice
            val tur = tPrice * dolar
            val euro = ePrice * dolar
            val LE = lPrice * dolar
            val egp = jPrice * dolar

            root.op1.text = subStr(dolar.toString())
            root.op2.text = subStr(tur.toString())
            root.op3.text = subStr(euro.toString())
            root.op4.text = subStr(LE.toString())
            root.op5.text = subStr(egp.toString())

            root.opp1.text = getString(R.string.usd)
            root.opp2.text = getString(R.string.mtry)
            root.opp3.text = getString(R.string.euro)
            root.opp4.text = getString(R.string.LBP)
            root.opp5.text = getString(R.string.EGP)
        }

        if(typeIs =="l"){

            val dolar = userIn / lPrice
            val syp = sPrice * dolar
            val tur = tPrice * dolar
            val euro = ePrice * dolar

            val egp = jPrice * dolar

            root.op1.text = subStr(syp.toString())
            root.op2.text = subStr(tur.toString())
            root.op3.text = subStr(euro.toString())
            root.op4.text = subStr(dolar.toString())
            root.op5.text = subStr(egp.toString())

            root.opp1.text = getString(R.string.syp)
            root.opp2.text = getString(R.string.mtry)
            root.opp3.text = getString(R.string.euro)
            root.opp4.text = getString(R.string.usd)
            root.opp5.text = getString(R.string.EGP)
        }

        if(typeIs =="e"){

            // Same pattern as the other branches; here the dollar value lands in op4 and the
            // Lebanese value in op3.
            val dolar = userIn / ePrice

            val syp = sPrice * dolar
            val tur = tPrice * dolar
            val LE = lPrice * dolar
            val egp = jPrice * dolar

            root.op1.text = subStr(syp.toString())
            root.op2.text = subStr(tur.toString())
            root.op3.text = subStr(LE.toString())
            root.op4.text = subStr(dolar.toString())
            root.op5.text = subStr(egp.toString())

            root.opp1.text = getString(R.string.syp)
            root.opp2.text = getString(R.string.mtry)
            root.opp3.text = getString(R.string.LBP)
            root.opp4.text = getString(R.string.usd)
            root.opp5.text = getString(R.string.EGP)
        }


    }
    /**
     * The number is first written out in full, without an exponent ("1.2345678E7" is
     * "12345678"). This cuts the text to two decimals only when the dot and fraction together are
     * at least 6 characters. For example, "12.345678" becomes "12.34", while "1.2345" and "1.5"
     * stay as they are. "NaN" and "Infinity", from a rate of 0, show as "0.0".
     */
    fun subStr(numb:String):String{
        try{
        val plain = BigDecimal(numb).toPlainString()
        val str2 = plain.substringBeforeLast(".")
        // Without a dot, substringBeforeLast returns the whole text, the difference is 0 and the
        // text is kept. The cut keeps two digits after the dot without rounding, so "0.12345"
        // (length 7, prefix 1) becomes "0.12".
        return if(plain.length-str2.length >= 6){
            plain.substring(0 ,plain.lastIndexOf(".")+3 )
        }else{
            plain
        }

    }catch (e:NumberFormatException){

        return "0.0"

        }

    }

    /**
     * Hides the soft keyboard only when some view in the activity has focus; with no focused view
     * it does nothing.
     */
    fun dismissKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val view = activity.currentFocus

        if (null != view) {
            imm.hideSoftInputFromWindow(view.applicationWindowToken, 0)
        }
    }
    /**
     * Compares selectCurrency with the localised labels, so the mapping follows whatever the
     * string resources hold. A label matching none of them runs no conversion.
     */
    fun convertCur(root:View,input:String){

        if(selectCurrency == getString(R.string.usd)){
            testFun(root,"d")

        } else if(selectCurrency == getString(R.string.euro)){
            testFun(root,"e")
        }
        else if(selectCurrency == getString(R.string.LBP)){
            testFun(root,"l")
        }
        else if(selectCurrency == getString(R.string.mtry)){
            testFun(root,"t")
        }
        else if(selectCurrency == getString(R.string.syp)){
            testFun(root,"s")
        }
        else if(selectCurrency == getString(R.string.EGP)){
            testFun(root,"j")
        }
    }

    fun getCurrency(url:String){


        val queue = Lc.queue(requireContext())
        val dbHelper = DbHelper(requireContext())

        // prepare the Request
        val getRequest = JsonObjectRequest(
            Request.Method.GET, url, null,
            // The third parameter Listener overrides the method onResponse() and passes
            //JSONObject as a parameter
            Response.Listener { response ->
                // Process the JSON

                    // Loop through the array elements

                    val data: JSONArray = response.getJSONArray("data")
                    // Each element must carry all nine keys; getString throws JSONException on a
                    // missing key. Every element is passed to insertPrice before the rates are
                    // reloaded.
                    for (i in 0 until data.length()) {
                        val d = PriceModel()
                        d.id = data.getJSONObject(i).getString("id")
                        d.buy = data.getJSONObject(i).getString("buy")
                        d.sell=data.getJSONObject(i).getString("sell")
                        d.name = data.getJSONObject(i).getString("name")
                        d.country = data.getJSONObject(i).getString("country")
                        d.updateAt = data.getJSONObject(i).getString("updated_at")
                        d.createdAt = data.getJSONObject(i).getString("created_at")
                        d.type = data.getJSONObject(i).getString("type")
                        d.state = data.getJSONObject(i).getString("state")
                        dbHelper.insertPrice(d)

                    }
                    // After storing, the same lookup as in onCreateView refreshes the five rates.
                    // The shown results only change on the next edit or spinner selection.
                    val pT = dbHelper.getPriceByTypeOnly("5")!!
                    for(i in 0 until pT.size) {
                        if (pT[i].id.equals("5" )) {
                            sPrice = pT[i].buy.replace(",","").trim().toDouble()

                        }else if (pT[i].id.equals("1" )) {
                            lPrice = pT[i].buy.replace(",","").trim().toDouble()

                        }
                    }
                    val p = dbHelper.getPriceByTypeOnly("9")!!
                    for(i in 0 until p.size) {
                        if (p[i].id.equals("18" )) {
                            jPrice = p[i].buy.replace(",","").trim().toDouble()
                        }else if (p[i].id.equals("17" )) {
                            ePrice = p[i].buy.replace(",","").trim().toDouble()

                        }else if (p[i].id.equals("15" )) {
                            tPrice = p[i].buy.replace(",","").trim().toDouble()

                        }
                    }
            },
            Response.ErrorListener { error ->
                error.printStackTrace()
            }
        )
// Turns off Volley's response cache, so each call fetches current rates instead of reusing a
// stored reply.
getRequest.setShouldCache(false)
        // add it to the RequestQueue
        queue.add(getRequest)
    }

}

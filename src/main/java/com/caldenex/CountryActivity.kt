/*
 * Screen where the user picks Arabic or English, which also downloads exchange-rate entries into
 * the local database. onCreate starts the download first, then reads the saved language from the
 * "lebanon" preferences and checks the matching one of two Check views. The next button saves the
 * chosen code back to the same preferences and opens MainActivity. getPrice runs on the shared
 * Volley queue from Lc, so the language choice never waits for it.
 */
package com.caldenex

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.deisy.dei.Db.PriceModel
import com.caldenex.Db.DbHelper

class CountryActivity : AppCompatActivity() {
    var language: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_country)
        getPrice(Lc.url + "api/dollar")
        val sharedPreferences = getSharedPreferences("lebanon", Context.MODE_PRIVATE)
        // With the "ar" default, a first launch with nothing saved shows Arabic selected.
        language = sharedPreferences.getString("language", "ar")!!
        if (language == "ar") {
            findViewById<Check>(R.id.arabic).isChecked = true
            findViewById<Check>(R.id.english).isChecked = false
        } else {
            findViewById<Check>(R.id.arabic).isChecked = false
            findViewById<Check>(R.id.english).isChecked = true
        }
        // These listeners only act when a box becomes checked, so unchecking one leaves both
        // unchecked rather than checking the other.
        findViewById<Check>(R.id.arabic).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked)
                findViewById<Check>(R.id.english).isChecked = false
        }
        findViewById<Check>(R.id.english).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked)
                findViewById<Check>(R.id.arabic).isChecked = false
        }
        findViewById<ButtonFont>(R.id.nextBtn).setOnClickListener {
            // Anything but Arabic checked, including both boxes unchecked, is saved as "en".
            language = if (findViewById<Check>(R.id.arabic).isChecked) "ar" else "en"
            val prefsEditor = sharedPreferences.edit()
            prefsEditor.putString("language", language)
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so MainActivity already reads the new value.
            prefsEditor.apply()
            val mainIntent = Intent(this@CountryActivity, MainActivity::class.java)
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(mainIntent)
        }

    }

    // Fetches the current rates and stores each entry in the local database.
    private fun getPrice(url: String) {

        val queue = Lc.queue(this@CountryActivity)

        val dbHelper = DbHelper(this@CountryActivity);
        // Volley calls this listener on the main thread, so every insert below runs there.
        val obj = JsonObjectRequest(Request.Method.GET, url, null, Response.Listener { response ->

            val jsonArray = response.getJSONArray("data");
            val count = jsonArray.length();
            var i = 0;
            while (i < count) {
                val pr = PriceModel()
                // getString throws JSONException on a missing key, which ends the loop and leaves
                // earlier entries already inserted.
                pr.id = jsonArray.getJSONObject(i).getString("id");
                pr.buy = jsonArray.getJSONObject(i).getString("buy");
                pr.sell = jsonArray.getJSONObject(i).getString("sell");
                pr.name = jsonArray.getJSONObject(i).getString("name");
                pr.country = jsonArray.getJSONObject(i).getString("country");
                pr.updateAt = jsonArray.getJSONObject(i).getString("updated_at");
                pr.createdAt = jsonArray.getJSONObject(i).getString("created_at");
                pr.type = jsonArray.getJSONObject(i).getString("type");
                pr.state = jsonArray.getJSONObject(i).getString("state");

                dbHelper.insertPrice(pr);
                i++;
            }


        }, Response.ErrorListener {
            // A failed request is only logged, and the database keeps whatever it held before.
            it.printStackTrace()
        })

        // With caching off, each launch fetches fresh rates instead of replaying a stored
        // response.
        obj.setShouldCache(false);
        queue.add(obj)
    }
}

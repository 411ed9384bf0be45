/*
 * Shows a list of stored prices of type "7" for "lebanon" in a RecyclerView, with a currency
 * suffix chosen from the saved language. The price rows and the admin editing of prices are
 * handled by BetrolAdapter. A refresh icon shows a progress bar for a short time, and an ad
 * template is loaded into the layout.
 */
package com.caldenex.Betrol

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.caldenex.Db.DbHelper
import com.caldenex.Lc
import com.caldenex.R

class BetrolActivity : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.activity_betrol, container, false)
        // The "language" key in the "lebanon" preferences defaults to "ar"; BetrolAdapter reads
        // the same file and key.
        val sharedPreferences = context!!.getSharedPreferences("lebanon", Context.MODE_PRIVATE)
        val mDbHelper = DbHelper(context!!)
        val language = sharedPreferences.getString("language", "ar")
        // The suffix is joined to each price with no space, so a buy value of "1500" shows as
        // "1500L.L".
        var cu="L.L"
        if (language=="ar"){

            cu="ل.ل"
        }

        // The result is forced non-null on the next line, so a null list throws there.
        val priceModelList = mDbHelper.getPriceByType("7","lebanon")

        val betrolAdapter = BetrolAdapter(context!!,priceModelList!!,cu)
        view.findViewById<RecyclerView>(R.id.goldRec).layoutManager = LinearLayoutManager(context!!)
        view.findViewById<RecyclerView>(R.id.goldRec).adapter = betrolAdapter

        // show the progress bar for two seconds
        view.findViewById<ImageView>(R.id.refresh).setOnClickListener {
            view.findViewById<ProgressBar>(R.id.betrolProgress).visibility = View.VISIBLE

            // Handler() binds to the current thread's looper, which is the main thread inside a
            // click listener, so the delayed hide runs on the UI thread.
            Handler().postDelayed({

                view.findViewById<ProgressBar>(R.id.betrolProgress).visibility = View.GONE

            }, 2000)
        }

        // activity!! throws if the fragment is not attached when the view is created.
        Lc.loadAdTemplate(activity!!,view.findViewById(R.id.my_template1))

        return view
    }
}

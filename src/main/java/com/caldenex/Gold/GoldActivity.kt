/*
 * Shows gold prices in a fragment. When its view is created, it reads the stored rows of type "6"
 * for country "lebanon" through DbHelper and hands them to GoldAdapter in a vertical RecyclerView.
 * It then starts loading a native ad into the my_template1 view. The list is read only once, when
 * the view is created.
 */
package com.caldenex.Gold

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.caldenex.Db.DbHelper
import com.caldenex.R
import kotlinx.android.synthetic.main.activity_gold.view.*

class GoldActivity : Fragment(){

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?  {

        val view: View = inflater.inflate(R.layout.activity_gold, container, false)
        requireActivity().getSharedPreferences("lebanon", Context.MODE_PRIVATE)
        // The query runs synchronously on the main thread. !! throws if getPriceByType returns
        // null after a failed query, while an empty table just gives an empty list.
        val pri= DbHelper(requireContext()).getPriceByType("6","lebanon")!!
       val goldAdapter=GoldAdapter(requireContext(),pri)
        view.goldRec.layoutManager=LinearLayoutManager(requireContext())
        view.goldRec.adapter=goldAdapter

        // The refresh button only shows the progress bar and hides it again. The list and its
        // adapter are not touched here.
        view.refresh.setOnClickListener {
            view.goldProgress.visibility=View.VISIBLE
            // Handler() binds to the current thread's looper, here the main thread, so the delayed
            // hide runs on the UI thread after 2000 ms.
            Handler().postDelayed({
                view.goldProgress.visibility=View.GONE
            },2000)
        }

        // The callback runs only after an ad has loaded. If loading fails, nothing is set on
        // my_template1.
        val adLoader = AdLoader.Builder(activity, "ca-app-pub-0000000000000000/0000000000")
            .forUnifiedNativeAd { unifiedNativeAd ->
                val styles =
                    NativeTemplateStyle.Builder().withMainBackgroundColor(
                        ColorDrawable(
                            Color.parseColor("#080C29")
                        )
                    )
                        .withPrimaryTextTypefaceColor(
                            Color.WHITE
                        )
                        .withSecondaryTextBackgroundColor(
                            ColorDrawable(Color.TRANSPARENT)
                        )
                        .withPrimaryTextBackgroundColor(ColorDrawable(Color.TRANSPARENT))
                        .withCallToActionBackgroundColor(
                            ColorDrawable(
                                Color.parseColor("#EC3E3D")
                            )
                        )
                        .build()
                // The two parsed colors, white primary text and transparent text backgrounds are
                // applied first, then the loaded ad is bound to the template.
                view.my_template1.setStyles(styles)
                view.my_template1.setNativeAd(unifiedNativeAd)
            }
            .build()
        val adRequest = AdRequest.Builder().build()
        adLoader.loadAd(adRequest)
        return view


    }



}

/*
 * Binds each MobileModel to a mobile_row cell that shows its name, price and picture. Glide loads
 * the picture from a path under Lc.url.
 */
package com.caldenex.Mobile

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.caldenex.Lc
import com.caldenex.R
import com.caldenex.TextViewFont

/**
 * File-level image view read by MobileActivity's onActivityResult for request code 12315, which
 * skips that branch while it is null.
 */
var mImg: ImageView? = null

/**
 * The phone grid: each cell shows the phone's image, name and price.
 */
class MobileAdapter(val context: Context, private val arrayList: ArrayList<MobileModel>) :
    RecyclerView.Adapter<MobileAdapter.MyHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        return MyHolder(LayoutInflater.from(context).inflate(R.layout.mobile_row, parent, false))
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        holder.name.text = arrayList[position].name
        holder.price.text = arrayList[position].price
        // The img field is a file name appended to Lc.url + "images/", so "a.jpg" becomes Lc.url +
        // "images/a.jpg". DiskCacheStrategy.ALL lets Glide keep the image on disk across binds.
        Glide.with(context).load(Lc.url + "images/" + arrayList[position].img)
            .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.img)
    }

    /**
     * Looks up the three views once per inflated row, so binding does not search the layout again.
     */
    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        val img = view.findViewById<ImageView>(R.id.img)
        val name = view.findViewById<TextViewFont>(R.id.name)
        val price = view.findViewById<TextViewFont>(R.id.price)
    }
}

/*
 * Shows a list of MarketModel entries in a RecyclerView, with one of two row layouts chosen by
 * each entry's state. getItemViewType picks type 1 or 2, and onCreateViewHolder inflates the
 * matching layout and holder and also fills the translation map. onBindViewHolder then copies the
 * entry's fields into that holder's text views. When the stored language is not "ar", addresses
 * are looked up in the map and the state words are swapped for English. The map must therefore be
 * filled before any bind, which holds because RecyclerView creates a holder before binding it.
 */
package com.caldenex.Market

import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.caldenex.R
import com.caldenex.TextViewFont

class MarketAdapter(val context: Context, private val arrayList: ArrayList<MarketModel>): RecyclerView.Adapter<RecyclerView.ViewHolder>()  {
    /**
     * Maps Arabic place names to English ones; putTranslte replaces it wholesale and getTranslate
     * reads it.
     */
    var map:HashMap<String,String> =HashMap()
    val sharedPreferences: SharedPreferences =context.getSharedPreferences("lebanon", Context.MODE_PRIVATE)
    /**
     * Read once when the adapter is built, defaulting to "ar" when unset, so a later language
     * change needs a new adapter to take effect.
     */
    val lang =sharedPreferences.getString("language","ar")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Rebuilds the map on every holder creation, which keeps it filled before the first
        // onBindViewHolder call.
        putTranslte()
         // Type 1 pairs market_row_right with MyHolder; any other type gets market_row_left and
         // MyHolderLeft, whose view ids carry an L suffix.
         if(viewType == 1){
           var itemView: View = LayoutInflater.from(context).inflate(R.layout.market_row_right, parent, false)
           return MyHolder(itemView)
       }else{
           var itemView: View = LayoutInflater.from(context).inflate(R.layout.market_row_left, parent, false)
           return MyHolderLeft(itemView)
       }
    }
    override fun getItemViewType(position: Int): Int {
        // sell offers use the right-aligned row, everything else the left one
        if(arrayList[position].state == "بيع"){
            return 1
        }else{
            return 2
        }
    }
    override fun getItemCount(): Int {
        return arrayList.size
    }

    /**
     * Both branches set the same six fields and differ only in holder class; the cast relies on
     * the type chosen in onCreateViewHolder. Outside "ar", address and state must be non-null
     * because of the !! calls.
     */
    override fun onBindViewHolder(mHolder: RecyclerView.ViewHolder, postion: Int) {
        if(mHolder.itemViewType == 1){
            (mHolder as MyHolder).phone.text =arrayList[postion].phone
            if(lang == "ar"){
                mHolder.address .text =arrayList[postion].address
            } else{
                mHolder.address.text =getTranslate(arrayList[postion].address!!)
            }
            mHolder.price.text= arrayList[postion].price
            mHolder.amount.text=arrayList[postion].amount
            if(lang == "ar"){
                mHolder.state .text =arrayList[postion].state
            }else{
                // A plain string replace: a state holding neither word is shown unchanged, and
                // either word inside a longer state is replaced too.
                mHolder.state.text =arrayList[postion].state!!.replace("بيع","Sell").replace("شراء","Buy")
            }
            mHolder.created_at.text =arrayList[postion].createdAt
        }else{
            (mHolder as MyHolderLeft).phone.text =arrayList[postion].phone
            if(lang == "ar"){
                mHolder.address .text =arrayList[postion].address
            } else{
                mHolder.address.text =getTranslate(arrayList[postion].address!!)
            }
            mHolder.price.text= arrayList[postion].price
            mHolder.amount.text=arrayList[postion].amount
            if(lang == "ar"){
                mHolder.state .text =arrayList[postion].state
            }else{
                mHolder.state.text =arrayList[postion].state!!.replace("بيع","Sell").replace("شراء","Buy")
            }
            mHolder.created_at.text =arrayList[postion].createdAt
        }
    }
    /**
     * Looks up the right-row views once, so binding does no findViewById calls.
     */
    class MyHolder(view: View): RecyclerView.ViewHolder(view) {
        val phone = view.findViewById<TextViewFont>(R.id.phone)
        val price = view.findViewById<TextViewFont>(R.id.price)
        val address = view.findViewById<TextViewFont>(R.id.address)
        val state = view.findViewById<TextViewFont>(R.id.state)
        val amount = view.findViewById<TextViewFont>(R.id.amount)
        val created_at = view.findViewById<TextViewFont>(R.id.createdAt)
        val card=view.findViewById<LinearLayout>(R.id.marketCard)
    }
    class MyHolderLeft(view: View): RecyclerView.ViewHolder(view) {
        val phone = view.findViewById<TextViewFont>(R.id.phoneL)
        val price = view.findViewById<TextViewFont>(R.id.priceL)
        val address = view.findViewById<TextViewFont>(R.id.addressL)
        val state = view.findViewById<TextViewFont>(R.id.stateL)
        val amount = view.findViewById<TextViewFont>(R.id.amountL)
        val created_at = view.findViewById<TextViewFont>(R.id.createdAtL)
    }
    /**
     * Returns the English name for an Arabic key, or the text "0" when the key is absent, so an
     * address missing from putTranslte's list is shown as 0.
     */
    fun getTranslate(string: String):String{
        if(map[string]==null){
            return "0"
        }else {
            return map[string]!!
        }
    }
    /**
     * Creates a fresh HashMap on each call, so repeated calls reset the map rather than add to it.
     */
    fun putTranslte(){
        map=HashMap<String,String>()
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

}

/*
 * Binds a list of PriceModel rows to cards, showing each row's buy price with the given currency
 * suffix. Outside Arabic, each name is passed through an in-memory English lookup. When an admin
 * taps a row, a dialog opens to edit the buy price. The new price is sent with a Volley POST, and
 * on success MainActivity is started again.
 */
package com.caldenex.Betrol

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.deisy.dei.Db.PriceModel
import com.caldenex.ButtonFont
import com.caldenex.Lc
import com.caldenex.MainActivity
import com.caldenex.R
import com.caldenex.TextViewFont

class BetrolAdapter(val context: Context,  private val arrayList: ArrayList<PriceModel>,val cu:String) :
    RecyclerView.Adapter<BetrolAdapter.MyHolder>() {


    val sharedPreferences = context.getSharedPreferences("lebanon", Context.MODE_PRIVATE)
    /**
     * The language is read once, when the adapter is built, so a later change to the preference
     * does not affect this adapter.
     */
    val lang = sharedPreferences.getString("language", "ar")
    /**
     * The map is empty until putTranslate runs; onBindViewHolder only sees holders made by
     * onCreateViewHolder, so the map is filled before getTranslate is used.
     */
    var map = HashMap<String, String>()
    override

    fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        // Each new holder replaces the map with the same four entries.
        putTranslate()
        val view =
            LayoutInflater.from(context).inflate(R.layout.betrol_row, parent, false)

        return MyHolder(view)
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {

        if (lang=="ar"){
            holder.name.text  = arrayList[position].name

        }else{
            // Names that are missing from the map are shown as "0".
            holder.name.text  = getTranslate(arrayList[position].name)

        }

        holder.price.text = arrayList[position].buy+cu

        holder.card.setOnClickListener {

            // Only admins get the edit dialog; for other users a tap does nothing.
            if (Lc.isAdamin(context)){

                // "2" is the only type that openUpdatePriceDialog fills in.
                openUpdatePriceDialog("2",position)
            }

        }
    }


    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val name = itemView.findViewById<TextViewFont>(R.id.name)
        val price = itemView.findViewById<TextViewFont>(R.id.price)
        val card = itemView.findViewById<TextViewFont>(R.id.price)

    }

    /**
     * The dialog is shown before its fields are set; for any other type it stays with the layout's
     * defaults.
     */
    private fun openUpdatePriceDialog(type:String,position:Int){

        val dialog = Dialog(context, R.style.AppTheme_NoActionBar)
        dialog.setContentView(R.layout.update_price_dialog)
        dialog.show()

        if (type=="2"){

            dialog.findViewById<LinearLayout>(R.id.homePriceView).visibility = View.VISIBLE
            dialog.findViewById<EditText>(R.id.homePriceD).setText(arrayList[position].buy)
            dialog.findViewById<ButtonFont>(R.id.updatP2).setOnClickListener {

                // The position is captured at bind time and used to look up the row id when the
                // button is pressed.
                updatePrice(dialog,arrayList[position].id)
            }
        }





    }

    private fun updatePrice(dialog:Dialog, currencyId:String) {


        dialog.findViewById<ProgressBar>(R.id.updating).visibility = View.VISIBLE
        val queue = Lc.queue(context)


        val myReq = object : StringRequest(Method.POST,
            Lc.url + "api/update_price_dollar",
            Response.Listener {
                // On success the progress bar is hidden, the raw server response is shown as a
                // toast, and the dialog is closed.
                dialog.findViewById<ProgressBar>(R.id.updating).visibility = View.GONE
                Toast.makeText(context, it.toString(), Toast.LENGTH_LONG).show()
                dialog.dismiss()
                // refresh activity
                val intent = Intent(context,MainActivity::class.java)
                // Together these flags clear the activity stack so that MainActivity opens fresh.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                context. startActivity(intent)

            },
            Response.ErrorListener {
                // On failure the dialog stays open with its entered value, so the user can send it
                // again.
                it.printStackTrace()
                dialog.findViewById<ProgressBar>(R.id.updating).visibility = View.GONE
                Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show()
            }) {

            // Volley calls this when it builds the form body, so "buy" takes whatever text is in
            // the field at send time, while "sell" is always "0".
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()

                params["buy"] = dialog.findViewById<EditText>(R.id.homePriceD).text.toString()
                params["sell"] = "0"
                params["id"] = currencyId

                return params
            }

        }
        // With caching off, the POST response is never served from Volley's cache.
        myReq.setShouldCache(false)
        queue.add(myReq)
    }
    fun putTranslate() {

        map = hashMapOf<String, String>()
        map.put("قارورة غاز", "Gaz 10kG")
        map.put("مازوت", "Diesel")
        map.put("اوكتان 98", "Octan 98")
        map.put("اوكتان 95", "Octan 95")


    }
    /**
     * Returns "0" for any name without an English entry.
     */
    fun getTranslate(string: String): String {

        var st = map[string]
        if (st == null) {
            return "0"
        }

        return st
    }
}

/*
 * RecyclerView adapter that lists gold prices. Each row shows a name and the buy price with a "$"
 * prefix. The name is shown as stored when the saved language is "ar"; otherwise it is mapped to
 * an English label. The language is read once when the adapter is built, and the translation map
 * is refilled in onCreateViewHolder, which runs before any row is bound. Rows react to a tap only
 * when Lc.isAdamin(context) returns true: the tap opens a dialog prefilled with the buy value, and
 * its button sends the edited value through updatePrice as a Volley POST.
 */
package com.caldenex.Gold

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.deisy.dei.Db.PriceModel
import com.caldenex.ButtonFont
import com.caldenex.Lc
import com.caldenex.MainActivity
import com.caldenex.R
import com.caldenex.TextViewFont

class GoldAdapter(val context: Context, private val arrayList: ArrayList<PriceModel>) :
    RecyclerView.Adapter<GoldAdapter.MyHolder>() {
    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("lebanon", Context.MODE_PRIVATE)
    /**
     * This is read only once, when the adapter is built, and defaults to "ar" when no value is
     * saved. Any other value sends names through getTranslate, and a later change to the
     * preference does not reach an adapter that already exists.
     */
    val lang = sharedPreferences.getString("language", "ar")

    /**
     * Keys are the Arabic names as stored in PriceModel.name, and values are the English labels
     * shown in their place.
     */
    var map = HashMap<String, String>()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        // The map is rebuilt for each new holder, so it is filled before onBindViewHolder first
        // calls getTranslate.
        putTranslate()
        val v = LayoutInflater.from(context).inflate(R.layout.gold_row, parent, false)
        return MyHolder(v)
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        if (lang == "ar") {
            holder.name.text = arrayList.get(position).name
        } else {
            val t = arrayList.get(position).name
            // For example, "كيلو الذهب" shows as "1KG", and a name missing from the map shows as
            // "0".
            holder.name.text = getTranslate(t)
        }
        // The stored buy string is shown as it is, with no number formatting, so "2400" appears as
        // "$2400".
        holder.price.text = "$" + arrayList.get(position).buy
        holder.card.setOnClickListener {
            if (Lc.isAdamin(context))
                // The position passed here is the one captured when the row was bound, and the
                // dialog uses it to read the buy value and id.
                openUpdatePriceDialog("2", position)
        }
    }

    private fun openUpdatePriceDialog(type: String, position: Int) {
        val dialog = Dialog(context, R.style.AppTheme_NoActionBar)
        dialog.setContentView(R.layout.update_price_dialog)
        dialog.show()
        // Only "2" fills the dialog. With any other type, the dialog shows only its default
        // layout.
        if (type.equals("2")) {
            val homePriceView = dialog.findViewById<LinearLayout>(R.id.homePriceView)
            homePriceView.visibility = View.VISIBLE
            val homePriceD = dialog.findViewById<EditText>(R.id.homePriceD)
            homePriceD.setText(arrayList.get(position).buy)
            val updateP = dialog.findViewById<ButtonFont>(R.id.updatP2)
            updateP.setOnClickListener {
                updatePrice(dialog, arrayList.get(position).id)
            }
        }
    }

    fun putTranslate() {
        map = HashMap()
        map.put("غرام الذهب 18", "1G 18")
        map.put("غرام الذهب 21", "1G 21")
        map.put("كيلو الذهب", "1KG")
        map.put("اونصة الذهب", " Ounce Gold")
        map.put("ليرة الذهب", "Lira Gold")
    }

    fun getTranslate(string: String): String {
        // A missing key gives null here, so the fallback "0" is returned instead of a label.
        return if (map.get(string) != null) {
            map.get(string).toString()
        } else {
            "0"
        }
    }

    /**
     * The progress bar stays visible until either the success listener or the error listener hides
     * it.
     */
    private fun updatePrice(dialog: Dialog, currencyId: String) {
        val updating = dialog.findViewById<ProgressBar>(R.id.updating)
        updating.visibility = View.VISIBLE
        val requestQueue = Lc.queue(context)

        val stringRequest: StringRequest = object : StringRequest(Request.Method.POST,
            Lc.url + "api/update_price_dollar", object : Response.Listener<String> {
                override fun onResponse(response: String?) {
                    updating.visibility = View.GONE
                    Toast.makeText(context, response.toString(), Toast.LENGTH_LONG)
                        .show()
                    // On success the dialog closes and MainActivity, with everything above it
                    // cleared, starts again and reloads the prices.
                    dialog.dismiss()
                    val intent = Intent(context, MainActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    context.startActivity(intent)
                }
            },
            object : Response.ErrorListener {
                // On failure the progress bar hides, the user is told, and the dialog stays open.
                override fun onErrorResponse(error: VolleyError) {
                    error.printStackTrace()
                    updating.visibility = View.GONE
                    Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show()
                }
            }) {
            // Volley calls this when it builds the request body, so "buy" is whatever the field
            // holds at that moment. "sell" is always sent as "0".
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                val homePriceD = dialog.findViewById<EditText>(R.id.homePriceD)
                params["buy"] = homePriceD.text.toString()
                params["sell"] = "0"
                params["id"] = currencyId
                return params
            }
        }
        // With caching off, the response to this POST is not stored by Volley.
        stringRequest.setShouldCache(false)
        requestQueue.add(stringRequest)
    }

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(
        itemView
    ) {
        /**
         * The views are looked up once per holder, and every later bind reuses them.
         */
        val name = itemView.findViewById<TextViewFont>(R.id.name)
        val price = itemView.findViewById<TextViewFont>(R.id.price)
        val card = itemView.findViewById<LinearLayout>(R.id.goldCard)

    }
}

/*
 * Lists phones fetched from the server in a three-column grid, filters them by name as the user
 * types, and lets users for whom Lc.isAdamin returns true add a phone with a picked image.
 * onCreateView starts the first load through getMobiles, which replaces mArray and rebuilds the
 * grid's adapter. The search watcher reads mArray, so it does nothing until a load has succeeded.
 * Adding runs in a fixed order: addMobileDialog opens the form, the image click starts a picker,
 * onActivityResult stores the compressed picture in the top-level encodingImg, and only after that
 * does the save button call saveMobile.
 */
package com.caldenex.Mobile

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.caldenex.ButtonFont
import com.caldenex.EditFont
import com.caldenex.Lc
import com.caldenex.R

import de.hdodenhof.circleimageview.CircleImageView

import java.io.ByteArrayOutputStream

/**
 * Base64 JPEG of the picked image, kept at file level. The literal string "null" marks that no
 * image has been picked, which blocks saving, and saveMobile's success response sets it back to
 * that string.
 */
var encodingImg = "null"
class MobileActivity : Fragment() {
    /**
     * Set when the add dialog opens; onActivityResult shows the picked bitmap in it.
     */
    var imag: ImageView?=null
    /**
     * Last full list from the server. The search always filters this list rather than the one on
     * screen, so clearing the query brings back every item.
     */
    var mArray=ArrayList<MobileModel>()
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.activity_mobile, container, false)
        getMobiles(view,"")
        // The add button stays hidden unless Lc.isAdamin returns true for this context.
        if (Lc.isAdamin(context!!)) {
            view.findViewById<ImageView>(R.id.add).visibility=View.VISIBLE
            view.findViewById<ImageView>(R.id.add).setOnClickListener{
                addMobileDialog()
            }
        }

        Lc.loadAdTemplate(activity!!,view.findViewById(R.id.my_template1))
        // Refresh shows the progress bar again. The response hides it, or a failure with a message.
        view.findViewById<ImageView>(R.id.refresh).setOnClickListener{
            view.findViewById<ProgressBar>(R.id.mobileProgress).visibility=View.VISIBLE
            getMobiles(view,"")
        }

        view.findViewById<EditFont>(R.id.search).addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                if(mArray.isNotEmpty()) { //search
                    val filteredList = ArrayList<MobileModel>()
                    for (item in mArray) {
                        // Case-insensitive substring match: typing "gal" keeps "Galaxy A12", and
                        // an empty query keeps every item.
                        if (item.name.toLowerCase().contains(s.toString().toLowerCase())) {
                            filteredList.add(item)
                        }
                    }
                    //then we will filter the list and show our recycler view
                    val adapter = MobileAdapter(context!!, filteredList)
                    view.findViewById<RecyclerView>(R.id.mobileRec).isNestedScrollingEnabled=false
                    // Each keystroke sets a new adapter and layout manager rather than updating
                    // the existing adapter.
                    view.findViewById<RecyclerView>(R.id.mobileRec).adapter = adapter
                    view.findViewById<RecyclerView>(R.id.mobileRec).layoutManager =
                        StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL)
                }

            }

            override fun afterTextChanged(s: Editable?) {
            }

        })

        return view
    }
    /**
     * Builds mList from the response's "data" array, then makes it both mArray and the grid's
     * content.
     */
    private fun getMobiles(view:View,sort:String){
        val mList = ArrayList<MobileModel>()

        val queue = Lc.queue(context!!)
        val stringRequest = JsonObjectRequest(Request.Method.GET,
            Lc.url+"api/mobile-lebanon",null,
            Response.Listener {  response ->
                val res = response.getJSONArray("data")

                // Each entry needs id, name, price and img, because org.json's getString throws
                // JSONException when a key is absent.
                for (i in 0 until res.length()) {
                    val k = res.getJSONObject(i)
                    val model = MobileModel()

                    model.id = k.getString("id")
                    model.name = k.getString("name")
                    model.price = k.getString("price")
                    model.img = k.getString("img")

                    mList.add(model)
                }
                // Replaced only on success, so after a failed refresh the search still filters the
                // previous list.
                mArray = mList
                // The spinner is hidden before the context check, so it stops whether or not the
                // fragment is still attached.
                view.findViewById<ProgressBar>(R.id.mobileProgress).visibility=View.GONE
                // parsing data to recycler_view
                if (context != null) {

                    // context is null once the fragment is detached, so the grid is rebuilt only
                    // while the fragment is attached.
                    val adapter = MobileAdapter(context!!, mList)
                    view.findViewById<RecyclerView>(R.id.mobileRec).isNestedScrollingEnabled=false
                    view.findViewById<RecyclerView>(R.id.mobileRec).adapter = adapter
                    view.findViewById<RecyclerView>(R.id.mobileRec).layoutManager =
                        StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL)

                }
            }, Response.ErrorListener {error ->
                error.printStackTrace()
                view.findViewById<ProgressBar>(R.id.mobileProgress).visibility=View.GONE
                if (context != null) Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show()
            })
        // Caching is off, so each refresh asks the server again instead of replaying a stored
        // response.
        stringRequest.setShouldCache(false)
        queue.add(stringRequest)

    }

    /**
     * Opens the full-screen add form. If no image has been picked, the save click does nothing and
     * shows no message.
     */
    private fun addMobileDialog(){
        val dialog = Dialog(context!!, R.style.AppTheme_NoActionBar)
        dialog.setContentView(R.layout.add_mobile_dialog)
        dialog.show()
        // Kept so onActivityResult can show the picked picture in this dialog.
        imag = dialog.findViewById(R.id.eImg)
        dialog.findViewById<CircleImageView>(R.id.eImg).setOnClickListener{
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            // Request code 1231 is matched in onActivityResult.
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1231)
        }
        dialog.findViewById<ButtonFont>(R.id.saveCrops).setOnClickListener{

            // Compares against the "null" sentinel string, not against a null reference.
            if (encodingImg != "null"){

                val name = dialog.findViewById<EditFont>(R.id.name).text.toString()

                val price = dialog.findViewById<EditText>(R.id.price).text.toString()

                // Name and price are sent as typed, and the dialog stays open after the click.
                saveMobile(name,price)

            }
        }
    }

    /**
     * Posts the new phone as form fields and shows the server's response text as a long toast.
     */
    private fun saveMobile(name:String,price: String){
        val queue = Lc.queue(context!!)
        val request2 = object : StringRequest(Method.POST, Lc.url + "api/add_mobile", Response.Listener {
                response ->
            if (context != null) Toast.makeText(context, response, Toast.LENGTH_LONG).show()
            // Reset only on success, so after an error pressing save sends the same picture again.
            encodingImg = "null"
        }, Response.ErrorListener { error ->
            error.printStackTrace()
            if (context != null) Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show()
        }) {
            override fun getParams(): MutableMap<String, String> {
                val params:MutableMap<String,String> = HashMap()
                params["name"] = name
                params["price"] = price
                // The country is always "lebanon", matching the mobile-lebanon endpoint that
                // getMobiles reads.
                params["country"] = "lebanon"
                // Read when Volley builds the request body, so it sends whatever encodingImg holds
                // at that moment.
                params["img"] = encodingImg

                return params
            }
        }
        request2.setShouldCache(false)
        queue.add(request2)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Handles the picker started by addMobileDialog; a cancelled pick leaves encodingImg
        // unchanged.
        if (requestCode == 1231 && resultCode == Activity.RESULT_OK) {
            try {
                val filePath = data!!.data
                val bitmap =
                    MediaStore.Images.Media.getBitmap(context!!.contentResolver, filePath)
                //displaying selected image to imageview
                val outStream = ByteArrayOutputStream()
                imag!!.setImageBitmap(bitmap)

                //compressing the bit map to reduces the size
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outStream)

                // The bitmap is compressed to JPEG at quality 50 and then encoded as Base64 with
                // Android's DEFAULT flags, which wrap the text into lines of 76 characters.
                encodingImg = Base64.encodeToString(
                    outStream.toByteArray(),
                    Base64.DEFAULT
                )
                Log.d("devUserEncoding", encodingImg)


            } catch (e: Exception) {
                // If any step fails, for example the bitmap does not load, the user sees a short
                // Error toast and encodingImg keeps its previous value.
                e.printStackTrace()
                Toast.makeText(context!!, "Error", Toast.LENGTH_SHORT)
                    .show()
            }

        }
        else if (requestCode == 12315 && resultCode == Activity.RESULT_OK){

            // Request code 12315 fills mImg, the file-level view from MobileAdapter.kt, instead of
            // imag; nothing happens while mImg is null.
            if (mImg != null){

                val filePath = data!!.data
                val bitmap =
                    MediaStore.Images.Media.getBitmap(context!!.contentResolver, filePath)
                //displaying selected image to imageview
                val outStream = ByteArrayOutputStream()
                mImg!!.setImageBitmap(bitmap)

                //compressing the bit map to reduces the size
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outStream)

                // Uses the same encoding as the 1231 branch, but this result is not logged.
                encodingImg = Base64.encodeToString(
                    outStream.toByteArray(),
                    Base64.DEFAULT
                )

            }
        }
    }
}

/*
 * Fetches news posts from the server, shows them in a list and, when Lc.isAdamin returns true,
 * lets a new post be submitted through a dialog. onCreateView inflates the layout and calls
 * getNews, which issues a GET to the news endpoint, builds NewsModel items from the "data" array
 * and hands them to a NewsAdapter. The add dialog's image picker goes through
 * startActivityForResult, and onActivityResult stores the picked picture as Base64 in encodingImg,
 * which the submit request then sends as "img". The field imag links the dialog's image view to
 * that result handler, so the dialog must have been opened before a picker result arrives.
 */
package com.caldenex.News

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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

class NewsActivity : Fragment() {
    /**
     * Set by addNewsDialog to the dialog's image view; onActivityResult shows the picked bitmap in
     * it as a preview.
     */
    var imag: ImageView? = null
    /**
     * Holds the Base64 JPEG of the picked image, or the literal text "null" when none was picked;
     * it is sent unchanged as the "img" parameter.
     */
    var encodingImg: String = "null"
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
    val v = inflater.inflate(R.layout.activity_news, container , false)
        getNews(v)
        // The add button is only made visible and wired when Lc.isAdamin returns true; otherwise
        // it keeps the visibility set in the layout.
        if (Lc.isAdamin(requireContext())){
            v.findViewById<ImageView>(R.id.add).visibility = View.VISIBLE
            v.findViewById<ImageView>(R.id.add).setOnClickListener {
                addNewsDialog()
            }
        }
        v.findViewById<ImageView>(R.id.refresh).setOnClickListener{
            // The progress bar is shown again for the reload; both callbacks in getNews hide it.
            v.findViewById<ProgressBar>(R.id.mProg).visibility = View.VISIBLE
            getNews(v)
        }
        return v
    }

    fun getNews(root: View){
        // A fresh list is built on each call, so a refresh gives the new adapter only the latest
        // items instead of appending to earlier ones.
        val arrayList: ArrayList<NewsModel> = ArrayList()

        val queue = Lc.queue(requireContext())

        val jsonObjectRequest = JsonObjectRequest(Request.Method.GET, Lc.url+"api/news-lebanon", null,
            Response.Listener { response ->
                val loadingLayout = root.findViewById<ProgressBar>(R.id.mProg)
                loadingLayout.visibility = View.GONE
                // Each element of "data" must have the string keys id, title, img and created_at,
                // since getString throws when a key is missing.
                val myJson = response.getJSONArray("data")




                for (i in 0 until myJson.length()) {

                    val item = myJson.getJSONObject(i)
                    val myModel = NewsModel()
                    myModel.id = item.getString("id")
                    myModel.title = item.getString("title")
                    myModel.img = item.getString("img")
                    myModel.created_at = item.getString("created_at")
                    arrayList.add(myModel)

                }

                // The response can arrive after the fragment has been detached, when context is
                // null and requireContext would throw, so the list is only attached while a
                // context exists.
                if (context != null) {

                 // Inside this lambda, this is the enclosing fragment, which the adapter receives
                 // as its activity argument.
                 val adapter = NewsAdapter(requireContext(),this,arrayList)
                 root.findViewById<RecyclerView>(R.id.expectRecycler).setNestedScrollingEnabled(false)
                 root.findViewById<RecyclerView>(R.id.expectRecycler).adapter = adapter
                 // A span count of 1 lays the items out in a single vertical column.
                 root.findViewById<RecyclerView>(R.id.expectRecycler).layoutManager = StaggeredGridLayoutManager(1,  StaggeredGridLayoutManager.VERTICAL)

                }

            },  Response.ErrorListener { error ->
                error.printStackTrace()
                root.findViewById<ProgressBar>(R.id.mProg).visibility = View.GONE
                if (context != null) Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show()
            })
        // add it to the RequestQueue
        jsonObjectRequest.setShouldCache(false)
        queue.add(jsonObjectRequest)


    }

    private fun addNewsDialog(){
        val dialog = Dialog(requireContext(), R.style.AppTheme_NoActionBar)
        dialog.setContentView(R.layout.add_news_dialog)
        dialog.show()
        // Each new post starts without an image, so an earlier post's image is not sent again.
        encodingImg = "null"

        // The view is kept in a field because onActivityResult, which runs outside this method,
        // needs it for the preview.
        imag = dialog.findViewById<CircleImageView>(R.id.uploadImg)
        dialog.findViewById<CircleImageView>(R.id.uploadImg).setOnClickListener {
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            // Request code 1231 is the value onActivityResult checks for.
            startActivityForResult(Intent.createChooser(intent,"Select Picture"), 1231)
        }



        // Each tap sends a new POST; the dialog is only dismissed in the success listener, so
        // after an error it stays open.
        dialog.findViewById<ButtonFont>(R.id.addExpect).setOnClickListener{

            val queue = Lc.queue(requireContext())
            val stringRequest: StringRequest = object : StringRequest(Method.POST, Lc.url+"api/add_news", Response.Listener { response ->
                if (context != null) Toast.makeText(context, response, Toast.LENGTH_LONG).show()
                dialog.dismiss()
            },  Response.ErrorListener { error ->
                error.printStackTrace()
            }) {
                // Volley reads getParams when it builds the request body, so the title text and
                // encodingImg are taken at send time, not when the dialog opened.
                override fun getParams(): MutableMap<String, String> {
                    val params: MutableMap<String, String> = HashMap()
                    val mContent = dialog.findViewById<EditFont>(R.id.mContent)


                    params["title"] = mContent.text.toString()
                    params["img"] = encodingImg
                    // The country is fixed to "lebanon", matching the news-lebanon endpoint that
                    // getNews reads from.
                    params["country"] = "lebanon"
                    return params
                }
            }
            stringRequest.setShouldCache(false)
            queue.add(stringRequest)

        }


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results from the dialog's picker are handled here; any other result is passed to
        // super alone.
        if (requestCode == 1231) {

            if (resultCode == Activity.RESULT_OK) {
                try {
                    val uri = data!!.data
                    val bitmap = MediaStore.Images.Media.getBitmap(requireContext().contentResolver, uri)
                    val baos = ByteArrayOutputStream()
                    imag!!.setImageBitmap(bitmap)
                    // JPEG quality 50 out of 100 shrinks the upload, while the preview above shows
                    // the uncompressed bitmap.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos)
                    val b = baos.toByteArray()

                    // The DEFAULT flag wraps the Base64 output with line breaks every 76
                    // characters.
                    encodingImg = android.util.Base64.encodeToString(b, android.util.Base64.DEFAULT)

                    Log.d("janedoeEncoding",encodingImg)
                } catch (e: Exception) {

                    // Any failure while loading or encoding leaves encodingImg as it was and shows
                    // an error toast.
                    e.printStackTrace()
                    Toast.makeText(requireContext(), "Error" , Toast.LENGTH_SHORT).show()

                }

            }

        }
    }




}

/*
 * Binds NewsModel items to rows of a RecyclerView, each showing the title and an image that Glide
 * loads from the server's images path. Tapping a card opens NewsView with the item's id and title
 * as extras; long-pressing the image, when Lc.isAdamin returns true, sends a delete request and on
 * success drops the item from the list and redraws. The list is the same object the fragment
 * passed in, so removals change it in place. Two helpers format and parse times in the "yyyy-MM-dd
 * HH:mm:ss" pattern.
 */
package com.caldenex.News

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.caldenex.Lc
import com.caldenex.R
import com.caldenex.TextViewFont
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class NewsAdapter (val context : Context, val activity: NewsActivity, private val arrayList: ArrayList<NewsModel>) : RecyclerView.Adapter<NewsAdapter.MyHolder>() {


    /**
     * Looks up the three row views once per inflated row, so rebinding a recycled row does not
     * search the view tree again.
     */
    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        //Fields to populate item
        val title : TextViewFont
        val img : ImageView
        val newsCard : CardView

        //Initialize item fields with their corresponding values
        init {
            title = view.findViewById(R.id.title)
            img = view.findViewById(R.id.nImg)
            newsCard = view.findViewById(R.id.cardNews)
        }
    }

    //called to Inflate our xml layout to represent our data
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
      return MyHolder(
                LayoutInflater.from(context).inflate(R.layout.news_row, parent, false)
            )
    }

    //returns the number of items we want to display
    override fun getItemCount(): Int {
        return arrayList.size
    }

    //called by RecyclerView to display the data at a specified position in our RecyclerView
    //facilitates reusing view
    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        //Populate views fields using their corresponding values
        holder.title.text = arrayList[position].title
        // The URL is Lc.url followed by "images/" and the img value, so an img of "a.jpg" loads
        // Lc.url + "images/a.jpg"; DiskCacheStrategy.ALL keeps both the downloaded data and the
        // decoded result on disk.
        Glide.with(context).load(Lc.url+"images/"+arrayList[position].img).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.img)

       holder.newsCard.setOnClickListener{
           val intent = Intent(context, NewsView::class.java)
           intent.putExtra("id", arrayList[position].id )
           intent.putExtra("title", arrayList[position].title)


           context.startActivity(intent)
       }

        holder.img.setOnLongClickListener{
            if (Lc.isAdamin(context)){
                Toast.makeText(context, "يجري حذف المنشور", Toast.LENGTH_LONG).show()
                val queue = Lc.queue(context)
                // The item is captured before the request so the success callback removes that
                // exact object, even if positions have shifted meanwhile.
                val news = arrayList[position]
                val stringRequest = StringRequest(
                    Request.Method.GET,
                    Lc.url + "api/delete_news/"+arrayList[position].id,
                    Response.Listener {
                        // the post is gone on the server, so it leaves the list too
                        arrayList.remove(news)
                        // notifyDataSetChanged redraws every row, since only the list itself was
                        // changed.
                        notifyDataSetChanged()
                    },
                    Response.ErrorListener { error ->
                        error.printStackTrace()
                    })
                stringRequest.setShouldCache(false)
                queue.add(stringRequest)
            }
            // Returning true marks the long press as handled for every user, including when no
            // delete is sent.
            return@setOnLongClickListener true
        }


    }

    /**
     * Parses in the device's default time zone and returns epoch milliseconds, or 0 when the text
     * does not match the pattern, for example when the seconds part is missing.
     */
    fun getDateInMillis(srcDate: String): Long {
        val desiredFormat = "yyyy-MM-dd HH:mm:ss"
        val dateFormat = SimpleDateFormat(
            desiredFormat, Locale.getDefault()
        )

        try {
            val parsedDate = dateFormat.parse(srcDate)
            return parsedDate.time
        } catch (e: ParseException) {
            e.printStackTrace()
            return 0
        }
    }



    fun getTimeNow(): String {
        // Uses a fixed UTC+2 offset whatever the device zone is; Calendar.MONTH counts from zero,
        // hence the +1 below.
        val date = Calendar.getInstance(TimeZone.getTimeZone("GMT+02:00"))
        // %02d pads each part to two digits, so a minute of 5 becomes "05".
        val years = String.format("%02d", date[Calendar.YEAR])
        val months = String.format("%02d", date[Calendar.MONTH] + 1)
        val days = String.format("%02d", date[Calendar.DAY_OF_MONTH])
        val hours = String.format(
            "%02d",
            date[Calendar.HOUR_OF_DAY]
        )
        val minutes = String.format("%02d", date[Calendar.MINUTE])
        val seconds = String.format("%02d", date[Calendar.SECOND])
        // The result uses the same pattern that getDateInMillis parses.
        return "$years-$months-$days $hours:$minutes:$seconds"
    }



}

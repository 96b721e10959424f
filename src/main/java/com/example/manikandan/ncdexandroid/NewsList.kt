/*
 * Shows a list of news items in a RecyclerView, one inflated row per item. onCreateViewHolder
 * inflates the row layout, and onBindViewHolder passes the item at that position to the holder's
 * bindItems. bindItems fills the date, title and description and loads the thumbnail. It also sets
 * the click handlers: tapping the title or description opens Mainframe with the item's url as an
 * extra, and the share icon offers the item as plain text through a chooser.
 */
package com.example.manikandan.ncdexandroid

import android.content.Intent
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

/**
 * The list is used as given, so the row count and positions always match its current contents.
 */
class NewsList(val newsDataItems: List<NewsDataItems>) : RecyclerView.Adapter<NewsList.MyHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val root= LayoutInflater.from(parent.context).inflate(R.layout.activity_newslist, parent, false)
        return MyHolder(root)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        holder.bindItems(newsDataItems[position])
    }

    override fun getItemCount(): Int {
        return newsDataItems.size
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Each view is looked up once when the holder is built, and reused every time a recycled
         * holder is bound again.
         */
        var publisheddate = view.findViewById<TextView>(R.id.pubdate)
        var title = view.findViewById<TextView>(R.id.title)
        var description = view.findViewById<TextView>(R.id.description)
        var share = view.findViewById<ImageView>(R.id.share)
        var thumbnail = view.findViewById<ImageView>(R.id.thumbnail)
        var relativeLayout = view.findViewById<RelativeLayout>(R.id.newscontainer)
        /**
         * Shared by the title and description handlers; each click assigns it before use, so it is
         * never read uninitialized.
         */
        lateinit var intent :Intent
        fun bindItems(newsDataItems: NewsDataItems) {

            publisheddate.text = newsDataItems.published_date
            // Html.fromHtml turns any markup in the text into styled text instead of showing the
            // raw tags.
            title.text = Html.fromHtml(newsDataItems.title)
            description.text = Html.fromHtml(newsDataItems.description)

            // An empty imageURL skips the Picasso request entirely.
            if (newsDataItems.imageURL.isNotEmpty()) {
                // The image is resized to a square, using thumbnailWidth for both sides, and both
                // caches are bypassed, so every bind fetches it again from the network.
                Picasso.get().load(newsDataItems.imageURL)
                        .resize(itemView.resources.getDimension(R.dimen.thumbnailWidth).toInt(), itemView.resources.getDimension(R.dimen.thumbnailWidth).toInt()).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE)
                        .into(thumbnail)
            }

            // Handlers are set again on each bind, so a recycled row acts on the item it now
            // shows.
            description.setOnClickListener {
                intent= Intent(it.context, Mainframe::class.java)
                intent.putExtra("url",newsDataItems.url)
                it.context.startActivity(intent)
            }
            title.setOnClickListener {
                intent= Intent(it.context, Mainframe::class.java)
                intent.putExtra("url",newsDataItems.url)
                it.context.startActivity(intent)
            }
            // The subject is the title and the text is the description, a newline, then the url,
            // offered through a chooser titled "Commodity News".
            share.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val sharingIntent = Intent(Intent.ACTION_SEND)
                    sharingIntent.setType("text/plain")
                    sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, newsDataItems.title);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, newsDataItems.description + "\n" + newsDataItems.url);
                    v!!.getContext().startActivity(Intent.createChooser(sharingIntent, "Commodity News"));

                }

            })
        }
    }

}

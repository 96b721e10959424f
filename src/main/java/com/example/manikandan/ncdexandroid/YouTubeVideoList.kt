/*
 * Shows a list of videos in a RecyclerView, with each row giving a title, a publish date and a
 * thumbnail. onCreateViewHolder inflates a row, and onBindViewHolder hands the item at that
 * position to MyHolder.bindItems, which fills the views and sets the tap action. The list is fixed
 * when the adapter is built. Tapping a row starts Mainframe with a YouTube watch address made from
 * the video id.
 */
package com.example.manikandan.ncdexandroid

import android.content.Intent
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

class YouTubeVideoList (val videoDataItems: List<VideoDataItems>) :
    RecyclerView.Adapter<YouTubeVideoList.MyHolder>(){


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {

        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.activity_youtubevideolist, parent, false)
        return MyHolder(v)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        // position runs from 0 to one below the size that getItemCount reports.
        holder.bindItems(videoDataItems[position])
    }

    override fun getItemCount(): Int {
        return videoDataItems.size
    }

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView){



        /**
         * Runs on each bind, so the views are looked up again and the click listener is replaced;
         * a recycled row therefore opens its current item's video.
         */
        fun bindItems(videoDataItems: VideoDataItems){

            val title = itemView.findViewById<TextView>(R.id.title)
            val pubDate = itemView.findViewById<TextView>(R.id.pubdate)
            val relativeLayout = itemView.findViewById<RelativeLayout>(R.id.videocontainer)
            val imageVideo = itemView.findViewById<ImageView>(R.id.image)

            title.text = videoDataItems.title
            pubDate.text=videoDataItems.publishedAt


            relativeLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {

                    val id = videoDataItems.videoId
                    val context = v.context
                    val intent = Intent(context,Mainframe::class.java)
                                // The video id is appended as the v query value of the watch
                                // address, passed under the extra key "url".
                                intent.putExtra(
                                    "url",
                                    "https://www.youtube.com/watch?v=${id}"
                                )
                                context.startActivity(intent)

                }
            })

            // Both caches are skipped, so the thumbnail is fetched again on every bind and scaled
            // to 100 by 100 pixels.
            Picasso.get().load(videoDataItems.imageURL).resize(100,100).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(
                NetworkPolicy.NO_CACHE).into(imageVideo);
        }
    }
}

/*
 * Shows notification entries in a RecyclerView, one row each with the date and description text.
 * The init block builds the inflater from the given context and stores the list. Every row is
 * created as a MyHolder, which finds its two TextViews once, and binding copies the item at that
 * position into them.
 */
package com.example.manikandan.ncdexandroid

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class NotificationList(context:Context?, data:List<ObjectsURLS>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater
    lateinit var current : ObjectsURLS
    lateinit var intent : Intent
    /**
     * The init block replaces this empty list with the constructor's list, so the row count is
     * that list's size.
     */
    var data = emptyList<ObjectsURLS>()
    var context = context


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.activity_notificationlist, parent, false)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder creates nothing but MyHolder.
        val holder = holder as MyHolder
        val current = data[position]
        holder.createdOn.text = current.published_date
        holder.content.text = current.description
    }

    override fun getItemCount(): Int {
        return data.size
    }

    init {
        inflater = LayoutInflater.from(context)
        this.data = data
    }

    /**
     * As an inner class, each holder keeps a reference to its adapter.
     */
    inner class MyHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var createdOn: TextView
        var content: TextView


        init {
            createdOn = itemView.findViewById(R.id.n_date)
            content = itemView.findViewById(R.id.content)
        }
    }

}

/*
 * Turns a list of LevelsDataItems into RecyclerView rows. onCreateViewHolder inflates the
 * activity_levelslist layout, and onBindViewHolder hands the item at each position to
 * MyHolder.bindItems. That method copies R1–R3, S1–S3, SN and TV into the row's text views;
 * Updated_on is not shown per row.
 */
package com.example.manikandan.ncdexandroid

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class LevelsList(var levelsDataItems: List<LevelsDataItems>) : RecyclerView.Adapter<LevelsList.MyHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {

        val v : View = LayoutInflater.from(parent.context).inflate(R.layout.activity_levelslist,parent,false)
        return MyHolder(v)
    }

    override fun getItemCount(): Int {
        // The row count follows the list passed in, so an empty list shows no rows.
        return levelsDataItems.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        holder.bindItems(levelsDataItems[position])
    }

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView)  {

        fun bindItems(levelsDataItems : LevelsDataItems)
        {
            // The views are looked up on every bind rather than kept in the holder.
            val tx1 : TextView = itemView.findViewById(R.id.t1)
            val tx2 : TextView = itemView.findViewById(R.id.t2)
            val tx3 : TextView = itemView.findViewById(R.id.t3)
            val ss1 : TextView = itemView.findViewById(R.id.s1)
            val ss2 : TextView = itemView.findViewById(R.id.s2)
            val ss3 : TextView = itemView.findViewById(R.id.s3)
            val cname: TextView = itemView.findViewById(R.id.cname)
            val tv : TextView = itemView.findViewById(R.id.tv)

            tx1.text = levelsDataItems.R1
            tx2.text = levelsDataItems.R2
            tx3.text = levelsDataItems.R3
            ss1.text = levelsDataItems.S1
            ss2.text = levelsDataItems.S2
            ss3.text = levelsDataItems.S3
            cname.text = levelsDataItems.SN
            tv.text = levelsDataItems.TV
        }
    }
}

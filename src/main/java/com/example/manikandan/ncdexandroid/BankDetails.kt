/*
 * Adapter that lists BankDataItems in a RecyclerView, one inflated row per list entry.
 * onCreateViewHolder inflates the row layout, and onBindViewHolder hands the entry at the given
 * position to MyHolder, which copies its fields into five text views.
 */
package com.example.manikandan.ncdexandroid

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class BankDetails(val bankDataItems: List<BankDataItems>) : RecyclerView.Adapter<BankDetails.MyHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is passed
        // only so layout params resolve.
        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.activity_bankdetails, parent, false)

        return MyHolder(inflatedView)
    }

    override fun onBindViewHolder(holder: BankDetails.MyHolder, position: Int) {

        val itemTitle = bankDataItems[position]
        holder.bindItems(itemTitle)
    }


    override fun getItemCount(): Int {

        return bankDataItems.size
    }


    class MyHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Looks up the five views on each bind instead of caching them in the holder.
         */
        fun bindItems(bankDataItems : BankDataItems) {

            val username = itemView.findViewById<TextView>(R.id.username)
            val bankname = itemView.findViewById<TextView>(R.id.bankname)
            val accountno = itemView.findViewById<TextView>(R.id.accountno)
            val branch = itemView.findViewById<TextView>(R.id.branch)
            val ifsccode = itemView.findViewById<TextView>(R.id.ifsccode)

            username.text =  bankDataItems.username
            bankname.text = bankDataItems.bankName
            accountno.text = bankDataItems.account_no
            // The description field fills the view with id branch.
            branch.text = bankDataItems.description
            ifsccode.text = bankDataItems.ifsc_code



        }
    }
}

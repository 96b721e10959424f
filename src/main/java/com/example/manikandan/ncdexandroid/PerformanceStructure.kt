/*
 * Fills each row of a RecyclerView list with one call record, showing its creation date and last
 * message time, its commodity and a status line. onCreateViewHolder inflates the row layout, and
 * onBindViewHolder passes the record at that position to MyHolder.bindItems. bindItems first sets
 * a default text and colour. It then compares follow_up and the achieved flags with values read
 * from ObjectsURLS, and a match replaces the status text, the colours or both. Rows are recycled,
 * so each bind sets the text and colour of all three views again rather than relying on earlier
 * values.
 */
package com.example.manikandan.ncdexandroid

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.Locale

/**
 * Keeps the list it is given and reads it by position, so an empty list shows no rows.
 */
class PerformanceStructure(val callsDataItems: List<CallsDataItems>) : RecyclerView.Adapter<PerformanceStructure.MyHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView adds the row to the parent itself; parent is
        // passed only so the layout's size parameters apply.
        val moduleLayout = inflater.inflate(R.layout.activity_performancestructure, parent, false)
        return MyHolder(moduleLayout)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        holder.bindItems(callsDataItems[position])
    }

    override fun getItemCount(): Int {
        return callsDataItems.size
    }

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Fills the three text views from one record. The follow-up blocks run after the defaults
         * are set, so they can change what the defaults show.
         */
        fun bindItems(callsDataItems: CallsDataItems) {

            // A new ObjectsURLS is made on every bind, only to read the values the record is
            // compared with.
            val objects = ObjectsURLS()
            val date = itemView.findViewById<TextView>(R.id.date)
            val commodity = itemView.findViewById<TextView>(R.id.commodity)
            val status = itemView.findViewById<TextView>(R.id.status)

            var lastsms: String? = ""

            // last_sms must be non-null here. Only values with AM or PM are reformatted, and they
            // need a space so dateTime[1] exists. For example, "10:30 AM" becomes "10:30",
            // R.string.space, "AM". Any other value shows "...".
            if (callsDataItems.last_sms!!.isNotEmpty()&&(callsDataItems.last_sms!!.contains("AM")||callsDataItems.last_sms!!.contains("PM"))){
                lastsms = callsDataItems.last_sms
                val dateTime = lastsms!!.split(" ".toRegex()).toTypedArray()
                // Only the first two pieces are kept, so "10:30 AM IST" shows as "10:30", the
                // space resource, and then "AM".
                lastsms = dateTime[0] + itemView.resources.getString(R.string.space) + dateTime[1]
            }else{
                lastsms = "..."
            }

            // The date view shows two lines, created_on on the first and the reformatted time or
            // "..." on the second.
            date.text = callsDataItems.created_on+"\n"+lastsms
            commodity.text = callsDataItems.commodities
            // This is the default status and colour. The follow-up checks below may replace them,
            // and a later matching block overrides an earlier one.
            status.text = callsDataItems.profit_loss
            date.setTextColor(itemView.context.resources.getColor(R.color.calls))
            status.setTextColor(itemView.context.resources.getColor(R.color.calls))
            commodity.setTextColor(itemView.context.resources.getColor(R.color.calls))

            /*-----------------followups conditions are here---------------------*/

            if (callsDataItems.follow_up == objects.target) {
                // The word is assembled at runtime as "Target", so target_at reads "Target at". If
                // target1 is 1500 and has been met, the row reads "Target at 1500".
                val target = "${"t".toUpperCase(Locale.ROOT)}${"arget".toLowerCase()}"
                val target_at = "${target} at"

                // The targets are checked in order 1, 2, 3, and the first one marked as met
                // decides the text. A later target met alongside an earlier one is not shown.
                if (callsDataItems.target1_achieved == objects.yes) {
                    status.text = "${target_at} ${callsDataItems.target1}"
                    date.setTextColor(itemView.context.resources.getColor(R.color.target))
                    status.setTextColor(itemView.context.resources.getColor(R.color.target))
                    commodity.setTextColor(itemView.context.resources.getColor(R.color.target))
                } else if (callsDataItems.target2_achieved == objects.yes) {
                    status.text = "${target_at} ${callsDataItems.target2}"
                    date.setTextColor(itemView.context.resources.getColor(R.color.target))
                    status.setTextColor(itemView.context.resources.getColor(R.color.target))
                    commodity.setTextColor(itemView.context.resources.getColor(R.color.target))
                } else if (callsDataItems.target3_achieved == objects.yes) {
                    status.text = "${target_at} ${callsDataItems.target3}"
                    date.setTextColor(itemView.context.resources.getColor(R.color.target))
                    status.setTextColor(itemView.context.resources.getColor(R.color.target))
                    commodity.setTextColor(itemView.context.resources.getColor(R.color.target))
                } else {
                    // No target is met, so the status keeps profit_loss and the colours are set
                    // again to the default call colour.
                    date.setTextColor(itemView.context.resources.getColor(R.color.calls))
                    status.setTextColor(itemView.context.resources.getColor(R.color.calls))
                    commodity.setTextColor(itemView.context.resources.getColor(R.color.calls))
                }
            }

            if (callsDataItems.follow_up == objects.exit) {
                // When exit_call does not match, the status keeps profit_loss, but the row is
                // still coloured gold.
                if (callsDataItems.exit_call == objects.yes) {
                    status.text = "${objects.exittext} ${callsDataItems.exit_price}"
                }
                date.setTextColor(itemView.context.resources.getColor(R.color.gold1))
                status.setTextColor(itemView.context.resources.getColor(R.color.gold1))
                commodity.setTextColor(itemView.context.resources.getColor(R.color.gold1))
            }

            if (callsDataItems.follow_up == objects.stoploss) {
                val profitloss = callsDataItems.profit_loss
                // profit_loss must be non-null here. A value without "-" must parse as a double,
                // and it is shown negated, so "250" becomes "-250.0".
                if (!profitloss!!.contains("-")) {
                    status.text = "${profitloss.toDouble() * -1}" }

                if (callsDataItems.stop_loss_met == objects.yes) {
                    // When the stop loss is met, this text replaces the negated value set just
                    // above.
                    status.text = objects.stoplosstext
                    }
                date.setTextColor(itemView.context.resources.getColor(R.color.stoploss))
                status.setTextColor(itemView.context.resources.getColor(R.color.stoploss))
                commodity.setTextColor(itemView.context.resources.getColor(R.color.stoploss))
            }//stp lss conditions end here
        }
    }
}

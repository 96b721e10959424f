/*
 * Renders a list of option calls in a RecyclerView, one inflated activity_option_calls layout per
 * item. onCreateViewHolder inflates the row, and onBindViewHolder passes the item at that position
 * to MyHolder.bindItems, which fills every field. bindItems builds a date-and-time line, a
 * one-line call description and a profit or loss value whose sign is forced by the follow-up
 * outcome, then shows at most the outcome rows matching follow_up.
 */
package com.example.manikandan.ncdexandroid

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TableRow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The list is fixed at construction; the item count is always its size.
 */
class OptionCalls(val optionCallsDataItems: List<OptionCallsDataItems>) : RecyclerView.Adapter<OptionCalls.MyHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.activity_option_calls, parent, false)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        holder.bindItems(optionCallsDataItems[position])
    }

    override fun getItemCount(): Int {
        return optionCallsDataItems.size
    }

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up again on every bind rather than kept in the holder.
         */
        fun bindItems(optionCallsDataItems: OptionCallsDataItems) {
            val objects = ObjectsURLS()
            val date = itemView.findViewById<TextView>(R.id.date)
            val calls = itemView.findViewById<TextView>(R.id.calls)
            val profitloss = itemView.findViewById<TextView>(R.id.profitloss)
            val row2 = itemView.findViewById<TableRow>(R.id.row2)
            val row5 = itemView.findViewById<TableRow>(R.id.row5)
            val row6 = itemView.findViewById<TableRow>(R.id.row6)
            val targetachieved = itemView.findViewById<TextView>(R.id.targetachieved)
            val exit = itemView.findViewById<TextView>(R.id.exit)
            val stoploss = itemView.findViewById<TextView>(R.id.stoploss)
            // Stays "..." when last_sms is empty or contains neither "AM" nor "PM".
            var time = "..."
            val lastSMS: String = optionCallsDataItems.last_sms!!
            if (lastSMS.isNotEmpty()) {
                if (lastSMS.contains("AM") || lastSMS.contains("PM")) {
                    // Keeps the first two space-separated words joined by the space string; for
                    // "09:30 AM sent" the result is "09:30", the space text, then "AM".
                    time = lastSMS.split(" ".toRegex(), 0)[0] + itemView.resources.getString(R.string.space) + lastSMS.split(" ".toRegex(), 0)[1]

                }
            }
            date.setText(optionCallsDataItems.created_on + "\n" + time)
            // Joins type in upper case, commodity, expiry and strike with hyphen strings, then
            // call and price type, price, quantity, target and stop loss.
            calls.setText(optionCallsDataItems.type!!.toUpperCase() + " "
                    + optionCallsDataItems.commodities + itemView.context.resources.getString(R.string.hyphen)
                    + optionCallsDataItems.expiry_date + itemView.context.resources.getString(R.string.hyphen)
                    + optionCallsDataItems.strikePrice + itemView.context.resources.getString(R.string.hyphen)
                    + optionCallsDataItems.call_type + " "
                    + optionCallsDataItems.price_type + " "
                    + optionCallsDataItems.at_price + " " + itemView.context.resources.getString(R.string.by) + optionCallsDataItems.quantity
                    + itemView.context.resources.getString(R.string.qty) + " Target" + " " + optionCallsDataItems.target + " SL " + optionCallsDataItems.stop_loss)
            profitloss.setText(optionCallsDataItems.profit_loss)
            // Rows are reused, so the outcome rows a previous call showed are hidden first.
            listOf(row2, row5, row6).forEach { it.setVisibility(View.GONE) }

            // For a target outcome, a negative value is shown positive, so "-250" becomes "250.0".
            if (optionCallsDataItems.follow_up == objects.target) {
                if (optionCallsDataItems.profit_loss!!.contains("-")) {
                    profitloss.setText((optionCallsDataItems.profit_loss!!.toDouble() * -1.0).toString())
                }
                if (optionCallsDataItems.target_achieved == objects.yes) {
                    row2.setVisibility(View.VISIBLE)
                    targetachieved.setText(objects.targetmessage)
                }
            }
            // The exit row needs both the exit follow-up and an exit_call equal to the yes value.
            if (optionCallsDataItems.follow_up == objects.exit && optionCallsDataItems.exit_call == objects.yes) {
                row5.setVisibility(View.VISIBLE)
                exit.setText(objects.exittext + " " + optionCallsDataItems.exit_price)
            }
            // For a stop-loss outcome, a positive value is shown negative, so "250" becomes
            // "-250.0"; the stop-loss row appears only when stop_loss_met equals yes.
            if (optionCallsDataItems.follow_up == objects.stoploss) {
                if (!optionCallsDataItems.profit_loss!!.contains("-")) {
                    profitloss.setText((optionCallsDataItems.profit_loss!!.toDouble() * -1.0).toString())
                }
                if (optionCallsDataItems.stop_loss_met == objects.yes) {
                    row6.setVisibility(View.VISIBLE)
                    stoploss.setText(objects.stoplosstext)
                }
            }
        }
    }
}

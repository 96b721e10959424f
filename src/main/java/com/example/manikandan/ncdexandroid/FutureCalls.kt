/*
 * Binds a list of trading call records to RecyclerView rows, each showing a date line, a one-line
 * summary of the call, and its profit or loss. The adapter looks up the record at each position
 * and hands it to the holder, which finds the row's views and fills them. On every bind the holder
 * first hides the outcome rows for targets, exit and stop loss. It shows them again only when the
 * record's follow-up value and matching flag equal strings from ObjectsURLS. The follow-up value
 * also decides the sign of the profit or loss text.
 */
package com.example.manikandan.ncdexandroid

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TableRow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The adapter reads the list it was given directly, so later changes to it appear only after the
 * adapter is notified.
 */
class FutureCalls (val callsDataItems: MutableList<CallsDataItems>) : RecyclerView.Adapter<FutureCalls.MyHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.activity_callslist, parent, false)
        return MyHolder(v)
    }

    /**
     * The position indexes straight into callsDataItems, so it must be below getItemCount.
     */
    override fun onBindViewHolder(holder: MyHolder, position: Int) {

        val item = callsDataItems[position]
        holder.bindItems(item)

    }

    override fun getItemCount(): Int {
        return callsDataItems.size
    }

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindItems(callsDataItems: CallsDataItems) {

            // A new ObjectsURLS is made on each bind only to supply the strings compared against
            // and the messages shown.
            val objectsURLS = ObjectsURLS()

            val tv_date = itemView.findViewById<TextView>(R.id.date)
            val tv_calls = itemView.findViewById<TextView>(R.id.calls)
            val tv_profitloss = itemView.findViewById<TextView>(R.id.profitloss)
            val row2 = itemView.findViewById<TableRow>(R.id.row2)
            val row3 = itemView.findViewById<TableRow>(R.id.row3)
            val row4 = itemView.findViewById<TableRow>(R.id.row4)
            val row5 = itemView.findViewById<TableRow>(R.id.row5)
            val row6 = itemView.findViewById<TableRow>(R.id.row6)
            val tv_target1achieved = itemView.findViewById<TextView>(R.id.target1achieved)
            val tv_target2achieved = itemView.findViewById<TextView>(R.id.target2achieved)
            val tv_target3achieved = itemView.findViewById<TextView>(R.id.target3achieved)
            val tv_exitcall = itemView.findViewById<TextView>(R.id.exit)
            val tv_stoplossmet = itemView.findViewById<TextView>(R.id.stoploss)
            val tv_followup = itemView.findViewById<TextView>(R.id.followup)
            val tv_target1achievedyes = itemView.findViewById<TextView>(R.id.target1achievedyes)
            val tv_target2achievedyes = itemView.findViewById<TextView>(R.id.target2achievedyes)
            val tv_target3achievedyes = itemView.findViewById<TextView>(R.id.target3achievedyes)
            val tv_exitcallyes = itemView.findViewById<TextView>(R.id.exitcallyes)
            val tv_stoplossyes = itemView.findViewById<TextView>(R.id.stoplossyes)

            // last_sms holds date and time separated by a space
            val date1 = if(callsDataItems.last_sms!!.isNotEmpty() && (
                    callsDataItems.last_sms!!.contains("AM") ||
                    callsDataItems.last_sms!!.contains("PM"))) {
                        // The first space-separated token is used as the date and the second as
                        // the time; any further token, such as a separate AM or PM, is not shown.
                        val dateTimeArray = callsDataItems.last_sms!!.split(" ".toRegex()).toTypedArray()
                        val date = dateTimeArray[0]
                        val time = dateTimeArray[1]
                        date+itemView.resources.getString(R.string.space)+time
                    }else{
                        "..."
                    }

            // The creation date sits above the last SMS time, or above "..." when last_sms is
            // empty or has no AM or PM.
            tv_date.text = callsDataItems.created_on +"\n"+date1

            val s = StringBuilder()
                .append(callsDataItems.type!!.toUpperCase())
                .append(" ")
                .append(callsDataItems.commodities)
                .append(" ")
                .append(callsDataItems.expiry_date)
                .append(" ")
                .append(callsDataItems.additional_commodity_string)
                .append(" ")
                .append(callsDataItems.price_type)
                .append(" ")
                .append(callsDataItems.at_price)
                .append(" ")
                .append("Target")
                .append(" ")
                .append(callsDataItems.target1)
                .append("/")
                .append(callsDataItems.target2)
                .append("/")
                .append(callsDataItems.target3)
                .append(" ")
                .append("SL")
                .append(" ")
                .append(callsDataItems.stop_loss)
            tv_calls.text = s.toString()
            // The raw profit or loss is shown first; the target and stop-loss branches below may
            // replace it with a re-signed value.
            tv_profitloss.text = callsDataItems.profit_loss
            tv_followup.text = callsDataItems.follow_up
            tv_target1achievedyes.text = callsDataItems.target1_achieved
            tv_target2achievedyes.text = callsDataItems.target2_achieved
            tv_target3achievedyes.text = callsDataItems.target3_achieved
            tv_stoplossyes.text = callsDataItems.stop_loss_met
            tv_exitcallyes.text = callsDataItems.exit_call
            // Rows are reused, so the outcome rows a previous call showed are hidden first.
            listOf(row2, row3, row4, row5, row6).forEach { it.visibility = View.GONE }

            if(callsDataItems.follow_up == objectsURLS.target){

                // target calls always show a positive value
                if(callsDataItems.profit_loss!!.contains("-")){
                    // Negating parses the text as a Double, so "-12" becomes "12.0" and "-12.5"
                    // becomes "12.5".
                    tv_profitloss.text = (callsDataItems.profit_loss!!.toDouble() * (-1.00)).toString()
                }

                if(callsDataItems.target1_achieved == objectsURLS.yes){
                    row2.visibility = View.VISIBLE
                    tv_target1achieved.text = objectsURLS.target1message
                }
                if(callsDataItems.target2_achieved == objectsURLS.yes){
                    row3.visibility = View.VISIBLE
                    tv_target2achieved.text = objectsURLS.target2message
                }
                if(callsDataItems.target3_achieved == objectsURLS.yes){
                    row4.visibility = View.VISIBLE
                    tv_target3achieved.text = objectsURLS.target3message
                }
            }
            if(callsDataItems.follow_up == objectsURLS.exit && tv_exitcallyes.text.toString() == objectsURLS.yes){
                row5.visibility = View.VISIBLE
                // The exit text and the exit price are joined by one space.
                tv_exitcall.text = objectsURLS.exittext+" "+callsDataItems.exit_price
            }
            if(callsDataItems.follow_up == objectsURLS.stoploss){

                // stop-loss calls always show a negative value
                if(!callsDataItems.profit_loss!!.contains("-")){
                    // A value without a minus sign is negated, so "12" is shown as "-12.0".
                    tv_profitloss.text = (callsDataItems.profit_loss!!.toDouble() * (-1.00)).toString()
                }

                if(tv_stoplossyes.text.toString() == objectsURLS.yes){
                    row6.visibility = View.VISIBLE
                    tv_stoplossmet.text = objectsURLS.stoplosstext
                }
            }
        }
    }
}

/*
 * Shows a list of option call records in a RecyclerView, one row per record with date, contract
 * details and a coloured status. The adapter inflates one row layout per holder and passes the
 * record at each position to MyHolder.bindItems. bindItems fills three TextViews and first sets a
 * default status and colour. It then checks follow_up against the target, exit and stop-loss
 * values held by ObjectsURLS and lets a matching branch replace that status text and colour.
 */
package com.example.manikandan.ncdexandroid

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.Locale

/**
 * The list is held as given and read on every bind and count, so its size must match what the
 * RecyclerView was last told.
 */
class OptionCallsPerformance(val optionCallsDataItems : List<OptionCallsDataItems>) : RecyclerView.Adapter<OptionCallsPerformance.MyHolder>() {


    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Every text and colour is set on each call, because recycled holders still carry the
         * previous row's values.
         */
        fun bindItems(optionCallsDataItems: OptionCallsDataItems) {

            // Supplies the values that follow_up, target_achieved, exit_call and stop_loss_met are
            // compared against, plus the exit and stop-loss status texts.
            val objectsURLS = ObjectsURLS()

            val datetime = itemView.findViewById<TextView>(R.id.datetime)
            val equity = itemView.findViewById<TextView>(R.id.equity)
            val status = itemView.findViewById<TextView>(R.id.status)


            //checking if it has AM or PM
             var time = "..."
            if(optionCallsDataItems.last_sms!!.isNotEmpty()){
                if(optionCallsDataItems.last_sms!!.contains("AM")||optionCallsDataItems.last_sms!!.contains("PM")){
                    // Splits on single spaces and keeps the first two tokens, so "09:30 AM Buy"
                    // gives "09:30 AM".
                    val dateTime = optionCallsDataItems.last_sms!!.split(" ".toRegex()).toTypedArray()
                    time = dateTime[0] + " " + dateTime.get(1)
                }
            }

            // created_on goes on the first line; the second shows "..." unless last_sms carried AM
            // or PM.
            datetime.setText(optionCallsDataItems.created_on + "\n"+
                    time)
            // Three lines: commodities, then expiry_date, then strike price joined to call type by
            // a space.
            equity.setText(optionCallsDataItems.commodities + "\n"
                    + optionCallsDataItems.expiry_date + "\n" + optionCallsDataItems.strikePrice + " " + optionCallsDataItems.call_type)

            // Default status and colours; the follow_up branches below may replace them.
            status.setText(optionCallsDataItems.profit_loss)
            // Default colour for every row; the branches below override it.
            datetime.setTextColor(itemView.context!!.resources.getColor(R.color.calls))
            status.setTextColor(itemView.context!!.resources.getColor(R.color.calls))
            equity.setTextColor(itemView.context!!.resources.getColor(R.color.calls))

            //making targets green if target is met
            if (optionCallsDataItems.follow_up == objectsURLS.target) {

                // Builds "Target", so a target of 250 is shown as "Target at 250".
                val target_capital = ("t").toUpperCase(Locale.ROOT) + ("arget").toLowerCase()
                val target = target_capital + " at"

                if (optionCallsDataItems.target_achieved == objectsURLS.yes) {

                    status.setText(target + " " + optionCallsDataItems.target)
                    datetime.setTextColor(itemView.context!!.resources.getColor(R.color.target))
                    status.setTextColor(itemView.context!!.resources.getColor(R.color.target))
                    equity.setTextColor(itemView.context!!.resources.getColor(R.color.target))
                }
                else { //reset the colors otherwise

                    datetime.setTextColor(itemView.context!!.resources.getColor(R.color.calls))
                    status.setTextColor(itemView.context!!.resources.getColor(R.color.calls))
                    equity.setTextColor(itemView.context!!.resources.getColor(R.color.calls))
                }

            }
            //making the exit calls text gold
            if (optionCallsDataItems.follow_up == objectsURLS.exit) {

               if(optionCallsDataItems.exit_call==objectsURLS.yes){

                   // Only with exit_call set to yes is the text replaced; the gold colour below
                   // applies either way.
                   status.setText(objectsURLS.exittext+" "+optionCallsDataItems.exit_price)

               }


                datetime.setTextColor(itemView.context!!.resources.getColor(R.color.gold1))
                status.setTextColor(itemView.context!!.resources.getColor(R.color.gold1))
                equity.setTextColor(itemView.context!!.resources.getColor(R.color.gold1))


            }

            //making the stop loss calls use the stop loss colour
            if (optionCallsDataItems.follow_up == objectsURLS.stoploss) {


                //changing the status for stop loss
                if(!optionCallsDataItems.profit_loss!!.contains("-")) {
                    // A non-negative figure is shown negated, so "12.5" becomes "-12.5".
                    status.setText((optionCallsDataItems.profit_loss!!.toDouble()*-1.00).toString())
                }

                if(optionCallsDataItems.stop_loss_met==objectsURLS.yes){

                    // Runs after the negation, so a met stop loss always shows the stop-loss text
                    // instead.
                    status.setText(objectsURLS.stoplosstext)

                }

                datetime.setTextColor(itemView.context!!.resources.getColor(R.color.stoploss))
                status.setTextColor(itemView.context!!.resources.getColor(R.color.stoploss))
                equity.setTextColor(itemView.context!!.resources.getColor(R.color.stoploss))


            }



          }

    }


    /**
     * attachToRoot is false because the RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {

        //specifying the layout
        val view : View = LayoutInflater.from(parent.context).inflate(R.layout.activity_option_calls_performance,parent,false)
        return MyHolder(view)

    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        //binding the item at this position
        holder.bindItems(optionCallsDataItems.get(position))


    }

    override fun getItemCount(): Int {
        return optionCallsDataItems.size
    }
}

/*
 * Lists plans in a RecyclerView, each row showing the plan text as HTML, an amount with a currency
 * sign, and a pay button. bindItems picks the sign by comparing currencytype with the india and
 * international string resources, and any other value gets the rupee sign. The button starts
 * Mainframe with the plan's amount, planname, days, dollarrate and currencytype as string extras.
 */
package com.example.manikandan.ncdexandroid

import android.content.Intent
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class PlanList(val planDataItems: List<PlanDataItems>) : RecyclerView.Adapter<PlanList.MyHolder>(){

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
            val inflater = LayoutInflater.from(parent.context)
            val moduleLayout = inflater.inflate(R.layout.activity_planlist, parent, false)
            return MyHolder(moduleLayout)
        }

        override fun onBindViewHolder(holder: MyHolder, position: Int) {
            holder.bindItems(planDataItems[position])
        }

        override fun getItemCount(): Int {
            return planDataItems.size
        }

        class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            fun bindItems(planDataItems: PlanDataItems){

                val paynow: Button = itemView.findViewById(R.id.paynow)
                val plan = itemView.findViewById<TextView>(R.id.plans)
                val amount = itemView.findViewById<TextView>(R.id.amount)

                // The plan string is parsed as HTML, so markup in it shows as formatted text
                // rather than as raw tags.
                plan.text = Html.fromHtml(planDataItems.plan)
                // The match is exact string equality with the resource text. Any other
                // currencytype, including an empty one, falls to the rupee branch below.
                if (planDataItems.currencytype==itemView.context.resources.getString(R.string.india)){
                    amount.text = itemView.context.resources.getString(R.string.rupeesign)+" "+ planDataItems.amount
                    Log.e("41PlanName",planDataItems.amount)
                }else if (planDataItems.currencytype==itemView.context.resources.getString(R.string.international)){
                    amount.text = itemView.context.resources.getString(R.string.dollarsign)+" "+planDataItems.amount
                    Log.e("44PlanName",planDataItems.amount)
                }else{
                    amount.text = itemView.context.resources.getString(R.string.rupeesign)+" "+planDataItems.amount
                    Log.e("47PlanName",planDataItems.amount)
                }

                // The listener is set again on each bind and captures this row's plan, so a
                // recycled row opens the plan it shows now.
                paynow.setOnClickListener {
                    val content = Intent(it.context, Mainframe::class.java)
                    // The extra keys are plain strings, and the receiving activity must read the
                    // same names.
                    content.putExtra("amount", planDataItems.amount)
                    content.putExtra("planname", planDataItems.planname)
                    content.putExtra("days", planDataItems.days)
                    content.putExtra("dollarrate", planDataItems.dollarrate)
                    content.putExtra("currencytype", planDataItems.currencytype)
                    it.context.startActivity(content) }
            }
        }
    }

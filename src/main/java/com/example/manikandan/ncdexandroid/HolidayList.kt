/*
 * Shows holiday records in a RecyclerView, one row per record. Each row has the date and day on
 * two lines, the particulars, and the Ms and Es values rendered from HTML. The adapter looks up
 * the record at each position, and the holder fills the row's four text views on every bind.
 */
package com.example.manikandan.ncdexandroid

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class HolidayList(var holidayDataItems: MutableList<HolidayDataItems>) : RecyclerView.Adapter<HolidayList.MyHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.activity_holidaylist, parent, false)
        return MyHolder(v)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {

        val item = holidayDataItems[position]
        holder.bindItems(item)

    }

    override fun getItemCount(): Int {
        return holidayDataItems.size
    }

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindItems(holidayDataItems: HolidayDataItems) {

            val tv_date = itemView.findViewById<TextView>(R.id.date)
            val tv_particulars = itemView.findViewById<TextView>(R.id.particulars)
            val tv_es = itemView.findViewById<TextView>(R.id.es)
            val tv_ms = itemView.findViewById<TextView>(R.id.ms)

            // trimIndent removes the blank first and last lines and the shared leading whitespace,
            // which leaves Date, a newline, then Days.
            tv_date.text = """
            ${holidayDataItems.Date}
            ${holidayDataItems.Days}
            """.trimIndent()

            tv_particulars.text = holidayDataItems.Particulars
            tv_ms.text = Html.fromHtml(holidayDataItems.Ms)
            tv_es.text = Html.fromHtml(holidayDataItems.Es)
        }
    }

}

/*
 * Formats chart axis values as grouped numbers with one decimal place, followed by a space and a
 * dollar sign.
 */
package com.example.manikandan.ncdexandroid

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import java.text.DecimalFormat

class ChartAxisValueFormatter : IAxisValueFormatter {

    private val mFormat: DecimalFormat

    init {
        mFormat = DecimalFormat("###,###,##0.0")
    }

    override fun getFormattedValue(value: Float, axis: AxisBase): String {

        // For example, 1234.56 gives "1,234.6 $".
        return mFormat.format(value) + " $"
    }
}

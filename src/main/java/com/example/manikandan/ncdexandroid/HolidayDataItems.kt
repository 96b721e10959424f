/*
 * Holds the five text fields of one holiday entry for the HolidayList adapter.
 */
package com.example.manikandan.ncdexandroid

data class HolidayDataItems(
        var Date: String,
        var Days: String,
        var Particulars: String,
        var Ms: String,
        var Es: String
)

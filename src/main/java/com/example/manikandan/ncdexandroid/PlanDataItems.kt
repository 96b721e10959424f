/*
 * Holds one plan's fields as strings, which PlanList uses to show a row and fill the payment
 * extras.
 */
package com.example.manikandan.ncdexandroid

data class PlanDataItems(
    var plan: String,
    var days:String,
    var amount: String,
    var planname:String,
    var dollarrate:String,
    var currencytype:String
                                      )

/*
 * Holds one record as twenty-one mutable String properties: prices, three targets with matching
 * achieved fields, stop-loss, expiry and exit values. Nothing here parses or checks them, so
 * numbers and dates stay as text.
 */
package com.example.manikandan.ncdexandroid

/**
 * As a data class, its equals, hashCode, toString and copy use every constructor property, so two
 * records are equal only when all twenty-one strings match.
 */
data class CallsDataItems(var created_on:String,
                          var at_price:String,
                          var target1:String,
                          var target2:String,
                          var target3:String,
                          var target1_achieved:String,
                          var target2_achieved:String,
                          var target3_achieved:String,
                          var follow_up:String,
                          var additional_commodity_string:String,
                          var expiry_date:String,
                          var exit_call:String,
                          var price_type:String,
                          var subscribe_plan:String,
                          var commodities:String,
                          var profit_loss:String,
                          var stop_loss:String,
                          var stop_loss_met:String,
                          var type:String,
                          var exit_price:String,
                          var last_sms:String) {
}

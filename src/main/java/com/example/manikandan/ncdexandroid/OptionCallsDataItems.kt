/*
 * Holds one option-call record as a Kotlin data class, so equals, hashCode, copy and toString are
 * generated from all nineteen constructor properties.
 */
package com.example.manikandan.ncdexandroid

/**
 * Every property, including prices, quantities and dates, is a mutable non-null String, so callers
 * must parse numbers or dates themselves and cannot pass null.
 */
data class OptionCallsDataItems(
        var created_on:String,
        var at_price:String,
        var quantity:String,
        var strikePrice:String,
        var target:String,
        var target_achieved:String,
        var follow_up:String,
        var expiry_date:String,
        var exit_call:String,
        var price_type:String,
        var subscribe_plan:String,
        var commodities:String,
        var profit_loss:String,
        var stop_loss:String,
        var stop_loss_met:String,

        var type:String,
        var call_type:String,
        var exit_price:String,
        var last_sms:String

)

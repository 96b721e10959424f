/*
 * Offer record with id, message and last-seen text; second constructor uses id 0.
 */
package com.example.manikandan.ncdexandroid

class OfferModel(var id:Int, var message:String, var lastSeen:String){
    constructor(message: String,lastSeen: String):this(0,message,lastSeen)
}

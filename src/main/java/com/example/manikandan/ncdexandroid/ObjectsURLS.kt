/*
 * Holds the shared text constants, endpoint addresses, request header values, response codes and
 * SQLite statements for the app, plus two helpers that show a coloured snackbar or toast. Its
 * members are instance properties, so a caller creates an ObjectsURLS and reads the value it
 * needs. The record fields start null and are filled per object, while the two companion values
 * are shared process-wide. The helpers only build and show a message; they do not read any other
 * state in the class.
 */
package com.example.manikandan.ncdexandroid

import android.content.Context
import android.widget.TextView
import android.widget.Toast

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar

/**
 * Every constant here is an instance property, so reading a URL or message means constructing an
 * object first; each object gets its own copy of the var values.
 */
class ObjectsURLS{
    /**
     * All record fields are nullable strings that start as null, so any numeric value held in them
     * must be parsed as text before arithmetic.
     */
    var planname:String? = null
    var contract_month:String? = null
    var commodities:String? = null
    var type:String? =null
    var price_type:String? = null
    var at_price:String? =null
    var stop_loss:String? =null
    var plan:String? =null
    var amount:String? = null
    var days:String? =null
    var target1:String? =null
    var target2:String? =null
    var target3:String? =null
    var exit_price:String? =null
    var updated_on:String? =null
    var stop_loss_met:String? =null
    var target1_achieved:String? =null
    var target2_achieved:String? =null
    var target3_achieved:String? =null
    var exit_call:String? = null
    var profit_loss:String? = null
    var published_date:String? =null
    var title:String? =null
    var description:String? =null
    var imagelink:String? = null
    var videolink:String? = null
    var subscribe_plan:String? = null
    var cname:String? = null
    var additional_commodity_string:String? = null
    var currencytype:String? = null
    var last_sms:String? =null
    var follow_up:String? =null
    var url:String? =null
    var t1:String? =null
    var t2:String? =null
    var t3:String? =null
    var tv:String? =null
    var s1:String? =null
    var s2:String? =null
    var s3:String? =null

    /**
     * One copy per process, shared by every ObjectsURLS instance, and an empty string until
     * something assigns it.
     */
    companion object {
       var firebaseID:String ="";
       var deviceID:String ="";
    }
    /**
     * These messages are var, so changing one on an object affects only that object and leaves
     * other instances with the defaults.
     */
    var error:String = "Server busy please try again later!...";
    var none:String = "Some problem occured!...";
    var targetmessage:String = "Target Achieved. Book Profit"
    var target1message:String = "Target 1 Achieved. Book Profit";
    var target2message:String = "Target 2 Achieved. Book Profit";
    var target3message:String = "Target 3 Achieved. Book Profit";
    var stoplosstext:String  = "Stop Loss Hit"
    var exittext:String = "Exit at"
    var bankdetails:String = "https://api.example/ncdex/API-MANDI/Support/bankdetails";
    var expiredcote:String = "Account has expired on";
    var ensure:String = "Please ensure your account status";
    var account:String = "account";
    var offerObject:String = "offer";
    var init:String = "https://api.example/ncdex/API-MANDI/User/init";
    var offer:String = "https://api.example/ncdex/API-MANDI/Plan/offer";
    var aboutus:String = "https://api.example/ncdex/API-MANDI/Support/about";
    var levels:String = "https://api.example/ncdex/API-MANDI/Levels/levels";
    var calls:String = "https://api.example/ncdex/API-MANDI/Calls/calls";
    var overallcalls:String = "https://api.example/ncdex/API-MANDI/Calls/overallcalls";
    var plans:String = "https://api.example/ncdex/API-MANDI/Plan/plan";
    var updateaccount:String = "https://api.example/ncdex/API-MANDI/User/updateAccount";
    var paymentUpdate:String = "https://api.example/ncdex/API-MANDI/Payment/success";
    var accountrecovery:String = "https://api.example/ncdex/API-MANDI/User/accountRecovery";
    var alreadyRegistered:String = "https://api.example/ncdex/API-MANDI/User/alreadyRegistered";
    var register:String = "https://api.example/ncdex/API-MANDI/User/register";
    var holidays:String = "https://api.example/ncdex/API-MANDI/Support/holiday";
    var notification:String = "https://api.example/ncdex/API-MANDI/Calls/notification";
    var updateFirebaseId:String = "https://api.example/ncdex/API-MANDI/User/updateFirebaseId";
    var mcxnews:String = "https://api.example/ncdex/API-MANDI/Support/newsURL";
    var crudenewsvideos:String = "https://www.googleapis.com/youtube/v3/playlistItems?part=snippet&maxResults=50&playlistId=PLOW-SYMVXDRsncLjXVw55-GIMGx6yRqbr&key=YOUR_YOUTUBE_API_KEY";
    var commoditynews:String = "https://www.googleapis.com/youtube/v3/playlistItems?part=snippet&maxResults=50&playlistId=PLOW-SYMVXDRssRk9QVCvRHdSApRufmsjg&key=YOUR_YOUTUBE_API_KEY";
    var performance:String = "https://web.example/ncdex/API-MANDI/mcxperformance.html";
    var accountmcx:String = "https://api.example/ncdex/API-MANDI/User/oldUser";
    var support:String = "https://api.example/ncdex/API-MANDI/Support/support";
    val clientservice:String = "MANDI MARKET TRACKER"
    val authkey:String = "REST-API"
    val servermaintenance:String = "Example Labs"
    /**
     * Each name ending in Object pairs by name with the plain value above it, for example
     * clientserviceObject with clientservice.
     */
    val clientserviceObject:String = "Client-Service"
    val authkeyObject:String = "Auth-Key"
    val servermaintenanceObject:String = "Server-Maintenance"
    val post:String = "POST"
    val get:String = "GET"
    val code:String =  "code"
    /**
     * The codes are kept as strings, so a match works only against the text form: "200" equals
     * success, while the integer 200 does not.
     */
    val success:String = "200"
    val message:String  = "message"
    val fail:String = "201"
    val result: String = "result"
    /**
     * IF NOT EXISTS lets this run on every start; when the table already exists the statement does
     * nothing and keeps its rows.
     */
    val createUserTableIfNotExist:String =  "CREATE TABLE IF NOT EXISTS MCX(id INTEGER primary key AUTOINCREMENT,name text,mobileno text,email text,expired_date text);"
    val createOfferTableIfNotExist:String =  "CREATE TABLE IF NOT EXISTS offer(id Integer primary key AUTOINCREMENT,message TEXT,lastSeen TEXT);"
    /**
     * The selected column order differs from the table's order, so cursor index 1 is email and
     * index 2 is mobileno.
     */
    val selectUser:String = "SELECT name,email,mobileno,expired_date FROM MCX"
    val selectOffer:String = "SELECT message,lastSeen FROM offer";
    val accountExpiredOn:String = "Account has expired on ";
    val expiredOn:String = "Expired on ";
    val exit:String = "exit"
    val yes:String = "yes"
    val no:String = "no"
    val target:String = "target";
    val stoploss:String = "stop_loss";
    val updatedOn:String = "Updated_on";
    val processEngaged:String = "Application process is engaged!...";
    val deviceNotProcess:String = "Device cannot being process";
    val emailEmpty:String= "Email ID is empty";
    val oneSignalId:String = "YOUR_ONESIGNAL_APP_ID"
    /**
     * Starts at "1", so a conversion that multiplies by this rate leaves amounts unchanged until
     * it is reassigned.
     */
    var dollarrate:String = "1";

    /**
     * Shows a long snackbar attached to the given layout. Both colour arguments are resolved
     * colour ints, not resource ids.
     */
    fun snackbarMessage(coordinatorLayout:CoordinatorLayout,backgroundColor:Int,textColor:Int,message:String){
        val snackbar: Snackbar  = Snackbar.make(coordinatorLayout,message, Snackbar.LENGTH_LONG);
        val snackBarView = snackbar.view;
        // Joining the int into a string and parsing it back returns the same value, for example
        // -16777216 becomes "-16777216" and then -16777216 again.
        snackBarView.setBackgroundColor(Integer.parseInt(""+backgroundColor));
        // snackbar_text is the Material library's id for the snackbar's message view, found inside
        // the snackbar's own view.
        val textview = snackBarView.findViewById<TextView>(R.id.snackbar_text);
        textview.setTextColor(textColor);
        snackbar.show();
    }

    /**
     * Unlike snackbarMessage, this helper takes no colour arguments; the background and text
     * colours come from fixed app colour resources.
     */
    fun toastMessage(context:Context,message:String,){
        val toast = Toast.makeText(context,message,Toast.LENGTH_LONG);
        // toast.view can be null (a plain toast on Android 11 or newer). The colour steps then do
        // nothing and the toast shows as it is.
        val toastView = toast.view
        // App colours must be resolved through the app's context, not the system resources
        toastView?.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent));
        // android.R.id.message is the platform id for the text inside a standard toast layout.
        val text = toastView?.findViewById<TextView>(android.R.id.message);
        text?.setTextColor(ContextCompat.getColor(context, R.color.white));
        toast.show();
    }
}

/*
 * Shows an offer GIF downloaded from the "url" extra of the launching intent, and on a tap records
 * a seen entry with a date, then opens Mainframe. onCreate sets the defaults and calls checkurl.
 * checkurl starts Retrievebytearray, which downloads off the main thread and hands the bytes to
 * gifImageView in onPostExecute. The click handler uses the date captured in onCreate, so the
 * stored seen date is the day the screen opened, not the day of the tap.
 */
package com.example.manikandan.ncdexandroid

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.felipecsl.gifimageview.library.GifImageView
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import javax.net.ssl.HttpsURLConnection

class Offer : AppCompatActivity() {

    var gifImageView: GifImageView? = null
    var objects: ObjectsURLS = ObjectsURLS()
    /**
     * Set once in onCreate and only formatted later, so it keeps the screen's opening time.
     */
    lateinit var date: Date
    lateinit var offerName: String
    /**
     * Starts as an empty Bundle and is replaced by the intent extras when a "url" extra exists.
     */
    var bundle: Bundle? = null
    lateinit var simpleDateFormat: SimpleDateFormat
    lateinit var seenDate: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offer)
        val calendar = Calendar.getInstance()
        date = calendar.time
        bundle = Bundle()
        gifImageView = findViewById(R.id.offergif)
        offerName = resources.getString(R.string.noOffer)
        checkurl()
    }

    /**
     * The download starts only when the "url" extra is present and non-empty; otherwise the view
     * stays blank and offerName keeps the noOffer text.
     */
    fun checkurl() {
        if (intent.hasExtra("url")) {
            bundle = intent.extras
            if (bundle!!.getString("url")!!.isNotEmpty()) {
                Retrievebytearray().execute(bundle!!.getString("url"))
                offerName = bundle!!.getString("offername").toString()
                // Animation starts before the download finishes, since execute returns
                // immediately.
                gifImageView!!.startAnimation()
            }
        }
        gifImageView!!.setOnClickListener {

            // The "yyyy-MM-dd" pattern turns the opening time into text such as 2-digit month and
            // day.
            simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
            seenDate = simpleDateFormat.format(date)
            Log.e("date", seenDate.toString())
            addNewOffer("USER HAD SEEN", seenDate)

            val userDBHelper = UserDBHelper(this, null)
            // The count is read after addNewOffer has run; the offer name is passed on only when
            // it is above zero.
            if(userDBHelper.getOffersCount()>0){
                val intent= Intent(this,Mainframe::class.java)
                intent.putExtra("offer_plan",offerName)
                startActivity(intent)
            }else{
                val intent=Intent(this,Mainframe::class.java)
                startActivity(intent)
            }


        }
    }

    /**
     * Opens its own helper for each call and closes it after the single write; the record id is
     * always 1.
     */
    fun addNewOffer(message: String, lastSeen: String) {
        val dbHandler = UserDBHelper(this, null)
        dbHandler.addOffer(OfferModel(1, message, lastSeen))
        dbHandler.close()
    }

    /** A class to download and retrieve a GIF image from server */
    inner class Retrievebytearray : android.os.AsyncTask<String, Void, ByteArray>() {
        /**
         * Not cancelable, so it blocks the screen until onPostExecute dismisses it.
         */
        var dialog: ProgressDialog? = null
        override fun onPreExecute() {
            dialog = ProgressDialog(this@Offer)
            dialog!!.setMessage("Processing...")
            dialog!!.setCancelable(false)
            dialog!!.setInverseBackgroundForced(false)
            dialog!!.show()
        }

        /**
         * Returns the whole body only for an HTTP 200 response; any other status or an IOException
         * gives null.
         */
        override fun doInBackground(vararg params: String): ByteArray? {
            try {
                val c = URL(params[0]).openConnection() as HttpsURLConnection
                val sc = c.responseCode
                if (sc == HttpsURLConnection.HTTP_OK) {
                    val `is` = c.inputStream
                    val input = BufferedInputStream(`is`)

                    val outputStream = ByteArrayOutputStream()

                    var n: Int
                    // Each read takes at most 15240 bytes and appends them, until read returns -1
                    // at end of stream.
                    val buffer = ByteArray(15240)
                    n = input.read(buffer, 0, buffer.size)
                    while ((n) != -1) {
                        outputStream.write(buffer, 0, n)
                        n = input.read(buffer, 0, buffer.size)
                    }
                    outputStream.flush()
                    input.close()
                    return outputStream.toByteArray()
                }
            } catch (e: IOException) {
            }
            return null
        }

        override fun onPostExecute(result: ByteArray?) {
            dialog!!.dismiss()
            super.onPostExecute(result)

            // The bytes are set even when null, and a null result also shows the error text as a
            // long toast.
            gifImageView!!.setBytes(result)
            if (result == null) Toast.makeText(this@Offer, ObjectsURLS().error, Toast.LENGTH_LONG).show()
        }
    }
}

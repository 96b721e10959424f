/*
 * Completes a payment by sending its details to a server and then opening Mainframe with the
 * server's reply. onCreate calls allowAccount once. allowAccount reads the stored user row to
 * choose the plan's start date, then builds a URL-encoded body from the launching intent's extras
 * and hands it to Account. Account's onPostExecute shows the server message in a snackbar and
 * always starts Mainframe with that message. Pressing back twice within four seconds is needed to
 * leave.
 */
package com.example.manikandan.ncdexandroid

import android.app.AlertDialog
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.snackbar.Snackbar

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import org.json.JSONException
import org.json.JSONObject

class PaymentEndStage : AppCompatActivity() {
    lateinit var coordinatorLayout: CoordinatorLayout
    lateinit var cursor: Cursor
    lateinit var date: Date
    lateinit var dateString: String
    lateinit var simpleDateFormat2: SimpleDateFormat
    lateinit var objects: ObjectsURLS
    lateinit var bundle: Bundle
    lateinit var expiryDate: String
    private var lastBackPressTime: Long = 0
    private lateinit var toast: Toast

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paymentendstage)
        coordinatorLayout = findViewById<View>(R.id.paymentend) as CoordinatorLayout
        allowAccount()
    }

    /**
     * Reads only the first user row; its column 5 holds the current expiry date in the yyyy-MM-dd
     * pattern.
     */
    fun allowAccount() {
        cursor = getUserDetails()

        cursor.moveToFirst()
        if (cursor.count > 0) {
            try {

                date = Calendar.getInstance().time
                simpleDateFormat2 = SimpleDateFormat("yyyy-MM-dd")
                // Formatting today and parsing it back drops the time of day, so the comparison
                // below is by date alone.
                dateString = simpleDateFormat2.format(date)

                val dateRef: Date = (simpleDateFormat2.parse(dateString)!!)

                // Because after() is strict, an expiry equal to today keeps the stored date; only
                // a past expiry is replaced by today's string.
                val expiryD: Date = (simpleDateFormat2.parse(cursor.getString(5))!!)

                // An already expired plan starts from today, otherwise from the stored expiry date
                if (dateRef.after(expiryD))
                    expiryDate = dateString
                else
                    expiryDate = cursor.getString(5)


                Log.e("Expiry Date", expiryDate)


            } catch (e: NullPointerException) {
                objects = ObjectsURLS()
                Snackbar.make(coordinatorLayout, objects.none, Snackbar.LENGTH_INDEFINITE).show()

            } catch (e: Exception) {

            }
            // The cursor is closed only when it had rows.
            cursor.close()
        }
        setIntent(intent)
        bundle = Bundle()
        // The activity must be started with extras; the !! throws otherwise.
        bundle = intent.extras!!
        if (expiryDate.length > 0) {
            objects = ObjectsURLS()
            val account: Account = Account()
            // Builds key=value pairs joined by &, with both key and value UTF-8 encoded. Some
            // extras are renamed: email goes as emailID, phone as mobileno and payment as amount,
            // while the chosen expiryDate goes as date. Each listed extra must be present, or its
            // !! throws.
            val postData: String = URLEncoder.encode("deviceID", "UTF-8") + "=" +
                    URLEncoder.encode(bundle.getString("deviceID")!!, "UTF-8") + "&" +
                    URLEncoder.encode("emailID", "UTF-8") + "=" +
                    URLEncoder.encode(bundle.getString("email")!!, "UTF-8") + "&" +
                    URLEncoder.encode("mobileno", "UTF-8") + "=" +
                    URLEncoder.encode(bundle.getString("phone")!!, "UTF-8") + "&" +
                    URLEncoder.encode("plan_name", "UTF-8") + "=" +
                    URLEncoder.encode(bundle.getString("plan_name")!!, "UTF-8") + "&" +
                    URLEncoder.encode("amount", "UTF-8") + "=" +
                    URLEncoder.encode(bundle.getString("payment")!!, "UTF-8") + "&" +
                    URLEncoder.encode("days", "UTF-8") + "=" +
                    URLEncoder.encode(bundle.getString("days")!!, "UTF-8") + "&" +
                    URLEncoder.encode("status", "UTF-8") + "=" +
                    URLEncoder.encode(bundle.getString("status")!!, "UTF-8") + "&" +
                    URLEncoder.encode("date", "UTF-8") + "=" +
                    URLEncoder.encode(expiryDate, "UTF-8") + "&" +
                    URLEncoder.encode("transaction_id", "UTF-8") + "=" +
                    URLEncoder.encode(bundle.getString("transaction_id")!!, "UTF-8")
            // The three arguments are the endpoint, the body and the value of objects.post; the
            // reply arrives in Account.onPostExecute.
            account.execute(objects.paymentUpdate, postData, objects.post)
        } else {
            Snackbar.make(coordinatorLayout, objects.none, Snackbar.LENGTH_INDEFINITE).show()
            val intent = Intent(this, Mainframe::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("payment_result", objects.ensure)
        }
    }

    /**
     * Inner, so that the callbacks can reach coordinatorLayout, objects and startActivity of the
     * enclosing activity.
     */
    inner class Account : AsyncTask.AsyncTaskClass() {
        var alertDialog: AlertDialog? = null

        override fun onPreExecute() {
            alertDialog = AlertDialog.Builder(applicationContext).create() as AlertDialog?

        }

        private var result: String = ""
        var bitmap: Bitmap? = null

        override fun onPostExecute(result: String?) {
            // Depends on onPreExecute having assigned alertDialog before this runs.
            alertDialog!!.dismiss()
            Log.e("Payment end result", result.toString())
            var s: String = ""
            try {
                var jsonObject: JSONObject = JSONObject(result)
                // The reply's code field picks the path: objects.success gives a colorPrimaryDark
                // snackbar, and objects.fail with a message gives a colorAccent one. In both cases
                // s takes the message so that it can be passed on to Mainframe.
                if (jsonObject.has(objects.code)) {
                    if (jsonObject.getString(objects.code) == objects.success) {
                        var normalColor = resources.getColor(R.color.colorPrimaryDark)
                        var textColor: Int = resources.getColor(R.color.white)
                        val mag: String = jsonObject.getString("message")
                        objects.snackbarMessage(
                            coordinatorLayout,
                            normalColor,
                            textColor,
                            mag
                        )
                        s = jsonObject.getString(objects.message)
                    } else if (jsonObject.getString(objects.code) == objects.fail) {
                        if (jsonObject.has(objects.message)) {
                            var normalColor = resources.getColor(R.color.colorAccent)
                            var textColor: Int = resources.getColor(R.color.white)
                            val mag: String = jsonObject.getString("message")
                            objects.snackbarMessage(
                                coordinatorLayout,
                                normalColor,
                                textColor,
                                mag
                            )
                            s = jsonObject.getString(objects.message)
                        }
                    }
                }
            } catch (e: JSONException) {

            } catch (e: NullPointerException) {
                Snackbar.make(coordinatorLayout, objects.error, Snackbar.LENGTH_INDEFINITE).show()
            }

            // Runs after every reply, including ones that failed to parse, in which case
            // payment_result is the empty string.
            val intent = Intent(
                this@PaymentEndStage,
                Mainframe::class.java
            )
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("payment_result", s)
            startActivity(intent)

        }


    }


    /**
     * Opens a UserDBHelper and returns its getUser(1) cursor; allowAccount closes the cursor, but
     * only when it has rows.
     */
    fun getUserDetails(): Cursor {
        val manager = UserDBHelper(this, null)
        return manager.getUser(1)
    }

    override fun onBackPressed() {

        // Works as a four-second double press. lastBackPressTime starts at 0, so the first press
        // always shows the warning. For example, after a press at 10000 ms, a press at 12000 ms
        // fails the test (10000 < 8000 is false) and leaves, while a press at 15000 ms passes it
        // (10000 < 11000) and warns again.
        if ((lastBackPressTime) < System.currentTimeMillis() - 4000) {
            toast = Toast.makeText(
                this,
                R.string.paymentprocessinterruptmessage,
                Toast.LENGTH_LONG
            )
            toast.show()
            lastBackPressTime = System.currentTimeMillis()
        } else {
            // toast is already set here, because reaching this branch needs an earlier press to
            // have taken the first branch.
            toast.cancel()
            super.onBackPressed()
        }
    }

}

/*
 * Shows and edits the account details tied to this device's ANDROID_ID. On creation,
 * AlreadyRegistered posts the ID to objects.accountmcx, and its onPostExecute fills the name,
 * email and mobile fields from the first entry of the response's result array. The update button
 * checks the three fields and, only if all pass, posts them with the ID to objects.updateaccount
 * through a new AlreadyRegistered. When a successful response text contains "true", the details
 * are written through UserDBHelper and Mainframe is started. task always refers to the latest
 * request so that onDestroy can cancel it.
 */
package com.example.manikandan.ncdexandroid

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment

import com.example.manikandan.ncdexandroid.AsyncTask.AsyncTaskClass
import com.google.android.material.snackbar.Snackbar

import java.net.URLEncoder

import org.json.JSONException
import org.json.JSONObject

class UserAccount : Fragment() {
    lateinit var name: EditText
    lateinit var email: EditText
    lateinit var mobileNo: EditText
    lateinit var coordinatorLayout: CoordinatorLayout
    lateinit var update: Button
    lateinit var objects: ObjectsURLS
    /**
     * Read in onCreateView for the lookup request, then read again in validation for the update
     * body.
     */
    private lateinit var deviceId: String
    /**
     * Set by the lookup in onCreateView and replaced by every update request that passes
     * validation.
     */
    lateinit var task: AsyncTaskClass

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.fragment_useraccount, container, false)
        objects = ObjectsURLS()
        name = view.findViewById(R.id.name)
        email = view.findViewById(R.id.mail)
        mobileNo = view.findViewById(R.id.mobileno)
        // context!! needs the fragment to be attached, which holds while onCreateView runs.
        deviceId = Settings.Secure.getString(context!!.contentResolver, Settings.Secure.ANDROID_ID)
        coordinatorLayout = view.findViewById(R.id.useraccount)
        update = view.findViewById(R.id.update)
        // The body is form-encoded as "deviceid=<id>", with both key and value URL-encoded.
        // objects.post is passed to execute along with the URL and body.
        task = AlreadyRegistered().execute(objects.accountmcx,
                URLEncoder.encode("deviceid", "UTF-8") + "=" + URLEncoder.encode(deviceId, "UTF-8"), objects.post) as AsyncTaskClass
        // Runs last because the listener it sets needs update, which is looked up just above.
        validation()
        return view
    }

    private fun validation() {
        deviceId = Settings.Secure.getString(context!!.contentResolver, Settings.Secure.ANDROID_ID)
        update.setOnClickListener {
            // Sending needs a name of at least 3 characters, a number of at least 10 and an
            // email that matches the pattern. If any of these fails, the branches below only show
            // hints or toasts.
            if (name.text.toString().length< 3 || mobileNo.text.length < 10 || email.text.length <= 0
                    || !email.text.toString().trim({ it <= ' ' }).matches(Regex("[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+"))) {
                // A hint shows only while the field is empty, so empty fields get a red hint
                // instead of a toast.
                if (name.text.toString().isEmpty()) {
                    name.hint = "Name is empty"
                    name.setHintTextColor(Color.RED)
                }
                // This covers a name of 1 or 2 characters. An empty name is left to the hint
                // above.
                if(name.text.toString().isNotEmpty() && name.text.toString().length < 3) {
                    Toast.makeText(context,"Name is Invalid",Toast.LENGTH_SHORT).show()
                }
                if (mobileNo.text.toString().isEmpty()) {
                    mobileNo.hint = "Mobile Number is empty"
                    mobileNo.setHintTextColor(Color.RED)
                }
                // An empty number is left to the hint above, so only 1 to 9 characters give this
                // toast.
                if (mobileNo.text.toString().length in 1..9) {
                    Toast.makeText(context, "Mobile Number is Invalid", Toast.LENGTH_SHORT).show()
                }
                if (email.text.toString().isEmpty()) {
                    email.hint = "EmailID is empty"
                    email.setHintTextColor(Color.RED)
                }
                // Uses the same trim and pattern as the outer check, so a non-empty address that
                // sends us here always gets this toast.
                if (email.text.toString().isNotEmpty()) {
                    if (email.text.toString().trim({ it <= ' ' }).matches(Regex("[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+"))) {
                    } else {
                        Toast.makeText(context, "Invalid Email address", Toast.LENGTH_LONG).show()
                    }
                }
                // An empty email gets this toast as well as the red hint set above.
                if(email.text.toString().length <= 0) {
                    Toast.makeText(context, "Invalid Email address", Toast.LENGTH_LONG).show()
                }
            }
            else{
                // Fields are joined with "&" after URL-encoding, so a name "A B" is sent as
                // "name=A+B".
                task = AlreadyRegistered().execute(objects.updateaccount,
                        URLEncoder.encode("deviceid", "UTF-8") + "=" + URLEncoder.encode(deviceId, "UTF-8") + "&" + URLEncoder.encode("name", "UTF-8") + "=" + URLEncoder.encode(name.text.toString(), "UTF-8") + "&" + URLEncoder.encode("mail", "UTF-8") + "=" + URLEncoder.encode(email.text.toString(), "UTF-8") + "&" + URLEncoder.encode("phone", "UTF-8") + "=" + URLEncoder.encode(mobileNo.text.toString(), "UTF-8"),
                        objects.post) as AsyncTaskClass
            }
        }
    }

    override fun onDestroy() {
        // task holds the latest request, the lookup or an update, so it is cancelled here. true
        // lets the running request be interrupted.
        task.cancel(true)
        Log.e("Task is destroy", "yes")
        super.onDestroy()
    }

    /**
     * Inner, so it can reach the fragment's fields, objects and context. The same class handles
     * both the lookup response and the update response.
     */
    inner class AlreadyRegistered : AsyncTaskClass() {
        private lateinit var dialog: ProgressDialog
        private lateinit var userName: String
        private lateinit var userId: String
        private lateinit var userMobileNo: String
        private lateinit var userEmailId: String
        private lateinit var db: SQLiteDatabase
        private var result: String = ""

        /**
         * A dialog that cannot be cancelled blocks the screen until onPostExecute dismisses it.
         */
        override fun onPreExecute() {
            dialog = ProgressDialog(context)
            dialog.setMessage("Processing...")
            dialog.setCancelable(false)
            dialog.setInverseBackgroundForced(false)
            dialog.show()
        }

        /**
         * Only a code equal to objects.success or objects.fail gets any handling. Success shows
         * the message in the primary color, fail shows it in the accent color, and any other code
         * does nothing.
         */
        override fun onPostExecute(result: String?) {
            dialog.dismiss()
            try {
                Log.e("account result", result.toString())
                val json = JSONObject(result)
                if (json.has(objects.code)) {
                    if (json.getString(objects.code) == objects.success) {
                        if (json.has(objects.message)) {
                            objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorPrimary), resources.getColor(R.color.white), json.getString("message"))
                        }
                        if (json.has(objects.result)) {
                            val jsonArray = json.getJSONArray(objects.result)
                            // Only the first entry is read. An empty array makes getJSONObject
                            // throw JSONException, which is caught below.
                            val jsonObject = jsonArray.getJSONObject(0)
                            userName = jsonObject.getString("UserName")
                            userId = jsonObject.getString("ID")
                            name.setText(jsonObject.getString("UserName"))
                            userMobileNo = jsonObject.getString("UserMobileNo")
                            mobileNo.setText(jsonObject.getString("UserMobileNo"))
                            userEmailId = jsonObject.getString("UserEmail")
                            email.setText(jsonObject.getString("UserEmail"))

                            // Searches the whole raw response text, not a single field, so "true"
                            // anywhere in it passes.
                            if (result!!.contains("true")) {
                                // toLong drops leading zeros: "09876543210" is stored as
                                // "9876543210". A number with other signs ("+91 98765 43210") is
                                // stored as given.
                                val mno = userMobileNo.toLongOrNull() ?: userMobileNo
                                // openOrCreateDatabase creates the database if it is missing. It
                                // is closed at once because the write goes through updateUser.
                                db = context!!.openOrCreateDatabase("INDIAN_MARKET_TRACKER_DB", Context.MODE_PRIVATE, null)
                                db.close()
                                val status = updateUser(userId, userName, "$mno", userEmailId, "")
                                // Only a status of 1 shows the toast. Mainframe is started
                                // whatever the status.
                                if (status == 1) {
                                    Toast.makeText(context, "Account details are updated", Toast.LENGTH_LONG).show()
                                }
                                val intent = Intent(context, Mainframe::class.java)
                                startActivity(intent)
                            }
                        }
                    } else {
                        if (json.getString(objects.code) == objects.fail) {
                            Log.e("201", json.toString())
                            if (json.has(objects.message)) {
                                objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white), json.getString("message"))
                            }
                        }
                    }
                }
            } catch (e: JSONException) {
                // Bad JSON or a missing key only logs the trace. The fields keep whatever was set
                // before the throw.
                e.printStackTrace()
            } catch (e: NullPointerException) {
                // LENGTH_INDEFINITE keeps this message on screen until it is dismissed or
                // replaced.
                Snackbar.make(coordinatorLayout, "Details not found. please try again!..", Snackbar.LENGTH_INDEFINITE).show()
            }
        }
    }

    /**
     * Builds a User from the given values and returns the result of UserDBHelper.updateUser
     * unchanged. onPostExecute treats 1 as success.
     */
    fun updateUser(userid:String,name: String, phone: String, email: String, expiry_date: String): Int {
        val dbHandler = UserDBHelper(context,null)
        val values = dbHandler.updateUser(User(userid,name, phone, email, expiry_date),1)
        return values
    }

}

/*
 * Lets a returning user re-register this device by email. Tapping next posts the email, the device
 * details from the launching intent's extras and ObjectsURLS.firebaseID as a form body to the
 * account recovery endpoint through RecoverUser. On a success code, the returned profile is
 * written to row 1 of the local user table, either by updating that row or by inserting a new one.
 * A fresh task then starts on Mainframe. Server messages and errors appear in snackbars on the
 * coordinator layout, and back opens MainActivity in a cleared task.
 */
package com.example.manikandan.ncdexandroid

import android.app.ProgressDialog
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout

import java.net.URLEncoder

import org.json.JSONException
import org.json.JSONObject

class NewDeviceOldUser : AppCompatActivity() {
    lateinit var emailId: EditText
    lateinit var coordinatorLayout: CoordinatorLayout
    lateinit var next: Button
    lateinit var objects: ObjectsURLS
    lateinit var back: ImageView
    /**
     * Replaced by the launching intent's extras each time next is tapped, so it holds deviceID,
     * deviceversion and devicename only after that point.
     */
    lateinit var bundle: Bundle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_newdeviceolduser)
        emailId = findViewById(R.id.email)
        coordinatorLayout = findViewById(R.id.olduser)
        next = findViewById(R.id.next)
        objects = ObjectsURLS()
        bundle = Bundle()
        back = findViewById(R.id.back)
        // Both methods only attach click listeners, and those listeners read the lateinit views
        // above, so they are wired after every findViewById call.
        recover()
        controls()
    }
    /**
     * NEW_TASK combined with CLEAR_TASK discards the whole current task, so pressing back in
     * MainActivity does not return here.
     */
    fun controls() {
        back.setOnClickListener {
            val intent = Intent(applicationContext, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        }
    }

    fun recover() {
        next.setOnClickListener {
            if (emailId.text.toString().length > 0) {
                bundle = intent.extras!!
                if (bundle != null) {
                    if (bundle.getString("deviceID")!!.length > 0) {
                        // The arguments are passed in order: endpoint URL, encoded form body, then
                        // objects.post.
                        RecoverUser().execute(
                            objects.accountrecovery,
                            URLEncoder.encode("mail", "UTF-8") + "=" + URLEncoder.encode(emailId.text.toString(), "UTF-8") + "&" +
                                    URLEncoder.encode("deviceid", "UTF-8") + "=" + URLEncoder.encode(bundle.getString("deviceID"), "UTF-8") + "&" +
                                    URLEncoder.encode("deviceversion", "UTF-8") + "=" + URLEncoder.encode(bundle.getString("deviceversion"), "UTF-8") + "&" +
                                    URLEncoder.encode("devicename", "UTF-8") + "=" + URLEncoder.encode(bundle.getString("devicename"), "UTF-8") + "&" +
                                    URLEncoder.encode("senderid", "UTF-8") + "=" + URLEncoder.encode(ObjectsURLS.firebaseID, "UTF-8")
                            , objects.post
                        )
                    } else {
                        objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white), objects.deviceNotProcess)
                    }
                } else {
                    objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white), objects.deviceNotProcess)
                }
            } else {
                // An empty field shows the emailEmpty text as a red hint, which is visible only
                // because the field holds no text.
                if(emailId.text.toString().length == 0) {
                    emailId.hint = resources.getString(R.string.emailEmpty)
                    emailId.setHintTextColor(Color.RED)
                }
            }
        }
    }

    /**
     * Declared inner so the callbacks can use the activity's resources, views, objects and
     * database helpers.
     */
    inner class RecoverUser : AsyncTask.AsyncTaskClass() {
        lateinit var userId: String
        lateinit var userName: String
        lateinit var userMobileNo: String
        lateinit var userEmailId: String
        lateinit var expiredDate: String
        private var dialog: ProgressDialog? = null
        override fun onPreExecute() {
            dialog = ProgressDialog(this@NewDeviceOldUser)
            dialog!!.setMessage(resources.getString(R.string.process))
            // With cancelling disabled, the back key cannot dismiss the dialog while the request
            // is running.
            dialog!!.setCancelable(false)
            dialog!!.setInverseBackgroundForced(false)
            dialog!!.show()
        }

        override fun onPostExecute(result: String?) {
            // The dialog is dismissed before parsing, so it closes even when parsing fails below.
            dialog!!.dismiss()
            try {
                if (result != null) {
                    Log.e("old user result", result)
                }
                val resultObject = JSONObject(result)
                // The expected response has code and message fields plus a result array. Only the
                // first element of that array is read, and it must have ID, UserName,
                // UserMobileNo, UserEmail and AppExipiredDate. A missing key throws JSONException,
                // which is handled by the catch below.
                if (resultObject.has(objects.code)) {
                    if (resultObject.getString(objects.code) == objects.success) {
                        if (resultObject.has(objects.message)) {
                            objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white), resultObject.getString("message"))
                        }
                        val jsonObject = resultObject.getJSONArray(objects.result).getJSONObject(0)
                        userId = jsonObject.getString("ID")
                        userName = jsonObject.getString("UserName")
                        userMobileNo = jsonObject.getString("UserMobileNo")
                        userEmailId = jsonObject.getString("UserEmail")
                        expiredDate = jsonObject.getString("AppExipiredDate")

                        if (userEmailId != null && userMobileNo != null) {
                            // Row 1 is treated as the single stored user: if it exists it is
                            // updated, otherwise a new row is inserted.
                            if (hasUser()) {
                                updateUser(userId, userName, userMobileNo, userEmailId, expiredDate)
                            } else {
                                addNewUser(userId, userName, userMobileNo, userEmailId, expiredDate)
                            }

                            // Checking again confirms the row was stored before leaving. If no row
                            // exists, the applicatinEngaged message is shown and the screen stays
                            // open.
                            if (hasUser()) {
                                val intent = Intent(applicationContext, Mainframe::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                                startActivity(intent)
                            } else {
                                objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white), resources.getString(R.string.applicatinEngaged))
                            }
                        } else {
                            Toast.makeText(applicationContext, result, Toast.LENGTH_LONG).show()
                        }
                    } else {
                        // A code that matches neither success nor fail, or a missing code,
                        // produces no message at all.
                        if (resultObject.getString(objects.code) == objects.fail) {
                            if (resultObject.has(objects.message)) {
                                objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white), resultObject.getString("message"))
                            }
                        }
                    }
                }
            } catch (e: JSONException) {
                // Malformed or incomplete JSON shows the generic error text; the dialog is already
                // gone.
                e.printStackTrace()
                objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white), objects.error)
            }
        }
    }

    /**
     * A new helper is opened for each insert and closed right afterwards.
     */
    fun addNewUser(userid: String, name: String, phone: String, email: String, expiry_date: String) {
        val dbHandler = UserDBHelper(this, null)
        val user = User(userid, name, phone, email, expiry_date)
        dbHandler.addUser(user)
        dbHandler.close()
    }

    /**
     * Returns true when getUser(1) yields at least one row. The cursor and the helper are closed
     * on both paths.
     */
    fun hasUser(): Boolean {
        val dbHandler = UserDBHelper(this, null)
        val cursor = dbHandler.getUser(1)
        cursor.moveToFirst()
        if (cursor.count > 0) {
            cursor.close()
            dbHandler.close()
            return true
        } else {
            cursor.close()
            dbHandler.close()
            return false
        }
    }

    /**
     * The returned cursor is left open, so the caller must close it.
     */
    fun getUserDetails(): Cursor? {
        val dbHandler = UserDBHelper(this, null)
        return dbHandler.getUser(1)
    }


    /**
     * The row is always written to id 1, whatever userid holds.
     */
    fun updateUser(userid: String, name: String, phone: String, email: String, expiry_date: String): Int {
        val dbHandler = UserDBHelper(applicationContext, null)
        val user = User(userid, name, phone, email, expiry_date)
        // Returns the count reported by the helper for row 1, and closes the helper.
        return dbHandler.updateUser(user, 1).also { dbHandler.close() }
    }
}

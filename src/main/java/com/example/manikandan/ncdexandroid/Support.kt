/*
 * Shows support contact details and lets the user reach them. onCreateView inflates the layout,
 * binds the views, attaches click listeners and starts MCXsupport with the support URL and post
 * value from ObjectsURLS. When the JSON reply arrives, onPostExecute fills the mobile, email and
 * Facebook TextViews. The listeners read those TextViews only when tapped, so they use whatever
 * text is showing at that moment. onDestroy cancels the stored task.
 */
package com.example.manikandan.ncdexandroid

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar

import org.json.JSONException
import org.json.JSONObject

class Support : Fragment(){

    private lateinit var variables: ObjectsURLS
    private lateinit var mobileNo: TextView
    private lateinit var emailId: TextView
    private lateinit var facebookId: TextView
    private lateinit var whatsapp: ImageView
    private lateinit var facebook: ImageView
    private lateinit var gmail: ImageView
    lateinit var coordinatorLayout: CoordinatorLayout
    /**
     * Set in onCreateView and cancelled in onDestroy; because it is lateinit, reading it before
     * onCreateView has run throws.
     */
    lateinit var task: AsyncTask.AsyncTaskClass

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_support, container, false)
        variables = ObjectsURLS()

        whatsapp = view.findViewById(R.id.whatsapp)
        facebook = view.findViewById(R.id.facebook)
        gmail = view.findViewById(R.id.gmail)
        coordinatorLayout = view.findViewById(R.id.support)
        mobileNo = view.findViewById(R.id.mobileno)
        emailId = view.findViewById(R.id.emailid)
        facebookId = view.findViewById(R.id.facebookid)

        setWhatsapp()
        setFacebook()
        setgmail()

        // The arguments are the support URL, an empty string and the post value; the task is kept
        // so onDestroy can cancel it.
        task  = MCXsupport().execute(variables.support, "", variables.post) as AsyncTask.AsyncTaskClass

        return view
    }

    private fun setWhatsapp(){
        whatsapp.setOnClickListener {
            // Builds an smsto URI from the number currently shown and sends it to the WhatsApp
            // Conversation component through a chooser with an empty title.
            val uri = Uri.parse("smsto: " + mobileNo.text.toString())
            val intent = Intent(Intent.ACTION_SENDTO, uri)
            intent.setComponent(ComponentName("com.whatsapp", "com.whatsapp.Conversation"))
            startActivity(Intent.createChooser(intent, ""))
        }
    }

    private fun setFacebook(){
        facebook.setOnClickListener {
            // Passes the shown Facebook text to Mainframe under the extra key url.
            val intent = Intent(context, Mainframe::class.java)
            intent.putExtra("url", facebookId.text.toString())
            startActivity(intent)
        }
    }

    private fun setgmail(){
        gmail.setOnClickListener {
            // Opens an email composer addressed to the shown email, with a fixed subject.
            val i = Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", emailId.text.toString(), null))
            i.putExtra(Intent.EXTRA_SUBJECT, "Commodity Market Tracker")
            startActivity(i)
        }
    }

    inner class MCXsupport : AsyncTask.AsyncTaskClass() {

        var progressDialog: ProgressDialog? = null
        var alertDialog: AlertDialog? = null
        private var result:String=""
        var bitmap: Bitmap?=null

        /**
         * Both dialogs are created here, and onPostExecute dismisses them with !!, so
         * onPostExecute depends on this method running first.
         */
        override fun onPreExecute() {
            progressDialog = ProgressDialog.show(context,"",
                    "Please wait...",true)
            alertDialog = AlertDialog.Builder(context).create()
        }


        override fun onPostExecute(result:String?) {

            var jsonObject: JSONObject?
            progressDialog!!.dismiss()
            alertDialog!!.dismiss()
            try {
                jsonObject = JSONObject(result)

                // A reply without the code key, or with a code other than success or fail, changes
                // nothing on screen.
                if (jsonObject.has(objects.code)) {
                    if (jsonObject.getString(objects.code) == objects.success) {
                        if (jsonObject.has(objects.message)) {
                            objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent),
                                    resources.getColor(R.color.white), jsonObject.getString("message"))
                        }
                        // Each array element overwrites all three TextViews, so only the last
                        // element's values remain; for example, two elements with numbers A and B
                        // leave B shown. An empty array leaves the earlier text in place.
                        val jarray = jsonObject.getJSONArray(objects.result)
                        var y = 0
                        while (y < jarray.length()) {
                            val obj = jarray.getJSONObject(y)
                            mobileNo.text = obj.getString("MobileNo")
                            emailId.text = obj.getString("Gmail")
                            facebookId.text = obj.getString("Facebook")
                            y += 1
                        }
                    }else if (jsonObject.getString(objects.code) == objects.fail) {
                        if (jsonObject.has(objects.message)) {
                            objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent),
                                    resources.getColor(R.color.white), jsonObject.getString("message"))
                        }
                    }
                }
            }catch (e: JSONException) {
                // Malformed JSON shows the generic error message from objects.
                objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white), objects.error)
            }
            catch (e: NullPointerException) {
                // A fresh ObjectsURLS supplies the error text, shown in a Snackbar that stays
                // until it is dismissed or replaced.
                variables = ObjectsURLS()
                Snackbar.make(coordinatorLayout, variables.error, Snackbar.LENGTH_INDEFINITE).show()
            }

            progressDialog!!.dismiss()
            alertDialog!!.dismiss()
        }
    }

    override fun onDestroy() {
        // Cancels the task stored in onCreateView before the fragment is destroyed.
        task.cancel(true)
        Log.e("Task is destroy", "yes")
        super.onDestroy()
    }
}

/*
 * Fetches the company description from the server and shows it as HTML text in this fragment.
 * onCreateView inflates the layout, binds the text and snackbar views, and starts an AboutUsView
 * request. The inner task shows a progress dialog, then parses the JSON reply in onPostExecute. A
 * success code fills the text, and a fail code with a message shows a snackbar. The task field is
 * shared with onDestroy, which cancels the request if the fragment goes away first.
 */
package com.example.manikandan.ncdexandroid

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.graphics.Bitmap
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@SuppressLint("ValidFragment")
class AboutUs : Fragment() {

    lateinit var aboutUs : TextView
    lateinit var task : AsyncTask.AsyncTaskClass


    lateinit var objects : ObjectsURLS
    lateinit var coordinatorLayout : CoordinatorLayout
    override  fun onCreateView(inflater : LayoutInflater, container : ViewGroup? , savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_aboutus, container, false)

        aboutUs = view.findViewById(R.id.aboutus)
        objects = ObjectsURLS()
        coordinatorLayout = view.findViewById(R.id.aboutuspage)
        // The three strings become doInBackground's params: the URL, an empty request body, and
        // the method. The cast is needed because execute returns the base android.os.AsyncTask
        // type.
        task = AboutUsView().execute(objects.aboutus,"",objects.post) as AsyncTask.AsyncTaskClass
        return view

    }
    /**
     * Declared inner so the callbacks can reach the fragment's text view, layout, objects and
     * resources.
     */
    inner class AboutUsView : AsyncTask.AsyncTaskClass() {
        var progressDialog : ProgressDialog? = null
        var alertDialog: AlertDialog? = null
        var bitmap: Bitmap? = null
        @SuppressWarnings("all")
        override fun onPreExecute() {
            // Runs on the main thread before doInBackground. The dialogs are created here so that
            // onPostExecute can dismiss them.
            progressDialog = ProgressDialog.show(context, "", "Please wait...", true)
            alertDialog = AlertDialog.Builder(context).create()
        }

        /**
         * result is "" when the request failed or was not HTTP 200. JSONObject then throws
         * JSONException, which shows the generic error text.
         */
        override fun onPostExecute(result: String?) {
            // Both dialogs are non-null here because AsyncTask always calls onPreExecute before
            // onPostExecute.
            progressDialog!!.dismiss()
            alertDialog!!.dismiss()

            try {
                val jsonObject : JSONObject  = JSONObject(result)

                // If the code key is missing, or its value matches neither success nor fail,
                // nothing is shown and the text stays as laid out.
                if (jsonObject.has(objects.code)){
                    if (jsonObject.getString(objects.code) == objects.success){
                        val jsonArray : JSONArray = jsonObject.getJSONArray(objects.result)
                        // Each entry overwrites the text, so with two entries only the second
                        // one's aboutcompany value stays visible.
                        for (i in 0 until jsonArray.length()){

                            val reader : JSONObject = jsonArray.getJSONObject(i)

                            aboutUs.text = Html.fromHtml(reader.getString("aboutcompany"))
                        }
                    }else if (jsonObject.getString(objects.code) == objects.fail){
                       if (jsonObject.has(objects.message)){

                           val bgColor = resources.getColor(R.color.colorAccent)
                           val textColor = resources.getColor(R.color.white)
                           val message : String = jsonObject.getString("message")
                           objects.snackbarMessage(coordinatorLayout,bgColor,textColor,message)
                       }
                    }
                }
            }
            catch (jsonException : JSONException){
                // Malformed or empty JSON, or a missing key inside a matched branch, shows
                // objects.error in the same accent-coloured snackbar.
                objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white), objects.error)
            }
            catch(npe : NullPointerException){
                objects.snackbarMessage(coordinatorLayout,resources.getColor(R.color.colorAccent),resources.getColor(R.color.white),objects.error)
            }

        }
    }

    override fun onDestroy() {
        // cancel(true) interrupts the background thread. A cancelled AsyncTask gets onCancelled
        // instead of onPostExecute, so its dialog is closed here and no view is touched after this.
        task.cancel(true)
        (task as? AboutUsView)?.progressDialog?.dismiss()
        Log.e("Task is destroy","yes")
        super.onDestroy()

    }
}

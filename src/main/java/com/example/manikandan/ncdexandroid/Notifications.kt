/*
 * Fetches a list of notifications in the background and shows them in a scrolling list inside a
 * fragment. onCreateView finds the views and starts the inner task, keeping a handle that
 * onDestroy cancels. The task shows a progress dialog, then in onPostExecute parses the JSON
 * reply. A success code fills the RecyclerView with one entry per result row, a fail code only
 * logs the reply and shows the server message, and JSON errors show a generic snackbar. The
 * fragment's variables field is shared with the task and is overwritten while rows are parsed.
 */
package com.example.manikandan.ncdexandroid

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar

import org.json.JSONException
import org.json.JSONObject

class Notifications : Fragment() {
    lateinit var notify: NotificationList
    lateinit var recyclerView: RecyclerView
    lateinit var coordinatorLayout: CoordinatorLayout
    lateinit var variables: ObjectsURLS
    lateinit var task: AsyncTask.AsyncTaskClass
    override fun onDestroy() {

        // Cancels the background request when the fragment is destroyed; onCreateView must have
        // run first, since task is only assigned there.
        task.cancel(true)
        Log.e("Task is destroy", "yes")
        super.onDestroy()
    }

    @SuppressLint("WrongConstant")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_notifications, container, false)
        recyclerView = rootView.findViewById(R.id.notifications)
        coordinatorLayout = rootView.findViewById(R.id.notification)
        variables = ObjectsURLS()
        // The task is kept in task so onDestroy can cancel it; the view is returned before any
        // data arrives, so the list starts out empty.
        task = NotificationListView().execute(variables.notification, "", variables.post) as AsyncTask.AsyncTaskClass

        return rootView
    }

    inner class NotificationListView : AsyncTask.AsyncTaskClass() {
        var alertDialog: AlertDialog? = null
        var bitmap: Bitmap? = null
        var progressDialog: ProgressDialog? = null

        override fun onPreExecute() {
            // Indeterminate dialog with no title; it stays up until onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(context, "", "Please wait...", true)
            alertDialog = AlertDialog.Builder(context).create()
        }

        @SuppressLint("ResourceType")
        override fun onPostExecute(result: String?) {
            progressDialog!!.dismiss()
            alertDialog!!.dismiss()
            try {
                val jsonObject = JSONObject(result)
                // A reply without a code key, or with a code that is neither success nor fail,
                // changes nothing on screen.
                if (jsonObject.has(objects.code)) {
                    if (jsonObject.getString(objects.code) == objects.success) {
                        Log.e("Notification", result.toString())
                        if (jsonObject.has(variables.message)) {
                            objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white), jsonObject.getString("message"))
                        }
                        val notifications = ArrayList<ObjectsURLS>()
                        // A missing result array throws JSONException, which is caught below and
                        // shows the generic error snackbar.
                        val resultArray = jsonObject.getJSONArray(variables.result)
                        var notification: JSONObject
                        var i = 0
                        while (i < resultArray.length()) {
                            notification = resultArray.getJSONObject(i)
                            // A fresh object per row keeps the list entries distinct, and the
                            // fragment's variables field ends up holding the last row's object.
                            // For example, three rows give three entries, and variables then holds
                            // the third.
                            variables = ObjectsURLS()
                            variables.published_date = notification.getString("created_on")
                            variables.description = notification.getString("content")
                            notifications.add(variables)
                            i += 1
                        }
                        // Reached only when every row parsed. A JSONException partway through
                        // skips setting the adapter and shows the error text.
                        notify = NotificationList(context, notifications)
                        recyclerView.adapter = notify
                        // A linear layout manager stacks the rows in a single vertical list, one
                        // row per notification.
                        recyclerView.layoutManager = LinearLayoutManager(context)
                    } else if (jsonObject.getString(objects.code) == objects.fail) {
                        if (result != null) {
                            Log.e("Fail", result)
                        }
                        if (jsonObject.has(variables.message)) {
                            objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white), jsonObject.getString("message"))
                        }
                    }
                }
            } catch (e: JSONException) {
                objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white), objects.error)
            } catch (e: NullPointerException) {
                variables = ObjectsURLS()
                // LENGTH_INDEFINITE keeps this snackbar on screen until it is dismissed or
                // replaced, unlike the messages shown through snackbarMessage.
                Snackbar.make(coordinatorLayout, variables.error, Snackbar.LENGTH_INDEFINITE).show()
            }

            progressDialog!!.dismiss()
            alertDialog!!.dismiss()
        }

    }
}

/*
 * Shows a list of holidays fetched from the server. When its view is created, the fragment starts
 * the background task HolidaysListView and keeps a reference to it in task, so onDestroy can
 * cancel it. On completion, the task parses the JSON reply into HolidayDataItems rows and attaches
 * a HolidayList adapter to the RecyclerView. Parse or null failures show a Snackbar on the
 * coordinator layout instead of the list.
 */
package com.example.manikandan.ncdexandroid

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

class Holidays : Fragment() {
    lateinit var recyclerView: RecyclerView
    lateinit var coordinatorLayout: CoordinatorLayout
    lateinit var HolidayList: HolidayList
    lateinit var task: AsyncTask.AsyncTaskClass
    lateinit var variables: ObjectsURLS
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_holidays, container, false)
        variables = ObjectsURLS()
        recyclerView = v.findViewById(R.id.headercontent)
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        coordinatorLayout = v.findViewById(R.id.holidays)
        // The request starts on every onCreateView, passing the holidays URL, an empty second
        // argument and the post value; the returned task is kept for onDestroy.
        task = HolidaysListView().execute(variables.holidays, "", variables.post) as AsyncTask.AsyncTaskClass
        return v
    }

    /**
     * This is an inner class so its callbacks can reach the fragment's context, resources,
     * recyclerView and coordinatorLayout.
     */
    inner class HolidaysListView : AsyncTask.AsyncTaskClass() {
        var progressDialog: ProgressDialog? = null
        var alertDialog: AlertDialog? = null
        var bitmap: Bitmap? = null
        override fun onPreExecute() {
            // This is an indeterminate progress dialog that stays up until onPostExecute dismisses
            // it.
            progressDialog = ProgressDialog.show(context, "", "Please wait...", true)
            alertDialog = AlertDialog.Builder(context).create()
        }

        override fun onPostExecute(result: String?) {
            progressDialog!!.dismiss()
            alertDialog!!.dismiss()
            try {
                val jsonObject = JSONObject(result)
                // The list is built only when the code field equals the success value; any other
                // reply leaves the list empty and shows no message.
                if (jsonObject.has(objects.code) && jsonObject.getString(objects.code) == objects.success) {
                    val jsonArray = jsonObject.getJSONArray(objects.result)
                    val holidayDataItems = ArrayList<HolidayDataItems>()
                    val holidayList = HolidayList(holidayDataItems)
                    // i is the row counter inherited from AsyncTaskClass
                    while (i < jsonArray.length()) {
                        val data = jsonArray.getJSONObject(i)
                        // Every element needs all five keys. A missing key throws JSONException,
                        // which ends the loop before the adapter is set and shows the error text.
                        val date = data.getString("Date")
                        val days = data.getString("Days")
                        val particulars = data.getString("Particulars")
                        val Ms = data.getString("Ms")
                        val Es = data.getString("Es")
                        holidayDataItems.add(HolidayDataItems(Date = date, Days = days, Particulars = particulars, Ms = Ms, Es = Es))
                        i++
                    }
                    recyclerView.adapter = holidayList
                }
            } catch (e: JSONException) {
                // Any JSON failure, including a missing key or a non-JSON reply, lands here and
                // shows the shared error text in accent and white colours.
                objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white), objects.error)
            } catch (e: NullPointerException) {
                variables = ObjectsURLS()
                // This Snackbar is indefinite, so it stays until the user or the system removes
                // it.
                Snackbar.make(coordinatorLayout, variables.error, Snackbar.LENGTH_INDEFINITE).show()
            }
            progressDialog!!.dismiss()
            alertDialog!!.dismiss()
        }
    }

    override fun onDestroy() {
        // This asks the pending request to stop, so onPostExecute is not left to act on a
        // destroyed fragment.
        task.cancel(true)
        Log.e("Task is destroy", "yes")
        super.onDestroy()
    }
}

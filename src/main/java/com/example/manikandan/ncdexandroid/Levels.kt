/*
 * Fetches a list of levels in the background and shows them as rows in a vertical RecyclerView.
 * onCreateView finds the views and starts LevelsListClass with URLs from a new ObjectsURLS. Its
 * onPostExecute parses the returned JSON: on a success code it fills a LevelsList adapter and the
 * updated-on label, and it shows snackbars for server messages or errors. The task is kept in a
 * field so onDestroy can cancel it, which needs onCreateView to have run first.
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
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar

import org.json.JSONException
import org.json.JSONObject

class Levels : Fragment() {

    lateinit var levelsView : RecyclerView
    lateinit var levelspages: CoordinatorLayout
    lateinit var task:AsyncTask.AsyncTaskClass
    lateinit var date : TextView
    lateinit var LevelsList: LevelsList
    lateinit var variables:ObjectsURLS

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        var v = inflater.inflate(R.layout.fragment_levels, container, false)

        levelsView = v.findViewById(R.id.levels)
        levelsView.layoutManager = LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false)
        levelspages = v.findViewById(R.id.levelspage)
        date = v.findViewById(R.id.updateddate)

        variables = ObjectsURLS()
        // The arguments are the levels URL, an empty string and variables.post; the returned task
        // is cast back and stored so that onDestroy can cancel it.
        task = LevelsListClass().execute(variables.levels,"",variables.post) as AsyncTask.AsyncTaskClass

        return v
    }
    override fun onDestroy() {
        task.cancel(true)
        Log.e("Task is destroy","yes")
        super.onDestroy()
    }

    inner class LevelsListClass: AsyncTask.AsyncTaskClass()

    {
        var alertDialog: AlertDialog? = null
        var progressDialog:ProgressDialog? = null
        var bitmap: Bitmap? = null

        override fun onPreExecute() {
            // The indeterminate progress dialog stays up until onPostExecute; the AlertDialog is
            // only created here, never shown, and is dismissed later.
            progressDialog = ProgressDialog.show(context,"","Please wait...",true)
            alertDialog = AlertDialog.Builder(context).create()
        }

        override fun onPostExecute(result: String?) {
            // Both dialogs close before parsing, so they go away whatever the response holds.
            progressDialog!!.dismiss()
            alertDialog!!.dismiss()
            try {
                val jsonObject = JSONObject(result)
                // A response without the code key, or with a code that is neither success nor
                // fail, changes nothing on screen.
                if(jsonObject.has(objects.code)) {
                    if (jsonObject.getString(objects.code).equals(objects.success))
                    {
                        if (jsonObject.has(objects.message)) {
                            objects.snackbarMessage(view!!.findViewById(R.id.levelspage),resources.getColor(R.color.colorPrimary), resources.getColor(R.color.white),jsonObject.getString("message"))
                        }
                        val res = jsonObject.getJSONArray(objects.result)

                        val list = ArrayList<LevelsDataItems>()
                        val levelsAdapter = LevelsList(list)


                        for (i in 0 until res.length()) {

                            var level = res.getJSONObject(i)
                            // Each row needs all nine keys; a missing one throws JSONException and
                            // ends the loop.
                            list.add(LevelsDataItems(level.getString("TV"),level.getString("SN"),level.getString("R1"),level.getString("R2"),level.getString("R3"),level.getString("S1"),level.getString("S2"),level.getString("S3"),level.getString("Updated_on")))

                            // This is rewritten on every row, so the label ends with the last
                            // row's date; with an empty array it keeps what the layout set.
                            date.text = resources.getString(R.string.updatedon) + level.getString(objects.updatedOn)
                        }
                        // The adapter is attached only after every row parsed. A JSONException on
                        // any row leaves the list empty on screen, under the error text.
                        levelsView.adapter = levelsAdapter
                    }
                    else if(jsonObject.getString(objects.code).equals(objects.fail))
                    {
                        if (jsonObject.has(objects.message)) {
                            objects.snackbarMessage(view!!.findViewById(R.id.levelspage),resources.getColor(R.color.colorAccent), resources.getColor(R.color.white),jsonObject.getString("message"))
                        }
                    }
                }

            }
            catch (e: JSONException) {
                // Reached for unparsable text or a missing key.
                objects.snackbarMessage(levelspages, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white), objects.error)
            }
            catch (e: NullPointerException) {
                // Kotlin's view!! throws here when the fragment no longer has a view; a fresh
                // ObjectsURLS supplies the error text for an indefinite snackbar.
                variables = ObjectsURLS()
                Snackbar.make(levelspages,variables.error,Snackbar.LENGTH_INDEFINITE).show()
            }
        }
    }
}

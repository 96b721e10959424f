/*
 * Fetches a list of calls in the background and shows it in a RecyclerView, with a tab bar that
 * switches between the full list and an option-only list. onCreateView finds the views and starts
 * a Calls task. Its onPostExecute parses the JSON result, builds CallsDataItems for a FutureCalls
 * adapter and keeps the raw string in listOfCalls. Selecting tab 1 runs optionCalls, which
 * re-parses that cached string and keeps only PE and CE entries for an OptionCalls adapter. Any
 * other tab starts a new Calls task, and errors or fail responses appear as snackbars on the
 * coordinator layout.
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
import android.widget.ProgressBar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import org.json.JSONException
import org.json.JSONObject

class MCXCalls : Fragment() {

    var listOfCalls:String=""
    lateinit var objects: ObjectsURLS
    lateinit var calls: RecyclerView
    lateinit var coordinatorLayout: CoordinatorLayout
    lateinit var tabLayout: TabLayout
    lateinit var progressBar: ProgressBar
    lateinit var futureCalls: FutureCalls
    /**
     * Holds only the most recently started Calls task, because each tab selection overwrites it,
     * so onDestroy cancels that one alone.
     */
    lateinit var task:AsyncTask.AsyncTaskClass

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        var view:View=inflater.inflate(R.layout.fragment_mcxcalls, container, false)
        coordinatorLayout=view.findViewById(R.id.mcxcalls)
        calls=view.findViewById(R.id.calls)

        calls.layoutManager= LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false)
        // Keeps up to 30 off-screen item views built, which covers the 20 full calls and the 30
        // scanned option entries without rebinding.
        calls.setItemViewCacheSize(30)

        tabLayout=view.findViewById(R.id.maintablayout)
        progressBar=view.findViewById(R.id.progress)

        objects= ObjectsURLS()


        // Every time the view is created, a fresh fetch starts, with objects.calls, an empty
        // string and objects.post as its arguments.
        task =Calls().execute(objects.calls,"",objects.post) as AsyncTask.AsyncTaskClass
        addTabListener()
        return view
    }

    override fun onDestroy() {
        task.cancel(true)
        Log.e("Task is destroy","yes")
        super.onDestroy()
    }
    /**
     * Declared inner so the task can reach the fragment's views, objects, listOfCalls and
     * resources when it finishes.
     */
    inner class Calls():AsyncTask.AsyncTaskClass(){

        var progressDialog: ProgressDialog?=null
        var alertDialog: AlertDialog?=null

        var bitmap: Bitmap?=null


        override fun onPreExecute() {
            // The indeterminate dialog blocks the screen until onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(context, "", "Please wait...", true)

            alertDialog = AlertDialog.Builder(context).create()
        }
        override fun onPostExecute(result: String?) {
            progressDialog!!.dismiss()
            alertDialog!!.dismiss()

            // Malformed JSON shows objects.error. A NullPointerException shows it in a snackbar
            // that stays until dismissed.
            try{

                var response = JSONObject(result)

                // A response without the code key, or with a code other than success or fail,
                // leaves the list and the screen unchanged.
                if(response.has(objects.code)) {

                    if (response.getString(objects.code).equals(objects.success)) {

                        var resultArray = response.getJSONArray(objects.result)

                        var callsList = ArrayList<CallsDataItems>()
                        // The adapter is created over the empty list, and the loop below fills
                        // that list before the adapter is attached at the end.
                        var adapter: FutureCalls = FutureCalls(callsList)
                        if(result!=null)
                        {
                            // The raw response is kept so the option tab can re-parse it without a
                            // new request. Until a fetch with a success code completes, this stays
                            // empty, and optionCalls then shows the no-data message.
                            listOfCalls=result
                        }

                        // Show at most the first 20 calls
                        for (i in 0 until minOf(20, resultArray.length())) {
                            var res = resultArray.getJSONObject(i)

                            // getString throws JSONException if any of these keys is missing from
                            // an entry, so one incomplete entry abandons the whole list: no
                            // adapter is set and objects.error is shown instead.
                            var callsData =CallsDataItems(res.getString("created_on"),res.getString("at_price"),res.getString("target1"),
                                    res.getString("target2"),res.getString("target3"),res.getString("target1_achieved"),res.getString("target2_achieved"),
                            res.getString("target3_achieved"),res.getString("follow_up"),res.getString("additional_commodity_string"),
                            res.getString("expiry_date"),res.getString("exit_call"),res.getString("price_type"),res.getString("subscribe_plan"),
                            res.getString("commodities"),res.getString("profit_loss"),res.getString("stop_loss"),res.getString("stop_loss_met"),
                            res.getString("type"),res.getString("exit_price"),res.getString("last_sms"))

                            callsList.add(callsData)

                        }

                        // Replacing the adapter also replaces any option list that tab 1 was
                        // showing.
                        calls.adapter=adapter

                    } else if (response.getString(objects.code).equals(objects.fail)) {

                        if(response.has(objects.message)) {

                            objects.snackbarMessage(coordinatorLayout,resources.getColor(R.color.colorAccent),resources.getColor(R.color.white),response.getString("message"))
                        }
                    }
                }

            }catch (e: JSONException) {
                objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white), objects.error)
            }
            catch (e:NullPointerException)
            {
                Snackbar.make(coordinatorLayout, objects.error, Snackbar.LENGTH_INDEFINITE).show()
            }
            progressDialog!!.dismiss()
            alertDialog!!.dismiss()
        }

    }

    /**
     * onTabReselected does nothing, so tapping the tab that is already selected neither refetches
     * nor re-filters.
     */
    private fun addTabListener() {

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabSelected(tab: TabLayout.Tab) {

                // Tab 0 and any position other than 1 both refetch the full list, while tab 1 only
                // re-parses the cached response.
                if(tab.position==0)
                {
                    task = Calls().execute(objects.calls, "", objects.post) as AsyncTask.AsyncTaskClass
                }
                else if(tab.position==1)
                {
                    Log.e("Option Calls","yes")
                    optionCalls()
                }else{
                    task = Calls().execute(objects.calls, "", objects.post) as AsyncTask.AsyncTaskClass
                }

            }

            override fun onTabReselected(tab: TabLayout.Tab) {}
            override fun onTabUnselected(tab: TabLayout.Tab) {}
        })

    }

    /**
     * Works only from the string cached by the last successful Calls result, so it makes no
     * request of its own. For example, if 3 of the first 30 entries have call_type PE or CE, the
     * option list shows those 3.
     */
    private fun optionCalls() {

        if(listOfCalls!="") {

            try {
                var response = JSONObject(listOfCalls)
                if(response.has(objects.code)) {
                    if (response.getString(objects.code).equals(objects.success)) {

                        var resultArray = response.getJSONArray(objects.result)

                        var callsList = ArrayList<OptionCallsDataItems>()
                        var adapter: OptionCalls = OptionCalls(callsList)

                        // Only the first 30 calls are scanned for options
                        for(i in 0 until minOf(30, resultArray.length())){
                            var jsonObject=resultArray.getJSONObject(i)

                            // The match is exact and case-sensitive, so a value such as "pe" is
                            // skipped. An entry without call_type throws JSONException, which
                            // abandons the scan and shows objects.error.
                            if(jsonObject.getString("call_type").equals("PE")||jsonObject.getString("call_type").equals("CE"))
                            {
                                Log.e("PE/CE",jsonObject.getString("call_type"))
                                var optionCallsDataItems= OptionCallsDataItems(jsonObject.getString("created_on"),jsonObject.getString("at_price"),
                                        jsonObject.getString("quantity"),jsonObject.getString("strike_price"),jsonObject.getString("target1"),
                                        jsonObject.getString("target1_achieved"),jsonObject.getString("follow_up"),jsonObject.getString("expiry_date"),
                                        jsonObject.getString("exit_call"),jsonObject.getString("price_type"),jsonObject.getString("subscribe_plan"),
                                        jsonObject.getString("commodities"),jsonObject.getString("profit_loss"),jsonObject.getString("stop_loss"),
                                        jsonObject.getString("stop_loss_met"),jsonObject.getString("type"),jsonObject.getString("call_type"),
                                        jsonObject.getString("exit_price"),jsonObject.getString("last_sms"))

                                callsList.add(optionCallsDataItems)

                            }

                        }
                        // When no entry matches, the adapter is left as it was, so the
                        // RecyclerView keeps showing the previous list beneath the no-data
                        // snackbar.
                        if(callsList.size>0) {
                            calls.adapter = adapter
                            Log.e("Calls available","yes")
                        }
                        else {
                            objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white), resources.getString(R.string.nodata))
                        }

                    } else if (response.getString(objects.code).equals(objects.fail)) {

                        if(response.has(objects.message)) {

                            objects.snackbarMessage(coordinatorLayout,resources.getColor(R.color.colorAccent),resources.getColor(R.color.white),response.getString("message"))
                        }
                    }
                }
            }catch(e: JSONException) {
                objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white), objects.error)
            }catch (e:NullPointerException)
            {
                // objects is replaced with a new ObjectsURLS before objects.error is read for the
                // indefinite snackbar.
                objects= ObjectsURLS()
                Snackbar.make(coordinatorLayout, objects.error, Snackbar.LENGTH_INDEFINITE).show()
            }

        }
        else{
            // Reached when no Calls result with a success code has arrived yet.
            objects.snackbarMessage(coordinatorLayout,resources.getColor(R.color.colorAccent),resources.getColor(R.color.white),resources.getString(R.string.nodata))
        }


    }

}

/*
 * A fragment that shows either a list of plans or a list of bank accounts in one RecyclerView,
 * depending on which tab is selected. onCreateView finds the views, shows an expiry snackbar if
 * the fragment arguments carry a date, starts the plans request for the first tab and attaches the
 * tab listener. Each request runs as a task that shows a progress dialog and then, in
 * onPostExecute, checks the code, result and message keys held in objects before swapping the
 * adapter or showing a snackbar. The task field always refers to the most recently started
 * request, which onDestroy cancels.
 */
package com.example.manikandan.ncdexandroid

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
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
import com.google.android.material.tabs.TabItem
import com.google.android.material.tabs.TabLayout
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Plans : Fragment() {
    lateinit var planList:PlanList
    lateinit var bankDetails:BankDetails
    lateinit var coordinatorLayout: CoordinatorLayout
    lateinit var tabLayout: TabLayout
    lateinit var international:TabItem
    lateinit var intent: Intent
    lateinit var planListView:RecyclerView
    lateinit var deviceID: String
    lateinit var bundle: Bundle
    /**
     * Holds whichever request was started last. onDestroy reads it, so onCreateView must have run
     * first, or reading this lateinit property throws UninitializedPropertyAccessException.
     */
    lateinit var task:AsyncTask.AsyncTaskClass
    lateinit var objects:ObjectsURLS



    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching to container; the fragment manager adds the returned view
        // itself.
        val view =  inflater.inflate(R.layout.fragment_plans, container, false)
        bundle = Bundle()
        planListView = view.findViewById(R.id.planlist)

        planListView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        tabLayout = view.findViewById(R.id.maintablayout)
        objects = ObjectsURLS()
        coordinatorLayout = view.findViewById(R.id.plan)
        // Runs only after coordinatorLayout and objects are set, because the snackbar anchors on
        // coordinatorLayout and takes its prefix text from objects.
        expireduser()
        intent=activity!!.intent
        // The latest load, this one or one started from tab selection, is kept in task, so
        // onDestroy cancels it.
        task= PlansListView().execute(objects.plans, "", objects.post, "${tabLayout.getTabAt(0)!!.text}") as AsyncTask.AsyncTaskClass
        addTabListener()
        return view
    }

    override fun onDestroy() {
        // Passing true lets a running background request be interrupted. Its dialog, which only
        // onPostExecute would close, is closed here.
        task.cancel(true)
        (task as? PlansListView)?.progressDialog?.dismiss()
        (task as? BankDetailsView)?.progressDialog?.dismiss()
        Log.e("Task is destroy","yes")
        super.onDestroy()
    }

    private fun addTabListener(){
        objects = ObjectsURLS()
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Called only when the selected tab changes, and reselecting the current tab does
            // nothing because onTabReselected is empty. Positions other than 0 and 1 start no
            // request.
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (tab.position == 0) {
                    task = PlansListView().execute(objects.plans, "", objects.post, "${tabLayout.getTabAt(0)!!.text}") as AsyncTask.AsyncTaskClass
                }else if (tab.position == 1) {
                    intent=activity!!.intent
                    // Bank details are requested without the tab-text argument that the plans
                    // request passes.
                    task = BankDetailsView().execute(objects.bankdetails, "", objects.post) as AsyncTask.AsyncTaskClass
                }

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })

    }

    fun expireduser(){
       try {
           // Missing arguments or a missing expired_date key both end in a NullPointerException
           // that the empty catch swallows, so no snackbar appears. When a value is present, the
           // snackbar shows the expiredcote prefix and the date for 5000 ms.
           val cote = arguments!!.getString("expired_date")?:throw NullPointerException()
           Snackbar.make(coordinatorLayout, "${objects.expiredcote} $cote", 5000).show()
       }catch (e:NullPointerException){

       }

    }

    /**
     * Runs the plans request and rebuilds the list from its result. As an inner class, it reads
     * the fragment's views, resources and objects directly.
     */
    inner class  PlansListView : AsyncTask.AsyncTaskClass(){

        var progressDialog: ProgressDialog?=null
        var alertDialog: AlertDialog?=null
        private var result=""
        var bitmap:Bitmap?=null

        override fun onPreExecute() {
            // An indeterminate spinner stays up while the request runs, and onPostExecute
            // dismisses it.
            progressDialog= ProgressDialog.show(context, "", "Please wait...", true)
            alertDialog= AlertDialog.Builder(context).create()
        }

        /**
         * Evaluated once, when the task object is constructed, from the first tab's text rather
         * than the selected tab's. Its value chooses one of the three parsing branches below.
         */
        var planname:String=tabLayout.getTabAt(0)?.text.toString()

        override fun onPostExecute(result: String?) {
            progressDialog!!.dismiss()
            alertDialog!!.dismiss()
            try {
                val jsonObject = JSONObject(result)
                var planDataItemsList = mutableListOf<PlanDataItems>()
                val planList = PlanList(planDataItemsList)
                var description:String
                var price:String
                var days:String
                // If the code key is absent, nothing is shown and the adapter stays as it was. If
                // code is present, any value reaches the adapter swap below, but only success
                // fills the list, so fail or an unknown code leaves an empty list on screen.
                if (jsonObject.has(objects.code)) {
                    if (jsonObject.getString(objects.code).equals(objects.success)) {
                        val jsonArray = jsonObject.getJSONArray(objects.result)
                        // An element missing any key read here throws JSONException. That skips
                        // the adapter swap and leaves the earlier list on screen.
                        for (i in 0 until jsonArray.length()){
                            val jsObject = jsonArray.getJSONObject(i)

                            if (planname.equals(resources.getString(R.string.india))) {
                                description = jsObject.getString("description")
                                days = jsObject.getString("no_of_days")
                                price = jsObject.getString("price")
                                val tagName = jsObject.getString("tagname")
                                val dollarPrice = jsObject.getString("dollar_rate")
                                planDataItemsList.add(
                                    PlanDataItems(
                                        description,
                                        days,
                                        price,
                                        tagName,
                                        dollarPrice,
                                        planname
                                    )
                                )
                                Log.e("132PlanName", planname)
                            } else if (planname.equals(resources.getString(R.string.international))) {
                                // Converts the price by dividing by dollar_rate and rounding to a
                                // whole number. For example, price 7500 with dollar_rate 75 gives
                                // 100.0, stored as "100", and 7537.5 / 75 = 100.5 rounds up to
                                // "101".
                                val newPrice = jsObject.getString("price").toDouble() /
                                        jsObject.getString("dollar_rate").toDouble()
                                description = jsObject.getString("description")
                                days = jsObject.getString("no_of_days")
                                price = "${Math.round(newPrice)}"
                                val tagName = jsObject.getString("tagname")
                                val dollarPrice = jsObject.getString("dollar_rate")
                                planDataItemsList.add(PlanDataItems(description, days, price, tagName, dollarPrice, planname))
                                Log.e("138PlanName", planname)
                            } else {
                                description = jsObject.getString("description")
                                days = jsObject.getString("no_of_days")
                                price = jsObject.getString("price")
                                val tagName = jsObject.getString("tagname")
                                val dollarPrice = jsObject.getString("dollar_rate")
                                // For any other tab text, tagname fills both the plan name and
                                // the currency type.
                                val planName = jsObject.getString("tagname")
                                planDataItemsList.add(PlanDataItems(description, days, price, tagName, dollarPrice, planName))
                                Log.e("143PlanName", planname+jsObject.getString("price"))
                            }
                        }

                    } else if (jsonObject.getString(objects.code).equals(objects.fail)) {
                        if (jsonObject.has(objects.message)) {
                            objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white), jsonObject.getString("message"))
                        }
                    }
                    // Replacing the adapter drops whatever list was shown before, including bank
                    // details loaded from tab 1.
                    planListView.adapter=planList
                }

            }catch (e:JSONException){
                // Reached for a body that is not valid JSON, or for any getString or getJSONArray
                // call whose key is missing.
                objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white),objects.error)
            }
            catch (ne:NullPointerException){
                // Null-pointer failures show the generic error text too.
                objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white),objects.error)
            }
            progressDialog!!.dismiss()
            alertDialog!!.dismiss()

        }

    }

    /**
     * Follows the same flow as PlansListView, with the same dialogs and the same code check, but
     * fills the shared RecyclerView with a BankDetails adapter built from bank account entries.
     */
    inner class BankDetailsView: AsyncTask.AsyncTaskClass(){
        var progressDialog: ProgressDialog?=null
        var alertDialog: AlertDialog?=null
        private var result=""
        var bitmap:Bitmap?=null

        override fun onPreExecute() {
            progressDialog= ProgressDialog.show(context, "", "Please wait...", true)
            alertDialog= AlertDialog.Builder(context).create()
        }

        override fun onPostExecute(result: String?) {
            progressDialog!!.dismiss()
            alertDialog!!.dismiss()

            try {
                val jsonObject= JSONObject(result)
                // If the code key is missing, the generic error text is shown.
                if (jsonObject.has(objects.code)) {
                    if (jsonObject.getString(objects.code).equals(objects.success)) {
                        // On success, the server message, if any, is shown, and the list is still
                        // built afterward.
                        if (jsonObject.has(objects.message)) {
                            objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white),jsonObject.getString("message"))
                        }
                        //Getting bank details list
                        val jsonArray = jsonObject.getJSONArray(objects.result)
                        val bankDataItemsList = mutableListOf<BankDataItems>()
                        val bankDetails=BankDetails(bankDataItemsList)
                        // Every element must carry all five keys. One missing key throws and
                        // aborts the whole list before the adapter is set, so the previous content
                        // stays.
                        for (i in 0 until jsonArray.length()){
                            val mObject = jsonArray.getJSONObject(i)
                            val name = mObject.getString("user_name")
                            val bankName= mObject.getString("bank_name")
                            val accNo= mObject.getString("account_no")
                            val ifsc= mObject.getString("ifsc_code")
                            val branchName= mObject.getString("branch_name")

                            bankDataItemsList.add(BankDataItems(name, bankName, accNo, ifsc, branchName))
                        }
                        // Tab 0 and tab 1 share this RecyclerView, so switching back to tab 0
                        // needs a fresh plans request to bring back the plan list.
                        planListView.adapter=bankDetails
                    } else if (jsonObject.getString(objects.code).equals(objects.fail)) {
                        // Unlike the plans task, a fail response here only shows the message and
                        // leaves the current adapter untouched.
                        if (jsonObject.has(objects.message)) {
                            objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white),jsonObject.getString("message"))
                        }
                    }
                } else {
                    //Getting error from server
                    objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white),objects.error)
                }

            }catch (e:JSONException){
                objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white),objects.error)
            }
            catch (ne:NullPointerException){
                objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white),objects.error)
            }
            progressDialog!!.dismiss()
            alertDialog!!.dismiss()
        }

    }

}

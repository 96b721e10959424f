/*
 * Lets the user pick a date range, either one of three preset spans or a custom from/to pair,
 * posts it to a calls endpoint, and lists the returned calls of the kind named by the selected
 * tab. Each range click, date pick and tab change ends in a new OverAllCalls request, started
 * through decider or inline, and stores it in task. onPostExecute applies a reply only when it
 * belongs to the request in task. It then filters the JSON array by call_type against tabItemName
 * and attaches a new adapter to the RecyclerView. The state these paths share is timeperiod,
 * tabItemName, the from/to fields and task.
 */
package com.example.manikandan.ncdexandroid

import android.app.DatePickerDialog
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TableRow
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

/**
 * Every view field is lateinit and bound in onCreateView; reading one before that throws
 * UninitializedPropertyAccessException.
 */
class MonthlyCalls : Fragment(){
    /**
     * Range selectors; the active one is drawn bold and the others in the default face, all in
     * black.
     */
    lateinit var month3:TextView
    lateinit var month6:TextView
    lateinit var year1:TextView
    lateinit var calendar: Calendar
    /**
     * Today's year, month and day, read once in setDatePickerDialog and used as the initial date
     * of both pickers; month is zero-based as Calendar returns it, so January is 0.
     */
    var year:Int = 0
    lateinit var message:TextView
    var month:Int = 0
    var dayOfMonth:Int = 0
    lateinit var custom:TextView
    var datePickerDialog:DatePickerDialog? = null
    // 1 = last 3 months, 2 = last 6 months, 3 = last year, 4 = custom range
    var timeperiod = 1
    /**
     * Hold the custom range as year/month/day text; a preset click clears both, and a period 4
     * request is sent only when both are non-empty.
     */
    lateinit var from:EditText
    lateinit var progressBar: ProgressBar
    lateinit var to:EditText
    lateinit var date:Date
    lateinit var dateRow:TableRow
    /**
     * The most recently started request; the staleness check in onPostExecute and the cancel in
     * onDestroy both read it.
     */
    lateinit var task: AsyncTask.AsyncTaskClass
    /**
     * The yyyy/MM/dd pattern pads month and day to two digits, while the pickers write them
     * unpadded, so the same day can reach the server as .../03/05 or as .../3/5.
     */
    lateinit var simpleDateFormat: SimpleDateFormat
    lateinit var dynamicDate:Date
    lateinit var tabLayout: TabLayout
    lateinit var calls: RecyclerView
    /**
     * Compared with the future and option strings in onPostExecute; a value matching neither
     * leaves the list unchanged.
     */
    var tabItemName = "Future"
    /**
     * Supplies the endpoint (overallcalls) and the method value (post) passed to every request.
     */
    lateinit var variables:ObjectsURLS
    lateinit var coordinatorLayout: CoordinatorLayout
    lateinit var performanceStructure: PerformanceStructure
    /**
     * Binds all views, then calls setDatePickerDialog before addTabListener; setDatePickerDialog
     * already sends the first request, so it needs the views, the date format and variables set
     * above it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_monthlycalls,container,
            false)
        coordinatorLayout = view.findViewById(R.id.mcxcalls)
        month3 = view.findViewById(R.id.last3months)
        month6 = view.findViewById(R.id.last6months)
        year1 = view.findViewById(R.id.year)
        date = Calendar.getInstance().time
        message = view.findViewById(R.id.message)
        simpleDateFormat = SimpleDateFormat("yyyy/MM/dd")
        custom = view.findViewById(R.id.custom)
        dateRow = view.findViewById(R.id.daterow)
        tabLayout = view.findViewById(R.id.maintablayout)
        calls = view.findViewById(R.id.totalcalls)
        progressBar = view.findViewById(R.id.progress)
        // Vertical list; a cache of 300 keeps that many off-screen rows bound, so scrolling back
        // to them does not rebind them.
        calls.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL,
            false)
        calls.setItemViewCacheSize(300)
        variables = ObjectsURLS()
        from = view.findViewById(R.id.from)
        to = view.findViewById(R.id.to)
        setDatePickerDialog()
        addTabListener()
        return view

    }

    /**
     * Every tab, whatever its position, stores its text and re-runs decider, so a tab switch
     * fetches the current range again rather than re-filtering the last reply. In period 4 with a
     * date still empty nothing is sent, and the old rows stay.
     */
    private fun addTabListener() {
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
               if(tab.position == 0){
                   tabItemName = tab.text.toString()
                   Log.e("Tab Name", tabItemName)
                   decider()
               }
                else if(tab.position == 1){
                   tabItemName = tab.text.toString()
                   Log.e("Tab Name", tabItemName)
                   decider()
               }
                else{
                   tabItemName = tab.text.toString()
                   Log.e("Tab Name", tabItemName)
                   decider()
               }
            }

            // Unselect and reselect do nothing, so tapping the current tab again sends no request.
            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })
    }

    /**
     * Resets the selector styles to the last-three-months default and sends that range, then wires
     * the two date fields and the four range selectors. Each listener changes timeperiod or a date
     * and ends in a new request.
     */
    private fun setDatePickerDialog() {
        calendar = Calendar.getInstance()
        year = calendar.get(Calendar.YEAR)
        month = calendar.get(Calendar.MONTH)
        dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
        year1.setTextColor(resources.getColor(R.color.black))
        year1.typeface = Typeface.DEFAULT
        month6.setTextColor(resources.getColor(R.color.black))
        month6.typeface = Typeface.DEFAULT
        month3.setTextColor(resources.getColor(R.color.black))
        month3.typeface = Typeface.DEFAULT_BOLD
        custom.setTextColor(resources.getColor(R.color.black))
        custom.typeface = Typeface.DEFAULT
        timeperiod = 1
        // This is the initial load of the last three months. It is sent before addTabListener
        // attaches the tab listener, so the first response is filtered by the default tabItemName.
        decider()
        // A picked date is written as year/(month+1)/day because picker months are zero-based;
        // month index 2 with day 5 becomes .../3/5. A request goes out only when the other field
        // is filled too.
        from.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val datePickerDialog = DatePickerDialog(
                    context!!,
                    object : DatePickerDialog.OnDateSetListener {
                        override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                            from.setText((year.toString() + "/" + (month + 1) + "/"+ dayOfMonth))
                            if (from.text.toString().isNotEmpty() && to.text.toString().isNotEmpty()){
                                task = OverAllCalls().execute(
                                    variables.overallcalls,
                                    URLEncoder.encode(
                                        "startdate",
                                        "UTF-8"
                                    ) + "=" + URLEncoder.encode(
                                        from.text.toString(),
                                        "UTF-8"
                                    ) + "&" + URLEncoder.encode("enddate", "UTF-8") + "=" + URLEncoder.encode(
                                        to.text.toString(),
                                        "UTF-8"
                                    ),
                                    variables.post
                                ) as AsyncTask.AsyncTaskClass
                            }
                        }
                    },
                    year,
                    month,
                    dayOfMonth
                )
                datePickerDialog.show()
            }
        })
        // Same as the from listener: whichever field is filled second sends the first request, and
        // after that every further pick in either field sends a new one.
        to.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val datePickerDialog = DatePickerDialog(
                    context!!,
                    object : DatePickerDialog.OnDateSetListener {
                        override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                            to.setText((year.toString() + "/" + (month + 1) + "/"+ dayOfMonth))
                            if (from.text.toString().isNotEmpty() && to.text.toString().isNotEmpty()){
                                task = OverAllCalls().execute(
                                    variables.overallcalls,
                                    URLEncoder.encode(
                                        "startdate",
                                        "UTF-8"
                                    ) + "=" + URLEncoder.encode(
                                        from.text.toString(),
                                        "UTF-8"
                                    ) + "&" + URLEncoder.encode("enddate", "UTF-8") + "=" + URLEncoder.encode(
                                        to.text.toString(),
                                        "UTF-8"
                                    ),
                                    variables.post
                                ) as AsyncTask.AsyncTaskClass
                            }
                        }
                    },
                    year,
                    month,
                    dayOfMonth
                )
                datePickerDialog.show()
            }
        })
        // Preset selectors restyle the four labels, clear the custom dates and set timeperiod
        // before decider; because the dates are cleared, going back to custom needs both picked
        // again.
        month3.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view : View?) {
                year1.setTextColor(resources.getColor(R.color.black))
                year1.typeface = Typeface.DEFAULT
                month6.setTextColor(resources.getColor(R.color.black))
                month6.typeface = Typeface.DEFAULT
                month3.setTextColor(resources.getColor(R.color.black))
                month3.typeface = Typeface.DEFAULT_BOLD
                custom.setTextColor(resources.getColor(R.color.black))
                custom.typeface = Typeface.DEFAULT
                from.setText("")
                to.setText("")
                timeperiod = 1
                decider()
            }
        })
        month6.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                month6.setTextColor(resources.getColor(R.color.black))
                month6.typeface = Typeface.DEFAULT_BOLD
                month3.setTextColor(resources.getColor(R.color.black))
                month3.typeface = Typeface.DEFAULT
                year1.setTextColor(resources.getColor(R.color.black))
                year1.typeface = Typeface.DEFAULT
                custom.setTextColor(resources.getColor(R.color.black))
                custom.typeface = Typeface.DEFAULT
                from.setText("")
                to.setText("")
                timeperiod = 2
                decider()
            }
        })
        year1.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                year1.setTextColor(resources.getColor(R.color.black))
                custom.setTextColor(resources.getColor(R.color.black))
                custom.typeface = Typeface.DEFAULT
                month6.setTextColor(resources.getColor(R.color.black))
                month6.typeface = Typeface.DEFAULT
                month3.setTextColor(resources.getColor(R.color.black))
                month3.typeface = Typeface.DEFAULT
                year1.typeface = Typeface.DEFAULT_BOLD
                from.setText("")
                to.setText("")
                timeperiod = 3
                decider()
            }
        })
        // Custom keeps any dates already entered and shows the date row. decider sends them only
        // if both are present, so right after a preset click, which cleared them, nothing is sent.
        custom.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                custom.setTextColor(resources.getColor(R.color.black))
                custom.typeface = Typeface.DEFAULT_BOLD
                year1.setTextColor(resources.getColor(R.color.black))
                year1.typeface = Typeface.DEFAULT
                month6.setTextColor(resources.getColor(R.color.black))
                month6.typeface = Typeface.DEFAULT
                month3.setTextColor(resources.getColor(R.color.black))
                month3.typeface = Typeface.DEFAULT
                timeperiod = 4
                dateRow.visibility = View.VISIBLE
                decider()
            }
        })
    }

    /**
     * Takes a fresh Calendar at now and formats it as the end date, moves it back by the period
     * and formats the start, then posts both as form fields. Example: for period 2 the start is
     * six months before today, and the body reads startdate=...&enddate=... with each slash
     * encoded as %2F.
     */
    fun decider(){
        calendar = Calendar.getInstance()
                // Periods 1 to 3 send their range here. Period 4 sends the custom range once both
                // dates are picked; the date pickers send it too.
                when (timeperiod) {
                    1 -> {
                        // Presets hide the custom date row that the custom selector made visible.
                        dateRow.visibility = View.GONE
                        dynamicDate = Calendar.getInstance().time
                        val currentDate = simpleDateFormat.format(calendar.time)
                            // Calendar.add clamps the day: a 31st moved back into a 30-day month
                            // becomes the 30th.
                            calendar.add(Calendar.MONTH,-3)
                        val startDate = simpleDateFormat.format(calendar.time)
                            task = OverAllCalls().execute(
                                variables.overallcalls,
                                URLEncoder.encode(
                                    "startdate",
                                    "UTF-8"
                                ) + "=" + URLEncoder.encode(
                                    startDate,
                                    "UTF-8"
                                ) + "&" + URLEncoder.encode("enddate", "UTF-8") + "=" + URLEncoder.encode(
                                    currentDate,
                                    "UTF-8"
                                ),
                                variables.post
                            ) as AsyncTask.AsyncTaskClass
                    }
                    2->{
                        dateRow.visibility = View.GONE
                        dynamicDate = Calendar.getInstance().time
                        val currentDate = simpleDateFormat.format(calendar.time)
                            calendar.add(Calendar.MONTH,-6)
                        val startDate = simpleDateFormat.format(calendar.time)
                            task = OverAllCalls().execute(
                                variables.overallcalls,
                                URLEncoder.encode(
                                    "startdate",
                                    "UTF-8"
                                ) + "=" + URLEncoder.encode(
                                    startDate,
                                    "UTF-8"
                                ) + "&" + URLEncoder.encode("enddate", "UTF-8") + "=" + URLEncoder.encode(
                                    currentDate,
                                    "UTF-8"
                                ),
                                variables.post
                            ) as AsyncTask.AsyncTaskClass
                    }
                    3->{
                        dateRow.visibility = View.GONE
                        dynamicDate = Calendar.getInstance().time
                        val currentDate = simpleDateFormat.format(calendar.time)
                            calendar.add(Calendar.YEAR,-1)
                        val startDate = simpleDateFormat.format(calendar.time)
                            task = OverAllCalls().execute(
                                variables.overallcalls,
                                URLEncoder.encode(
                                    "startdate",
                                    "UTF-8"
                                ) + "=" + URLEncoder.encode(
                                    startDate,
                                    "UTF-8"
                                ) + "&" + URLEncoder.encode("enddate", "UTF-8") + "=" + URLEncoder.encode(
                                    currentDate,
                                    "UTF-8"
                                ),
                                variables.post
                            ) as AsyncTask.AsyncTaskClass
                    }
                    // Custom dates go out exactly as the pickers wrote them, without padding.
                    4 -> if (from.text.toString().isNotEmpty() && to.text.toString().isNotEmpty()) {
                        task = OverAllCalls().execute(variables.overallcalls, URLEncoder.encode("startdate", "UTF-8") + "=" + URLEncoder.encode(from.text.toString(), "UTF-8") + "&" + URLEncoder.encode("enddate", "UTF-8") + "=" + URLEncoder.encode(to.text.toString(), "UTF-8"), variables.post) as AsyncTask.AsyncTaskClass
                    }
                }
    }

    /**
     * Drops the cached row views and cancels only the latest request; older ones are already
     * ignored by the task check. task is assigned during onCreateView by the first request.
     */
    override fun onDestroy() {
        calls.setItemViewCacheSize(0)
        task.cancel(true)
        Log.e("Task is destroy","yes")
        super.onDestroy()
    }

    /**
     * Inner class, so its callbacks reach the fragment's views and fields; it shows the progress
     * bar before the request and renders the reply afterwards.
     */
    inner class OverAllCalls:AsyncTask.AsyncTaskClass(){
        override fun onPreExecute() {
            progressBar.visibility = View.VISIBLE
        }
        override fun onPostExecute(result: String?) {
            // Only the latest request's reply is shown; an older one answering late is dropped.
            if (this !== task) return
            // Only the current request hides the bar, so it stays visible while a newer request is
            // in flight.
            progressBar.visibility = View.GONE
            try {
                val main = JSONObject(result)
                // The reply's code picks the path: success renders rows, fail shows the server's
                // message, and any other code shows the fixed warning text.
                if (main.getString(objects.code) == objects.success) {
                    val callsArray = main.getJSONArray(objects.result)
                    // The full array is fetched for every tab, and each tab keeps only its own
                    // call types.
                    when (tabItemName) {
                        resources.getString(R.string.future) -> {
                            val data = ArrayList<CallsDataItems>()
                            performanceStructure = PerformanceStructure(data)
                            // getString throws JSONException on any missing key. That drops the
                            // whole list, with no adapter change, and shows the error text.
                            for (item: Int in 0 until callsArray.length()) {
                                val obj = callsArray.getJSONObject(item)
                                // Only rows whose call_type is FUTURE are kept; an array of
                                // FUTURE, CE, FUTURE yields two rows.
                                if (obj.getString("call_type") == "FUTURE") {
                                    data.add(
                                        CallsDataItems(
                                            obj.getString("created_on"),
                                            obj.getString("at_price"),
                                            obj.getString("target1"),
                                            obj.getString("target2"),
                                            obj.getString("target3"),
                                            obj.getString("target1_achieved"),
                                            obj.getString("target2_achieved"),
                                            obj.getString("target3_achieved"),
                                            obj.getString("follow_up"),
                                            obj.getString("additional_commodity_string"),
                                            obj.getString("expiry_date"),
                                            obj.getString("exit_call"),
                                            obj.getString("price_type"),
                                            obj.getString("subscribe_plan"),
                                            obj.getString("commodities"),
                                            obj.getString("profit_loss"),
                                            obj.getString("stop_loss"),
                                            obj.getString("stop_loss_met"),
                                            obj.getString("type"),
                                            obj.getString("exit_price"),
                                            obj.getString("last_sms")
                                        )
                                    )
                                }
                            }
                            // On an empty result the empty adapter replaces the rows of the
                            // previous request, under the snackbar.
                            if (data.size > 0) {
                                calls.adapter = performanceStructure
                            } else {
                                calls.adapter = performanceStructure
                                objects.snackbarMessage(
                                    coordinatorLayout,
                                    resources.getColor(R.color.colorAccent),
                                    resources.getColor(R.color.white),
                                    resources.getString(R.string.nodata)
                                )
                            }

                        }
                        // CE and PE rows both go to the option list, and each item keeps its
                        // call_type.
                        resources.getString(R.string.option) -> {
                            val data = ArrayList<OptionCallsDataItems>()
                            val perform = OptionCallsPerformance(data)
                            for (item: Int in 0 until callsArray.length()) {
                                val obj = callsArray.getJSONObject(item)
                                if (obj.getString("call_type") == "CE" || obj.getString("call_type") == "PE") {
                                    Log.e("PE/CE", obj.getString("call_type"))
                                    data.add(
                                        OptionCallsDataItems(
                                            obj.getString("created_on"),
                                            obj.getString("at_price"),
                                            obj.getString("quantity"),
                                            obj.getString("strike_price"),
                                            obj.getString("target1"),
                                            obj.getString("target1_achieved"),
                                            obj.getString("follow_up"),
                                            obj.getString("expiry_date"),
                                            obj.getString("exit_call"),
                                            obj.getString("price_type"),
                                            obj.getString("subscribe_plan"),
                                            obj.getString("commodities"),
                                            obj.getString("profit_loss"),
                                            obj.getString("stop_loss"),
                                            obj.getString("stop_loss_met"),
                                            obj.getString("type"),
                                            obj.getString("call_type"),
                                            obj.getString("exit_price"),
                                            obj.getString("last_sms")
                                        )
                                    )
                                }
                            }
                            // As in the future branch, the new adapter is attached even when it is
                            // empty, so the old rows are cleared and the snackbar explains the
                            // blank list.
                            if (data.size > 0) {
                                calls.adapter = perform
                            } else {
                                calls.adapter = perform
                                objects.snackbarMessage(
                                    coordinatorLayout,
                                    resources.getColor(R.color.colorAccent),
                                    resources.getColor(R.color.white),
                                    resources.getString(R.string.nodata)
                                )
                            }
                        }
                    }
                } else if (main.getString(objects.code) == objects.fail) {
                    // A fail reply without the message key shows nothing beyond hiding the
                    // progress bar, and the previous rows remain.
                    if (main.has(objects.message)) {
                        objects.snackbarMessage(
                            coordinatorLayout,
                            resources.getColor(R.color.colorAccent),
                            resources.getColor(R.color.white),
                            main.getString("message")
                        )
                    }
                } else {
                    // context!! throws here if the fragment has detached; the NullPointerException
                    // handler below catches it.
                    message.visibility = View.VISIBLE
                    message.text = resources.getString(R.string.message)
                    message.setTextColor(context!!.resources.getColor(R.color.stoploss))
                }
            }catch (e:JSONException){
                // Malformed JSON or any missing key ends here with the generic error text, and the
                // adapter set by an earlier reply stays.
                objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white), objects.error)
            }catch (e:NullPointerException){
                // An indefinite snackbar stays until it is dismissed or replaced by another.
                Snackbar.make(coordinatorLayout,objects.error,Snackbar.LENGTH_INDEFINITE).show()
            }
        }

    }
}

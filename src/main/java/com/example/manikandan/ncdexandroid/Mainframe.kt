/*
 * Runs the signed-in main screen: it checks connectivity, reads the locally stored user row, wires
 * the bottom bar and the drawer, then either routes at once from intent extras or posts the device
 * id to the server through Init. Init's reply fills the drawer header, updates the stored user and
 * passes through checkOffer and checkOfferWindow, and every successful route ends in
 * priorityToRun, which puts a fragment into R.id.frames. Most screen choices share one rule: when
 * today is strictly after the stored expiry date, Plans is shown instead, with that date as
 * expired_date. The shared simpleDateFormat2 formatter and the simpleDateFormat date text are set
 * in onCreate, and every expiry check reads them. Header views and coordinatorLayout must also be
 * bound before any listener or the server reply uses them.
 */
package com.example.manikandan.ncdexandroid

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.SQLException
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar

import java.net.URLEncoder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import org.json.JSONException
import org.json.JSONObject

/**
 * Serves as the drawer's item listener through onNavigationItemSelected, while the bottom bar uses
 * the separate mOnNavigationItemSelectedListener field; both swap fragments into the same
 * R.id.frames container.
 */
class Mainframe : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    lateinit var name: TextView
    lateinit var email: TextView
    lateinit var mobile: TextView
    lateinit var validity: TextView
    /**
     * Assigned from the user row's column 5 in the drawer's plans branch and passed on as the
     * expired_date argument.
     */
    private lateinit var expiredDate:String
    /**
     * Shared cursor slot reassigned by the listeners, priorityToRun and Init; each path reads it
     * right after a fresh query and closes it when done.
     */
    lateinit var cursor: Cursor
    private lateinit var editButton: ImageView
    lateinit var bundle:Bundle
    /**
     * Holds today's date as yyyy-MM-dd text, not a formatter; expiry checks parse it back so both
     * sides fall on midnight of their day.
     */
    private lateinit var simpleDateFormat:String
    /**
     * Set in onCreate; every later use dereferences it with !!, so isConnectionIsSpeed depends on
     * onCreate having run first.
     */
    private var connect: ConnectivityManager?=null
    /**
     * Read from ANDROID_ID in onCreate only when a user row exists; it is the deviceid value in
     * Init's request and the deviceID extra for PaymentStage.
     */
    private lateinit var deviceID: String

    /**
     * yyyy-MM-dd formatter used for every expiry comparison; checkOffer and priorityToRun replace
     * it with a new instance of the same pattern.
     */
    lateinit var simpleDateFormat2: SimpleDateFormat
    /**
     * Clock-time formatter set in checkOfferWindow to compare offer hours.
     */
    lateinit var time:SimpleDateFormat
    /**
     * Shared by the bottom bar listener and priorityToRun; each begins a new transaction before
     * use, because a committed transaction cannot be committed again.
     */
    private lateinit var fragmentTransaction: FragmentTransaction
    /**
     * Captured once in onCreate, so the fallback branch of priorityToRun formats the same moment
     * for as long as this activity lives.
     */
    lateinit var date: Date
    lateinit var coordinatorLayout: CoordinatorLayout
    lateinit var progressBar: ProgressBar
    /**
     * The running Init request, kept so onDestroy can cancel it; it stays null when onCreate
     * routed from extras or left early.
     */
    var task: AsyncTask.AsyncTaskClass?=null
    /**
     * Supplies the JSON keys, status values, URLs and message texts used throughout; several
     * handlers replace it with a new instance before reading from it.
     */
    var objects = ObjectsURLS()
    /**
     * These four strings hold the raw offer window values from the server reply and are written
     * only by checkOfferWindow.
     */
    lateinit var startDate:String
    lateinit var endDate:String
    lateinit var startTime:String
    lateinit var endTime:String
    /**
     * Each tap starts a new transaction, ObjectsURLS and Bundle. Notifications, calls and levels
     * pass the expiry check first; news and performance open without it. Returning true marks the
     * tapped item as selected.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        fragmentTransaction = supportFragmentManager.beginTransaction()
        objects=ObjectsURLS()
        bundle= Bundle()
        when (item.itemId) {
            R.id.navigation_notification -> {
                // Row 1 of the user table; moveToFirst is needed before any getString, and an
                // empty cursor skips the whole block.
                cursor = getUserDetails()
                cursor.moveToFirst()
                if (cursor.count > 0) {
                    // Only a single stored row is handled here; any other count leaves the current
                    // fragment in place.
                    if(cursor.count==1){
                        try {

                            // Column 5 holds the expiry as yyyy-MM-dd text. Both sides parse to
                            // midnight and after() is strict, so an expiry equal to today still
                            // opens the normal screen, and Plans appears only from the next day
                            // on.
                            if (simpleDateFormat2.parse(simpleDateFormat).after(simpleDateFormat2.parse(cursor.getString(5)))) {
                                title = resources.getString(R.string.plans)
                                val fragmentC = Plans()
                                // Plans receives the stored expiry so it can show which date
                                // lapsed.
                                bundle.putString("expired_date",cursor.getString(5))
                                fragmentC.arguments = bundle
                                fragmentTransaction.replace(R.id.frames, fragmentC) // give your fragment container id in first parameter
                                fragmentTransaction.commit()

                            } else {
                                title = resources.getString(R.string.title_notifications)

                                val fragmentC = Notifications()
                                fragmentTransaction.replace(R.id.frames, fragmentC) // give your fragment container id in first parameter
                                fragmentTransaction.commit()
                            }

                        } catch (e: NullPointerException){
                            objects=ObjectsURLS()
                            Snackbar.make(coordinatorLayout, objects.error, Snackbar.LENGTH_INDEFINITE).show()
                        }catch (e: Exception){}
                        cursor.close()
                    }
                }
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_calls ->
            {
                cursor = getUserDetails()
                cursor.moveToFirst()
                if(cursor.count>0) {

                    try
                    {
                        if (simpleDateFormat2.parse(simpleDateFormat).after(simpleDateFormat2.parse(cursor.getString(5))))
                        {
                            title = resources.getString(R.string.plans)
                            val fragmentC = Plans()
                            bundle.putString("expired_date",cursor.getString(5))
                            fragmentC.arguments = bundle
                            fragmentTransaction.replace(R.id.frames, fragmentC) // give your fragment container id in first parameter
                            fragmentTransaction.commit()
                        } else {
                            title = resources.getString(R.string.calls)

                            val fragmentC = MCXCalls()
                            fragmentTransaction.replace(R.id.frames, fragmentC) // give your fragment container id in first parameter
                            fragmentTransaction.commit()

                        }
                    }catch (e:Exception){
                        objects=ObjectsURLS()
                        Snackbar.make(coordinatorLayout, e.toString(), Snackbar.LENGTH_INDEFINITE).show()
                    }
                    cursor.close()
                }
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_levels -> {
                cursor = getUserDetails()
                cursor.moveToFirst()
                if(cursor.count>0)
                {
                    if(cursor.count==1)
                    {
                        try
                        {
                            if(simpleDateFormat2.parse(simpleDateFormat).after(simpleDateFormat2.parse(cursor.getString(5))))
                            {
                                title = resources.getString(R.string.plans)
                                val fragmentC = Plans()
                                bundle.putString("expired_date",cursor.getString(5))
                                fragmentC.arguments = bundle
                                fragmentTransaction.replace(R.id.frames, fragmentC) // give your fragment container id in first parameter
                                fragmentTransaction.commit()
                            } else
                            {
                                title = resources.getString(R.string.levels)

                                val fragmentC = Levels()
                                fragmentTransaction.replace(R.id.frames, fragmentC) // give your fragment container id in first parameter
                                fragmentTransaction.commit()
                            }

                        }
                        catch (e:NullPointerException)
                        {
                            objects=ObjectsURLS()
                            Snackbar.make(coordinatorLayout, objects.error, Snackbar.LENGTH_INDEFINITE).show()
                        }catch (e:Exception)
                        {
                            // Non-null failures here show the objects.none text rather than
                            // staying silent.
                            Snackbar.make(coordinatorLayout, objects.none, Snackbar.LENGTH_INDEFINITE).show()
                        }
                        cursor.close()
                    }
                }
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_news -> {
                // News needs neither the user row nor an expiry check.
                title = resources.getString(R.string.news)
                val fragmentC = MCXNews()
                fragmentTransaction.replace(R.id.frames, fragmentC) // give your fragment container id in first parameter
                fragmentTransaction.commit()
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_performance -> {
                title = resources.getString(R.string.performance)
                // MonthlyCalls gets its data address through the url argument, taken from
                // ObjectsURLS.performance.
                bundle.putString("url",objects.performance)
                val fragmentC = MonthlyCalls()

                fragmentC.arguments = bundle
                fragmentTransaction.replace(R.id.frames, fragmentC) // give your fragment container id in first parameter
                fragmentTransaction.commit()
                return@OnNavigationItemSelectedListener true
            }
        }
        // Reached only for an item id not handled above; the bar then does not select it.
        false
    }

    /**
     * Shared as the text of the drawer's share action and opened by its rate action.
     */
    var appURL="https://play.google.com/store/apps/details?id=com.example.app"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // FLAG_SECURE keeps this window out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        setContentView(R.layout.activity_mainframe)
        date=Calendar.getInstance().time
        bundle= Bundle()
        // Today is formatted once here; the expiry checks and checkOffer all compare against this
        // text.
        simpleDateFormat2 = SimpleDateFormat("yyyy-MM-dd")
        simpleDateFormat = simpleDateFormat2.format(date)

        progressBar =findViewById(R.id.progress)
        connect= this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        objects=ObjectsURLS()
        coordinatorLayout=findViewById(R.id.mainframe)
        // Stop here when neither mobile nor Wi-Fi is connected or connecting
        if(connect!!.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.state!= NetworkInfo.State.CONNECTED && connect!!.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.state!= NetworkInfo.State.CONNECTING && connect!!.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.state != NetworkInfo.State.CONNECTING && connect!!.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.state != NetworkInfo.State.CONNECTED)
        {
            // Only a DISCONNECTED state shows the message; other states such as SUSPENDED or
            // UNKNOWN return silently.
            if(connect!!.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.state== NetworkInfo.State.DISCONNECTED || connect!!.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.state== NetworkInfo.State.DISCONNECTED)
            {

                Snackbar.make(coordinatorLayout, "Network is disconnected", Snackbar.LENGTH_INDEFINITE).show()
            }
            // This early return leaves the bottom bar, drawer and header unbound and sends no
            // request; the progress bar is not hidden either, since only priorityToRun hides it.
            return
        }
        // Speed only decides between a log line and a warning message; a slow link does not stop
        // the startup below.
        if(isConnectionIsSpeed())
        {
            Log.e(resources.getString(R.string.connectionSpeed),resources.getString(R.string.good))
        }else
        {
            objects.snackbarMessage(coordinatorLayout,resources.getColor(R.color.colorAccent),resources.getColor(R.color.white),resources.getString(R.string.connectionSpeed)+resources.getString(R.string.poor))
        }
        // A user row decides between the signed-in setup below and sending the user to
        // MainActivity.
        val userDetails=getUserDetails()
        userDetails.moveToFirst()
        if (userDetails.count > 0)
        {
            val navView: BottomNavigationView = findViewById(R.id.nav_view)

            navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
            val context = applicationContext
            deviceID = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            val toolbar = findViewById<Toolbar>(R.id.toolbar)
            setSupportActionBar(toolbar)

            val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
            val navigationView = findViewById<NavigationView>(R.id.nav_view1)
            val toggle = ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
            drawer.addDrawerListener(toggle)
            toggle.syncState()

            navigationView.setNavigationItemSelectedListener(this)
            // Header view 0 holds the profile fields that Init fills from the server reply.
            val headerView=navigationView.getHeaderView(0)

            name = headerView.findViewById(R.id.username)
            email = headerView.findViewById(R.id.emailid)
            mobile = headerView.findViewById(R.id.mobileno)
            validity = headerView.findViewById(R.id.validity)
            editButton = headerView.findViewById(R.id.editbutton)

            // Any of these extras means the activity was opened for a specific destination, so it
            // routes at once without a server call; the header texts then keep their layout
            // values.
            if(intent.hasExtra("url") || intent.hasExtra("amount") || intent.hasExtra("offer_plan") || intent.hasExtra("notification"))
            {
                priorityToRun()
            }else
            {
                val init = Init()
                // Sends a form-encoded body of the form deviceid=<encoded id> to objects.init with
                // the objects.post method; the result arrives in Init.onPostExecute.
                task = init.execute(objects.init,URLEncoder.encode("deviceid", "UTF-8") + "=" + URLEncoder.encode(deviceID, "UTF-8"),objects.post) as AsyncTask.AsyncTaskClass
            }

            // Runs after routing and shows any payment_result text carried by the launching
            // intent.
            paymentCancel()
            userDetails.close()
            Thread(VersionCheckRunnable(this)).start()
        }else {

            userDetails.close()
            // With no stored user, MainActivity starts in a new, cleared task, which removes this
            // activity along with the rest of the old task.
            val intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
        }
    }
    override fun onDestroy() {
        // Cancels the pending Init request if one was started; when task is null the ?. call does
        // nothing.
        task?.cancel(true)
        Log.e("Task is destroy","yes")
        super.onDestroy()
    }
    /**
     * An active Wi-Fi connection counts as fast. Otherwise the mobile network's subtype decides:
     * the listed 3G and LTE types give true, while GPRS, 1xRTT, EDGE, CDMA, iDEN and UNKNOWN give
     * false. Any subtype not listed falls through to the final false; for example, EDGE gives
     * false and LTE gives true.
     */
    fun isConnectionIsSpeed():Boolean
    {

        if(connect!!.activeNetworkInfo!=null && connect!!.activeNetworkInfo!!.type==ConnectivityManager.TYPE_WIFI)
        {
            return true
        }
        else if(connect!!.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)!=null && connect!!.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).type==ConnectivityManager.TYPE_MOBILE)
        {
            // Subtype is nullable because getNetworkInfo may return null; a null matches none of
            // the constants and ends in false.
            val networkType: Int?=connect!!.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.subtype
            if(networkType==TelephonyManager.NETWORK_TYPE_GPRS)//2g
            {
                return false
            }else if(networkType==TelephonyManager.NETWORK_TYPE_1xRTT)//2g
            {
                return false
            }
            else if(networkType==TelephonyManager.NETWORK_TYPE_EDGE)//2g
            {
                return false
            }
            else if(networkType==TelephonyManager.NETWORK_TYPE_CDMA)//2g
            {
                return false
            }
            else if(networkType==TelephonyManager.NETWORK_TYPE_EVDO_0)//3g
            {
                return true
            }
            else if(networkType==TelephonyManager.NETWORK_TYPE_EVDO_A)//3g
            {
                return true
            }
            else if(networkType==TelephonyManager.NETWORK_TYPE_EVDO_A)//3g
            {
                return true
            }
            else if(networkType==TelephonyManager.NETWORK_TYPE_LTE)//4g
            {
                return true
            }
            else if(networkType==TelephonyManager.NETWORK_TYPE_IDEN)//2g
            {
                return false
            }
            else if(networkType==TelephonyManager.NETWORK_TYPE_UNKNOWN)
            {
                return false
            }
            else if(networkType==TelephonyManager.NETWORK_TYPE_HSPAP)//3g
            {
                return true
            }
            else if(networkType==TelephonyManager.NETWORK_TYPE_EVDO_B)//3g
            {
                return true
            }
            else if(networkType==TelephonyManager.NETWORK_TYPE_EHRPD)//3g
            {
                return true
            }
            else if(networkType==TelephonyManager.NETWORK_TYPE_HSUPA)//3g
            {
                return true
            }
            else if(networkType==TelephonyManager.NETWORK_TYPE_UMTS)//3g
            {
                return true
            }
            else if(networkType==TelephonyManager.NETWORK_TYPE_HSDPA)//3g
            {
                return true
            }

        }
        // Reached with no active Wi-Fi and no mobile info, or with a mobile subtype that is not
        // listed.
        return false
    }


    /**
     * Inner class so the reply handler can reach the activity's views, formatter and helpers;
     * onPostExecute turns the server reply into header updates, a stored user update and the next
     * route.
     */
    inner class Init:AsyncTask.AsyncTaskClass()
    {
        /**
         * Created in onPreExecute from the application context and reachable through the accessors
         * below.
         */
        private var alertDialog: AlertDialog?=null
        private var bitmap: Bitmap?=null
        private var result:String?=""

        fun getAlertDialog():AlertDialog?{
            return this.alertDialog
        }
        fun setAlertDialog(alertDialog: AlertDialog?){
            this@Init.alertDialog=alertDialog
        }

        fun getBitmap():Bitmap?{
            return this.bitmap
        }
        fun setBitmap(bitmap:Bitmap?){
            this@Init.bitmap=bitmap
        }

        override fun onPreExecute() {
            alertDialog = AlertDialog.Builder(applicationContext).create()
        }
        /**
         * Needs the reply to contain the account key and the account object to carry a code.
         * Success with a result array fills the header, updates the stored user and then checks
         * the offer or routes. Fail shows the message and drops the user table. JSON, SQL and null
         * failures end in a short error message with no routing.
         */
        override fun onPostExecute(result: String?) {

            try
            {
                // A null reply throws here and is caught by the NullPointerException handler
                // below; the substring test comes before any JSON parsing.
                if(result!!.contains(objects.account,false))
                {

                    var offerdata=""
                    val jsonObjectAll = JSONObject(result)

                    if(jsonObjectAll.getJSONObject(objects.account).has(objects.code))
                    {
                        // getJSONObject throws when the offer object is absent, and that failure
                        // is caught by the outer JSONException handler, so no header update
                        // happens.
                        if(jsonObjectAll.getJSONObject(objects.offerObject).has(objects.code)) {
                            // The offer is kept as raw text and parsed again by checkOffer and
                            // checkOfferWindow.
                            offerdata=jsonObjectAll.getString(objects.offerObject)
                            Log.e("Offer",jsonObjectAll.getString(objects.offerObject).toString())
                        }

                        val jsonArray = jsonObjectAll.getJSONObject(objects.account)
                        // A success code without a result key matches neither branch, and the
                        // reply then has no visible effect.
                        if(jsonArray.getString(objects.code)==objects.success && jsonArray.has(objects.result))
                        {
                            if(jsonArray.getString(objects.code)==objects.success)
                            {
                                Log.e("Register",jsonArray.getJSONArray(objects.result).toString())
                            }
                            if(jsonArray.getString(objects.code)==objects.success && jsonArray.has(objects.result))
                            {

                                if(jsonArray.has(objects.message)) {
                                    objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorPrimary), resources.getColor(R.color.white), jsonArray.getString("message"))
                                }
                                // Today goes through format and parse to drop the time of day, so
                                // the comparison below is between two midnights.
                                val currentDateTime = Calendar.getInstance().time
                                val date = simpleDateFormat2.format(currentDateTime)
                                try
                                {
                                    val currentDate = simpleDateFormat2.parse(date)
                                    // Only the first element of the result array is read.
                                    val jsonObject1 = jsonArray.getJSONArray(objects.result).getJSONObject(0)
                                    val name = jsonObject1.getString("UserName")
                                    val userid = jsonObject1.getString("ID")
                                    val email = jsonObject1.getString("UserEmail")
                                    val mobileno = jsonObject1.getString("UserMobileNo")
                                    val appexipiredate = jsonObject1.getString("AppExipiredDate")
                                    this@Mainframe.name.text = name
                                    this@Mainframe.email.text = email
                                    this@Mainframe.mobile.text = mobileno

                                    // Expired only when the expiry day is strictly before today;
                                    // an expiry of today shows the expiredOn prefix in the primary
                                    // color rather than the expired wording in red.
                                    if(simpleDateFormat2.parse(jsonObject1.getString("AppExipiredDate")).before(currentDate))
                                    {
                                        this@Mainframe.validity.text = objects.accountExpiredOn+appexipiredate
                                        Log.e("Account expire message",this@Mainframe.validity.text.toString())
                                        this@Mainframe.validity.setTextColor(resources.getColor(R.color.backgroundred))
                                    }else
                                    {
                                        this@Mainframe.validity.text = objects.expiredOn+appexipiredate
                                        this@Mainframe.validity.setTextColor(resources.getColor(R.color.colorPrimary))
                                    }
                                   // The log says yes only when the helper returns exactly 1.
                                   if(updateUser(userid,name,mobileno,email,appexipiredate)==1)
                                   {
                                       Log.e("Is Details Updated?","yes")
                                   }else
                                   {
                                       Log.e("Is Details Updated?","no")
                                   }
                                    // When the offer object had no code, offerdata is still empty:
                                    // there is no offer to check, so the user is routed as usual.
                                    if (offerdata == "") priorityToRun() else {
                                        Log.e("offercode", JSONObject(offerdata).getString("code"))
                                        checkOffer(offerdata)
                                    }

                                }catch (e: JSONException)
                                {
                                    objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white), objects.error)
                                }catch (e:NullPointerException)
                                {
                                    this@Mainframe.objects=ObjectsURLS()
                                    objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white), objects.error)
                                }catch (e:Exception){}
                            }
                        }
                        else if(jsonArray.getString(objects.code)==objects.fail)
                        {
                            if(jsonArray.has(objects.message)) {
                                objects.snackbarMessage(coordinatorLayout, resources.getColor(R.color.colorAccent), resources.getColor(R.color.white), jsonArray.getString("message"))
                            }
                            // After the drop, a re-query decides the route: only a remaining row
                            // whose column 1 is empty leads to MainActivity, and an empty table or
                            // a filled name just closes the cursor.
                            if(dropUserTable()==1) {
                                cursor = getUserDetails()
                                cursor.moveToFirst()
                                if (cursor.count > 0)
                                {
                                    if (cursor.getString(1) != "")
                                    {
                                        cursor.close()
                                    }else
                                    {
                                        cursor.close()

                                        // Starting from the application context needs
                                        // FLAG_ACTIVITY_NEW_TASK, which is set here along with the
                                        // task-clearing flags.
                                        val intent = Intent(applicationContext, MainActivity::class.java)
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                                        applicationContext?.startActivity(intent)
                                    }
                                }else {
                                    cursor.close()
                                }

                            }

                        }

                    }

                }

            }catch (e:JSONException)
            {
                // These handlers show the error briefly and leave the screen as it was.
                Snackbar.make(coordinatorLayout, objects.error, Snackbar.LENGTH_SHORT).show()
            }catch (e:SQLException)
            {
                Snackbar.make(coordinatorLayout, objects.error, Snackbar.LENGTH_SHORT).show()
            }catch (e:NullPointerException)
            {
                Snackbar.make(coordinatorLayout, objects.error, Snackbar.LENGTH_SHORT).show()
            }


        }
    }
    /**
     * Uses stored offer row 1, with its end date in column 2, to decide the next step. With no
     * row, the server offer goes to checkOfferWindow. If the stored end date has passed, the table
     * is cleared first. If it has not passed, the user is routed normally.
     */
    private fun checkOffer(offer:String)
    {
        val offerCursor=getOffer()
        offerCursor.moveToFirst()
        if (offerCursor.count> 0)
        {

            simpleDateFormat2=SimpleDateFormat("yyyy-MM-dd")
            // Today's text from onCreate is parsed with a new formatter of the same pattern,
            // giving midnight of the current day.
            val date = simpleDateFormat2.parse(simpleDateFormat)
            val endOfferdate = simpleDateFormat2.parse(offerCursor.getString(2))
            Log.e("Last seen",offerCursor.getString(2))
            Log.e("date",date.toString())
            try
            {
                // Once the stored end date has passed, the offer table is cleared. The server
                // offer is evaluated once no row remains afterwards.
                if(date.after(endOfferdate))
                {
                    Log.e("Is offer deleted?",dropOfferTable().toString())
                    // A new helper counts the offer rows again after the drop; checkOfferWindow
                    // runs only when that count is zero.
                    if(UserDBHelper(this,null).getOffersCount()==0)
                    {
                        checkOfferWindow(offer)
                    }
                }else
                {
                    Log.e("Is user seen a offer?",objects.yes)
                    dropOfferTable()
                    priorityToRun()
                }
            }catch (e:Exception){
                // Failures here are only logged, so no route is taken.
                Log.e("offer exception",e.toString())

            }
            offerCursor.close()

        }else
        {
            // No stored offer row: the server offer is evaluated directly.
            Log.e("Is user seen a offer?",objects.no)
            checkOfferWindow(offer)
            offerCursor.close()
        }
    }
    /**
     * Shows the payment_result extra when one is present and not empty. A missing extras bundle or
     * key throws from !! and is swallowed, so nothing is shown.
     */
    private fun paymentCancel()
    {
        var message:String
        try {
            setIntent(intent)
            // Besides reading the message, this replaces the shared bundle field with the intent's
            // extras.
            bundle = getIntent().extras!!
            message=bundle.getString("payment_result")!!
            if(message.length>0)
            {
                objects.snackbarMessage(coordinatorLayout,resources.getColor(R.color.colorAccent),resources.getColor(R.color.white),message)
            }
        }catch (e:NullPointerException){}

    }
    /**
     * Routes by the first extra present, in the order url, amount, offer_plan, notification;
     * without any of them it opens Plans or calls by the expiry rule. Every branch then wires the
     * header edit button and hides the progress bar.
     */
    private fun priorityToRun()
    {
            // The field transaction is used by the url and notification branches; the offer_plan
            // and fallback branches begin their own local ones.
            fragmentTransaction = supportFragmentManager.beginTransaction()
            setIntent(intent)
        if(intent.hasExtra("url"))
        {

            bundle = getIntent().extras!!
            // OnlinePageViewer reads the address under urllink, so the url extra is copied there
            // while the other extras are kept.
            bundle.putString("urllink",bundle.getString("url"))
            val onlineViewer = OnlinePageViewer()
            onlineViewer.arguments = bundle
            fragmentTransaction.replace(R.id.frames, onlineViewer) // give your fragment container id in first parameter
            fragmentTransaction.commit()
        }else if(intent.hasExtra("amount"))
        {
            bundle = getIntent().extras!!
            cursor=getUserDetails()
            cursor.moveToFirst()
            // Equivalent to exactly one stored row.
            if(cursor.count>0 && cursor.count==1)
            {
                // Column 1 holds the name, column 4 the email and column 3 the mobile number.
                val username = cursor.getString(1)
                val email = cursor.getString(4)
                val mobileno = cursor.getString(3)
                // From here on the activity's intent is the PaymentStage intent, which also
                // carries "amount". A later call to priorityToRun in this activity therefore
                // takes this branch again.
                setIntent(Intent(this,PaymentStage::class.java))
                getIntent().putExtra("name",username)
                getIntent().putExtra("email",email)
                getIntent().putExtra("mobileno",mobileno)
                getIntent().putExtra("amount",bundle.getString("amount"))
                getIntent().putExtra("planname",bundle.getString("planname"))
                getIntent().putExtra("currencytype",bundle.getString("currencytype"))
                getIntent().putExtra("dollarrate",bundle.getString("dollarrate"))
                getIntent().putExtra("deviceID",deviceID)
                // toString on a missing days extra yields the text "null" rather than a null
                // value.
                getIntent().putExtra("days",bundle.getString("days").toString())
                cursor.close()
                // PaymentStage opens on top, and this activity stays below it in the back stack.
                startActivity(getIntent())
            }else
            {
                // Shown when the stored user is missing or duplicated, so no payment can be
                // prepared.
                objects.snackbarMessage(coordinatorLayout,resources.getColor(R.color.colorAccent),resources.getColor(R.color.white),resources.getString(R.string.datasDidNotReceived))

            }
        }else if(intent.hasExtra("offer_plan"))
        {
            bundle = getIntent().extras!!
            val fragmentTransaction=supportFragmentManager.beginTransaction()
            cursor=getUserDetails()
            cursor.moveToFirst()
            if(cursor.count>0)
            {
                // An offer_plan launch opens Plans whatever the expiry, and the arguments carry
                // all the incoming extras plus expired_date.
                title=resources.getString(R.string.plans)
                val fragmentC = Plans()
                bundle.putString("expired_date",cursor.getString(5))
                fragmentC.arguments = bundle
                fragmentTransaction.replace(R.id.frames, fragmentC) // give your fragment container id in first parameter
                fragmentTransaction.commit()
                cursor.close()
            }
            else
            {
                // Without a stored user row the calls screen opens instead.
                title=resources.getString(R.string.calls)
                val fragmentCall= MCXCalls()
                fragmentTransaction.replace(R.id.frames, fragmentCall) // give your fragment container id in first parameter
                fragmentTransaction.commit()
            }
        }else if(intent.hasExtra("notification"))
        {
            cursor=getUserDetails()
            cursor.moveToFirst()
            if(cursor.count > 0) {
                if(cursor.count==1) {
                    try {
                        if (simpleDateFormat2.parse(simpleDateFormat).after(simpleDateFormat2.parse(cursor.getString(5)))) {
                            title = resources.getString(R.string.plans)
                            val fragmentC = Plans()
                            // The bundle here is whatever the shared field currently holds, not a
                            // new Bundle.
                            bundle.putString("expired_date",cursor.getString(5))
                            fragmentC.arguments = bundle
                            fragmentTransaction.replace(R.id.frames, fragmentC) // give your fragment container id in first parameter
                            fragmentTransaction.commit()

                        } else {
                            title = resources.getString(R.string.title_notifications)

                            val fragmentC = Notifications()
                            fragmentTransaction.replace(R.id.frames, fragmentC) // give your fragment container id in first parameter
                            fragmentTransaction.commit()
                        }

                    } catch (e: NullPointerException){
                        objects=ObjectsURLS()
                        Snackbar.make(coordinatorLayout, objects.error, Snackbar.LENGTH_INDEFINITE).show()
                    }catch (e: Exception){}
                    cursor.close()
                }
            }
        }else
        {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            cursor=getUserDetails()
            cursor.moveToFirst()
            if(cursor.count>0)
            {
                try {
                    // Rebuilds today's text from the date captured in onCreate before the expiry
                    // comparison.
                    simpleDateFormat2=SimpleDateFormat("yyyy-MM-dd")
                    simpleDateFormat=simpleDateFormat2.format(date)
                    if(simpleDateFormat2.parse(simpleDateFormat).after(simpleDateFormat2.parse(cursor.getString(5))))
                    {
                        title=resources.getString(R.string.plans)
                        val fragmentC = Plans()
                        bundle.putString("expired_date",cursor.getString(5))
                        fragmentC.arguments = bundle
                        fragmentTransaction.replace(R.id.frames, fragmentC) // give your fragment container id in first parameter
                        fragmentTransaction.commit()
                    }
                    else
                    {
                        title=resources.getString(R.string.calls)
                        val fragmentCall= MCXCalls()
                        fragmentTransaction.replace(R.id.frames, fragmentCall) // give your fragment container id in first parameter
                        fragmentTransaction.commit()
                    }
                }catch (e:NullPointerException){
                    objects=ObjectsURLS()
                    Snackbar.make(coordinatorLayout, e.toString(), Snackbar.LENGTH_INDEFINITE).show()
                }catch (e:Exception){}
                cursor.close()
            }
        }

        // The edit button gets its listener only here, so it does nothing until priorityToRun has
        // run at least once.
        editButton.setOnClickListener(object : View.OnClickListener{
            // Opens the account editor in the main container and closes the drawer that held the
            // button.
            override fun onClick(p0: View?) {
                val fragmentTransaction=supportFragmentManager.beginTransaction()
                title=resources.getString(R.string.useraccount)
                val frag = UserAccount()
                fragmentTransaction.replace(R.id.frames, frag) // give your fragment container id in first parameter
                fragmentTransaction.commit()
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
            }
        })

        // The extra thread only posts back to the UI thread, where the progress bar is hidden.
        Thread { runOnUiThread { progressBar.visibility = View.GONE } }.start()

    }

    /**
     * A back press closes an open drawer first; only a closed drawer lets the activity handle back
     * as usual.
     */
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.mainframe, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId)
        {
            R.id.action_exit->{
                // Exit finishes only this activity.
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Each branch stages at most one replace on a single transaction that is committed after the
     * branches. Share and rate start other activities and commit an empty transaction. The drawer
     * always closes, and true marks the item as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        var fragmentC:Fragment?
        val id = item.itemId
            bundle= Bundle()
        val fragmentTransaction=supportFragmentManager.beginTransaction()
         // Home applies the same expiry rule as the bottom bar: Plans when expired, calls
         // otherwise.
         if(id==R.id.nav_home)
        {
            cursor=getUserDetails()
            cursor.moveToFirst()
            if(cursor.count > 0)
            {
                try {
                    if (simpleDateFormat2.parse(simpleDateFormat).after(simpleDateFormat2.parse(cursor.getString(5)))) {
                        title = resources.getString(R.string.plans)
                        val fragmentC = Plans()
                        bundle.putString("expired_date",cursor.getString(5))
                        fragmentC.arguments = bundle
                        fragmentTransaction.replace(R.id.frames, fragmentC) // give your fragment container id in first parameter

                    } else {
                        title = resources.getString(R.string.calls)

                        val fragmentC = MCXCalls()
                        fragmentTransaction.replace(R.id.frames, fragmentC) // give your fragment container id in first parameter

                    }

                } catch (e: NullPointerException){
                    objects.snackbarMessage(coordinatorLayout,resources.getColor(R.color.colorAccent),resources.getColor(R.color.white),objects.error)
                }catch (e: Exception){}
                cursor.close()
            }
        }
        else if (id == R.id.nav_gallery) {
            title = resources.getString(R.string.videos)
            val fragmentC = MCXYouTube()
            fragmentTransaction.replace(R.id.frames, fragmentC) // give your fragment container id in first parameter
        } else if (id == R.id.nav_plans) {
            cursor=getUserDetails()
            cursor.moveToFirst()
            if(cursor.count > 0)
            {
                // Only set when a row exists, and passed to Plans as expired_date.
                expiredDate=cursor.getString(5)

            }
            cursor.close()
            title=resources.getString(R.string.plans)
            val fragmentC = Plans()
            bundle.putString("expired_date",expiredDate)
            fragmentC.arguments = bundle
            fragmentTransaction.replace(R.id.frames, fragmentC) // give your fragment container id in first parameter
        }
            else if (id == R.id.nav_tools) {
             title=resources.getString(R.string.calendar)
            val fragmentC = Holidays()
            fragmentTransaction.replace(R.id.frames, fragmentC) // give your fragment container id in first parameter
        } else if (id == R.id.nav_share) {
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            // Lets the share target be dropped when the task is reset.
            sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.title))
            sharingIntent.putExtra(Intent.EXTRA_TEXT, appURL)
            startActivity(Intent.createChooser(sharingIntent, resources.getString(R.string.title)))

        } else if (id == R.id.nav_support) {
            title=resources.getString(R.string.support)
            fragmentC = Support()
            // Support receives the empty Bundle created at the top of this method.
            fragmentC.arguments = bundle
            fragmentTransaction.replace(R.id.frames, fragmentC) // give your fragment container id in first parameter
        } else if (id == R.id.nav_about) {
            title=resources.getString(R.string.aboutus)
            fragmentC = AboutUs()
            fragmentTransaction.replace(R.id.frames, fragmentC) // give your fragment container id in first parameter
        } else if (id == R.id.nav_ratme) {
            // Rate opens appURL with ACTION_VIEW, leaving the handler to the system.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appURL)))
        }
        // One commit covers whichever replace the branch staged.
        fragmentTransaction.commit()

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Parses the offer JSON kept by Init. On success it reads the first result's hours and
     * compares them with the current clock time. Inside the window, with no stored offer row, it
     * opens Offer with the url and offername. Outside the window it clears any stored offer and
     * routes normally, and a fail code shows its message and routes normally.
     */
    fun checkOfferWindow(result:String) {
        try {

            val json: JSONObject = JSONObject(result)
            var offerstartdate : Date
            var offerenddate : Date
            var currentdate : Date
            if (json.has(objects.code)) {
                if (json.getString(objects.code) == objects.success) {
                    if (json.has(objects.message)) {
                        objects.snackbarMessage(coordinatorLayout,resources.getColor(R.color.colorPrimary), resources.getColor(R.color.white), json.getString("message"))
                    }
                    val jsonObject = json.getJSONArray(objects.result).getJSONObject(0)
                    startDate=jsonObject.getString("startdate")
                    endDate=jsonObject.getString("enddate")
                    startTime=jsonObject.getString("starttime")
                    endTime=jsonObject.getString("endtime")
                    // The pattern holds clock time only, so all three values parse onto the same
                    // base day and compare by time of day. For example, starttime 09.00, endtime
                    // 11.30 and a current time of 10.15 fall inside the window.
                    time=SimpleDateFormat("hh.mm")
                     offerstartdate  = time.parse(startTime)
                     offerenddate   = time.parse(endTime)
                     currentdate    = time.parse(time.format(Date()))
                    Log.e("Start Date",offerstartdate.toString())
                    Log.e("End Date",offerenddate.toString())
                    Log.e("current Date",currentdate.toString())
                    // Both bounds are strict, so a current time exactly equal to the start or the
                    // end counts as outside.
                    if(currentdate.after(offerstartdate) && currentdate.before(offerenddate))
                    {
                        val offCursor=getOffer()
                        offCursor.moveToFirst()
                        if(offCursor.count > 0)
                        {
                            // A stored offer row suppresses the offer screen; this branch does not
                            // call priorityToRun, so the progress bar stays and the edit button is
                            // not wired.
                            Log.e("offer table have a data",offCursor.count.toString())
                            offCursor.close()
                        }else
                        {
                            Log.e("offer havenot a data",offCursor.count.toString())
                            offCursor.close()
                            val intent = Intent(this, Offer::class.java)
                            intent.putExtra("url",jsonObject.getString("url"))
                            intent.putExtra("offername",jsonObject.getString("offername"))
                            startActivity(intent)
                        }

                    }else
                    {
                        val offCursor=getOffer()
                        offCursor.moveToFirst()
                        if(offCursor.count > 0)
                        {
                            // Outside the window any stored offer is cleared before normal
                            // routing.
                            dropOfferTable()
                            offCursor.close()
                        }
                        offCursor.close()
                        priorityToRun()
                    }
                    }
                else if (json.getString(objects.code) == objects.fail) {
                    if (json.has(objects.message)) {
                        objects.snackbarMessage(coordinatorLayout,resources.getColor(R.color.colorAccent), resources.getColor(R.color.white), json.getString("message"))
                    }
                    priorityToRun()
                }
            }

        } catch (e: JSONException) {
            // A malformed offer is only logged and no route is taken; a bad time string is
            // likewise only printed.
            Log.e("JSONException",e.toString())
        }catch (e:NullPointerException)
        {
            Snackbar.make(coordinatorLayout, objects.error, Snackbar.LENGTH_SHORT).show()
        }catch (e:ParseException)
        {
            e.printStackTrace()
        }
    }
    /**
     * Returns a new formatter with the same clock pattern that checkOfferWindow uses.
     */
    fun currentTime():SimpleDateFormat
    {
        return SimpleDateFormat("hh.mm")
    }
    /**
     * Each call opens a new helper and queries user row 1; the caller moves the cursor and closes
     * it.
     */
    fun getUserDetails():Cursor
    {
        val sql = UserDBHelper(this, null)
        val user = sql.getUser(1)
        return user
    }

    fun getOffer():Cursor
    {
        // Queries offer row 1 through a new helper; callers close the cursor.
        return UserDBHelper(this, null).getOffer(1)
    }
    /**
     * True when offer row 1 exists; unlike the other helpers, it closes both the cursor and the
     * helper before returning.
     */
    fun hasOffer():Boolean
    {
        val sql = UserDBHelper(this, null)
        val offerCursor=sql.getOffer(1)
        offerCursor.moveToFirst()
        if (offerCursor.count> 0)
        {
            offerCursor.close()
            sql.close()
            return true
        }else
        {
            offerCursor.close()
            sql.close()
            return false
        }

    }

    fun dropUserTable():Int
    {
        val sql = UserDBHelper(this, null)
        // Init treats a return value of 1 as a successful drop.
        return sql.dropTable()
    }
    fun dropOfferTable()
    {
        val sql = UserDBHelper(this, null)
        sql.dropOfferTable()
    }
    /**
     * Argument order matters: the User is built as id, name, phone, email, expiry, and row 1 is
     * updated; the helper's count is returned for Init to log.
     */
    fun updateUser(userid:String, name:String, phone: String, email: String, expiry_date: String): Int {
        val sql = UserDBHelper(this, null)
        return sql.updateUser(User(userid,name,phone,email,expiry_date),1)
    }
}

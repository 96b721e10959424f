/*
 * Runs the registration screen. On create it stores the Firebase token in ObjectsURLS.firebaseID
 * and starts network location updates. It then asks for fine-location permission and a
 * high-accuracy settings check through Play services, wires the form, and sends an
 * AlreadyRegistered request built from the device ID, version, model and token. Location callbacks
 * keep userAddress current, and that text travels with a Register request and with the renew
 * intent. A success reply from either request is written to the local user store, and hasUser then
 * decides whether Mainframe opens.
 */
package com.example.manikandan.ncdexandroid

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.iid.FirebaseInstanceId

import java.net.URLEncoder
import java.util.Locale
import java.util.regex.Pattern

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements LocationListener so the activity can pass itself to requestLocationUpdates and
 * removeUpdates; onLocationChanged and onProviderDisabled are the only writers of userAddress
 * besides its default.
 */
class MainActivity : AppCompatActivity(), LocationListener {
    /**
     * Supplies every value the requests depend on: the endpoint and method values passed to
     * execute, the response keys code, message and result, the success and fail values compared
     * against code, the error texts, and the snackbarMessage helper.
     */
    var objects: ObjectsURLS = ObjectsURLS()
    //Get Name, mobileno, Email Id
    lateinit var name: EditText
    /**
     * These views are bound in validation, which onCreate calls last; as lateinit properties, any
     * read before that throws UninitializedPropertyAccessException.
     */
    private lateinit var mobileNo: EditText
    private lateinit var emailText: EditText
    lateinit var button: Button
    private lateinit var renew: TextView
    lateinit var view: TextView

    /**
     * Filled in validation from Build.VERSION.RELEASE, Build.MODEL and Settings.Secure.ANDROID_ID,
     * then sent with both requests and copied into the renew intent.
     */
    private lateinit var deviceVersion: String
    private lateinit var deviceName: String
    private lateinit var deviceID: String

    /**
     * Kept until a fix arrives; onLocationChanged replaces it with coordinates and, when geocoding
     * works, one address line, and onProviderDisabled puts this text back.
     */
    private var userAddress: String = "Permission Denied"
    /**
     * Set to whether the GPS provider is enabled, first in onCreate and then by every
     * updateGPSStatus call after settings results, permission denial and provider broadcasts.
     */
    private var gpsStatus: Boolean = false
    /**
     * Assigned in onCreate before anything calls updateGPSStatus; onDestroy removes this
     * activity's updates through it.
     */
    private lateinit var locationManager: LocationManager
    /**
     * Must be built before checkPermissions runs, because showSettingDialog hands it to
     * SettingsApi.checkLocationSettings.
     */
    private lateinit var mGoogleApiClient: GoogleApiClient
    /**
     * Posted by gpsLocationReceiver 10 ms after GPS is seen off, so the high-accuracy settings
     * request is made again.
     */
    private val sendUpdatesToUI = object : Runnable {
        override fun run() {
            showSettingDialog()
        }
    }

    companion object {
        /**
         * Request code that onActivityResult matches to handle the answer from the settings
         * resolution dialog.
         */
        private var REQUEST_CHECK_SETTINGS = 1
        /**
         * Request code sent with the permission request and matched in onRequestPermissionsResult.
         */
        private var ACCESS_FINE_LOCATION_INTENT_ID = 3
        /**
         * Fires when any provider is toggled.
         */
        private var BROADCAST_ACTION = LocationManager.PROVIDERS_CHANGED_ACTION
        const val MY_PERMISSIONS_REQUEST_LOCATION = 99
    }

    /**
     * Order matters here: check must be bound before check() sets its listener, locationManager
     * must be set before updateGPSStatus can run, and the client must exist before
     * checkPermissions can reach showSettingDialog. validation runs last and starts the first
     * server request.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Bound here rather than in validation, because check() runs before validation and sets
        // this box's listener.
        check = findViewById<CheckBox>(R.id.check)!!

        // The string template turns a null token into the text "null" instead of throwing, so
        // firebaseID is always non-null.
        ObjectsURLS.firebaseID = "${FirebaseInstanceId.getInstance().token}"

        Log.e("senderId", ObjectsURLS.firebaseID)
        check()
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        gpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        // connect() returns before the connection completes, so the later settings check may be
        // issued while the client is still connecting.
        initGoogleAPIClient()
        checkPermissions()
        // Runs before the permission answer is known; a later grant calls it again from
        // onRequestPermissionsResult.
        getLocation()
        validation()
    }


    @SuppressLint("NewApi")
    private fun getLocation() {
        try {
            // A separate lookup of the location service; the property is used for the GPS checks
            // and for removeUpdates in onDestroy.
            val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
            // Network provider with a minimum of 5000 ms and 5 m between updates. If the
            // permission is not yet held, SecurityException is caught and nothing is registered;
            // a later grant calls this again.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 5F, this)


        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }

    private fun initGoogleAPIClient() {
        mGoogleApiClient = GoogleApiClient.Builder(this).addApi(LocationServices.API).build()
        mGoogleApiClient.connect()
    }

    /**
     * Below API 23 permissions are granted at install, so only the settings check runs. From API
     * 23 on, a missing fine-location grant leads to the permission request, and showSettingDialog
     * then runs from onRequestPermissionsResult after a grant.
     */
    private fun checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestLocationPermission()
            } else {
                showSettingDialog()
            }
        } else {
            showSettingDialog()
        }
    }

    /**
     * Both branches make the same request with the same code, so the rationale answer does not
     * change what the user sees from this method.
     */
    private fun requestLocationPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    ACCESS_FINE_LOCATION_INTENT_ID)

        } else {
            // No explanation needed, we can request the permission.

            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    ACCESS_FINE_LOCATION_INTENT_ID)
        }
    }

    /**
     * Asks Play services whether the device settings satisfy a high-accuracy request. SUCCESS
     * refreshes gpsStatus. RESOLUTION_REQUIRED launches the system dialog, whose answer returns to
     * onActivityResult under REQUEST_CHECK_SETTINGS. SETTINGS_CHANGE_UNAVAILABLE does nothing.
     */
    private fun showSettingDialog() {

        val locationRequest = LocationRequest.create()
        // The interval is 30000 ms and the fastest interval is 5000 ms.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        locationRequest.setInterval((30 * 1000).toLong())
        locationRequest.setFastestInterval((5 * 1000).toLong())
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        builder.setAlwaysShow(true)

        val result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build())
        result.setResultCallback(object : ResultCallback<LocationSettingsResult> {
            override fun onResult(result: LocationSettingsResult) {
                val status = result.getStatus()
                val state = result.getLocationSettingsStates()
                when (status.getStatusCode()) {
                    LocationSettingsStatusCodes.SUCCESS -> {
                        updateGPSStatus()
                    }
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                        // startResolutionForResult needs the activity, so the outer instance is
                        // passed rather than the callback object.
                        status.startResolutionForResult(this@MainActivity, REQUEST_CHECK_SETTINGS)
                    } catch (e: IntentSender.SendIntentException) {
                        // If the dialog cannot be sent, the trace is printed and no retry is made.
                        e.printStackTrace()
                    }

                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                    }
                }
            }
        }
        )
    }

    /**
     * OK and cancel both just re-read the GPS provider state, so a cancel leaves gpsStatus as it
     * already was; other request codes are ignored.
     */
    @SuppressLint("MissingPermission")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CHECK_SETTINGS ->
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        Log.e("Settings", "Result OK")
                        updateGPSStatus()
                    }
                    Activity.RESULT_CANCELED -> {
                        Log.e("Settings", "Result Cancel")
                        updateGPSStatus()
                    }
                }
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered on every resume and unregistered on every pause, so one registration is held.
        registerReceiver(gpsLocationReceiver, IntentFilter(BROADCAST_ACTION))
    }

    /**
     * Matches the registration in onResume; unregistering a receiver that is not registered throws
     * IllegalArgumentException, so this pairing must be kept.
     */
    override fun onPause() {
        unregisterReceiver(gpsLocationReceiver)
        super.onPause()
    }

    override fun onDestroy() {
        // task holds the most recent request, the AlreadyRegistered run or a later Register run,
        // and it is set in validation during onCreate.
        task.cancel(true)
        Log.e("Task is destroy", "yes")
        // Location updates and the Play services client end with this screen.
        locationManager.removeUpdates(this)
        mGoogleApiClient.disconnect()
        super.onDestroy()
    }

    /**
     * Reacts to provider toggles. With GPS on it only refreshes the flag. With GPS off it
     * schedules sendUpdatesToUI to ask for the settings again and refreshes the flag at once.
     */
    private val gpsLocationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // Pattern.matches treats the action constant as a regular expression; its dots match
            // any character, so the exact action string still matches itself.
            if (Pattern.matches(BROADCAST_ACTION, action)) {
                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Log.e("About GPS", "GPS is Enabled in your device")
                    updateGPSStatus()
                } else {
                    // Handler() takes the calling thread's looper, which here is the main thread
                    // because the receiver is registered without a handler.
                    Handler().postDelayed(sendUpdatesToUI, 10)
                    updateGPSStatus()
                    Log.e("About GPS", "GPS is Disabled in your device")
                }
            }
        }
    }

    /**
     * A grant starts location updates and the settings check; any other outcome, including an
     * empty result array from a cancelled request, counts as denial.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {

            ACCESS_FINE_LOCATION_INTENT_ID -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On grant, location updates start and the settings check follows. On denial,
                    // no location updates are started and userAddress stays at its default.
                    getLocation()
                    if (mGoogleApiClient == null) {
                        initGoogleAPIClient()
                        showSettingDialog()
                    } else {
                        showSettingDialog()
                    }
                } else {
                    // On denial the flag is refreshed and a short toast shown; the permission is
                    // not requested again from here.
                    updateGPSStatus()
                    Toast.makeText(this@MainActivity, "Location Permission denied.", Toast.LENGTH_SHORT).show()
                }
                return
            }
        }
    }

    //Acknowledgement Check
    lateinit var check: CheckBox
    /**
     * Each click shows a snackbar on coordinatorLayout: the terms text when the box becomes ticked
     * and the not-ticked text when it is cleared. coordinatorLayout is bound in validation, which
     * finishes before any click can arrive.
     */
    fun check() {
        check.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (check.isChecked) {
                    objects.snackbarMessage(coordinatorLayout, getResources().getColor(R.color.colorAccent), getResources().getColor(R.color.white), getResources().getString(R.string.termsandconditionscontent))
                } else {
                    objects.snackbarMessage(coordinatorLayout, getResources().getColor(R.color.colorAccent), getResources().getColor(R.color.white), getResources().getString(R.string.nottermschecked))
                }
            }
        })
    }
//Location

    private fun updateGPSStatus() {
        // Uses the property set in onCreate, so it may only run after that assignment.
        gpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }


    /**
     * The coordinate text is written first, so it stays if Geocoder throws or returns an empty
     * list, since addresses[0] then throws into the empty catch. For example, 12.5 and 80.25 give
     * "Latitude: 12.5", a newline, " Longitude: 80.25", then a newline and the first address line.
     */
    override fun onLocationChanged(location: Location) {
        userAddress = "Latitude: " + location.latitude + "\n Longitude: " + location.longitude
        try {
            val geoCoder = Geocoder(this, Locale.getDefault())
            val addresses: List<Address> = geoCoder.getFromLocation(location.latitude, location.longitude, 1)
            userAddress = userAddress + "\n" + addresses[0].getAddressLine(0)
        } catch (e: Exception) {
        }
    }

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}

    override fun onProviderEnabled(provider: String) {
    }

    /**
     * Any provider turning off resets the text, not only the network provider that updates are
     * requested from.
     */
    override fun onProviderDisabled(provider: String) {
        userAddress = "Permission Denied"
    }

    /**
     * Bound in validation and used as the anchor for every snackbar, including those shown by both
     * request tasks.
     */
    lateinit var coordinatorLayout: CoordinatorLayout
    /**
     * Binds the form and device values, publishes deviceID through ObjectsURLS, starts
     * AlreadyRegistered, then sets the register and renew listeners.
     */
    private fun validation() {
        name = findViewById(R.id.name)
        mobileNo = findViewById(R.id.mobileno)
        emailText = findViewById(R.id.emailid)
        button = findViewById(R.id.register)
        renew = findViewById(R.id.renew)

        deviceVersion = Build.VERSION.RELEASE
        deviceName = Build.MODEL
        deviceID = Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
        ObjectsURLS.deviceID = deviceID
        coordinatorLayout = findViewById(R.id.container)
        Log.e("DeviceID", deviceID)

        Log.e("Initital params", ObjectsURLS.firebaseID.toString())

        // The body is a form-encoded string in which each key and value is URL-encoded as UTF-8
        // and joined with = and &. For example, a model named My Phone is sent as
        // devicename=My+Phone.
        task = AlreadyRegistered().execute(objects.alreadyRegistered, URLEncoder.encode("deviceid", "UTF-8") + "=" + URLEncoder.encode(deviceID, "UTF-8")
                + "&" + URLEncoder.encode("deviceversion", "UTF-8") + "=" + URLEncoder.encode(deviceVersion, "UTF-8")
                + "&" + URLEncoder.encode("devicename", "UTF-8") + "=" + URLEncoder.encode(deviceName, "UTF-8") + "&" + URLEncoder.encode("senderid", "UTF-8") + "=" + URLEncoder.encode(ObjectsURLS.firebaseID, "UTF-8")
                , objects.post) as AsyncTask.AsyncTaskClass
        button.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {
                // The request is sent only when the name has at least 3 characters, the number
                // field at least 10 characters of any kind, the email matches the pattern below
                // and the box is ticked.
                if (name.text.toString().length >= 3 && mobileNo.text.length > 9 && emailText.text.length > 0 && check.isChecked
                        && emailText.text.toString().trim { it <= ' ' }.matches("[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+".toRegex())) {
                    task = Register().execute(objects.register, URLEncoder.encode("name", "UTF-8") + "=" + URLEncoder.encode(name.text.toString(), "UTF-8")
                            + "&" + URLEncoder.encode("phone", "UTF-8") + "=" + URLEncoder.encode(mobileNo.text.toString(), "UTF-8") + "&" + URLEncoder.encode("mail", "UTF-8") + "=" + URLEncoder.encode(emailText.text.toString(), "UTF-8")
                            + "&" + URLEncoder.encode("deviceid", "UTF-8") + "=" + URLEncoder.encode(deviceID, "UTF-8") + "&" + URLEncoder.encode("deviceversion", "UTF-8") + "=" + URLEncoder.encode(deviceVersion, "UTF-8")
                            + "&" + URLEncoder.encode("devicename", "UTF-8") + "=" + URLEncoder.encode(deviceName, "UTF-8") + "&" + URLEncoder.encode("useraddress", "UTF-8") + "=" + URLEncoder.encode(userAddress, "UTF-8")
                            + "&" + URLEncoder.encode("senderid", "UTF-8") + "=" + URLEncoder.encode(ObjectsURLS.firebaseID, "UTF-8")
                            , objects.post) as AsyncTask.AsyncTaskClass
                } else {
                    // Each failed rule gives its own feedback, so one click can produce several
                    // toasts and hints. Empty fields get a red hint instead of a toast, because a
                    // hint is only visible while its field is empty.
                    if(!check.isChecked) {

                        Snackbar.make(coordinatorLayout, resources.getString(R.string.nottermschecked), Snackbar.LENGTH_LONG).show()
                    }

                    //name
                    if (name.text.toString().length == 0) {
                        name.hint = "Name is empty"
                        name.setHintTextColor(Color.RED)

                    }
                    if (name.text.toString().length > 0 && name.text.toString().length < 3) {
                        Toast.makeText(applicationContext, "Name is Invalid", Toast.LENGTH_SHORT).show()
                    }

                    //Mobile No
                    if (mobileNo.text.toString().length == 0) {
                        mobileNo.hint = "Mobile Number is empty"
                        mobileNo.setHintTextColor(Color.RED)
                    }
                    // For example, a 5-character number gets this toast, while an empty number
                    // gets the hint above instead.
                    if (mobileNo.text.toString().length > 0 && mobileNo.text.toString().length <= 9) {
                        Toast.makeText(applicationContext, "Mobile Number is Invalid", Toast.LENGTH_SHORT).show()
                    }
                    if (emailText.text.toString().length == 0) {
                        emailText.hint = "EmailID is empty"
                        emailText.setHintTextColor(Color.RED)
                    }

                    //email
                    if (!emailText.text.toString().trim { it <= ' ' }.matches("[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+".toRegex())) {
                        Toast.makeText(applicationContext, "Invalid Email address", Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
        // Passes the device fields and the current userAddress to NewDeviceOldUser. NEW_TASK with
        // CLEAR_TASK starts it in a new task with the existing task cleared, this screen included.
        renew.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@MainActivity, NewDeviceOldUser::class.java)
                intent.putExtra("deviceID", deviceID)
                intent.putExtra("deviceaddress", userAddress)
                intent.putExtra("deviceversion", deviceVersion)
                intent.putExtra("devicename", deviceName)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivity(intent)
            }
        })

    }
    /**
     * Assigned in validation during onCreate, so the cancel in onDestroy finds it set.
     */
    lateinit var task: AsyncTask.AsyncTaskClass

    /**
     * Shows a non-cancellable progress dialog before the request and reads the reply afterwards.
     * On success the first result object is written locally: an existing row is updated, otherwise
     * a row is added. Mainframe opens only if a row is found afterwards. On fail only the server
     * message is shown.
     */
    inner class AlreadyRegistered : AsyncTask.AsyncTaskClass() {
        private lateinit var dialog: ProgressDialog
        private lateinit var userName: String
        private lateinit var userID: String
        private lateinit var userMobileNo: String
        private lateinit var userEmailId: String
        private lateinit var expiredDate: String


        private var result: String? = ""
        override fun onPreExecute() {
            dialog = ProgressDialog(this@MainActivity)
            dialog.setMessage("Processing...")
            dialog.setCancelable(false)
            dialog.setInverseBackgroundForced(false)
            dialog.show()
        }

        override fun onPostExecute(result: String?) {
            dialog.dismiss()

            try {
                // A null reply makes !! throw NullPointerException, which is caught below; a reply
                // that lacks the code key text is skipped without any message.
                if (result!!.contains(objects.code)) {
                    val jsonObject = JSONObject(result)
                    Log.e("code", jsonObject.getString(objects.code))
                    if (jsonObject.getString(objects.code) == objects.success) {
                        Log.e("Success", result)
                        if (jsonObject.has(objects.message)) {
                            objects.snackbarMessage(coordinatorLayout, getResources().getColor(R.color.colorAccent), getResources().getColor(R.color.white), jsonObject.getString("message"))
                        }
                        // A missing or empty result array, or any missing field, throws
                        // JSONException and ends in the generic error snackbar.
                        val responseDetails = jsonObject.getJSONArray("result").getJSONObject(0)
                        userID=responseDetails.getString("ID")
                        userName = responseDetails.getString("UserName")
                        userMobileNo = responseDetails.getString("UserMobileNo")
                        userEmailId = responseDetails.getString("UserEmail")
                        expiredDate = responseDetails.getString("AppExipiredDate")
                        if (userName != null && userEmailId != null && userMobileNo != null) {

                            // An existing local user row is updated, otherwise a new one is stored
                            if (hasUser()) {
                                val effectedRows = updateUser(userID,userName,userMobileNo,userEmailId,expiredDate)
                            } else {
                                addNewUser(userID,userName , userMobileNo, userEmailId, expiredDate)

                            }

                            // Checked again after the write, so Mainframe opens only once a stored
                            // row can be read back; otherwise the applicatinEngaged string is
                            // shown.
                            if (hasUser()) {
                                val intent = Intent(applicationContext, Mainframe::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                                startActivity(intent)

                            }
                            else {
                                objects.snackbarMessage(coordinatorLayout, getResources().getColor(R.color.colorAccent), getResources().getColor(R.color.white), getResources().getString(R.string.applicatinEngaged))
                            }
                        } else {
                            objects.snackbarMessage(coordinatorLayout, getResources().getColor(R.color.colorAccent), getResources().getColor(R.color.white), "If you have an account, you can recover the details.")
                        }

                    } else if (jsonObject.getString(objects.code) == objects.fail) {
                        Log.e("Fail", result)
                        if (jsonObject.has(objects.message)) {
                            objects.snackbarMessage(coordinatorLayout, getResources().getColor(R.color.colorAccent), getResources().getColor(R.color.white), jsonObject.getString("message"))
                        }
                    }
                }
            } catch (e: JSONException) {
                // JSON and null-pointer failures both end with the same short error snackbar, and
                // nothing is stored.
                Snackbar.make(coordinatorLayout, objects.error, Snackbar.LENGTH_SHORT).show()
            } catch (e: NullPointerException) {
                Snackbar.make(coordinatorLayout, objects.error, Snackbar.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Handles the reply to the form submission in the same way as AlreadyRegistered, with three
     * differences: it always adds a new row instead of updating, it shows the success message in
     * the primary color, and it also catches SQLException.
     */
    inner class Register : AsyncTask.AsyncTaskClass() {
        private lateinit var userName: String
        private lateinit var userID: String
        private lateinit var userMobileNo: String
        private lateinit var userEmailId: String
        private lateinit var expiredDate: String
        private var result: String? = ""
        private var db: SQLiteDatabase? = null

        private lateinit var dialog: ProgressDialog
        override fun onPreExecute() {
            dialog = ProgressDialog(this@MainActivity)
            dialog.setMessage("Processing...")
            dialog.setCancelable(false)
            dialog.setInverseBackgroundForced(false)
            dialog.show()
        }

        override fun onPostExecute(result: String?) {
            dialog.dismiss()
            try {
                if (result!!.contains(objects.code)) {
                    val jsonObject = JSONObject(result)
                    if (jsonObject.getString(objects.code) == objects.success) {

                        Log.e("Register", jsonObject.getJSONArray(objects.result).toString())
                    }

                    if (jsonObject.getString(objects.code) == objects.success && jsonObject.has(objects.result)) {
                        if (jsonObject.has(objects.message)) {
                            objects.snackbarMessage(coordinatorLayout, getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.white), jsonObject.getString("message"))
                        }
                        Log.e("Register", "inner jsonObject.getJSONArray( innerfeeditems.result).toString()")
                        Log.e("Register", jsonObject.getJSONArray(objects.result).toString())
                        val responseDetails = jsonObject.getJSONArray(objects.result)
                        Log.e("Register", responseDetails.length().toString())
                        Log.e("Json Array", responseDetails.toString())
                        val jsonArray = responseDetails.getJSONObject(0)
                        userName = jsonArray.getString("UserName")
                        userID = jsonArray.getString("ID")
                        userMobileNo = jsonArray.getString("UserMobileNo")
                        userEmailId = jsonArray.getString("UserEmail")
                        expiredDate = jsonArray.getString("AppExipiredDate")
                        if (userName != null && userEmailId != null && userMobileNo != null) {
                            // Always inserts, unlike AlreadyRegistered, which updates when hasUser
                            // already finds a row.
                            addNewUser(userID,userName, userMobileNo, userEmailId, expiredDate)
                            if (hasUser()) {
                                val intent = Intent(applicationContext, Mainframe::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                                startActivity(intent)
                            } else {
                                objects.snackbarMessage(coordinatorLayout, getResources().getColor(R.color.colorAccent), getResources().getColor(R.color.white), objects.processEngaged)
                            }
                        } else {
                            objects.snackbarMessage(coordinatorLayout, getResources().getColor(R.color.colorAccent), getResources().getColor(R.color.white), "If you have an account, you can recover the details.")
                        }
                    } else if (jsonObject.getString(objects.code) == objects.fail && jsonObject.has(objects.message)) {
                        objects.snackbarMessage(coordinatorLayout, getResources().getColor(R.color.colorAccent), getResources().getColor(R.color.white), jsonObject.getString("message"))
                    }
                }

            } catch (e: JSONException) {
                Snackbar.make(coordinatorLayout, objects.error, Snackbar.LENGTH_SHORT).show()
            } catch (e: SQLException) {
                Snackbar.make(coordinatorLayout, objects.error, Snackbar.LENGTH_SHORT).show()
            } catch (e: NullPointerException) {
                Snackbar.make(coordinatorLayout, objects.error, Snackbar.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Opens UserDBHelper with null as its second argument, hands it one User built from the five
     * values, and closes the helper before returning.
     */
    fun addNewUser(userid:String,name: String, phone: String, email: String, expiry_date: String) {
        // create a DBHandler class object
        val dbHandler = UserDBHelper(this, null)

        val users = User(userid,name, phone, email, expiry_date)

        dbHandler.addUser(users)

        dbHandler.close()
    }

    // Returns true when a user row is stored locally
    fun hasUser() :Boolean {
        // The answer rests only on the row count of the cursor from getUser(1): one or more rows
        // gives true. Cursor and helper are closed on both paths.
        var db: UserDBHelper = UserDBHelper(this, null)
        var cursor: Cursor = db.getUser(1)
        cursor.moveToFirst()
        if (cursor.count > 0) {
            cursor.close()
            db.close()
            return true
        }
        cursor.close()
        db.close()
        return false

    }

    /**
     * Returns the value UserDBHelper.updateUser gives for this User with id argument 1; the helper
     * is built on the application context rather than the activity.
     */
    fun updateUser(userid:String,name: String, phone: String, email:String, expiry_date : String):Int {
        val users = User(userid,name,phone,email,expiry_date)
         return  UserDBHelper(applicationContext, null).updateUser(users,1)
     }



}

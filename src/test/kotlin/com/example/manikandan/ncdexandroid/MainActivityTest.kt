/*
 * Tests the registration screen, MainActivity, under Robolectric against a stub server. Each test
 * registers a device id with newDevice, launches the activity and drives its form, its terms box,
 * its location handling or its recovery link. It then checks three things: which activity was
 * started, what the local user table holds, and which forms were posted for that device id. The
 * private helpers hold the shared setup. form launches the screen, formWithLocation also supplies
 * a location fix, fill enters the fields and presses register, and storedEmail reads the saved row
 * back. newDevice has to run before launch, because the activity asks the server about the device
 * as it starts.
 */
package com.example.manikandan.ncdexandroid

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.example.manikandan.ncdexandroid.AppTestSupport.answered
import com.example.manikandan.ncdexandroid.AppTestSupport.app
import com.example.manikandan.ncdexandroid.AppTestSupport.assertShown
import com.example.manikandan.ncdexandroid.AppTestSupport.launch
import com.example.manikandan.ncdexandroid.AppTestSupport.newDevice
import com.example.manikandan.ncdexandroid.AppTestSupport.registeredUser
import com.example.manikandan.ncdexandroid.AppTestSupport.sent
import com.example.manikandan.ncdexandroid.AppTestSupport.started
import com.example.manikandan.ncdexandroid.AppTestSupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Registers the device id before launching so the activity's startup request is about that id.
     * answered is called before the activity is returned, so tests begin after the startup reply
     * has been handled.
     */
    private fun form(device: String): MainActivity {
        newDevice(device)
        val activity = launch(MainActivity::class.java).get()
        answered()
        return activity
    }

    /** The form on a device that lets the app locate it, after the network provider's fix at [lat], [lon]. */
    private fun formWithLocation(device: String, lat: Double, lon: Double): MainActivity {
        // The permission is granted on the application before launch, so the activity already
        // holds it when it starts and can register for updates.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = form(device)
        // The shadow LocationManager lets the test enable the network provider and push a fix to
        // any listener the activity registered.
        val locations = shadowOf(activity.getSystemService(LocationManager::class.java))
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        locations.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = lat; longitude = lon })
        // Idling the main looper delivers the simulated fix before the form is filled, so the fix
        // is in place when register is pressed.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * Fills name, mobile number and email, sets the terms box to match tick, then presses
     * register. The result depends on which of these inputs the activity accepts.
     */
    private fun MainActivity.fill(name: String, phone: String, mail: String, tick: Boolean) {
        findViewById<EditText>(R.id.name).setText(name)
        findViewById<EditText>(R.id.mobileno).setText(phone)
        findViewById<EditText>(R.id.emailid).setText(mail)
        // performClick toggles the box, so it is clicked only when its state differs from tick.
        // For example, tick = false on a checked box gives one click, which unchecks it. Each
        // click also runs the box's own listener, which shows the terms or the reminder.
        if (findViewById<CheckBox>(R.id.check).isChecked != tick) findViewById<CheckBox>(R.id.check).performClick()
        findViewById<Button>(R.id.register).performClick()
    }

    /**
     * Reads the user row with id 1 and takes column 4, the email. It returns null when the cursor
     * is empty, and tests use that null to mean that nothing was stored.
     */
    private fun storedEmail(): String? = UserDBHelper(app(), null).getUser(1).run { if (moveToFirst()) getString(4) else null }

    @Test
    fun knownDeviceIsStoredAndOpensMainframe() {
        newDevice("known-device")
        val user = registeredUser("known-device", "Known User")
        // Gives the server's record the same device id and details, so the startup check for this
        // device finds a registered account.
        AppTestSupport.api("User/updateAccount", "deviceid" to "known-device", "name" to "Known User", "mail" to "known-device@example.com", "phone" to "+91 98765 43210")
        val activity = launch(MainActivity::class.java).get()
        started(activity, Mainframe::class.java)
        // The email saved locally must equal the one the server holds for the account.
        assertEquals(user.getString("UserEmail"), storedEmail())
    }

    @Test
    fun unknownDeviceStaysOnTheFormWithTheServerMessage() {
        val activity = form("new-device")
        assertShown(activity, "This device is not registered yet")
        // The server's refusal leaves the user table empty.
        assertEquals(null, storedEmail())
    }

    @Test
    fun registerStoresTheUserAndOpensMainframe() {
        val activity = form("reg")
        activity.fill("Ravi Kumar", "98765-43210", "ravi@example.com", tick = true)
        started(activity, Mainframe::class.java)
        assertEquals("ravi@example.com", storedEmail())
        // single() fails unless exactly one register form was posted for this device id.
        val form = sent("User/register", "reg").single()
        assertEquals("Ravi Kumar", form["name"])
        // No location permission was granted here, so the address field carries the literal
        // "Permission Denied".
        assertEquals("Permission Denied", form["useraddress"])
    }

    @Test
    fun registrationMistakesSendNothing() {
        val activity = form("reg-bad")
        // All-empty input is reported by replacing each field's hint with a red message, not by a
        // toast.
        activity.fill("", "", "", tick = true)
        val name = activity.findViewById<EditText>(R.id.name)
        assertEquals("Name is empty", name.hint)
        assertEquals(Color.RED, name.currentHintTextColor)
        assertEquals("Mobile Number is empty", activity.findViewById<EditText>(R.id.mobileno).hint)
        assertEquals("EmailID is empty", activity.findViewById<EditText>(R.id.emailid).hint)

        // A two-letter name and a five-digit number are both rejected in the same press, each with
        // its own toast.
        activity.fill("Ra", "98765", "ravi@example.com", tick = true)
        assertTrue(ShadowToast.showedToast("Name is Invalid"))
        assertTrue(ShadowToast.showedToast("Mobile Number is Invalid"))

        // An email without "@" is rejected.
        activity.fill("Ravi Kumar", "9876543210", "ravi.example.com", tick = true)
        assertTrue(ShadowToast.showedToast("Invalid Email address"))

        // A message shown while an earlier one is still up waits behind it, so the earlier one is
        // waited out first.
        AppTestSupport.waitOutSnackbar()
        activity.fill("Ravi Kumar", "9876543210", "ravi@example.com", tick = false)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertShown(activity, activity.getString(R.string.nottermschecked))

        // None of the four attempts reached the server, and nothing was saved locally.
        assertTrue(sent("User/register", "reg-bad").isEmpty())
        assertEquals(null, storedEmail())
    }

    @Test
    fun refusedRegistrationShowsTheMessageAndStoresNothing() {
        // A first device takes the email, and the second device's registration then reuses it, so
        // the server refuses it.
        newDevice("reg-taken-owner")
        registeredUser("reg-taken-owner", "First Owner")
        val activity = form("reg-taken")
        AppTestSupport.waitOutSnackbar()
        activity.fill("Second Owner", "9876543210", "reg-taken-owner@example.com", tick = true)
        // Waits for the register reply so that the refusal message is on screen.
        answered()
        assertShown(activity, "This email is already registered")
        assertEquals(null, storedEmail())
    }

    @Test
    fun termsBoxShowsTheTermsAndTheReminder() {
        val activity = form("terms")
        val box = activity.findViewById<CheckBox>(R.id.check)
        AppTestSupport.waitOutSnackbar()
        // The first click ticks the box and shows the terms text. The second click unticks it and
        // shows the reminder.
        box.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertShown(activity, activity.getString(R.string.termsandconditionscontent))
        AppTestSupport.waitOutSnackbar()
        box.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertShown(activity, activity.getString(R.string.nottermschecked))
    }

    @Test
    fun locationFixIsSentAsTheAddress() {
        val activity = formWithLocation("location-fix", 12.5, 77.25)
        activity.fill("Ravi Kumar", "9876543210", "fix@example.com", tick = true)
        started(activity, Mainframe::class.java)
        // The fix is written as "Latitude: <lat>\n Longitude: <lon>", so 12.5 and 77.25 give
        // exactly this string.
        assertEquals("Latitude: 12.5\n Longitude: 77.25", sent("User/register", "location-fix").single()["useraddress"])
    }

    @Test
    fun providerTurnedOffSendsPermissionDenied() {
        val activity = formWithLocation("location-off", 1.0, 2.0)
        // The provider is turned off after its fix was delivered. The posted address still falls
        // back to "Permission Denied", so the earlier fix is not sent.
        shadowOf(activity.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        activity.fill("Ravi Kumar", "9876543210", "off@example.com", tick = true)
        started(activity, Mainframe::class.java)
        assertEquals("Permission Denied", sent("User/register", "location-off").single()["useraddress"])
    }

    @Test
    fun locationPermissionIsAskedAndADenialIsToldOf() {
        val activity = form("location-ask")
        // With the permission not granted, the activity asks for fine location as it starts.
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        // The result callback is called directly with code 3 and a denial, and the activity
        // answers with a toast.
        activity.onRequestPermissionsResult(3, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Location Permission denied.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun locationUpdatesEndWithTheForm() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        newDevice("location-close")
        val screen = launch(MainActivity::class.java)
        val locations = shadowOf(screen.get().getSystemService(LocationManager::class.java))
        // A listener is registered at launch, and the full pause, stop and destroy sequence must
        // remove it.
        assertTrue(locations.locationUpdateListeners.isNotEmpty())
        screen.pause().stop().destroy()
        assertTrue(locations.locationUpdateListeners.isEmpty())
    }

    @Test
    fun recoverOnANewDeviceMovesTheAccountHere() {
        newDevice("recover-old")
        val user = registeredUser("recover-old", "Old Phone")
        val form = form("recover-new")
        // The renew link passes the new device's id to the recovery screen.
        form.findViewById<TextView>(R.id.renew).performClick()
        val intent = started(form, NewDeviceOldUser::class.java)
        assertEquals("recover-new", intent.getStringExtra("deviceID"))
        val recover = launch(NewDeviceOldUser::class.java, intent).get()
        recover.findViewById<EditText>(R.id.email).setText(user.getString("UserEmail"))
        recover.findViewById<Button>(R.id.next).performClick()
        started(recover, Mainframe::class.java)
        assertEquals(user.getString("UserEmail"), storedEmail())
        // After recovery, the server reports the new device id as registered with code "200", so
        // the account now belongs to this device.
        assertEquals("200", AppTestSupport.api("User/alreadyRegistered", "deviceid" to "recover-new").getString("code"))
    }

    @Test
    fun recoverRulesEmptyUnknownAndBack() {
        newDevice("recover-rules")
        // Builds by hand the extras the recovery screen reads, without going through the form.
        val intent = Intent(app(), NewDeviceOldUser::class.java).putExtra("deviceID", "recover-rules")
            .putExtra("deviceversion", "15").putExtra("devicename", "robolectric")
        val recover = launch(NewDeviceOldUser::class.java, intent).get()
        val email = recover.findViewById<EditText>(R.id.email)
        // An empty email turns the hint into a red message and posts nothing.
        recover.findViewById<Button>(R.id.next).performClick()
        assertEquals(recover.getString(R.string.emailEmpty), email.hint)
        assertEquals(Color.RED, email.currentHintTextColor)
        assertTrue(sent("User/accountRecovery", "recover-rules").isEmpty())

        email.setText("nobody@example.com")
        recover.findViewById<Button>(R.id.next).performClick()
        answered()
        assertShown(recover, "No account has this email")

        recover.findViewById<android.view.View>(R.id.back).performClick()
        val back = started(recover, MainActivity::class.java)
        // The flags are masked so that only CLEAR_TASK is checked, whatever other flags are set on
        // the back intent.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, back.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }
}

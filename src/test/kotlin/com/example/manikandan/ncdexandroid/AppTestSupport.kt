package com.example.manikandan.ncdexandroid

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.FirebaseApp
import com.squareup.picasso.PicassoProvider
import org.robolectric.RuntimeEnvironment
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import stubserver.StubServer

/** The device's and the user's part in the tests; the stand-in server answers the app. */
object AppTestSupport {
    const val API = "https://api.example/ncdex/API-MANDI/"

    fun app(): android.app.Application = RuntimeEnvironment.getApplication()

    /**
     * Brings the stand-in up and gives this device its own id, as a new phone would have. Robolectric
     * doesn't start the manifest's content providers, so their start-up work is done here, as the
     * host would: Firebase's default app and Picasso's context.
     */
    fun newDevice(id: String) {
        StubServer.start()
        // a new app process has no snackbar pending; Robolectric keeps this library singleton between tests
        Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
            .apply { isAccessible = true }.set(null, null)
        StubServer.offerStart = "13.00" // "hh.mm" clock times never reach 13.00: no offer unless a test opens one
        StubServer.offerEnd = "23.59"
        StubServer.storeVersion = null
        StubServer.refused.clear()
        StubServer.hiddenCallTypes.clear()
        StubServer.newsUrl = "https://api.example/ncdex/news.json"
        if (FirebaseApp.getApps(app()).isEmpty()) FirebaseApp.initializeApp(app())
        PicassoProvider().apply { attachInfo(app(), null) }
        Settings.Secure.putString(app().contentResolver, Settings.Secure.ANDROID_ID, id)
        // on Wi-Fi: Robolectric's default mobile network would have Mainframe warn of a poor connection first
        val wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        shadowOf(app().getSystemService(ConnectivityManager::class.java)).apply { setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi); setActiveNetworkInfo(wifi) }
    }

    /**
     * Lets a timed snackbar that is up go, on the looper's clock, as a user would wait. One shown while
     * another is up waits in Material's queue, which holds it only weakly: a garbage collection drops it.
     */
    fun waitOutSnackbar() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4))

    /** Posts a form to the stand-in API from outside the app (another device, or the gateway). */
    fun api(call: String, vararg form: Pair<String, String>): JSONObject {
        val connection = URL(API + call).openConnection() as HttpsURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { out ->
            out.write(form.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }.toByteArray())
        }
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    /** A user registered on [device] through the API, optionally paid for [paidDays] from today. */
    fun registeredUser(device: String, name: String, paidDays: Int = 0): JSONObject {
        api("User/register", "name" to name, "phone" to "9876543210", "mail" to "$device@example.com",
            "deviceid" to device, "deviceversion" to "15", "devicename" to "robolectric", "useraddress" to "", "senderid" to "")
        if (paidDays > 0) {
            api("Payment/success", "deviceID" to device, "emailID" to "$device@example.com", "mobileno" to "9876543210",
                "plan_name" to "Monthly", "amount" to "1540", "days" to paidDays.toString(), "status" to "success",
                "date" to java.time.LocalDate.now().toString(), "transaction_id" to "t-$device")
        }
        return api("User/oldUser", "deviceid" to device).getJSONArray("result").getJSONObject(0)
    }

    /** Stores [user] as the app's row 1, as a finished registration leaves it. */
    fun storeUser(user: JSONObject) {
        UserDBHelper(app(), null).addUser(User(user.getString("ID"), user.getString("UserName"),
            user.getString("UserMobileNo"), user.getString("UserEmail"), user.getString("AppExipiredDate")))
    }

    /** Runs the main looper until [done] holds (background requests answer on real threads). */
    fun waitUntil(seconds: Int = 15, what: String = "", done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting $what" }
            Thread.sleep(20)
        }
    }

    /** Waits, moving the main looper's clock on in small steps for snackbars to come in, until [activity] shows [text]. */
    fun assertShown(activity: Activity, text: String) = waitUntil(what = "for \"$text\"") {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        screenText(activity).contains(text)
    }

    /** Every text the activity's window shows now (fields, labels and snackbars). */
    fun screenText(activity: Activity): String = texts(activity.window.decorView).joinToString("\n")

    fun texts(view: View): List<String> = views(view).filterIsInstance<TextView>().map { it.text.toString() }

    /** The views under [view] that aren't gone, itself included (a snackbar is invisible until it slides in). */
    fun views(view: View): List<View> = when {
        view.visibility == View.GONE -> emptyList()
        view is ViewGroup -> listOf(view) + (0 until view.childCount).flatMap { views(view.getChildAt(it)) }
        else -> listOf(view)
    }

    /** The forms the app sent to [call], in order; read under the server's lock, as it adds them. */
    fun requests(call: String) = synchronized(StubServer) { StubServer.requests.filter { it.first == call }.map { it.second } }

    /** The API calls the app made for [device], by name. */
    fun sent(call: String, device: String) = requests(call).filter { (it["deviceid"] ?: it["deviceID"]) == device }

    /** Waits until the newest progress dialog has closed (the request it covered was answered). */
    fun answered() = waitUntil { ShadowDialog.getLatestDialog()?.isShowing != true }

    /** Mainframe started for a user of [device] whose row 1 is stored; waits for its first screen. */
    fun mainframe(device: String, paidDays: Int = 0, intent: Intent? = null): Mainframe {
        newDevice(device)
        storeUser(registeredUser(device, "User $device", paidDays))
        val activity = launch(Mainframe::class.java, intent).get()
        waitUntil { frame(activity) != null }
        return activity
    }

    /** Opens a screen from the bottom bar or the drawer, as the user would, and returns it. */
    fun open(activity: Mainframe, item: Int): androidx.fragment.app.Fragment {
        val bottom = activity.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.nav_view)
        if (bottom.menu.findItem(item) != null) bottom.selectedItemId = item
        else activity.onNavigationItemSelected(activity.findViewById<com.google.android.material.navigation.NavigationView>(R.id.nav_view1).menu.findItem(item))
        shadowOf(Looper.getMainLooper()).idle()
        return frame(activity)!!
    }

    /** Waits for [list] to be filled and returns its rows as the adapter binds them. */
    fun rows(list: androidx.recyclerview.widget.RecyclerView, filled: (Int) -> Boolean = { it > 0 }): List<View> {
        waitUntil { filled(list.adapter?.itemCount ?: 0) }
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>
        return (0 until adapter.itemCount).map { position ->
            adapter.createViewHolder(list, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }.itemView
        }
    }

    fun text(view: View, id: Int): String = view.findViewById<TextView>(id).text.toString()

    fun frame(activity: androidx.fragment.app.FragmentActivity) = activity.supportFragmentManager.findFragmentById(R.id.frames)

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup()

    /** Waits for [activity] to start [target], passing over what else it started, and returns that intent. */
    fun started(activity: Activity, target: Class<*>, seconds: Int = 15): Intent =
        started(activity, seconds) { it.component?.className == target.name }

    /** Waits for [activity] to start an intent with [action]. */
    fun started(activity: Activity, action: String): Intent = started(activity, 15) { it.action == action }

    private fun started(activity: Activity, seconds: Int, wanted: (Intent) -> Boolean): Intent {
        var found: Intent? = null
        waitUntil(seconds) {
            generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull(wanted)?.let { found = it }
            found != null
        }
        return found!!
    }
}

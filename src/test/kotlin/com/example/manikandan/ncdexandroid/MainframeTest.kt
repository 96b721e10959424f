/*
 * Tests Mainframe, the screen a registered user lands on. It checks startup routing by account
 * state, the drawer header, the bottom tabs and drawer items, routing by intent extras, and the
 * offer and store-update prompts. Most tests set up a device and a stored user, often through the
 * mainframe helper with paidDays, then launch and inspect frame(activity), the fragment on show,
 * or the activity started next. Before launch, tests set StubServer's fields (offerStart,
 * offerEnd, storeVersion, refused) to shape the server's replies for that run. idle flushes the
 * main looper so fragment transactions and posted messages finish before the assertions.
 */
package com.example.manikandan.ncdexandroid

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.example.manikandan.ncdexandroid.AppTestSupport.app
import com.example.manikandan.ncdexandroid.AppTestSupport.assertShown
import com.example.manikandan.ncdexandroid.AppTestSupport.frame
import com.example.manikandan.ncdexandroid.AppTestSupport.launch
import com.example.manikandan.ncdexandroid.AppTestSupport.mainframe
import com.example.manikandan.ncdexandroid.AppTestSupport.newDevice
import com.example.manikandan.ncdexandroid.AppTestSupport.registeredUser
import com.example.manikandan.ncdexandroid.AppTestSupport.screenText
import com.example.manikandan.ncdexandroid.AppTestSupport.sent
import com.example.manikandan.ncdexandroid.AppTestSupport.started
import com.example.manikandan.ncdexandroid.AppTestSupport.storeUser
import com.example.manikandan.ncdexandroid.AppTestSupport.waitUntil
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowNetworkInfo
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class MainframeTest {

    /**
     * Runs every task queued on the main looper, including fragment commits and posted snackbars.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Reads column 5, the expiry date, of user row 1. The moveToFirst result is not checked, so a
     * stored row must exist.
     */
    private fun storedExpiry(): String = UserDBHelper(app(), null).getUser(1).run { moveToFirst(); getString(5) }

    @Test
    fun paidAccountFillsTheHeaderAndOpensCalls() {
        val activity = mainframe("start-paid", paidDays = 30)
        // paidDays = 30 puts the expiry 30 days from today, written in ISO form such as 2030-01-31
        // by LocalDate.toString.
        val expiry = LocalDate.now().plusDays(30).toString()
        assertTrue(frame(activity) is MCXCalls)
        assertEquals("User start-paid", activity.findViewById<TextView>(R.id.username).text.toString())
        assertEquals("start-paid@example.com", activity.findViewById<TextView>(R.id.emailid).text.toString())
        assertEquals("9876543210", activity.findViewById<TextView>(R.id.mobileno).text.toString())
        val validity = activity.findViewById<TextView>(R.id.validity)
        // A valid account shows this prefix in the primary colour. The next test shows the red
        // wording used for an expired one.
        assertEquals("Expired on $expiry", validity.text.toString())
        assertEquals(activity.getColor(R.color.colorPrimary), validity.currentTextColor)
        // The expiry from the server is also written to column 5 of the local row.
        assertEquals(expiry, storedExpiry())
    }

    @Test
    fun expiredAccountIsSentToPlansWithTheExpiry() {
        val activity = mainframe("start-expired")
        // Without paidDays the helper's user expired yesterday, so startup opens Plans instead of
        // MCXCalls.
        val expiry = LocalDate.now().minusDays(1).toString()
        assertTrue(frame(activity) is Plans)
        val validity = activity.findViewById<TextView>(R.id.validity)
        assertEquals("Account has expired on $expiry", validity.text.toString())
        assertEquals(activity.getColor(R.color.backgroundred), validity.currentTextColor)
        idle()
        // After idle, the same expiry text also appears as an on-screen message.
        assertShown(activity, "Account has expired on $expiry")
    }

    @Test
    fun accountUnknownToTheServerIsBlankedAndSentToRegistration() {
        newDevice("start-gone")
        // The stored user was never registered with the stub server. Startup finds this out and
        // returns to MainActivity.
        storeUser(org.json.JSONObject().put("ID", "9").put("UserName", "Gone").put("UserMobileNo", "9876543210")
            .put("UserEmail", "gone@example.com").put("AppExipiredDate", "2030-01-01"))
        val activity = launch(Mainframe::class.java).get()
        started(activity, MainActivity::class.java)
        // The row is kept, but its name column is blanked to an empty string.
        assertEquals("", UserDBHelper(app(), null).getUser(1).run { moveToFirst(); getString(1) })
    }

    @Test
    fun noStoredUserGoesToRegistration() {
        newDevice("start-none")
        val activity = launch(Mainframe::class.java).get()
        started(activity, MainActivity::class.java)
        // With no stored user, startup goes to registration without posting User/init.
        assertTrue(sent("User/init", "start-none").isEmpty())
    }

    @Test
    fun noNetworkSaysSoAndSendsNothing() {
        newDevice("start-offline")
        storeUser(registeredUser("start-offline", "Offline"))
        val connectivity = shadowOf(app().getSystemService(ConnectivityManager::class.java))
        // Both mobile and Wi-Fi are marked disconnected before launch, so the connectivity check
        // fails at startup.
        for (type in listOf(ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI)) {
            connectivity.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, NetworkInfo.State.DISCONNECTED))
        }
        val activity = launch(Mainframe::class.java).get()
        idle()
        assertShown(activity, "Network is disconnected")
        assertTrue(sent("User/init", "start-offline").isEmpty())
    }

    @Test
    fun wifiCountsAsAGoodConnection() {
        val activity = mainframe("start-wifi", paidDays = 30) // the test device is on Wi-Fi
        // Gives any delayed connection-quality message 500 ms of simulated time to appear. The
        // "poor" text must still be absent.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        assertFalse(screenText(activity).contains(activity.getString(R.string.poor)))
    }

    @Test
    fun offerInsideItsWindowIsShownOnceAndLeadsToPlans() {
        newDevice("offer")
        storeUser(registeredUser("offer", "Offer User", paidDays = 30))
        StubServer.offerStart = "-1.00" // a window around every "hh.mm" clock time
        StubServer.offerEnd = "24.00"
        val frame = launch(Mainframe::class.java).get()
        // With the clock inside the offer window, startup opens Offer and passes the gif's URL as
        // an extra.
        val intent = started(frame, Offer::class.java)
        assertEquals("https://api.example/ncdex/images/offer.gif", intent.getStringExtra("url"))

        val offer = launch(Offer::class.java, intent).get()
        val gif = offer.findViewById<ImageView>(R.id.offergif)
        // The gif loads asynchronously, so the click waits until a drawable is set.
        waitUntil { gif.drawable != null }
        gif.performClick()
        // Clicking the gif returns to Mainframe with an offer_plan extra and records one offer row
        // locally.
        val back = started(offer, Mainframe::class.java)
        assertEquals("New year offer", back.getStringExtra("offer_plan"))
        assertEquals(1, UserDBHelper(app(), null).getOffersCount())

        // Launching with the returned intent routes to Plans because of the offer_plan extra.
        val plans = launch(Mainframe::class.java, back).get()
        idle()
        assertTrue(frame(plans) is Plans)
    }

    @Test
    fun offerSeenYesterdayIsClearedAndTheUserRouted() {
        newDevice("offer-seen")
        storeUser(registeredUser("offer-seen", "Seen User", paidDays = 30))
        // An offer row dated yesterday is deleted at startup, leaving 0 rows, and routing
        // continues as normal.
        UserDBHelper(app(), null).addOffer(OfferModel(1, "USER HAD SEEN", LocalDate.now().minusDays(1).toString()))
        val activity = launch(Mainframe::class.java).get()
        waitUntil { frame(activity) != null }
        assertTrue(frame(activity) is MCXCalls)
        assertEquals(0, UserDBHelper(app(), null).getOffersCount())
    }

    @Test
    fun startupWithoutAnOfferStillRoutesTheUser() {
        newDevice("offer-none")
        storeUser(registeredUser("offer-none", "No Offer User", paidDays = 30))
        // Makes the stub refuse the offer request. Routing to MCXCalls must still happen without
        // it.
        StubServer.refused += "Plan/offer"
        val activity = launch(Mainframe::class.java).get()
        waitUntil { frame(activity) != null }
        assertTrue(frame(activity) is MCXCalls)
    }

    @Test
    fun bottomTabsOpenTheirScreens() {
        val activity = mainframe("tabs-paid", paidDays = 30)
        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        // Each tab id is paired with the fragment class it must show. The list ends on the
        // performance tab, which the check after the loop relies on.
        for ((tab, screen) in listOf(R.id.navigation_notification to Notifications::class.java, R.id.navigation_levels to Levels::class.java,
                R.id.navigation_news to MCXNews::class.java, R.id.navigation_calls to MCXCalls::class.java,
                R.id.navigation_performance to MonthlyCalls::class.java)) {
            nav.selectedItemId = tab
            idle()
            assertEquals(screen, frame(activity)!!.javaClass)
        }
        // The last tab chosen shows MonthlyCalls with a "url" argument equal to
        // ObjectsURLS().performance.
        assertEquals(ObjectsURLS().performance, frame(activity)!!.requireArguments().getString("url"))
    }

    @Test
    fun expiredAccountTabsOpenPlans() {
        val activity = mainframe("tabs-expired")
        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        for (tab in listOf(R.id.navigation_notification, R.id.navigation_calls, R.id.navigation_levels)) {
            // News is selected first, so each tab under test is picked coming from a different
            // tab.
            nav.selectedItemId = R.id.navigation_news
            idle()
            nav.selectedItemId = tab
            idle()
            // For an expired account, notifications, calls and levels all open Plans instead.
            assertTrue(frame(activity) is Plans)
        }
    }

    @Test
    fun drawerAndMenuChoices() {
        val activity = mainframe("drawer", paidDays = 30)
        val menu = activity.findViewById<NavigationView>(R.id.nav_view1).menu
        for ((item, screen) in listOf(R.id.nav_gallery to MCXYouTube::class.java, R.id.nav_plans to Plans::class.java,
                R.id.nav_tools to Holidays::class.java, R.id.nav_support to Support::class.java,
                R.id.nav_about to AboutUs::class.java, R.id.nav_home to MCXCalls::class.java)) {
            // Calls the selection handler directly with the menu item instead of tapping the
            // drawer.
            activity.onNavigationItemSelected(menu.findItem(item))
            idle()
            assertEquals(screen, frame(activity)!!.javaClass)
        }
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_share))
        // Share opens a chooser that wraps an intent whose EXTRA_TEXT is appURL. The rate item
        // opens appURL with ACTION_VIEW.
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals(activity.appURL, share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_ratme))
        val rate = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals(activity.appURL, rate.dataString)

        // The edit button in the header opens the UserAccount fragment.
        activity.findViewById<ImageView>(R.id.editbutton).performClick()
        idle()
        assertTrue(frame(activity) is UserAccount)

        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        // The drawer is opened without animation. Back must then close the drawer and not finish
        // the activity.
        drawer.openDrawer(GravityCompat.START, false)
        activity.onBackPressed()
        repeat(50) { // the closing slide, frame by frame
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            // computeScroll moves the drawer's settle animation forward one step. Fifty 20 ms
            // steps give it one second of simulated time to close.
            drawer.computeScroll()
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertFalse(activity.isFinishing)
        // The exit action finishes the activity.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_exit))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun extrasRouteTheScreen() {
        val url = "https://web.example/ncdex/news/1"
        // A "url" extra opens OnlinePageViewer, whose root view is a WebView that loads that exact
        // URL.
        val page = mainframe("route", paidDays = 30, intent = Intent(app(), Mainframe::class.java).putExtra("url", url))
        assertTrue(frame(page) is OnlinePageViewer)
        assertEquals(url, shadowOf(frame(page)!!.requireView() as WebView).lastLoadedUrl)
        // before the screens below: Plans leaves its expiry message up, and a message shown then would wait behind it
        val result = launch(Mainframe::class.java, Intent(app(), Mainframe::class.java).putExtra("payment_result", "Payment transaction canceled")).get()
        idle()
        // A payment_result extra is shown to the user as a message.
        assertShown(result, "Payment transaction canceled")

        // The payment extras make Mainframe start PaymentStage, adding the stored user's name,
        // email, mobile number and the device id.
        val pay = launch(Mainframe::class.java, Intent(app(), Mainframe::class.java).putExtra("amount", "1540")
            .putExtra("planname", "Monthly").putExtra("days", "30").putExtra("dollarrate", "75").putExtra("currencytype", "India")).get()
        val stage = started(pay, PaymentStage::class.java)
        assertEquals("User route", stage.getStringExtra("name"))
        assertEquals("route@example.com", stage.getStringExtra("email"))
        assertEquals("9876543210", stage.getStringExtra("mobileno"))
        assertEquals("route", stage.getStringExtra("deviceID"))
        assertEquals("1540", stage.getStringExtra("amount"))

        // The extra's key chooses the screen, and the value here is arbitrary. offer_plan opens
        // Plans and notification opens Notifications.
        for ((extra, screen) in listOf("offer_plan" to Plans::class.java, "notification" to Notifications::class.java)) {
            val routed = launch(Mainframe::class.java, Intent(app(), Mainframe::class.java).putExtra(extra, "x")).get()
            idle()
            assertEquals(screen, frame(routed)!!.javaClass)
        }
    }

    @Test
    fun newerStoreVersionOffersAnUpdate() {
        newDevice("version-new")
        // Set before launch so that the startup store-version check gets this version in its
        // reply.
        StubServer.storeVersion = "2.4.0"
        storeUser(registeredUser("version-new", "Update User", paidDays = 30))
        val activity = launch(Mainframe::class.java).get()
        assertShown(activity, activity.getString(R.string.updateMessage))
        // Finds the update button by its text among all views in the window and clicks it. The
        // click opens appURL with ACTION_VIEW.
        AppTestSupport.views(activity.window.decorView).filterIsInstance<Button>()
            .first { it.text.toString() == activity.getString(R.string.updateText) }.performClick()
        val store = started(activity, Intent.ACTION_VIEW)
        assertEquals(activity.appURL, store.dataString)
    }

    @Test
    fun sameStoreVersionShowsNothing() {
        val activity = mainframe("version-same", paidDays = 30)
        // Waits until the store page has been requested. The sleep lets the reply be handled off
        // the main thread, and idle then shows any resulting message, of which there must be none.
        waitUntil { AppTestSupport.requests("/store/apps/details").isNotEmpty() }
        Thread.sleep(300)
        idle()
        assertFalse(screenText(activity).contains(activity.getString(R.string.updateMessage)))
    }
}

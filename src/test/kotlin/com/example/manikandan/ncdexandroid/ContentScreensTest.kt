/*
 * Each test starts Mainframe for a user registered through StubServer with 30 paid days, opens one
 * content screen from the bottom bar or the drawer, waits for its list to fill and checks the
 * bound rows' text, visibility and colours. Failure paths are driven by StubServer's refused
 * calls, hidden call types or news address, set while the activity runs, and the test then waits
 * for the snackbar text. The forms StubServer recorded are read back to check the date ranges the
 * app asked for. Between two snackbars a test waits the first one out, because a second one queued
 * behind it can be dropped.
 */
package com.example.manikandan.ncdexandroid

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.manikandan.ncdexandroid.AppTestSupport.answered
import com.example.manikandan.ncdexandroid.AppTestSupport.assertShown
import com.example.manikandan.ncdexandroid.AppTestSupport.frame
import com.example.manikandan.ncdexandroid.AppTestSupport.mainframe
import com.example.manikandan.ncdexandroid.AppTestSupport.open
import com.example.manikandan.ncdexandroid.AppTestSupport.requests
import com.example.manikandan.ncdexandroid.AppTestSupport.rows
import com.example.manikandan.ncdexandroid.AppTestSupport.started
import com.example.manikandan.ncdexandroid.AppTestSupport.text
import com.example.manikandan.ncdexandroid.AppTestSupport.waitUntil
import com.google.android.material.tabs.TabLayout
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

/**
 * Each test calls mainframe(), whose newDevice step clears StubServer's refused calls and hidden
 * call types and resets the news address and Material's snackbar manager, so switches set by one
 * test do not carry into the next.
 */
@RunWith(RobolectricTestRunner::class)
class ContentScreensTest {

    /**
     * Runs only the main-looper tasks that are already due; it does not move the clock on, so
     * timed snackbars stay up.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * ISO year-month-day text of the date that many days before today, matching what the rows
     * print.
     */
    private fun daysAgo(days: Long) = LocalDate.now().minusDays(days).toString()
    /**
     * requireView throws if the fragment has no view yet, so the screen must already be showing.
     */
    private fun list(screen: androidx.fragment.app.Fragment, id: Int) = screen.requireView().findViewById<RecyclerView>(id)
    /**
     * False for both INVISIBLE and GONE.
     */
    private fun shown(view: View, id: Int) = view.findViewById<View>(id).visibility == View.VISIBLE

    /** One row view bound to the item at [first], then reused for the item at [then], as scrolling does. */
    private fun reused(list: RecyclerView, first: Int, then: Int): View {
        // The adapter is cast so a ViewHolder from createViewHolder can be passed back to
        // bindViewHolder.
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Both positions are bound into a holder of view type 0, so the second bind must undo any
        // visibility the first one set.
        return adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, first); adapter.bindViewHolder(it, then) }.itemView
    }

    /**
     * The first tab shows 12 calls: row 0 reached a target, row 1 hit its stop loss and row 2 was
     * exited.
     */
    @Test
    fun callsListTheLatestWithTheirFollowUps() {
        val activity = mainframe("calls", paidDays = 30)
        val screen = frame(activity) as MCXCalls
        val calls = rows(list(screen, R.id.calls))
        assertEquals(12, calls.size)
        val target = calls[0]
        assertEquals("BUY GUARSEED 20MAR MAR ABOVE 4520 Target 4560/4600/4650 SL 4470", text(target, R.id.calls))
        // The date field holds the ISO date, a line break, then the same day as dd-MM-yyyy
        // followed by the call's time.
        assertEquals(daysAgo(1) + "\n" + LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("dd-MM-yyyy")) + " 10:15",
            text(target, R.id.date))
        assertEquals("80.0", text(target, R.id.profitloss))
        // A target call shows rows 2 and 3 and keeps row 4 hidden.
        assertTrue(shown(target, R.id.row2) && shown(target, R.id.row3) && !shown(target, R.id.row4))
        val stopLoss = calls[1]
        assertEquals("-60.0", text(stopLoss, R.id.profitloss))
        assertEquals("Stop Loss Hit", text(stopLoss, R.id.stoploss))
        assertTrue(shown(stopLoss, R.id.row6))
        val exit = calls[2]
        assertEquals("Exit at 5045", text(exit, R.id.exit))
        assertTrue(shown(exit, R.id.row5))
        // An exit row bound after a target row must show row 5 and hide the target's rows 2 and 3.
        val targetThenExit = reused(list(screen, R.id.calls), 0, 2)
        assertTrue(shown(targetThenExit, R.id.row5) && !shown(targetThenExit, R.id.row2) && !shown(targetThenExit, R.id.row3))

        screen.requireView().findViewById<TabLayout>(R.id.maintablayout).getTabAt(1)!!.select()
        // Tab 1 lists option calls; waiting for exactly 4 rows keeps the 12 futures rows from
        // counting as filled.
        val options = rows(list(screen, R.id.calls)) { it == 4 }
        assertTrue(text(options[0], R.id.calls).startsWith("BUY CRUDEOIL-20MAR-6500-CE ABOVE 120  by 100 Qty Target 150 SL 100"))
        assertEquals("Target Achieved. Book Profit", text(options[0], R.id.targetachieved))
        assertEquals("-3.0", text(options[1], R.id.profitloss))
        assertEquals("Stop Loss Hit", text(options[1], R.id.stoploss))
        // A stop-loss row bound after a target row must show row 6 and hide row 2.
        val targetThenStopLoss = reused(list(screen, R.id.calls), 0, 1)
        assertTrue(shown(targetThenStopLoss, R.id.row6) && !shown(targetThenStopLoss, R.id.row2))
    }

    @Test
    fun callsWithoutOptionsOrWithARefusalSayWhy() {
        val activity = mainframe("calls-none", paidDays = 30)
        val screen = frame(activity) as MCXCalls
        rows(list(screen, R.id.calls))
        val tabs = screen.requireView().findViewById<TabLayout>(R.id.maintablayout)
        // CE and PE calls are hidden only after the first tab has filled, so the options tab is
        // then answered with no rows.
        StubServer.hiddenCallTypes += listOf("CE", "PE")
        tabs.getTabAt(1)!!.select()
        tabs.getTabAt(0)!!.select()
        answered()
        tabs.getTabAt(1)!!.select()
        idle()
        // With no option calls, the screen shows the nodata string.
        assertShown(activity, activity.getString(R.string.nodata))

        // The nodata snackbar is let go first, so the refusal snackbar is not left waiting in the
        // queue.
        AppTestSupport.waitOutSnackbar()
        // A refused Calls/calls request ends in the service-unavailable text.
        StubServer.refused += "Calls/calls"
        tabs.getTabAt(0)!!.select()
        answered()
        assertShown(activity, "The service is not available now")
    }

    @Test
    fun levelsListEachCommodityAndTheUpdateDate() {
        val activity = mainframe("levels", paidDays = 30)
        val screen = open(activity, R.id.navigation_levels)
        val levels = rows(list(screen, R.id.levels))
        // The first level row holds the commodity name, then the value in tv, then three targets
        // and three supports, in that order.
        assertEquals(listOf("GUARSEED", "4520", "4560", "4600", "4650", "4480", "4440", "4400"),
            listOf(R.id.cname, R.id.tv, R.id.t1, R.id.t2, R.id.t3, R.id.s1, R.id.s2, R.id.s3).map { text(levels[0], it) })
        assertEquals(2, levels.size)
        // The update date comes from the levels answer and is shown with an "Updated on" prefix.
        assertEquals("Updated on 2026-12-16", text(screen.requireView(), R.id.updateddate))
    }

    @Test
    fun newsFeedFillsTheListAndOpensArticles() {
        val activity = mainframe("news", paidDays = 30)
        val screen = open(activity, R.id.navigation_news)
        val news = rows(list(screen, R.id.mcxnews))
        assertEquals("Guar seed firm", text(news[0], R.id.title))
        assertEquals("Guar seed futures rose on export demand.", text(news[0], R.id.description))
        assertEquals("2026-12-16 09:00:00", text(news[0], R.id.pubdate))
        // Tapping a title starts Mainframe with the article link in the "url" extra.
        news[0].findViewById<View>(R.id.title).performClick()
        assertEquals("https://web.example/ncdex/news/1", started(activity, Mainframe::class.java).getStringExtra("url"))
        news[1].findViewById<View>(R.id.share).performClick()
        // Share starts a chooser whose wrapped intent carries the description, a line break and
        // the article link.
        val share = started(activity, Intent.ACTION_CHOOSER)
        assertEquals("Soybean fell as arrivals grew.\nhttps://web.example/ncdex/news/2", share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun newsWithoutAFeedAddressSaysSo() {
        val activity = mainframe("news-empty", paidDays = 30)
        // An empty news address gives the datasDidNotReceived text, while null, set below, gives
        // the resourceEmpty text.
        StubServer.newsUrl = ""
        open(activity, R.id.navigation_news)
        answered()
        assertShown(activity, activity.getString(R.string.datasDidNotReceived))
        AppTestSupport.waitOutSnackbar()
        StubServer.newsUrl = null
        // Going to calls and back makes the news screen ask again, now under the new address.
        open(activity, R.id.navigation_calls)
        open(activity, R.id.navigation_news)
        answered()
        assertShown(activity, activity.getString(R.string.resourceEmpty))

        // a feed that can't be had, then one without items: the spinner goes and the user is told
        for (feed in listOf("https://api.example/ncdex/missing.json", AppTestSupport.API + "Support/about")) {
            AppTestSupport.waitOutSnackbar()
            StubServer.newsUrl = feed
            open(activity, R.id.navigation_calls)
            open(activity, R.id.navigation_news)
            assertShown(activity, "Server busy please try again later!...")
            // After either failure the progress dialog must already be closed.
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        }
    }

    @Test
    fun videosListEachPlaylistAndOpenTheWatchPage() {
        val activity = mainframe("videos", paidDays = 30)
        val screen = open(activity, R.id.nav_gallery)
        val commodity = rows(list(screen, R.id.videolist))
        // The first tab lists three videos, in the order the playlist gives them.
        assertEquals(listOf("Commodity news 1", "Commodity news 2", "Commodity news 3"), commodity.map { text(it, R.id.title) })
        assertEquals("2026-12-11T08:00:00Z", text(commodity[0], R.id.pubdate))
        commodity[0].findViewById<View>(R.id.videocontainer).performClick()
        // Tapping a video starts Mainframe with the watch page built from the video id.
        assertEquals("https://www.youtube.com/watch?v=cn01", started(activity, Mainframe::class.java).getStringExtra("url"))
        screen.requireView().findViewById<TabLayout>(R.id.maintablayout).getTabAt(1)!!.select()
        // Tab 1 is filled once it holds exactly 2 videos.
        val crude = rows(list(screen, R.id.videolist)) { it == 2 }
        assertEquals("Crude oil view 1", text(crude[0], R.id.title))

        // With playlistItems refused, switching tabs shows the busy text and closes the dialog.
        StubServer.refused += "playlistItems"
        screen.requireView().findViewById<TabLayout>(R.id.maintablayout).getTabAt(0)!!.select()
        assertShown(activity, "Server busy please try again later!...")
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun notificationsListDateAndContentOrTheRefusal() {
        val activity = mainframe("notes", paidDays = 30)
        val notes = rows(list(open(activity, R.id.navigation_notification), R.id.notifications))
        // A notification sent today shows today's ISO date.
        assertEquals(daysAgo(0), text(notes[0], R.id.n_date))
        assertEquals("BUY GUARSEED MAR ABOVE 4520 Target 4560/4600/4650 SL 4470", text(notes[0], R.id.content))
        StubServer.refused += "Calls/notification"
        // Leaving and reopening the screen makes it ask again, this time against the refused call.
        open(activity, R.id.navigation_calls)
        open(activity, R.id.navigation_notification)
        answered()
        assertShown(activity, "The service is not available now")
    }

    @Test
    fun holidaysListDayParticularsAndSessions() {
        val activity = mainframe("holidays", paidDays = 30)
        val days = rows(list(open(activity, R.id.nav_tools), R.id.headercontent))
        // The date field holds the day as dd-MM-yyyy, a line break and the weekday name.
        assertEquals("26-01-2026\nMonday", text(days[0], R.id.date))
        assertEquals("Republic Day", text(days[0], R.id.particulars))
        // The ms and es fields give the status of the two sessions.
        assertEquals("Closed", text(days[0], R.id.ms))
        assertEquals("Open", text(days[1], R.id.es))
    }

    @Test
    fun performanceListsTheLastThreeMonthsColouredByFollowUp() {
        val activity = mainframe("perf", paidDays = 30)
        val screen = open(activity, R.id.navigation_performance)
        val futures = rows(list(screen, R.id.totalcalls))
        val slash = DateTimeFormatter.ofPattern("yyyy/MM/dd")
        val asked = requests("Calls/overallcalls").last()
        // The default range runs from three months back to today, sent as yyyy/MM/dd.
        assertEquals(LocalDate.now().minusMonths(3).format(slash), asked["startdate"])
        assertEquals(LocalDate.now().format(slash), asked["enddate"])
        assertEquals(listOf("GUARSEED", "SOYBEAN", "CHANA", "JEERA", "TURMERIC"), futures.map { text(it, R.id.commodity) })
        val status = futures.map { it.findViewById<TextView>(R.id.status) }
        assertEquals("Target at 4560", status[0].text.toString())
        // Each status colour follows the follow-up: target, stop loss, gold1 for an exit, and
        // calls for an open call.
        assertEquals(activity.getColor(R.color.target), status[0].currentTextColor)
        assertEquals("Stop Loss Hit", status[1].text.toString())
        assertEquals(activity.getColor(R.color.stoploss), status[1].currentTextColor)
        assertEquals("Exit at 5045", status[2].text.toString())
        assertEquals(activity.getColor(R.color.gold1), status[2].currentTextColor)
        // An open call bound over an exit row must reset the colour from gold1 to calls.
        val exitThenOpen = reused(list(screen, R.id.totalcalls), 2, 3).findViewById<TextView>(R.id.status)
        assertEquals(activity.getColor(R.color.calls), exitThenOpen.currentTextColor)

        // The year button moves the start date back one year; the options tab then sends its
        // request with that range.
        screen.requireView().findViewById<View>(R.id.year).performClick()
        screen.requireView().findViewById<TabLayout>(R.id.maintablayout).getTabAt(1)!!.select()
        val options = rows(list(screen, R.id.totalcalls)) { it == 4 }
        assertEquals(LocalDate.now().minusYears(1).format(slash), requests("Calls/overallcalls").last()["startdate"])
        val optionStatus = options.map { it.findViewById<TextView>(R.id.status) }
        assertEquals("Target at 150", optionStatus[0].text.toString())
        assertEquals("Stop Loss Hit", optionStatus[1].text.toString())
        assertEquals(activity.getColor(R.color.stoploss), optionStatus[1].currentTextColor)
    }

    @Test
    fun performanceCustomRangeAndItsMessages() {
        val activity = mainframe("perf-custom", paidDays = 30)
        val screen = open(activity, R.id.navigation_performance)
        rows(list(screen, R.id.totalcalls))
        val view = screen.requireView()
        // Custom reveals the date row holding the from and to fields.
        view.findViewById<View>(R.id.custom).performClick()
        assertTrue(shown(view, R.id.daterow))
        for ((field, date) in listOf(R.id.from to LocalDate.of(2020, 1, 1), R.id.to to LocalDate.of(2020, 1, 31))) {
            view.findViewById<View>(field).performClick()
            val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
            // DatePickerDialog counts months from 0, hence monthValue - 1.
            picker.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Picked dates are sent without zero padding, unlike the preset ranges; the wait ends once
        // a request carries the chosen end date.
        waitUntil { requests("Calls/overallcalls").last()["enddate"] == "2020/1/31" }
        assertEquals("2020/1/1", requests("Calls/overallcalls").last()["startdate"])
        // Nothing lies in that range, so the nodata text appears.
        assertShown(activity, activity.getString(R.string.nodata))
        val asked = requests("Calls/overallcalls").size
        view.findViewById<TabLayout>(R.id.maintablayout).getTabAt(1)!!.select()
        // Switching tabs sends exactly one more request, still with the custom end date.
        waitUntil { requests("Calls/overallcalls").size == asked + 1 }
        assertEquals("2020/1/31", requests("Calls/overallcalls").last()["enddate"])

        AppTestSupport.waitOutSnackbar()
        StubServer.refused += "Calls/overallcalls"
        // With Calls/overallcalls refused, picking the six-month range shows the
        // service-unavailable text.
        view.findViewById<View>(R.id.last6months).performClick()
        assertShown(activity, "The service is not available now")
    }

    @Test
    fun supportShowsContactsAndOpensThem() {
        val activity = mainframe("support", paidDays = 30)
        val view = open(activity, R.id.nav_support).requireView()
        answered()
        // The contact fields are filled from the support answer once the progress dialog has
        // closed.
        assertEquals("9876543210", text(view, R.id.mobileno))
        assertEquals("support@example.com", text(view, R.id.emailid))
        assertEquals("https://web.example/ncdex/page", text(view, R.id.facebookid))
        view.findViewById<View>(R.id.whatsapp).performClick()
        val chat = started(activity, Intent.ACTION_CHOOSER).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // WhatsApp is reached through a chooser wrapping an smsto intent aimed at the com.whatsapp
        // package.
        assertEquals("com.whatsapp", chat.component!!.packageName)
        assertEquals("smsto", chat.data!!.scheme)
        view.findViewById<View>(R.id.facebook).performClick()
        // The page link opens inside Mainframe through the "url" extra rather than in an outside
        // browser.
        assertEquals("https://web.example/ncdex/page", started(activity, Mainframe::class.java).getStringExtra("url"))
        view.findViewById<View>(R.id.gmail).performClick()
        val mail = started(activity, Intent.ACTION_SENDTO)
        assertEquals("mailto", mail.data!!.scheme)
        // Mail goes out as ACTION_SENDTO with a mailto address as the data.
        assertEquals("support@example.com", mail.data!!.schemeSpecificPart)
    }

    @Test
    fun aboutUsShowsTheCompanyTextOrTheRefusal() {
        val activity = mainframe("about", paidDays = 30)
        val view = open(activity, R.id.nav_about).requireView()
        // The text is filled after the request returns, so the test waits for it to be non-empty.
        waitUntil { text(view, R.id.aboutus).isNotEmpty() }
        assertEquals("Example Research gives research calls on agricultural commodities.", text(view, R.id.aboutus))
        // Reopening About with Support/about refused replaces the text with the
        // service-unavailable snackbar.
        StubServer.refused += "Support/about"
        open(activity, R.id.nav_about)
        answered()
        assertShown(activity, "The service is not available now")
    }
}

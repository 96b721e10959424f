/*
 * Exercises, under Robolectric, how the app handles push messages from Firebase Cloud Messaging
 * and OneSignal, plus two library-backed helpers: the chart value formatter and the image
 * singleton. The Firebase tests drive the messaging service directly and read what it posted from
 * Robolectric's shadow NotificationManager. The token test waits on the requests recorded for
 * "User/updateFirebaseId", because the upload finishes off the test thread. The OneSignal tests
 * pass payloads in through the stub SDK's arrival and opening hooks.
 */
package com.example.manikandan.ncdexandroid

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.example.manikandan.ncdexandroid.AppTestSupport.answered
import com.example.manikandan.ncdexandroid.AppTestSupport.app
import com.example.manikandan.ncdexandroid.AppTestSupport.launch
import com.example.manikandan.ncdexandroid.AppTestSupport.newDevice
import com.example.manikandan.ncdexandroid.AppTestSupport.registeredUser
import com.example.manikandan.ncdexandroid.AppTestSupport.sent
import com.example.manikandan.ncdexandroid.AppTestSupport.waitUntil
import com.github.mikephil.charting.components.AxisBase
import com.google.firebase.messaging.RemoteMessage
import com.onesignal.OSMutableNotification
import com.onesignal.OSNotificationAction
import com.onesignal.OneSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PushAndLibraryTest {

    /**
     * Robolectric's shadow keeps every notification posted in the current test, so an empty list
     * means nothing was shown.
     */
    private fun notifications() = shadowOf(app().getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * RemoteMessage wraps the Bundle as is, so each pair becomes a raw FCM key the service will
     * read.
     */
    private fun message(vararg entries: Pair<String, String>) = RemoteMessage(Bundle().apply { entries.forEach { putString(it.first, it.second) } })

    @Test
    fun pushMessageWithANotificationIsPosted() {
        val service = Robolectric.setupService(MyAppFirebaseMessagingService::class.java)
        service.onMessageReceived(message("from" to "sender", "k" to "v"))
        // This message has no "gcm.n.e", so RemoteMessage.getNotification() is null and nothing
        // may be posted.
        assertTrue(notifications().isEmpty())

        // "gcm.n.e" set to "1" makes this a notification message, and "gcm.n.body" becomes its
        // body text.
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.body" to "GUARSEED target 2 achieved"))
        val posted = notifications().single()
        assertEquals(app().getString(R.string.default_notification_channel_id), posted.channelId)
        assertEquals(app().getString(R.string.fcm_message), posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("GUARSEED target 2 achieved", posted.extras.getString(Notification.EXTRA_TEXT))
        // The mask keeps only the auto-cancel bit, so the check holds whatever other flags are
        // set.
        assertEquals(Notification.FLAG_AUTO_CANCEL, posted.flags and Notification.FLAG_AUTO_CANCEL)
        // The content intent is a PendingIntent; its shadow exposes the saved Intent, whose target
        // must be MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun newTokenIsStoredAndSentWithTheDeviceId() {
        newDevice("token")
        registeredUser("token", "Token User")
        launch(MainActivity::class.java)
        val service = Robolectric.setupService(MyAppFirebaseMessagingService::class.java)
        service.onNewToken("token-24")
        assertEquals("token-24", ObjectsURLS.firebaseID)
        // The upload happens asynchronously, so the test polls until the request shows up before
        // reading it.
        waitUntil { sent("User/updateFirebaseId", "token").isNotEmpty() }
        // The new token must travel in the "senderid" form field.
        assertEquals("token-24", sent("User/updateFirebaseId", "token").single()["senderid"])
        waitUntil { ShadowToast.showedToast("Sender id updated") }
    }

    @Test
    fun openedOneSignalNotificationRelaunchesMainframe() {
        // Robolectric creates the application before each test, so the app's OneSignal setup has
        // already run.
        assertEquals("YOUR_ONESIGNAL_APP_ID", OneSignal.appId)
        OneSignal.notificationOpened("{\"alert\":\"New call\",\"customkey\":\"calls\"}", OSNotificationAction.ActionType.Opened, null)
        val intent = shadowOf(app()).nextStartedActivity
        assertEquals(Mainframe::class.java.name, intent.component!!.className)
        // Both task flags are masked out together, so both must be present and any other flags are
        // ignored.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
            intent.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    @Test
    fun arrivingOneSignalNotificationIsTintedAndHandedBack() {
        // The cast only succeeds if the manifest-named extension completed the event with a
        // mutable copy.
        val shown = OneSignal.notificationReceived("{\"alert\":\"New call\",\"title\":\"Calls\"}") as OSMutableNotification
        // Running the extender on a fresh builder checks its effect apart from how the stub
        // displays the notification.
        val tinted = shown.extender!!.extend(NotificationCompat.Builder(app(), "x")).build()
        assertEquals(app().getColor(R.color.colorPrimary), tinted.color)
        assertEquals(app().getColor(R.color.colorPrimary), notifications().single().color)
    }

    @Test
    fun libraryCalls() {
        // 1234.56 is grouped and rounded to one decimal, giving "1,234.6", with " $" after the
        // number.
        assertEquals("1,234.6 $", ChartAxisValueFormatter().getFormattedValue(1234.56f, object : AxisBase() {}))
        val images = ImageRetrieve.getInstance(app())!!
        assertSame(images, ImageRetrieve.getInstance(app()))
        assertSame(images.requestQueue, images.requestQueue)
        assertNotNull(images.imageLoader)
    }
}

// Stand-in for OneSignal's Android SDK (a push service; not served here). It keeps what the app
// sets, and the caller that plays OneSignal's server (a test) reports arrivals and openings.
package com.onesignal

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import org.json.JSONObject

object OneSignal {
    private var appContext: Context? = null
    var appId: String? = null
        private set
    private var notificationOpenedHandler: OSNotificationOpenedHandler? = null

    fun interface OSNotificationOpenedHandler {
        fun notificationOpened(result: OSNotificationOpenedResult)
    }

    fun interface OSRemoteNotificationReceivedHandler {
        fun remoteNotificationReceived(context: Context, notificationReceivedEvent: OSNotificationReceivedEvent)
    }

    @JvmStatic
    fun initWithContext(context: Context) {
        appContext = context.applicationContext
    }

    @JvmStatic
    fun setAppId(newAppId: String) {
        appId = newAppId
    }

    @JvmStatic
    fun setNotificationOpenedHandler(handler: OSNotificationOpenedHandler?) {
        notificationOpenedHandler = handler
    }

    /** The user opened a notification: the app's opened handler gets it. */
    @JvmStatic
    fun notificationOpened(rawPayload: String, actionType: OSNotificationAction.ActionType, actionId: String?) {
        // Only the handler runs here; the real SDK also opens the app's launcher activity unless
        // the manifest disables that.
        notificationOpenedHandler?.notificationOpened(
            OSNotificationOpenedResult(OSNotification(rawPayload), OSNotificationAction(actionType, actionId)))
    }

    /**
     * A notification arrived: the class named under com.onesignal.NotificationServiceExtension in the
     * manifest gets the event, and what it completes with is shown. Returns the shown notification.
     */
    @JvmStatic
    fun notificationReceived(rawPayload: String): OSNotification? {
        val context = appContext ?: return null
        val event = OSNotificationReceivedEvent(OSNotification(rawPayload))
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        val extension = info.metaData?.getString("com.onesignal.NotificationServiceExtension")
        if (extension != null) {
            val handler = Class.forName(extension).getDeclaredConstructor().newInstance() as OSRemoteNotificationReceivedHandler
            handler.remoteNotificationReceived(context, event)
        } else {
            event.complete(event.notification)
        }
        // A handler that never calls complete leaves nothing shown here, whereas the real SDK
        // shows the original notification once its completion timeout passes.
        event.completed?.let { display(context, it) }
        return event.completed
    }

    private fun display(context: Context, notification: OSNotification) {
        val payload = JSONObject(notification.rawPayload)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel("onesignal", "OneSignal", NotificationManager.IMPORTANCE_DEFAULT))
        }
        var builder = NotificationCompat.Builder(context, "onesignal")
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(payload.optString("title"))
            .setContentText(payload.optString("alert"))
        (notification as? OSMutableNotification)?.extender?.let { builder = it.extend(builder) }
        manager.notify(payload.optString("i", notification.rawPayload).hashCode(), builder.build())
    }
}

open class OSNotification(val rawPayload: String) {
    fun mutableCopy(): OSMutableNotification = OSMutableNotification(rawPayload)
}

class OSMutableNotification(rawPayload: String) : OSNotification(rawPayload) {
    var extender: NotificationCompat.Extender? = null
        private set

    fun setExtender(extender: NotificationCompat.Extender?) {
        this.extender = extender
    }
}

class OSNotificationReceivedEvent(val notification: OSNotification) {
    var completed: OSNotification? = null
        private set

    fun complete(notification: OSNotification?) {
        completed = notification
    }
}

class OSNotificationAction(val type: ActionType, val actionId: String?) {
    enum class ActionType { Opened, ActionTaken }
}

class OSNotificationOpenedResult(val notification: OSNotification, val action: OSNotificationAction)

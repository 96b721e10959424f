/*
 * Handles OneSignal notifications as they arrive by changing a mutable copy so the builder tints
 * it with the app's primary colour, then hands that copy back to display.
 */
package com.example.manikandan.ncdexandroid

import android.content.Context
import androidx.core.app.NotificationCompat
import com.onesignal.OSNotificationReceivedEvent
import com.onesignal.OneSignal

class NotificationExtender : OneSignal.OSRemoteNotificationReceivedHandler {

    override fun remoteNotificationReceived(context: Context, notificationReceivedEvent: OSNotificationReceivedEvent) {
        val notification = notificationReceivedEvent.notification


        val mutableNotification = notification.mutableCopy()
        mutableNotification.setExtender { builder ->

            // Tint the notification with the app's primary color
            builder.setColor(context.resources.getColor(R.color.colorPrimary))

            builder
        }

        // Completing the event with the copy makes OneSignal show the tinted version.
        notificationReceivedEvent.complete(mutableNotification)
    }
}

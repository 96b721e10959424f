/*
 * Sets up OneSignal push messaging when the app process starts. It registers a handler that runs
 * when the user opens a notification: it logs the result, parses the raw payload as JSON and logs
 * its alert and optional customkey. It also logs the button id when an action button was pressed,
 * then starts Mainframe as a fresh task.
 */
package com.example.manikandan.ncdexandroid

import android.app.Application
import android.content.Intent
import android.util.Log

import com.onesignal.OSNotificationAction
import com.onesignal.OneSignal

import org.json.JSONObject

class notificationclass :Application() {
    private val ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID"
    override fun onCreate() {
        super.onCreate()

        OneSignal.initWithContext(this)
        // The app id is set after initWithContext has given the SDK its context.
        OneSignal.setAppId(ONESIGNAL_APP_ID)
        val notificationOpenedHandler = OneSignal.OSNotificationOpenedHandler { result ->
            val customKey: String?
            val type = result?.action!!.type
            Log.e("Notification Result", result.toString())
            val rawPayload = result?.notification?.rawPayload
            // getString on the next line throws if the payload has no "alert" key.
            val payload : JSONObject = JSONObject(rawPayload)
            Log.i("OSNotificationPayload", "result.notification.payload.toJSONObject().toString(): "+payload.getString("alert").toString());

                    // Passing null as the fallback gives null when customkey is absent, so the log
                    // below is skipped.
                    customKey=payload.optString("customkey",null)
            if (customKey != null)
                Log.i("OneSignalExample", "customkey set with value: $customKey")

            if (type == OSNotificationAction.ActionType.ActionTaken && result !=null) {
                val actionID = result.action!!.actionId

                Log.i("OneSignalExample", "Button pressed with id: $actionID")
            }
            val activityIntent: Intent

             activityIntent = Intent(
                applicationContext,
                Mainframe::class.java
            )
            // NEW_TASK is required when starting from the Application context. CLEAR_TASK removes
            // the existing activities so that Mainframe is the only one left.
            activityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(activityIntent)

        }

        OneSignal.setNotificationOpenedHandler(notificationOpenedHandler)

    }
}

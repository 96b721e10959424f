/*
 * Handles Firebase Cloud Messaging events for the app: incoming messages and token refreshes. A
 * message with a notification payload becomes a system notification that opens MainActivity, while
 * a data payload is only logged. A new token is stored in ObjectsURLS.firebaseID. If a device id
 * is known, the token and device id are posted as form fields through UpdateFirebaseSenderID,
 * whose onPostExecute reads the JSON reply using the keys held in objects. The objects and url
 * fields are two ObjectsURLS instances created in init, one for reply keys and one for URLs.
 */
package com.example.manikandan.ncdexandroid

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.net.URLEncoder

import org.json.JSONException
import org.json.JSONObject

class MyAppFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.from)

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)

        }

        // Check if message contains a notification payload.
        if (remoteMessage.notification != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.notification!!.body)
            // CLEAR_TOP means an existing MainActivity is brought forward with the activities
            // above it closed, rather than another instance being stacked. FLAG_ONE_SHOT lets the
            // pending intent fire only once.
            val intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            val pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT)

            // The same id is passed to the builder and to the channel below; on Oreo and later a
            // notification is not shown if its channel id has no created channel.
            val channelId = getString(R.string.default_notification_channel_id)
            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val notificationBuilder = NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.textbackground)
                    .setContentTitle(getString(R.string.fcm_message))
                    .setContentText(remoteMessage.notification!!.body)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent)

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists does not add a second one, so doing
                // it for every message leaves a single channel.
                val channel = NotificationChannel(channelId,
                        "Channel human readable title",
                        NotificationManager.IMPORTANCE_DEFAULT)
                notificationManager.createNotificationChannel(channel)
            }

            // The fixed id 0 means each new notification replaces the one before it rather than
            // stacking.
            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
        }
    }

    /**
     * Called when the FCM token is updated.
     */
    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token received")
        // The token is stored before the send is attempted, so it is kept even when the device id
        // is still empty and nothing is sent.
        ObjectsURLS.firebaseID=token

        // Send the token to the app server.
        sendRegistrationToServer(token)
    }

    private fun handleNow() {
        Log.d(TAG, "Short lived task is done.")
    }

    /**
     * Sends the token together with the device id to the app server.
     *
     * @param token The new token.
     */
    private fun sendRegistrationToServer(token: String?) {
        Log.d(TAG, "sendRegistrationTokenToServer()")
        // Nothing is sent while the device id is empty; the log line then masks the token as
        // "***".
        if (ObjectsURLS.deviceID != "" && token != null) {
            val updateSenderID = UpdateFirebaseSenderID()
            // Each key and value is URL-encoded as UTF-8 and the pairs are joined with "&"; for
            // example, a device id "a b" becomes "deviceid=a+b".
            val params = URLEncoder.encode("deviceid", "UTF-8") + "=" + URLEncoder.encode(ObjectsURLS.deviceID, "UTF-8") + "&" + URLEncoder.encode("senderid", "UTF-8") + "=" + URLEncoder.encode(token, "UTF-8")
            // Three strings are passed in this order: the target URL, the form body, and url.post.
            updateSenderID.execute(url.updateFirebaseId, params, url.post)
        } else
            Log.d(TAG, "sendRegistrationTokenToServer(" + (if (token == null) "null" else "***") + ")deviceId(" + ObjectsURLS.deviceID + ")")
    }

    private fun sendNotification(messageBody: String) {

    }


    /**
     * The background and text colours are applied only when the toast has a view; without one, a
     * plain toast is shown.
     */
    fun toastMessage(message: String) {
        val toast = Toast.makeText(applicationContext, message, Toast.LENGTH_LONG)
        val view = toast.view
        if (view != null) {
            view.setBackgroundColor(resources.getColor(R.color.colorAccent))
        }
        val text = view?.findViewById<TextView>(android.R.id.message)
        text?.setTextColor(resources.getColor(R.color.white))
        toast.show()
    }

    /**
     * An inner class, so onPostExecute can reach toastMessage and objects on the enclosing
     * service.
     */
    inner class UpdateFirebaseSenderID : AsyncTask.AsyncTaskClass() {
        private var result=""
        protected override fun onPreExecute() {
           Log.e("Firebase_SenderID","Start to sharing")
        }
        /**
         * A reply is parsed only if its text contains the code key. If the code equals success and
         * a message is present, the message is toasted and logged; if it equals fail and a message
         * is present, the message is only logged; any other case logs a fixed line, and a JSON
         * parse error prints its stack trace.
         */
        override fun onPostExecute(result: String?) {
            Log.e("Firebase_SenderID","Result was came")
            if (result != null) {
                try {
                    if (result.contains(objects.code)) {
                        val jsonObject = JSONObject(result)
                        if (jsonObject.getString(objects.code).equals(objects.success)) {
                            if (jsonObject.has(objects.message)) {
                                toastMessage(jsonObject.getString(objects.message))
                                Log.e("Message",jsonObject.getString(objects.message))
                            }
                        } else if (jsonObject.getString(objects.code).equals(objects.fail) && jsonObject.has(objects.message)) {
                            Log.e("Message",jsonObject.getString(objects.message))
                        } else {
                            Log.e("Message","result is null")
                        }
                    }
                } catch (e1: JSONException) {
                    e1.printStackTrace()
                }
            }
        }

    }

    val objects: ObjectsURLS
    val url: ObjectsURLS

    init {
        this.objects =ObjectsURLS()
        this.url =ObjectsURLS()
    }
    companion object {

        const val TAG = "MyFirebaseMsgService"
    }
}

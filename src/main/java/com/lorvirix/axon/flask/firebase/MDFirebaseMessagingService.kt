/*
 * Receives Firebase Cloud Messaging pushes and either shows them as a system notification or hands
 * their data to the televisit processor, and it passes refreshed registration tokens to the axon's
 * cortex. onMessageReceived picks one route per message: a notification payload is shown as is; a
 * data message with "message" and no "type" is shown under a fixed title; anything else goes to
 * handleMessageWithData. Both collaborators are injected lazily by Koin. Every notification shown
 * here uses the same ID, so a newer one replaces the older one in the tray.
 */
package com.lorvirix.axon.flask.firebase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lorvirix.axon.MdAxon
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.televisit.TelevisitMessageProcessor
import com.lorvirix.axon.flask.ui.nav.NavActivity
import org.koin.android.ext.android.inject

class MDFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        const val TAG: String = "FbMessagingService"
    }

    /**
     * Resolved by Koin on first access, which is the debug logging in onMessageReceived or the
     * token call in onNewToken.
     */
    private val axon: MdAxon by inject()
    private val televisitMessageProcessor: TelevisitMessageProcessor by inject()

    // region NOTIFICATION SETUP
    private val NOTIFICATION_CHANNEL_ID = "lorvirix_channel_id"
    /**
     * Shared by every notification posted here; notifying again with the same ID updates the
     * existing notification instead of adding a second one.
     */
    private val NOTIFICATION_ID = 100100

    // A data message carries a displayable notification when it has a "message" but no "type"
    private fun containsNotificationWithinData(message: RemoteMessage): Boolean =
        message.data.containsKey("message") && message.data["type"].isNullOrBlank()

    /**
     * Handles data messages that fit neither notification case; when the data is not compatible or
     * televisit is disabled, the message is dropped with no notification.
     */
    private fun handleMessageWithData(data: Map<String, String>) {
        val isTelevisitRelated = televisitMessageProcessor.isCompatibleMessage(data)

        if (televisitMessageProcessor.isTelevisitEnabled() && isTelevisitRelated)
            televisitMessageProcessor.processData(data)
    }

    private fun showNotification(
        title: String,
        body: String
    ) {

        // guarantee there will be an open activity on relaunch
        val resultIntent = Intent(this, NavActivity::class.java)
        // Building the back stack from NavActivity's declared parents gives a tap a normal back
        // path; request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent.
        val resultPendingIntent: PendingIntent? = TaskStackBuilder.create(this).run {
            addNextIntentWithParentStack(resultIntent)
            getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from API 26. Creating a channel whose ID already exists, as happens
        // on each call, does not reset an importance the user has changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "Example Health Notifications",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                this.description = "General Purpose Notifications"
            }

            notificationManager.createNotificationChannel(channel)
        }

        val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Below API 26 the channel ID is ignored and setPriority and setSound take effect; from 26
        // on, the channel's importance controls them.
        val notificationBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_lorvirix_notification)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_lorvirix_notification))
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(alarmSound)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(resultPendingIntent)


        // notificationId is a unique int for each notification that you must define
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build())
    }


    // endregion

    // region Implementation Details --> FirebaseMessagingService
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        Log.d(TAG, "*** MESSAGE ID: " + message.messageId)
        Log.d(TAG, "*** PRIORIY: " + message.priority)
        Log.d(TAG, "*** ORIGINAL PRIORIY: " + message.originalPriority)
        Log.d(TAG, "*** DATA: " + message.data)
        Log.d(TAG, "*** NOTIFICATION: " + message.notification)
        Log.d(TAG, "*** AXON: $axon")
        Log.d(TAG, "*** TELEVISIT-MESSAGE-PROCESSOR: $televisitMessageProcessor")

        // The notification payload is checked first, so a message carrying both a notification and
        // data never reaches the televisit processor; a missing title or body is shown as an empty
        // string.
        if (message.notification != null)
            showNotification(message.notification?.title ?: "", message.notification?.body ?: "")
        else if (containsNotificationWithinData(message)) {
            val body = message.data["message"] ?: ""
            showNotification("Example Pharma Study Patient", body);
        } else
            handleMessageWithData(message.data)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Stores each new FCM registration token through the cortex.
        axon.cortex.setFcmRegid(token)
    }

    // endregion
}

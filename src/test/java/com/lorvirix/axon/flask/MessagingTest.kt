/*
 * Feeds RemoteMessage objects to an MDFirebaseMessagingService created by Robolectric and checks
 * what the app does with each one. Notification payloads and plain message data become a posted
 * system notification, and televisit data is handed on in the list that broadcasts() returns. A
 * new token reaches the account on the server. Results are read back through the shadow
 * NotificationManager, that list, or CortexService.
 */
package com.lorvirix.axon.flask

import android.app.Notification
import android.app.NotificationManager
import androidx.core.os.bundleOf
import com.google.firebase.messaging.RemoteMessage
import com.lorvirix.axon.flask.environmentpicker.network.CortexService
import com.lorvirix.axon.flask.firebase.MDFirebaseMessagingService
import com.lorvirix.axon.flask.ui.nav.NavActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.core.get
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MessagingTest : AppTest() {

    /**
     * Lazy, so the service is created at its first use, after any useServer call that the test
     * makes beforehand.
     */
    private val service by lazy { Robolectric.buildService(MDFirebaseMessagingService::class.java).create().get() }

    /**
     * single() fails unless exactly one notification is posted, so the later checks also show that
     * each new message replaces the earlier notification instead of adding one.
     */
    private fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()

    @Test
    fun showsNotificationsAndHandsTelevisitDataOn() {
        val broadcasts = broadcasts()
        // Keys with the gcm.n. prefix are how RemoteMessage carries a notification payload; the
        // title and body shown come from them.
        service.onMessageReceived(RemoteMessage(bundleOf("gcm.n.e" to "1", "gcm.n.title" to "Reminder", "gcm.n.body" to "Open your diary")))
        assertEquals("Reminder", notification().extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Open your diary", notification().extras.getString(Notification.EXTRA_TEXT))
        val target = shadowOf(notification().contentIntent).savedIntents.last()
        assertEquals(NavActivity::class.java.name, target.component?.className)

        // A data-only message with a message key still posts a notification, under the app's
        // default title.
        service.onMessageReceived(RemoteMessage(bundleOf("message" to "Your visit is tomorrow")))
        assertEquals("Example Pharma Study Patient", notification().extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Your visit is tomorrow", notification().extras.getString(Notification.EXTRA_TEXT))

        // Only the televisit_call data is broadcast, with all its keys. The survey_reminder
        // neither broadcasts nor replaces the last notification, as the final check shows.
        service.onMessageReceived(RemoteMessage(bundleOf("type" to "televisit_call", "room" to "42")))
        service.onMessageReceived(RemoteMessage(bundleOf("type" to "survey_reminder", "message" to "x")))
        assertEquals(listOf(mapOf("type" to "televisit_call", "room" to "42")), broadcasts)
        assertEquals("Your visit is tomorrow", notification().extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun dropsTelevisitDataWhileTelevisitIsOff() {
        useServer("unknown-environment", "key")
        val broadcasts = broadcasts()
        service.onMessageReceived(RemoteMessage(bundleOf("type" to "televisit_call")))
        assertEquals(listOf<Any>(), broadcasts)
    }

    @Test
    fun sendsANewTokenToTheServer() {
        service.onNewToken("token-1")
        // Reads the account back from the server to show that onNewToken stored the token in its
        // fcmRegid field.
        assertEquals("token-1", get<CortexService>().currentUser().execute().body()?.fcmRegid)
    }
}

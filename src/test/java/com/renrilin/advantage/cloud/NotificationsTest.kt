/*
 * Tests NotificationService in two ways. The first posts the same replaceable garage alert twice
 * and expects the shadow NotificationManager to hold one notification, carrying the later text, on
 * the garage channel. The second runs online as a tablet and gives MasterData's system two phone
 * tokens, this device's real one and "expired-token". It then expects the service's invalid-token
 * stream to report only the unusable one. The stream is subscribed to before sendToTokens, so its
 * emission cannot be missed.
 */
package com.renrilin.advantage.cloud

import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.renrilin.advantage.cloud.CloudSupport.app
import com.renrilin.advantage.cloud.CloudSupport.startOnline
import com.renrilin.advantage.cloud.CloudSupport.waitFor
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.notification.Notification
import com.renrilin.advantage.notification.NotificationService
import com.renrilin.advantage.notification.NotificationType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue

/** Notifications: posted on this device, and sent by the tablet to the household's phones. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    /**
     * replace = true is what makes the second post take the first one's place. copy() keeps the
     * type and id and changes only the message.
     */
    private val garage = Notification(NotificationType.GARAGE_DOOR, "g1", "Garage Door Alert!", "Garage was open at 3:07 PM", replace = true)

    @Test
    fun aNotificationIsPostedOnItsChannelAndReplacesItsRecentTwin() {
        val service = GlobalContext.get().get<NotificationService>()
        service.postNotification(garage)
        service.postNotification(garage.copy(message = "Garage was open at 3:08 PM"))
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val posted = shadowOf(manager).allNotifications
        // One notification, not two: the second post, with the same type and id, replaced the
        // first.
        assertEquals(1, posted.size)
        assertEquals("Garage was open at 3:08 PM", posted[0].extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString())
        assertEquals(app.getString(com.renrilin.advantage.ezone.R.string.notification_channel_firebase_cloud_messaging_garage_id),
            posted[0].channelId)
    }

    @Test
    fun theTabletSendsToThePhonesTokensAndLearnsWhichAreGone() {
        startOnline(tablet = true)
        // This device's own messaging token, so the first entry is a token the send can reach.
        val thisPhone = FirebaseMessaging.getInstance().token.result
        GlobalContext.get().get<MasterData>().system.apply {
            rid = "T" + "0".repeat(27)
            deviceIdsV2 = hashMapOf("phone-1" to thisPhone, "phone-2" to "expired-token")
            // Both phones are on "V3", so any difference in outcome comes from the tokens alone.
            deviceNotificationVersion = hashMapOf("phone-1" to "V3", "phone-2" to "V3")
        }
        val service = GlobalContext.get().get<NotificationService>()
        // Collects emissions from whatever thread the service reports on. poll() returns null
        // while the queue is empty, so waitFor keeps retrying.
        val invalid = LinkedBlockingQueue<List<String>>()
        // Subscribing before sendToTokens ensures the invalid-token list is not emitted before
        // anyone listens.
        service.getInvalidTokens().subscribe { invalid.add(it) }
        service.sendToTokens(garage)
        assertEquals(listOf("expired-token"), waitFor { invalid.poll() })
    }
}

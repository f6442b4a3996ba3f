/*
 * Sends in-app broadcasts through LocalBroadcastManager and permission-protected system broadcasts
 * that carry CAN messages. The three update methods all reach sendAction, which wraps an action
 * string in an Intent and passes it to broadcastIntent. With a null context, every send does
 * nothing, because both the manager and the context calls are null-safe.
 */
package com.renrilin.advantage.di

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renrilin.advantage.DeviceSync
import timber.log.Timber

class LocalBroadcaster(
    private val context: Context?,
) {

    private val broadcastManager = context?.let { LocalBroadcastManager.getInstance(it) }

    fun sendSystemDataUpdate() {
        sendAction("com.renrilin.advantage.systemDataUpdate")
    }

    /** The names other callers use for sendSystemDataUpdate. */
    fun sendUpdate() = sendSystemDataUpdate()

    fun notifyChanged() = sendSystemDataUpdate()

    fun sendCanMessage(canMessage: String) {
        val sendBroadcast = Intent("com.renrilin.advantage.CAN_TO_CB")
        sendBroadcast.putExtra("com.renrilin.advantage.CAN_TO_CB", canMessage)

        // The receiver permission is chosen by DeviceSync.isAnywair(), so only apps holding the
        // matching permission receive the message.
        if (DeviceSync.isAnywair()) {
            context?.sendBroadcast(
                sendBroadcast,
                "com.renrilin.android.secure_comms_fujitsu"
            )
        } else {
            context?.sendBroadcast(sendBroadcast, "com.renrilin.android.secure_comms")
        }
    }

    fun broadcastIntent(intent: Intent): Unit {
        Timber.d("sendBroadcast called $intent")

        broadcastManager?.sendBroadcast(intent)
    }


    fun sendAction(message: String) {
        broadcastIntent(Intent(message))

    }

}

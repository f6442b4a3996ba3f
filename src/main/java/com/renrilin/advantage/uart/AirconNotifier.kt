package com.renrilin.advantage.uart

import android.content.Context
import com.renrilin.advantage.di.LocalBroadcaster
import org.koin.java.KoinJavaComponent
import timber.log.Timber

/**
 * The CAN link to the control board through the AA service. Frames go out as CAN_TO_CB
 * broadcasts, one frame or several joined by single spaces; the raw CAN the service brings back
 * is split into frames and decoded by HandlerAircon.
 */
class AirconNotifier private constructor() {

    /** Decodes each frame of [message]; frames no handler takes are logged. */
    fun handleRawCan(context: Context, message: String) {
        val handler = HandlerAircon.getInstance()
        for (frame in message.trim().split(' ')) {
            if (frame.isEmpty()) continue
            if (!handler.handleCanMessage(frame)) {
                Timber.d("CAN message not handled: $frame")
            }
        }
    }

    fun send(context: Context, message: String) {
        if (message.isEmpty()) {
            Timber.d("Empty CAN message not sent")
            return
        }
        KoinJavaComponent.get<LocalBroadcaster>(LocalBroadcaster::class.java).sendCanMessage(message)
    }

    fun sendMessage(context: Context, message: String) = send(context, message)

    fun sendCanMessage(context: Context, message: String) = send(context, message)

    fun sendNotification(context: Context, message: String) = send(context, message)

    /** Sends frames joined by single spaces in one broadcast. */
    fun sendCanMessages(context: Context, messages: String) = send(context, messages)

    companion object {
        private val notifier = AirconNotifier()

        @JvmStatic
        fun getInstance(): AirconNotifier = notifier

        @get:JvmName("instance")
        val instance: AirconNotifier
            get() = notifier
    }
}

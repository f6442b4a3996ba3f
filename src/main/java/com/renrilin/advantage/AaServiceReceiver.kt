/*
 * Handles broadcasts from aaService, but only when the build is not a demo and no Aa config was
 * found. If the main activity has not started, it relaunches the app and drops the message.
 * Otherwise the intent goes to a single background thread, where MessageDispatchTask reads the
 * request type and a byte payload, decodes the payload and routes the UTF-8 text to the raw-CAN or
 * JSON handler. The activity-started flag, locked on, is state shared with ActivityMain.
 */
package com.renrilin.advantage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.renrilin.advantage.libraryairconlightjson.ErrorLogger
import com.renrilin.advantage.uart.AirconNotifier
import com.renrilin.advantage.uart.JsonMessageHandler
import com.renrilin.advantage.uart.UartDecoder
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.koin.java.KoinJavaComponent
import timber.log.Timber

/**
 * Handles receiving broadcast messages from aaService
 */
class AaServiceReceiver : BroadcastReceiver() {

    /**
     * Runs on the executor thread, away from onReceive, and holds the intent and context until it
     * has handled them.
     */
    private class MessageDispatchTask(
        private val intent: Intent,
        private val context: Context
    ) : Runnable {

        override fun run() {
            // Get extra data included in the Intent
            val dataString =
                intent.getStringExtra(IntentActions.getGetDataRequestAction())
            // Without a request type there is nothing to route to, so the message is logged and
            // dropped.
            if (dataString == null) {
                Timber.w("Warning empty get_data_request from aaService received")
                return
            }
            val message =
                intent.getByteArrayExtra(IntentActions.getMessageToCbNoPermissionBroadcastAction())
            // An empty byte array is treated the same as a missing one and never reaches the
            // decoder.
            if (message == null || message.isEmpty()) {
                Timber.w("Warning empty message from aaService received")
                return
            }
            val uartDecoder = UartDecoder()
            val decodedBytes = uartDecoder.decode(message)
            @Suppress("SENSELESS_COMPARISON")
            if (decodedBytes != null) {
                val uartMessage = String(decodedBytes, Charsets.UTF_8)
                // Any other request type is dropped here without a log line.
                when (dataString) {
                    "rawCan" -> AirconNotifier.getInstance().handleRawCan(context, uartMessage)
                    "aaServiceInfo" -> {
                        Timber
                            .i("aaServiceInfo received message $uartMessage")
                        JsonMessageHandler.getInstance(context).handleServiceInfo(context, uartMessage)
                    }
                    "backupMessage" -> {
                        Timber
                            .i("backupMessage received message $uartMessage")
                        JsonMessageHandler.getInstance(context).handleBackupMessage(context, uartMessage)
                    }
                }
            } else ErrorLogger.logException(
                java.lang.RuntimeException(
                    "ReceiverDataUartForNoPermissionBroadcast - error decoding incoming uart message - " +
                            "decodedBytes is null or length is 0"
                )
            )
        }
    }

    /**
     * Having one thread means messages are handled one at a time, in the order onReceive queued
     * them.
     */
    private val executor: Executor = Executors.newSingleThreadExecutor()
    // Looked up on first use: the receiver may be created before the Application has started Koin.
    private val connectionState: HardwareDetector by lazy { KoinJavaComponent.get<HardwareDetector>(HardwareDetector::class.java) }
    /**
     * A demo build or a found Aa config makes this receiver ignore every broadcast.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (connectionState.isDemoBuild() || connectionState.isAaConfigFound()) {
            return
        }
        // The check and the relaunch run under the lock of the flag object, so they do not
        // interleave with other code that holds the same lock.
        synchronized(ActivityMain.getActivityStarted()) {
            if (!ActivityMain.getActivityStarted().get()) {
                // Restart the app through its launch intent
                val launchIntent =
                    context.packageManager.getLaunchIntentForPackage(context.packageName)
                if (launchIntent != null) {
                    // NEW_TASK is needed to start an activity from a receiver's context, and
                    // CLEAR_TOP with SINGLE_TOP reuses a running instance instead of stacking a
                    // new one.
                    launchIntent.flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                    // Clears the package that the launch intent is limited to.
                    launchIntent.setPackage(null)
                    context.startActivity(launchIntent)
                }
                // The broadcast that caused the relaunch is not queued, so its message is lost.
                return
            }
        }
        executor.execute(MessageDispatchTask(intent, context))
    }
}

/*
 * Receives broadcasts with an executor and two handlers given through its constructor. It reads
 * the request type and a string payload, and which extra holds the payload depends on
 * AppUtils.isAnywair(). For the three known request types it posts the handler call to the
 * executor, so handling runs after onReceive returns, and the executor decides the order. A
 * missing extra makes it return without a log. An empty value or an unknown type is logged and
 * dropped.
 */
package com.renrilin.advantage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.renrilin.advantage.uart.AirconNotifier
import com.renrilin.advantage.uart.JsonMessageHandler
import java.util.concurrent.ExecutorService
import timber.log.Timber

class UartMessageReceiver(
    private val executor: ExecutorService,
    private val handlerCan: AirconNotifier,
    private val handlerJson: JsonMessageHandler
) :
    BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        // Get extra data included in the Intent
        val dataString = intent.getStringExtra(IntentActions.getGetDataRequestAction()) ?: return
        if (dataString.isNotEmpty()) {
            Timber.d("broadcast (dynamic) received request string: $dataString")
            val data = intent.getStringExtra(
                if (AppUtils.isAnywair())
                    IntentActions.getMessageFromCbSecureFujitsuAction()
                else IntentActions.getMessageFromCbSecureAction()
            ) ?: return
            if (data.isNotEmpty()) {
                Timber.d("$dataString received (dynamic), data: $data")
                // Each known type queues its handler and returns at once. An unknown type only
                // logs.
                when (dataString) {
                    "rawCan" -> {
                        // The runnable keeps the context and payload, and the handler runs them
                        // later on the executor.
                        executor.execute(
                            Runnable {
                                dispatchRawCan(
                                    context, data
                                )
                            }
                        )
                        return
                    }
                    "aaServiceInfo" -> {
                        executor.execute(
                            Runnable {
                                dispatchServiceInfo(
                                    context, data
                                )
                            }
                        )
                        return
                    }
                    "backupMessage" -> {
                        executor.execute(
                            Runnable {
                                dispatchBackupMessage(
                                    context, data
                                )
                            }
                        )
                        return
                    }
                    else -> {
                        Timber.d("This request is not supported, ignored.")
                    }
                }
            } else {
                Timber.d("Empty message")
            }
        } else {
            Timber.d("Empty request")
        }
    }

    /**
     * The dispatch helpers only forward to the injected handler, so a test can swap the handlers
     * through the constructor.
     */
    private fun dispatchServiceInfo(context: Context, uartMessage: String) {
        handlerJson.handleServiceInfo(context, uartMessage)
    }

    private fun dispatchRawCan(context: Context, uartMessage: String) {
        handlerCan.handleRawCan(context, uartMessage)
    }

    private fun dispatchBackupMessage(context: Context, uartMessage: String) {
        handlerJson.handleBackupMessage(context, uartMessage)
    }
}

package com.renrilin.advantage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.koin.java.KoinJavaComponent

/**
 * Receives data replies from the UART service and processes them on a single background thread.
 * If the main activity is not running, it is launched instead.
 */
class ReceiverDataUartOld : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val appState: AppState = KoinJavaComponent.get<AppState>(AppState::class.java)
        // Replies arriving after shutdown has started are dropped.
        if (appState.shutdownStarted()) {
            return
        }
        // When ActivityMain isn't running, the reply is discarded and the app is relaunched
        // instead of being processed.
        synchronized(ActivityMain.isRunning) {
            if (!ActivityMain.isRunning.get()) {
                val i = context.packageManager
                    .getLaunchIntentForPackage(context.packageName)
                if (i != null) {
                    i.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP
                            or Intent.FLAG_ACTIVITY_NEW_TASK
                            or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    // Clears the package restriction set on the launch intent.
                    i.setPackage(null)
                    context.startActivity(i)
                }
                return
            }
        }

        executor.execute(ReceiverDataTask(intent, context))
    }

    companion object {
        val logTag = ReceiverDataUartOld::class.java.simpleName
        /**
         * A single thread runs the tasks one at a time, in the order the replies arrived.
         */
        private val executor: Executor = Executors.newSingleThreadExecutor()

        /**
         * Parser for system data received as JSON.
         */
        val serviceLock = RunnableParseData(true)
    }

}

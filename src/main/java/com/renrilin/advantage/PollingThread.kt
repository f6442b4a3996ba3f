/*
 * Runs a background loop that, on each tick, builds a controller request from MasterStore's IP
 * address and the app's state, then sends it through a ProbeTask on the same thread. Each tick
 * sleeps, picks the command list from the current display name, and builds the message while
 * holding the MasterStore class lock. The send happens after the lock is released, so the request
 * does not hold up other users of that lock. For getSystemData the request carries the user id
 * and, when available, the push token, notification version and device name.
 */
package com.renrilin.advantage

import android.content.Context
import android.os.SystemClock
import com.renrilin.advantage.aircon.AirconFunctions
import com.renrilin.advantage.data.AirconDevice
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.notification.NotificationVersion
import java.lang.ref.WeakReference
import timber.log.Timber

/**
 * Polls the controller by sending one command per tick from the list for the current display. The
 * running flag lives in the companion object, so stopPolling() stops every instance; start() sets
 * it to true. joinPoller() also waits for the last started poller to end.
 */
class PollingThread(context: Context?) : Thread() {
    /**
     * Position in the current list; it moves on after every tick, including ticks that send
     * nothing.
     */
    private var commandIndex = 0
    private val darkCommands = arrayOf(
        "getSystemData"
    )
    private val lightCommands = arrayOf(
        "getSystemData"
    )

    /**
     * Idle mode stretches the sleep from 1000 ms to 5000 ms.
     */
    private var idleMode = false
    /**
     * Held weakly so the long-lived thread does not keep the context alive; once the reference is
     * cleared, device info is left out of messages.
     */
    private val contextRef: WeakReference<Context?> = WeakReference(context)

    private val controller: ProbeTask = ProbeTask(context,false)
    private var currentMessage: AirconDevice? = null

    companion object {
        @Volatile
        private var running = false
        @Volatile
        private var poller: PollingThread? = null
        private val className = PollingThread::class.java.name
        private const val pollIntervalMs = 1000

        fun stopPolling() {
            running = false
        }

        /** Stops polling and waits for the poller's request in flight to end. */
        fun joinPoller() {
            stopPolling()
            val thread = poller ?: return
            // A thread joining itself would wait forever, so a call from inside the poller only
            // clears the flag.
            if (thread !== currentThread()) thread.join()
        }
    }

    init {
        name = "ThreadPolling"
    }

    override fun start() {
        // poller is set first so joinPoller can find the thread as soon as it runs. running is set
        // before super.start() so the loop does not see a false flag and exit at once.
        poller = this
        running = true
        super.start()
    }

    override fun run() {
        var commands = arrayOf<String>()
        Timber.i("ThreadPolling started")
        // The flag is checked only here. After stopPolling, the loop still finishes its current
        // sleep and request, which can take up to five seconds plus the send.
        while (running) {
            if (!idleMode) {
                SystemClock.sleep(pollIntervalMs.toLong())
            } else {
                SystemClock.sleep(pollIntervalMs * 5.toLong())
            }

            // The display name must be set, because !! throws otherwise; names containing Light
            // select the light list.
            if (AdvantageActivity.mCurrentDisplay.get()!!.contains("Light")) {
                // Lists are compared by content, not identity. Both lists hold the same single
                // entry, so every tick after the first matches here, which resets commandIndex to
                // 0 and keeps the one-second interval.
                if (commands.contentEquals(darkCommands)) {
                    commandIndex = 0
                    idleMode = false
                } else if (commandIndex >= lightCommands.size) {
                    commandIndex = 0
                    idleMode = true
                }
                commands = lightCommands
            } else {
                if (commands.contentEquals(lightCommands)) {
                    commandIndex = 0
                    idleMode = false
                } else if (commandIndex >= darkCommands.size) {
                    commandIndex = 0
                    idleMode = true
                }
                commands = darkCommands
            }
            synchronized(MasterStore::class.java) {
                // A tick that builds no message sends nothing.
                currentMessage = null
                val c = MasterStore.getInstance()

                val ipAddress = c.ipAddress

                // With no IP address, nothing is built and currentMessage stays null.
                if (!ipAddress.isNullOrEmpty()) {

                    val command = commands[commandIndex]

                    // Leaves only the locked block. commandIndex still advances below.
                    if (!CommandChecker.isAllowed(command)) return@synchronized
                    var messageContent = ""
                    // Whenever the getSystemData command is sent - add the device info
                    if (command.endsWith("getSystemData")) {
                        // Device info is added only while the context is alive and the app is not
                        // the Vams variant; otherwise the content stays empty.
                        val context = contextRef.get()
                        if (context != null && !AppUtils.isVams()) {

                            //notification
                            if (ApiClient.userId.get().isNotEmpty()) {
                                // With uid U and token T this gives
                                // uid=U&fcmToken=T&notificationVersion=…, followed by
                                // &deviceName=N when a name exists. Without a user id nothing is
                                // added, not even the device name.
                                messageContent = "uid=" + ApiClient.userId.get()
                                // Notification checking
                                if(ApiClient.fcmToken.get().isNotEmpty() && !ApiClient.startPending.get()){
                                    messageContent += "&fcmToken=" + ApiClient.fcmToken.get()
                                    messageContent += "&notificationVersion=${NotificationVersion.V3.string}"
                                }

                                if (!AppUtils.isAnywair()) {
                                    val devName = AirconFunctions.getDeviceName(context)
                                    if(devName != null)
                                        messageContent = "$messageContent&deviceName=$devName"
                                }
                            }
                        }
                    }
                    // Create device
                    currentMessage = AirconDevice(command, messageContent)
                    // The !! holds because this same locked block already checked that ipAddress
                    // is not empty.
                    currentMessage!!.updateIpAddress(c.ipAddress!!)
                    currentMessage!!.retryMessageSend = false
                }
            }
            commandIndex++
            if (currentMessage != null && currentMessage!!.messageRequest != null && currentMessage!!.ipAddress != "0.0.0.0") {
                //Process message

                controller.setDevice(currentMessage)

                // run() is called directly, so the request runs on this thread and the next tick's
                // sleep starts only after it returns; this is what lets joinPoller wait for a
                // request in flight.
                controller.run()
            }
        }
        Timber.i("ThreadPolling stopped")
    }

}

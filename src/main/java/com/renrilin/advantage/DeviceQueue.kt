package com.renrilin.advantage

import com.renrilin.advantage.data.AirconDevice
import timber.log.Timber
import java.util.concurrent.Executors

/**
 * Sends the app's commands to the system on the network (AirconDevice: "request?params" at its
 * address), one at a time and in order. A request that fails is sent once more when it asks for
 * a retry.
 */
object DeviceQueue {
    private const val TIMEOUT_MS = 4500
    private val executor = Executors.newSingleThreadExecutor()

    @JvmStatic
    fun enqueue(device: AirconDevice) {
        executor.execute { if (!send(device) && device.retryMessageSend) send(device) }
    }

    private fun send(device: AirconDevice): Boolean {
        val reply = device.request(TIMEOUT_MS) ?: return false
        Timber.d("Sent %s, reply %s", device.messageRequest, String(reply))
        return true
    }
}

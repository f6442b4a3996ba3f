package com.renrilin.advantage

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import org.koin.java.KoinJavaComponent

/**
 * When the static receiver of the AA service's messages (ReceiverDataUart) stands aside: while the
 * app shuts down (locked), and where the messages are not its to take (disabled): on hardware that
 * is not the AA service's, and while the app's own receiver, which UartHandler registers, takes them
 * with the app's screen up. With the screen down, ReceiverDataUart brings it back.
 */
object DeviceGate {
    /** Set by UartHandler once it has registered its receiver for the board's messages. */
    @JvmField
    val appReceiverRegistered = AtomicBoolean(false)

    @JvmStatic
    fun isLocked(context: Context): Boolean = hardware().shutdownStarted()

    @JvmStatic
    fun isDisabled(context: Context): Boolean {
        val hardware = hardware()
        return hardware.isDemoBuild || hardware.isAaConfigFound ||
            (appReceiverRegistered.get() && ActivityMain.isRunning.get())
    }

    private fun hardware(): HardwareDetector = KoinJavaComponent.get(HardwareDetector::class.java)
}

package com.renrilin.advantage.uart

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import timber.log.Timber

/**
 * The UART of the tablet's RF module: each "08" frame is written as its ASCII text and a carriage
 * return. The device file is /dev/ttyS1, or the one the system property "ezone.serial" names.
 */
class SerialPort(private val context: Context) {

    private val device: File
        get() = File(System.getProperty(DEVICE_PROPERTY)?.takeIf { it.isNotBlank() } ?: DEFAULT_DEVICE)

    @Synchronized
    fun send(message: String) {
        try {
            FileOutputStream(device, true).use { it.write("$message\r".toByteArray(Charsets.US_ASCII)) }
        } catch (e: IOException) {
            Timber.w("RF frame not written to $device: ${e.message}")
        }
    }

    companion object {
        const val DEVICE_PROPERTY = "ezone.serial"
        private const val DEFAULT_DEVICE = "/dev/ttyS1"
    }
}

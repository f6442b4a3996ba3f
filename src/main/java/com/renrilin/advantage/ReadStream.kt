/*
 * Reads an input stream to its end into one byte array, at most 256 bytes per read through a
 * buffered wrapper; no stream is closed here.
 */
package com.renrilin.advantage

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

open class ReadStream {

    @Throws(IOException::class)
    fun readAll(stream: InputStream?): ByteArray {
        val bufferedStream = BufferedInputStream(stream)
        val data = ByteArray(BUFFER_SIZE)
        val byteArrayOutputStream = ByteArrayOutputStream()
        while (true) {
            val count = bufferedStream.read(data)
            if (count == -1) {
                break
            }
            // Only count bytes are written, so bytes left in the buffer from an earlier, longer
            // read are never copied.
            byteArrayOutputStream.write(data, 0, count)
        }
        return byteArrayOutputStream.toByteArray()
    }

    companion object {
        private const val BUFFER_SIZE = 256
    }

}

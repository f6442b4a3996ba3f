package com.renrilin.advantage.uart

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.ArrayDeque

/**
 * Frames for a cbType 4 (RF) control board, which takes one frame at a time: they go out in order,
 * SPACING_MS apart.
 */
class CanMessageQueue(private val context: Context) {
    private val queue = ArrayDeque<String>()
    private val handler = Handler(Looper.getMainLooper())
    private var sending = false

    fun enqueue(message: String) {
        synchronized(queue) {
            queue.add(message)
            if (sending) return
            sending = true
        }
        handler.post { sendNext() }
    }

    private fun sendNext() {
        val next = synchronized(queue) {
            queue.pollFirst().also { if (it == null) sending = false }
        } ?: return
        AirconNotifier.getInstance().send(context, next)
        handler.postDelayed({ sendNext() }, SPACING_MS)
    }

    private companion object {
        const val SPACING_MS = 500L
    }
}

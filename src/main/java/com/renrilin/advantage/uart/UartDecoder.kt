package com.renrilin.advantage.uart

/**
 * Unwraps a message that the AA service broadcasts without permission: it carries the text's
 * bytes as they are. Gives null for a message that holds nothing.
 */
class UartDecoder {
    fun decode(message: ByteArray): ByteArray? = if (message.isNotEmpty()) message.copyOf() else null
}

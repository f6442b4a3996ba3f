package com.renrilin.advantage.uart

import android.content.Context

/**
 * Field readers for the control board's frames: ASCII hex, two digits a byte. The board's UID is
 * the five characters from offset 4, every other field two digits at its offset. A reader gives
 * null when the frame is too short there or the characters are not hex.
 */
abstract class BaseHandler {
    abstract val context: Context

    private var uiListener: HandlerAircon.OnAirConEventListener? = null

    fun setUiListener(listener: HandlerAircon.OnAirConEventListener?) {
        uiListener = listener
    }

    /** The five hex characters of a UID at [offset]. */
    fun parseUid(message: String, offset: Int): String? {
        if (offset < 0 || message.length < offset + 5) return null
        val uid = message.substring(offset, offset + 5)
        return if (uid.all { Character.digit(it, 16) >= 0 }) uid else null
    }

    fun parseString(message: String, offset: Int): String? = parseUid(message, offset)

    fun parseStringField(message: String, offset: Int): String? = parseUid(message, offset)

    fun extractString(message: String, offset: Int): String? = parseUid(message, offset)

    fun extractUid(message: String, offset: Int): String? = parseUid(message, offset)

    /** The byte (two hex digits) at [offset]. */
    fun parseIntAt(message: String, offset: Int): Int? {
        if (offset < 0 || message.length < offset + 2) return null
        val high = Character.digit(message[offset], 16)
        val low = Character.digit(message[offset + 1], 16)
        return if (high < 0 || low < 0) null else high * 16 + low
    }

    fun parseInteger(message: String, offset: Int): Int? = parseIntAt(message, offset)

    fun parseIntField(message: String, offset: Int): Int? = parseIntAt(message, offset)

    fun extractInt(message: String, offset: Int): Int? = parseIntAt(message, offset)

    /** One character of an error code, sent as its ASCII code in two hex digits. */
    fun parseErrChar(message: String, offset: Int): Int? = parseIntAt(message, offset)

    /** Whether the two characters at [offset] are [byte], in either case ("0a" = "0A"). */
    fun hasByteAt(message: String, offset: Int, byte: String): Boolean =
        offset >= 0 && message.regionMatches(offset, byte, 0, 2, ignoreCase = true)

    fun Int.roundToNearestFive(): Int = HandlerAircon.roundToNearestFive(this)
}

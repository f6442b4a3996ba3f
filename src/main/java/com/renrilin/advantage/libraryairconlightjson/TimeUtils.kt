package com.renrilin.advantage.libraryairconlightjson

/** The clock the aircon expiry times are kept in: seconds since the epoch. */
object TimeUtils {
    @JvmStatic
    fun now(): Long = System.currentTimeMillis() / 1000
}

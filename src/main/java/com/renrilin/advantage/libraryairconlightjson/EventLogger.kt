/*
 * One shared instance, reached through getInstance, writes each event as an info log with its type
 * as the Timber tag.
 */
package com.renrilin.advantage.libraryairconlightjson

import timber.log.Timber

/** Logs an application event under its type. */
class EventLogger private constructor() {

    fun logEvent(type: String, message: String) {
        Timber.tag(type).i(message)
    }

    companion object {
        private val instance = EventLogger()

        @JvmStatic
        fun getInstance(): EventLogger = instance
    }
}

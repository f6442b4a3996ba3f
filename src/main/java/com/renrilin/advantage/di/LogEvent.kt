/*
 * Events pushed on LogHistory's subject: a new record, or a repeat notice.
 */
package com.renrilin.advantage.di

sealed class LogEvent {
    data class RemoteDataLogUpdate(val message:String): LogEvent()

    object RepeatMarker: LogEvent()
}

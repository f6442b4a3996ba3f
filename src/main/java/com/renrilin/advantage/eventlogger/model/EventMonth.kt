package com.renrilin.advantage.eventlogger.model

import com.renrilin.advantage.libraryairconlightjson.AirconMode
import com.renrilin.advantage.libraryairconlightjson.AirconPowerState

/** The aircons' power and mode changes, oldest first. */
data class EventMonth(val events: ArrayList<AirconStateEvent>)

/**
 * An aircon's power and mode from a moment on. The time is set when the event is stored and is
 * not part of equality, so two readings of the same state are equal.
 */
data class AirconStateEvent(val aircon: String, val power: AirconPowerState, val mode: AirconMode) {
    var timeStampEpochSeconds: Long = 0
}

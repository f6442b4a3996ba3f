/*
 * Holds one time slot's id, on and off flags, recurrence, notification and editable time text.
 */
package com.renrilin.advantage.aircon

class TimeSlot(
    val id: Int,
    var enabled: Boolean,
    _sTimeString: String,
    var recurring: Boolean,
    var notify: Boolean,
) {
    var timeText: String = _sTimeString

    companion object {
        const val MODE_OFF = 2
        const val MODE_ON = 1
    }
}

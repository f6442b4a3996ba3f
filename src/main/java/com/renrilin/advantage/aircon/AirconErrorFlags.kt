package com.renrilin.advantage.aircon

/** Bits of a zone's error field that count as a zone error (ZoneHelper's errors A and B). */
object AirconErrorFlags {
    private const val SENSOR_CLASH = 0x01
    private const val LOW_BATTERY = 0x02

    fun getZoneErrorMask(): Int = SENSOR_CLASH or LOW_BATTERY
}

package com.renrilin.advantage.uart

import com.renrilin.advantage.data.Zone
import com.renrilin.advantage.libraryairconlightjson.ZoneState
import java.util.Locale

/**
 * Builds the zone frames for the control board, in the layout of the other frames: bus ("08" for
 * a cbType 4 board, else "07"), "01" for the app, the board's UID, the sub-type, then 7 bytes.
 * - JZ10, sub 03, zone setting: zone number, state (01 open, 00 closed), value (%), set
 *   temperature in half degrees, 3 bytes 00.
 * - JZ12, sub 04, zone configuration: zone number, minimum damper, maximum damper, motion
 *   configuration, 3 bytes 00.
 * - JZ32, sub 12, zone sensor pairing: the sensor UID (6 hex characters, "000000" for none), zone
 *   number, 3 bytes 00.
 */
class CanMessageFactory private constructor() {

    fun buildJz10(uid: String?, zone: Zone): String =
        header(uid, "03") + hex(zone.number) + (if (zone.state == ZoneState.open) "01" else "00") +
            hex(zone.value) + hex(((zone.setTemp ?: 0f) * 2).toInt()) + "000000"

    fun buildJz12(uid: String?, zone: Zone): String =
        header(uid, "04") + hex(zone.number) + hex(zone.minDamper) + hex(zone.maxDamper) +
            hex(zone.motionConfig) + "000000"

    fun createJz32(uid: String?, zone: Zone): String {
        val sensorUid = zone.sensorUid?.takeIf { it.length == 6 } ?: "000000"
        return header(uid, "12") + sensorUid.uppercase(Locale.ENGLISH) + hex(zone.number) + "000000"
    }

    private fun header(uid: String?, subType: String): String =
        (if (HandlerAircon.getInstance().hasCbType4(uid)) "08" else "07") + "01" + uid + subType

    private fun hex(value: Int?): String = String.format(Locale.ENGLISH, "%02X", value ?: 0)

    companion object {
        private val factory = CanMessageFactory()

        @JvmStatic
        fun getInstance(): CanMessageFactory = factory
    }
}

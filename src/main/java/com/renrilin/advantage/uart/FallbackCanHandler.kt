/*
 * Turns the board's zone frames into a Zone and merges it into the stored aircon. handleCanMessage
 * reads the UID and uses the sub-type at offset 9 to pick a parser. The parser checks the ranges
 * and builds the Zone, or gives null. The merge then runs under the AirconDataHolder lock, and the
 * data is pushed only when the merge changed something.
 */
package com.renrilin.advantage.uart

import android.content.Context
import com.renrilin.advantage.MyApp
import com.renrilin.advantage.data.Zone
import com.renrilin.advantage.libraryairconlightjson.ZoneState
import timber.log.Timber

/**
 * Decodes the board's zone frames, which HandlerAircon passes on (the layouts CanMessageFactory
 * sends):
 * - JZ11, sub 03, zone status: zone number, state (01 open, 00 closed), value (%), set
 *   temperature in half degrees, measured temperature (whole degrees, then tenths), zone type.
 * - JZ13, sub 04, zone configuration: zone number, minimum damper, maximum damper, motion
 *   configuration.
 * Gives false for a frame it does not take or rejects.
 */
class FallbackCanHandler private constructor() : BaseHandler() {
    override val context: Context
        get() = MyApp.appContext

    fun handleCanMessage(context: Context, message: String): Boolean {
        // The UID takes offsets 4..8, so the sub-type sits at 9 and the fields start at 11, two
        // hex digits each.
        val uid = parseUid(message, 4) ?: return false
        val zone = when {
            hasByteAt(message, 9, "03") -> parseZoneStatus(message)
            hasByteAt(message, 9, "04") -> parseZoneConfig(message)
            else -> {
                Timber.d("CAN message not handled - $message")
                return false
            }
        } ?: return false
        synchronized(AirconDataHolder::class.java) {
            val master = AirconDataHolder.getData(context)
            // A frame from a board that has no aircon here still counts as handled, so it gives
            // true and changes nothing.
            val aircon = master.getAirconByUid(uid) ?: return true
            val noOfZones = aircon.info.noOfZones
            // With noOfZones 6, a frame for zone 7 is refused even though zone numbers up to 10
            // pass parsing.
            if (noOfZones != null && zone.number!! > noOfZones) {
                Timber.d("Rejected zone message - zone ${zone.number} above noOfZones $noOfZones")
                return false
            }
            val dataZone = aircon.getOrMakeDataZone(Zone.getZoneKey(zone.number))
            // pushUpdate saves the data and broadcasts it, and it runs while the lock is still
            // held, as pushUpdate expects.
            if (dataZone.update(zone, null)) {
                JsonMessageHandler.getInstance(context).pushUpdate(master, "zoneCan")
            }
        }
        return true
    }

    private fun parseZoneStatus(message: String): Zone? {
        val number = parseIntAt(message, 11)
        val state = parseIntAt(message, 13)
        val value = parseIntAt(message, 15)
        val setTemp = parseIntAt(message, 17)
        val measured = parseIntAt(message, 19)
        val tenths = parseIntAt(message, 21)
        val type = parseIntAt(message, 23)
        if (number == null || number < 1 || number > 10 || state == null || state > 1 ||
            value == null || value > 100 || setTemp == null || setTemp > 80 ||
            measured == null || tenths == null || tenths > 9 || type == null
        ) {
            Timber.d("Rejected zone status message - $message")
            return null
        }
        return Zone(number).also {
            it.state = if (state == 1) ZoneState.open else ZoneState.close
            it.value = value
            // Half degrees: 0x2D is 45, which gives 22.5; the limit of 80 means 40 degrees.
            it.setTemp = setTemp / 2f
            // Measured 0x16 (22) with tenths 0x05 gives 22.5.
            it.measuredTemp = measured + tenths / 10f
            it.type = type
        }
    }

    private fun parseZoneConfig(message: String): Zone? {
        val number = parseIntAt(message, 11)
        val minDamper = parseIntAt(message, 13)
        val maxDamper = parseIntAt(message, 15)
        val motionConfig = parseIntAt(message, 17)
        if (number == null || number < 1 || number > 10 || minDamper == null || minDamper > 100 ||
            maxDamper == null || maxDamper > 100 || motionConfig == null
        ) {
            Timber.d("Rejected zone configuration message - $message")
            return null
        }
        return Zone(number).also {
            it.minDamper = minDamper
            it.maxDamper = maxDamper
            it.motionConfig = motionConfig
        }
    }

    companion object {
        private val handler = FallbackCanHandler()

        @JvmStatic
        fun getInstance(): FallbackCanHandler = handler
    }
}

/*
 * Drives HandlerAircon with hex frames and checks two things: whether handleCanMessage accepts
 * each frame, and what the frame does to the aircon stored under its UID. Every test starts from a
 * fresh handler that has already taken a version frame for the UID, so the aircon exists before
 * any status, configuration, zone, error or UID frame arrives. Reads go through AirconDataHolder
 * under its class lock. A rejected frame must leave earlier values in place.
 */
package com.renrilin.advantage.uart

import com.google.gson.Gson
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.libraryairconlightjson.AirconMode
import com.renrilin.advantage.libraryairconlightjson.FanSpeed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The rules HandlerAircon (and FallbackCanHandler for zones) decode the board's frames by. */
@RunWith(RobolectricTestRunner::class)
class CanFrameDecoderTest {
    private val uid = "1A2B3"
    private lateinit var handler: HandlerAircon

    /**
     * Looks the aircon up again on each call, so assertions see what the latest frame stored; null
     * means no frame created one.
     */
    private fun aircon(): Aircon? =
        synchronized(AirconDataHolder::class.java) { AirconDataHolder.getData(RuntimeEnvironment.getApplication()).getAirconByUid(uid) }

    @Before
    fun board() {
        // The handler is obtained with getInstanceFor, so without this reset a test would get the
        // same instance an earlier test fed.
        HandlerAircon.resetInstance()
        handler = HandlerAircon.getInstanceFor(RuntimeEnvironment.getApplication())
        // version 9.30, cbType 2: the aircon is created
        assertTrue(handler.handleCanMessage("0703${uid}06091E0201000000"))
    }

    @Test
    fun framesFromElsewhereAreRejected() {
        assertFalse(handler.handleCanMessage("0903${uid}05010102300000" + "00")) // bus
        assertFalse(handler.handleCanMessage("0701${uid}05010102300000" + "00")) // from the app
        assertFalse(handler.handleCanMessage("070300000050101023000000" + "0")) // zero UID
        assertFalse(handler.handleCanMessage("07031A2G305010102300000" + "00")) // UID not hex
        // an unknown board's status is taken but makes no aircon
        assertTrue(handler.handleCanMessage("070399999050101023000000" + "0"))
        assertNull(synchronized(AirconDataHolder::class.java) {
            AirconDataHolder.getData(RuntimeEnvironment.getApplication()).getAirconByUid("99999")
        })
    }

    @Test
    fun statusFieldsOutOfRangeRejectTheWholeFrame() {
        // The version frame's 09 and 1E bytes give 9.30, since 1E hex is 30.
        assertEquals(9, aircon()!!.info.cbFWRevMajor)
        assertEquals(30, aircon()!!.info.cbFWRevMinor)
        assertFalse(handler.handleCanMessage("0703${uid}05" + "02" + "01" + "02" + "30" + "00" + "00" + "00")) // state 2
        assertFalse(handler.handleCanMessage("0703${uid}05" + "01" + "01" + "02" + "52" + "00" + "00" + "00")) // 41 degrees
        // Both rejected status frames left state unset, so one bad field stops the whole frame and
        // not only that field.
        assertNull(aircon()!!.info.state)
        // dry (5), autoAA fan (5), 22.5 degrees in half degrees
        assertTrue(handler.handleCanMessage("0703${uid}05" + "01" + "05" + "05" + "2D" + "03" + "00" + "00"))
        assertEquals(AirconMode.dry, aircon()!!.info.mode)
        assertEquals(FanSpeed.autoAA, aircon()!!.info.fan)
        // 2D hex is 45 half degrees, which is 22.5; in the same way 52 hex is 82 half degrees, the
        // 41 rejected above.
        assertEquals(22.5f, aircon()!!.info.setTemp)
        assertEquals(3, aircon()!!.info.myZone)
    }

    @Test
    fun configurationAndZones() {
        // 0B hex is 11; this configuration frame is refused, yet the zone frames for zones 1 to 4
        // that follow are still taken.
        assertFalse(handler.handleCanMessage("0703${uid}01" + "00" + "0B" + "01" + "01" + "00" + "00" + "00")) // 11 zones
        for (zone in 1..4) assertTrue(handler.handleCanMessage("0703${uid}03" + "0$zone" + "01" + "64" + "2C" + "17" + "05" + "01"))
        assertEquals(23.5f, aircon()!!.zones!!["z04"]!!.measuredTemp)
        assertFalse(handler.handleCanMessage("0703${uid}03" + "00" + "01" + "64" + "2C" + "17" + "05" + "01")) // zone 0
        // 64 hex is 100, the last accepted percent, while 65 is 101 and fails the frame.
        assertFalse(handler.handleCanMessage("0703${uid}03" + "02" + "01" + "65" + "2C" + "17" + "05" + "01")) // 101 %
        // two zones now: the others go
        assertTrue(handler.handleCanMessage("0703${uid}01" + "00" + "02" + "00" + "00" + "00" + "00" + "00"))
        // The configuration frame trims the zones to its count, so z03 and z04, stored above, are
        // removed.
        assertEquals(setOf("z01", "z02"), aircon()!!.zones!!.keys)
        assertFalse(handler.handleCanMessage("0703${uid}03" + "03" + "01" + "64" + "2C" + "17" + "05" + "01")) // above noOfZones
    }

    @Test
    fun errorCodeIsItsCharactersTrimmed() {
        // "EE1  " as ASCII codes
        assertTrue(handler.handleCanMessage("0703${uid}08" + "45" + "45" + "31" + "20" + "20" + "0000"))
        assertEquals("EE1", aircon()!!.info.airconErrorCode)
        // 4G is not hex, so the frame is refused whatever its other characters are.
        assertFalse(handler.handleCanMessage("0703${uid}08" + "45" + "4G" + "31" + "20" + "20" + "0000"))
    }

    @Test
    fun boardUidIsStoredAsTheSystemMid() {
        assertTrue(handler.handleCanMessage("0703${uid}0A" + "00".repeat(7)))
        // The saved MasterData is read back from systemData.json in filesDir, so this checks what
        // was written to disk and not only what is held in memory.
        val stored = File(RuntimeEnvironment.getApplication().filesDir, "systemData.json").readText()
        assertEquals(uid, Gson().fromJson(stored, MasterData::class.java).system.mid)
    }
}

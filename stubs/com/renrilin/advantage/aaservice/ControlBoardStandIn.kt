// Stand-in for the AA service app (package com.renrilin.advantage.aaservice2) with the aircon's
// control board behind it, as the wall tablet sees them. Not the real service or hardware: it keeps
// one aircon's state (one CAN board, plus one RF unit) and speaks the frames the app's code reads
// and writes (see the app's uart package: HandlerAircon, CanMessageFactory, FallbackCanHandler).
package com.renrilin.advantage.aaservice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.Locale

/**
 * Takes the app's CAN_TO_CB broadcasts (one frame, or frames joined by spaces) and the RF frames
 * the app's SerialPort writes to the file [serialFile] (start() points the system property
 * "ezone.serial" at it), applies them to the aircon it keeps, and answers with the board's frames
 * as MESSAGE_FROM_CB_SECURE broadcasts ("rawCan"), the way the AA service passes them on. While
 * answering it also reports the aircon's status every STATUS_PERIOD_MS. The app must hold the
 * permission com.renrilin.android.secure_comms to receive them, and the AA service package must be
 * installed (tests and the start runner make it present with Robolectric's package manager).
 */
class ControlBoardStandIn(private val context: Context, val serialFile: File) {
    /** The board's UID, and the UID of the RF unit on the RF bus. */
    val uid = "1A2B3"
    val rfUnitUid = "2C4D6"

    var cbFwMajor = 10
    var cbFwMinor = 2
    var cbType = 2
    var rfFwMajor = 1
    var unitType = 3
    var activationCodeStatus = 0

    var state = 0
    var mode = 1
    var fan = 2
    var setTemp = 24f
    var myZone = 0
    var freshAir = 0

    var noOfZones = 4
    var noOfConstants = 1
    val constants = intArrayOf(1, 0, 0)
    var filterClean = 0

    /** Zone n at index n - 1. */
    val zones = Array(10) { BoardZone(it + 1) }

    class BoardZone(val number: Int) {
        var open = true
        var value = 100
        var setTemp = 22f
        var measuredTemp = 23.5f
        var type = 1
        var minDamper = 0
        var maxDamper = 100
        var motionConfig = 0
        var sensorUid = "000000"
    }

    /** Every frame taken from the app, in order. */
    val received = ArrayList<String>()

    /** While false the board takes frames but answers nothing, as a board that went quiet. */
    var answering = true

    private val handler = Handler(Looper.getMainLooper())
    private var serialRead = 0L

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            readSerial()
            intent.getStringExtra(CAN_TO_CB)?.trim()?.split(' ')?.filter { it.isNotEmpty() }?.forEach(::take)
        }
    }

    private val statusReport = object : Runnable {
        override fun run() {
            readSerial()
            if (answering) answer(status())
            handler.postDelayed(this, STATUS_PERIOD_MS)
        }
    }

    fun start() {
        serialFile.writeText("")
        System.setProperty("ezone.serial", serialFile.path)
        context.registerReceiver(receiver, IntentFilter(CAN_TO_CB))
        handler.postDelayed(statusReport, STATUS_PERIOD_MS)
    }

    fun stop() {
        context.unregisterReceiver(receiver)
        handler.removeCallbacks(statusReport)
    }

    /** The RF frames the app wrote since the last read, each ended by a carriage return. */
    private fun readSerial() {
        if (!serialFile.exists() || serialFile.length() <= serialRead) return
        val text = serialFile.readText().substring(serialRead.toInt())
        serialRead += text.length
        text.split('\r').filter { it.isNotEmpty() }.forEach(::take)
    }

    /** Applies one frame from the app and answers it. */
    fun take(frame: String) {
        received.add(frame)
        if (frame.length != 25 || frame.substring(2, 4) != "01") return
        val bus = frame.substring(0, 2)
        val to = frame.substring(4, 9)
        val sub = frame.substring(9, 11).lowercase(Locale.ENGLISH)
        fun byte(offset: Int) = frame.substring(offset, offset + 2).toInt(16)
        val replies = ArrayList<String>()
        when {
            // RF pairing and calibration go to the addressed device and come back on its bus.
            sub == "26" -> {
                val control = byte(11)
                val deviceType = byte(13)
                val channel = byte(15)
                if (control == 1) {
                    replies.add(frame(to, "26", hex(1) + hex(deviceType) + hex(channel) + "00000000", bus))
                    replies.add(frame(to, "26", hex(2) + hex(deviceType) + hex(channel) + "0" + rfUnitUid + "00", bus))
                } else {
                    replies.add(frame(to, "26", hex(4) + hex(deviceType) + hex(channel) + "0" + rfUnitUid + "00", bus))
                }
            }
            sub == "27" -> replies.add(frame(to, "27", hex(2) + hex(2) + hex(byte(13)) + "00000000", bus))
            // The RF bus: its one unit answers a request for all data with its version.
            bus == "08" -> if (sub == "06") {
                replies.add(frame(rfUnitUid, "06", hex(1) + hex(0) + hex(5) + hex(rfFwMajor) + "000000", "08"))
            }
            // The activation frame (JZ23, to every board): kept in [received] and answered with the
            // unit as it stands. The stand-in holds no codes, so it unlocks nothing, whatever the code.
            sub == "09" -> replies.add(unit())
            sub == "06" -> {
                replies.add(version())
                replies.add(frame(uid, "0a", "00000000000000"))
                replies.add(config())
                replies.add(unit())
                replies.add(status())
                for (n in 1..noOfZones) replies.add(zoneStatus(zones[n - 1]))
            }
            to.equals(uid, ignoreCase = true) -> when (sub) {
                "01" -> {
                    noOfZones = byte(13); noOfConstants = byte(15)
                    constants[0] = byte(17); constants[1] = byte(19); constants[2] = byte(21)
                    filterClean = byte(23)
                    replies.add(config())
                }
                "03" -> zones.getOrNull(byte(11) - 1)?.let {
                    it.open = byte(13) == 1; it.value = byte(15); it.setTemp = byte(17) / 2f
                    replies.add(zoneStatus(it))
                }
                "04" -> zones.getOrNull(byte(11) - 1)?.let {
                    it.minDamper = byte(13); it.maxDamper = byte(15); it.motionConfig = byte(17)
                    replies.add(frame(uid, "04", hex(it.number) + hex(it.minDamper) + hex(it.maxDamper) + hex(it.motionConfig) + "000000"))
                }
                "05" -> {
                    state = byte(11); mode = byte(13); fan = byte(15); setTemp = byte(17) / 2f
                    myZone = byte(19); freshAir = byte(21)
                    replies.add(status())
                }
                "07" -> replies.add(status())
                "12" -> {
                    val sensor = frame.substring(11, 17)
                    zones.getOrNull(byte(17) - 1)?.sensorUid = sensor
                    // The paired sensor reports itself: info byte 0x40, major revision 2.
                    if (sensor != "000000") replies.add(frame(uid, "12", sensor + hex(0x40) + hex(2) + "0000"))
                }
            }
        }
        if (answering) replies.forEach(::answer)
    }

    private fun version() = frame(uid, "06", hex(cbFwMajor) + hex(cbFwMinor) + hex(cbType) + hex(rfFwMajor) + "000000")

    private fun config() = frame(
        uid, "01", "00" + hex(noOfZones) + hex(noOfConstants) + hex(constants[0]) + hex(constants[1]) +
            hex(constants[2]) + hex(filterClean)
    )

    private fun unit() = frame(uid, "02", hex(unitType) + hex(activationCodeStatus) + hex(1) + hex(0) + "000000")

    fun status() = frame(
        uid, "05", hex(state) + hex(mode) + hex(fan) + hex((setTemp * 2).toInt()) + hex(myZone) +
            hex(freshAir) + hex(0)
    )

    private fun zoneStatus(z: BoardZone) = frame(
        uid, "03", hex(z.number) + hex(if (z.open) 1 else 0) + hex(z.value) + hex((z.setTemp * 2).toInt()) +
            hex(z.measuredTemp.toInt()) + hex(Math.round(z.measuredTemp * 10) % 10) + hex(z.type)
    )

    private fun frame(from: String, sub: String, data: String, bus: String = "07") = bus + "03" + from + sub + data

    private fun hex(v: Int) = String.format(Locale.ENGLISH, "%02X", v)

    /** Sends one frame to the app as the AA service does. */
    fun answer(frame: String) {
        val intent = Intent(MESSAGE_FROM_CB_SECURE)
        intent.putExtra(GET_DATA_REQUEST, "rawCan")
        intent.putExtra(MESSAGE_FROM_CB_SECURE, frame)
        context.sendBroadcast(intent, SECURE_COMMS)
    }

    companion object {
        const val PACKAGE = "com.renrilin.advantage.aaservice2"
        const val SECURE_COMMS = "com.renrilin.android.secure_comms"
        const val STATUS_PERIOD_MS = 30_000L
        private const val CAN_TO_CB = "com.renrilin.advantage.CAN_TO_CB"
        private const val MESSAGE_FROM_CB_SECURE = "com.renrilin.advantage.MESSAGE_FROM_CB_SECURE"
        private const val GET_DATA_REQUEST = "com.renrilin.advantage.GET_DATA_REQUEST"
    }
}

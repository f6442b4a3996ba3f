/*
 * Keeps aircon state for the UART link. A periodic pass counts down each aircon's on/off timers in
 * the master data and syncs it. A parser checks a CB status message before copying its fields into
 * an AirconInfo. Companion helpers round percentages, decide whether climate control is active and
 * compute demand for each zone. The handler is a singleton held in BaseHandler's instance slot:
 * instance and getInstanceFor fill that slot once, and resetInstance clears it along with the busy
 * flag.
 */
package com.renrilin.advantage.uart

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.FirebaseComms
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.data.AirconInfo
import com.renrilin.advantage.data.Zone
import com.renrilin.advantage.libraryairconlightjson.AirconMode
import com.renrilin.advantage.libraryairconlightjson.AirconPowerState
import com.renrilin.advantage.libraryairconlightjson.ZoneState
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.koin.java.KoinJavaComponent.get
import timber.log.Timber

class HandlerAircon private constructor(context: Context) : BaseHandler() {
    /**
     * Counts down the on/off timers of every aircon. When a timer reaches its last
     * step the aircon is switched on or off and the change is applied.
     */
    fun checkTimers(context: Context?) {
        // Holding the DataStore class lock across the read, the countdown and the sync stops other
        // writers of master data from interleaving with this pass.
        synchronized(DataStore::class.java) {
            val h = DataStore.getMasterData(context)
            Timber.d("DBG checkTimer called")
            var dataChanged = false
            for ((s, c) in h.aircons) {
                var needsUpdate = false
                // Changes are staged on a fresh Aircon that holds only the uid. The stored aircon
                // c is changed only through collectChanges and c.info.update below.
                val ca = Aircon(c.info.uid)
                val countDownToOn = c.info.countDownToOn
                if (countDownToOn != null) {
                    // A null or zero counter is left alone and does not mark data as changed. A
                    // positive counter drops by one per call, so 3 becomes 2, and at 1 the aircon
                    // is switched on as the counter reaches 0.
                    if (countDownToOn > 0) {
                        dataChanged = true
                        if (c.info.countDownToOn == 1) {
                            ca.info.state = AirconPowerState.on
                            needsUpdate = true
                        }
                        ca.info.countDownToOn = countDownToOn - 1
                    }
                }
                val countDownToOff = c.info.countDownToOff
                if (countDownToOff != null) {
                    if (countDownToOff > 0) {
                        dataChanged = true
                        // Off is staged after on, so if both counters reach 1 in the same pass the
                        // staged state ends as off.
                        if (c.info.countDownToOff == 1) {
                            ca.info.state = AirconPowerState.off
                            needsUpdate = true
                        }
                        ca.info.countDownToOff = countDownToOff - 1
                    }
                }
                // Only a power switch goes through collectChanges and sends the Firebase log
                // entry. A DataException is logged and does not stop the decremented counters from
                // being stored.
                if (needsUpdate) {
                    try {
                        collectChanges(h, ca, s, false)
                    } catch (e: DataException) {
                        AppUtils.logException(e)
                    }
                    val firebaseComms = get(FirebaseComms::class.java)
                    firebaseComms.sendLogEntry("Aircon timer triggered.", "T")
                }
                // Runs for every aircon after collectChanges, so the decremented counters are
                // written even when nothing switched.
                c.info.update(ca.info, null)
            }
            // The sync runs once per pass, and only if some counter was positive.
            if (dataChanged) {
                DeviceSync.getInstance(context).syncMasterData(h, "Timer")
            }

        }
    } // end timer handling

    ///////////////////////////////////////////////////////////////////////////
    // UART message for updating CB Info
    ///////////////////////////////////////////////////////////////////////////
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun applyCbStatus(airconToUpdate: AirconInfo, s: String?): String {
        // Each failed check appends one line, so an empty builder at the end means the message was
        // accepted.
        val msg = StringBuilder()
        // s!! throws on a null message instead of returning a rejection.
        val uid: String? = parseStringField(s!!, 4)
        if (uid == null) {
            msg.append("Rejected CB status message - invalid UID\n")
        }
        val noOfZones: Int? = this.parseIntField(s, 13)
        // Accepted ranges are 0 to 10 zones, 0 to 3 constants and 0 to 10 for each constant. A
        // field that fails to parse counts as invalid.
        if (noOfZones == null || noOfZones > 10 || noOfZones < 0) {
            msg.append("Rejected CB status message - invalid number of Zones\n")
        }
        val noOfConstants: Int? = this.parseIntField(s, 15)
        if (noOfConstants == null || noOfConstants > 3 || noOfConstants < 0) {
            msg.append("Rejected CB status message - invalid number of constants\n")
        }
        val constant1: Int? = this.parseIntField(s, 17)
        if (constant1 == null || constant1 > 10 || constant1 < 0) {
            msg.append("Rejected CB status message - invalid constant1 value\n")
        }
        val constant2: Int? = this.parseIntField(s, 19)
        if (constant2 == null || constant2 > 10 || constant2 < 0) {
            msg.append("Rejected CB status message - invalid constant2 value\n")
        }
        val constant3: Int? = this.parseIntField(s, 21)
        if (constant3 == null || constant3 > 10 || constant3 < 0) {
            msg.append("Rejected CB status message - invalid constant3 value\n")
        }

        // Every field is checked before any is written, so a rejected message leaves
        // airconToUpdate unchanged.
        if (msg.toString() == "") {
            if (airconToUpdate.uid != uid) {
                airconToUpdate.uid = uid
            }
            if (airconToUpdate.noOfZones != noOfZones) {
                airconToUpdate.noOfZones = noOfZones
            }
            if (airconToUpdate.noOfConstants != noOfConstants) {
                airconToUpdate.noOfConstants = noOfConstants
            }
            if (airconToUpdate.constant1 != constant1) {
                airconToUpdate.constant1 = constant1
            }
            if (airconToUpdate.constant2 != constant2) {
                airconToUpdate.constant2 = constant2
            }
            if (airconToUpdate.constant3 != constant3) {
                airconToUpdate.constant3 = constant3
            }
            // Every accepted status message also resets filterCleanStatus to 0.
            if (airconToUpdate.filterCleanStatus != 0) {
                airconToUpdate.filterCleanStatus = 0
            }
        } else Timber.d(msg.toString())

        // Returns an empty string on success; otherwise it returns the rejection lines.
        return msg.toString()
    } // end applyCbStatus

    companion object {
        /**
         * The flag is shared by every user of the handler, and resetInstance sets it back to
         * false.
         */
        @JvmField
        val busy = AtomicBoolean(false)

        /**
         * Rounds up to the next multiple of 5, limited to the range 0 to 100.
         */
        private fun roundUpToFive(i: Int): Int {
            // For example, 12 gives 10 with remainder 2, so the result is 15. An input of 100 or
            // more gives 100, and 0 or less gives 0.
            var v = 0
            if (i < 100) {
                if (i <= 0) v = 0 else {
                    v = i / 5 * 5
                    val rem = i % 5
                    if (rem >= 1) v += 5
                }
            } else v = 100
            return v
        }

        @JvmStatic
        fun roundToNearestFive(integer: Int?): Int {
            // Throws on null. A remainder of 3 or 4 rounds up and 1 or 2 rounds down: 12 gives 10,
            // 13 gives 15 and 98 gives 100.
            val i: Int = integer!!
            var v = 0
            if (i < 100) {
                if (i <= 0) v = 0 else {
                    v = i / 5 * 5
                    val rem = i % 5
                    if (rem >= 3) v += 5
                }
            } else v = 100
            return v
        }

        @JvmStatic
        fun resetInstance() {
            // Clears both the slot and busy, so the next instance or getInstanceFor call builds a
            // new handler with busy set to false.
            setInstance(null)
            busy.set(false)
        }

        fun isClimateActive(aircon: Aircon?): Boolean {
            if (aircon != null) {
                // A null climate control flag counts as off, and a null quiet night flag counts as
                // not running. Only cool or heat mode qualifies.
                if (aircon.info.climateControlModeEnabled != null && aircon.info.climateControlModeEnabled!!) {
                    if (aircon.info.quietNightModeIsRunning == null || !aircon.info.quietNightModeIsRunning!!) {
                        if (aircon.info.mode == AirconMode.cool || aircon.info.mode == AirconMode.heat) {
                            return true
                        }
                    }
                }
            }
            return false
        }

        @JvmStatic
        val instance: HandlerAircon
            get() {
                // The class lock makes the check and the fill atomic, so concurrent callers share
                // one handler. Here the handler comes from Koin, while getInstanceFor uses the
                // constructor, and whichever runs first fills the shared slot.
                synchronized(HandlerAircon::class.java) {
                    if (getInstance2() == null) {
                        setInstance(get(HandlerAircon::class.java))
                    }
                }
                return getInstance2()!!
            }

        /**
         * Returns pendingUid itself, so writes through it change the same reference.
         */
        val lastStatusRef: AtomicReference<String>
            get() = pendingUid

        fun getInstanceFor(context: Context): HandlerAircon {
            synchronized(HandlerAircon::class.java) {
                if (getInstance2() == null) {
                    // Once the slot is filled, a context passed here is ignored.
                    setInstance(HandlerAircon(context))
                }
            }
            return getInstance2()!!
        }

        fun calculateZoneDemand(c: Aircon?, zone: Zone): Int {
            // Firmware newer than 9.40: open non-constant zones in vent mode get full demand
            if (c!!.info.cbFWRevMajor != null && c.info.cbFWRevMinor != null) {
                // Firmware 9.41 or any 10.x qualifies, but 9.40 does not.
                if (c.info.cbFWRevMajor!! > 9 || c.info.cbFWRevMajor == 9 && c.info.cbFWRevMinor!! > 40) {
                    if (c.info.mode == AirconMode.vent && zone.state == ZoneState.open && (zone.type == null || zone.type != 0)) {
                        return 100
                    }
                }
            }
            var demand = 0
            // An open type-0 zone uses its stored value directly, with no temperature check.
            if (zone.state == ZoneState.open && zone.type != null && zone.type == 0) {
                demand = zone.value!!
            } else if (zone.state == ZoneState.open) {
                var diff = 0F
                // diff is how far the zone is from its target in the active direction. Heat, or
                // myauto while it is heating, uses set minus measured; every other mode uses
                // measured minus set. For example, cooling with measured 24.5 and set 24 gives
                // 0.5.
                if (c.info.mode == AirconMode.heat ||
                    c.info.mode == AirconMode.myauto &&
                    c.info.myAutoModeCurrentSetMode != null &&
                    c.info.myAutoModeCurrentSetMode == AirconMode.heat
                ) {
                    diff = zone.setTemp!! - 0 - zone.measuredTemp!!
                } else {
                    diff = zone.measuredTemp!! - 0 - zone.setTemp!!
                }
                var d: Float
                // The zone named as myZone always gets 100, as does any zone at least 1 off its
                // target.
                if ((c.info.myZone != null && c.info.myZone == zone.number) || diff >= 1) (100).also {
                    demand = it
                } else if (diff > 0 && diff < 1) {
                    // Scales a diff between 0 and 1 into a demand of 30 to 100: diff 0.5 gives 30
                    // + 35 = 65, truncated by toInt. Zones at or past their target, and closed
                    // zones, keep 0.
                    d = 30f + diff / 1.0f * 70f
                    demand = d.toInt()
                    if (demand > 100) {
                        demand = 100
                    } else if (demand < 0) {
                        demand = 0
                    }
                }
            }
            return demand
        }
    }
}

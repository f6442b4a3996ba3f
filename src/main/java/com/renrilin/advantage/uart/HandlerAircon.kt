/*
 * Bridges JSON requests and hex-text CAN frames for the aircon units, and runs the periodic aircon
 * jobs. handleCanMessage checks a frame's leading bytes, parses it by the sub byte at position 9
 * into a scratch AirconInfo and merges that into the stored MasterData under the AirconDataHolder
 * lock. Frames it does not recognise go on to FallbackCanHandler. The JSON entry points parse with
 * Gson and pass aircon changes to collectChanges, which compares them with the stored aircon,
 * sends frames and merges the differences back. tryConstantAdjustment sets the shared constant
 * flags and masterZoneKeys before processZoneGrouping reads them.
 */
package com.renrilin.advantage.uart

import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import androidx.annotation.VisibleForTesting
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.FirebaseComms
import com.renrilin.advantage.HardwareDetector
import com.renrilin.advantage.MyApp
import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.VersionCheckThread
import com.renrilin.advantage.aircon.AirconFunctions
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.data.Aircon.FreshAirStatus
import com.renrilin.advantage.data.AirconDataMessage
import com.renrilin.advantage.data.AirconInfo
import com.renrilin.advantage.data.GarageController
import com.renrilin.advantage.data.Jz55Request
import com.renrilin.advantage.data.Jz57Request
import com.renrilin.advantage.data.LightScene
import com.renrilin.advantage.data.LightsSystem
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.data.MyGarageControllers
import com.renrilin.advantage.data.SceneType
import com.renrilin.advantage.data.SnapshotData
import com.renrilin.advantage.data.System
import com.renrilin.advantage.data.SystemData
import com.renrilin.advantage.data.TspErrorCode
import com.renrilin.advantage.data.Zone
import com.renrilin.advantage.libraryairconlightjson.AirconMode
import com.renrilin.advantage.libraryairconlightjson.AirconPowerState
import com.renrilin.advantage.libraryairconlightjson.ErrorLogger
import com.renrilin.advantage.libraryairconlightjson.FanSpeed
import com.renrilin.advantage.libraryairconlightjson.Features
import com.renrilin.advantage.libraryairconlightjson.SystemType
import com.renrilin.advantage.libraryairconlightjson.TimeUtils
import com.renrilin.advantage.libraryairconlightjson.ZoneState
import com.renrilin.advantage.membership.model.MembershipStatus
import com.renrilin.advantage.notification.NotificationVersion
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator
import com.luckycatlabs.sunrisesunset.dto.Location
import java.io.IOException
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Arrays
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.koin.java.KoinJavaComponent
import org.koin.java.KoinJavaComponent.get
import timber.log.Timber

/**
 * The tablet's side of the aircon system: decodes the control board's CAN frames into the
 * MasterData that AirconDataHolder holds, turns JSON requests into frames, and runs the per-minute
 * timers (countdowns, expiry, climate control, MyAuto, quiet night, plans, scenes).
 * One instance per process: initialize (or getInstanceFor) with the app's context, then
 * getInstance().
 */
class HandlerAircon private constructor(override val context: Context)  : BaseHandler() {

    /**
     * Holds the process-wide singleton and the state shared across calls. That state is the busy
     * flag, the last RF uid, and the constant flags that tryConstantAdjustment and
     * calculateFanSpeed write and later calls read. Because these live in the companion, their
     * values carry over from one message to the next and survive resetInstance.
     */
    companion object {
        /**
         * Tag for the Timber info lines that handleCanMessage writes for each valid JZ15, JZ17,
         * JZ7, JZ9 and JZ22 frame.
         */
        private val TAG: String = HandlerAircon::class.java.simpleName

        // constants

        const val LATEST_MINUTE_OF_DAY = 22 * 60
        /**
         * Together with LATEST_MINUTE_OF_DAY (22 * 60 = 1320), this bounds the daytime range in
         * checkQuietNightMode. A minute of the day from 360 up to 1319 counts as daytime, so
         * minutes 1320 through 359 form the quiet night window.
         */
        const val QUIET_END_MINUTES = 360 //6 am

        const val DEFAULT_SETPOINT = 20f
        const val DEFAULT_TEMP = 24f

        private const val MAX_HEAT_SETPOINT = 24.5f
        private const val COUNT_LIMIT = 10

        // static variables

        @JvmField
        val busy = AtomicBoolean(false)
        /**
         * Starts empty. handleCanMessage sets it when a valid version frame of cbType 5 arrives
         * for a uid that is not stored; no stored aircon is created for that uid.
         */
        private val lastMessage = AtomicReference("")
        /**
         * Volatile so that the unlocked first read in getInstance sees an instance that was
         * published inside the synchronized block.
         */
        @Volatile
        private var instance: HandlerAircon? = null

        /**
         * Set by tryConstantAdjustment whenever the constants need extra demand, and read by
         * processZoneGrouping in the place of a constant1 flag next to adjustConst2 and
         * adjustConst3. All three are reset at the start of every tryConstantAdjustment pass that
         * finds a zone following a constant.
         */
        private var connected = false

        private var constant1Forced = false
        private var checkingExpiry = false

        /**
         * Set by tryConstantAdjustment when constant1 (or constant2 for adjustConst3) is already
         * above 95% demand or lacks the capacity to cover the missing demand, so the followers of
         * the next constant are raised as well.
         */
        private var adjustConst2 = false
        private var adjustConst3 = false
        private var constant3Forced = false

        /**
         * Written and read only by calculateFanSpeed. A true flag makes the next call skip that
         * constant's computed demand, so its slot starts at 0 before the constant limit is filled
         * again. A flag is cleared when that constant no longer needs raising or the total exceeds
         * the limit.
         */
        private var constant1ForcedOpen = false
        private var constant2ForcedOpen = false
        private var constant3ForcedOpen = false

        /**
         * Java-facing entry point. On first use it creates the singleton with the given context;
         * later calls return the existing instance and ignore the context.
         */
        @JvmStatic
        fun initialize(context: Context): HandlerAircon = getInstanceFor(context)

        /**
         * Creates the instance under the class lock only when none exists, so the context passed
         * by any later caller is never used.
         */
        fun getInstanceFor(context: Context): HandlerAircon {
            synchronized(HandlerAircon::class.java) {
                if (instance == null) {
                    instance = HandlerAircon(context)
                }
            }
            return instance!!
        }

        /**
         * Double-checked creation. The first read is unlocked, and inside the lock the instance is
         * checked again before one is built with MyApp.appContext. The context here is therefore
         * the application's, not a caller's.
         */
        @JvmStatic
        fun getInstance(): HandlerAircon {
            return instance ?: synchronized(HandlerAircon::class.java) {
                instance ?: HandlerAircon(MyApp.appContext).also { instance = it }
            }
        }

        /** The uid of the last RF unit (cbType 5) heard, the target for pairing it. */
        @JvmStatic
        fun getLastStatusRef(): AtomicReference<String> = lastMessage

        /**
         * Clears the UI listener and forgets the cached instance, so the next getInstance builds a
         * new one with an empty masterZoneKeys list. busy is cleared even when no instance
         * existed, while the companion flags and lastMessage keep their values.
         */
        @JvmStatic
        fun resetInstance() {
            // caution: remove all references to handler
            synchronized(HandlerAircon::class.java) {
                if (instance != null) {
                    instance!!.setUiListener(null)
                    instance = null
                    Timber.d("HandlerAircon: cache cleared")
                }
            }
            busy.set(false)
        }

        /**
         * Rounds up to the next multiple of 5, limited to the range 0 to 100.
         */
        private fun roundUpToFive(i: Int): Int {
            var v = 0
            if (i < 100) {
                if (i <= 0) v = 0 else {
                    // Integer division rounds down to a multiple of 5, and any remainder adds 5.
                    // For example, 42 gives 40 and then 45, 45 stays 45, and 96 gives 100. Values
                    // of 0 or below give 0, and 100 or above give 100.
                    v = i / 5 * 5
                    val rem = i % 5
                    if (rem >= 1) v += 5
                }
            } else v = 100
            return v
        }

        /**
         * Rounds to the nearest multiple of 5, with remainders 3 and 4 rounding up: 42 gives 40,
         * 43 gives 45, and 98 gives 100. Results are limited to 0..100, and a null argument throws
         * at the !!.
         */
        @JvmStatic
        fun roundToNearestFive(integer: Int?): Int {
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

        /**
         * True only when climate control is enabled, quiet night mode is not running (null counts
         * as not running) and the mode is cool or heat. A null aircon or a null enabled flag gives
         * false. runClimateControl stores this result, and collectChanges drops requested power
         * states while it is true.
         */
        @JvmStatic
        fun isClimateControlRunning(aircon: Aircon?): Boolean {
            if (aircon != null) {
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

        /**
         * Returns a zone's demand in percent, 0..100; a null aircon throws at the !!. A closed
         * zone gives 0. An open zone of type 0 returns its stored value, and a null value throws.
         * Any other open zone is scored from the gap between its set and measured temperatures,
         * and a null temperature throws.
         */
        fun calculateZoneDemand(c: Aircon?, zone: Zone): Int {
            // Firmware newer than 9.40: open non-constant zones in vent mode get full demand
            if (c!!.info.cbFWRevMajor != null && c.info.cbFWRevMinor != null) {
                // Firmware counts as newer only above 9.40: major above 9, or major 9 with minor
                // above 40. So 9.41 and 10.0 pass, while 9.40 and 8.99 do not. A zone whose type
                // is null also gets 100 here.
                if (c.info.cbFWRevMajor!! > 9 || c.info.cbFWRevMajor == 9 && c.info.cbFWRevMinor!! > 40) {
                    if (c.info.mode == AirconMode.vent && zone.state == ZoneState.open && (zone.type == null || zone.type != 0)) {
                        return 100
                    }
                }
            }
            var demand = 0
            if (zone.state == ZoneState.open && zone.type != null && zone.type == 0) {
                demand = zone.value!!
            } else if (zone.state == ZoneState.open) {
                var diff = 0F
                if (c.info.mode == AirconMode.heat ||
                    c.info.mode == AirconMode.myauto &&
                    c.info.myAutoModeCurrentSetMode != null &&
                    c.info.myAutoModeCurrentSetMode == AirconMode.heat
                ) {
                    // Heat, or myauto while it is heating, measures how far the zone is below its
                    // set temperature: set 22 and measured 20.5 give 1.5. Every other mode
                    // measures how far the zone is above it.
                    diff = zone.setTemp!! - 0 - zone.measuredTemp!!
                } else {
                    diff = zone.measuredTemp!! - 0 - zone.setTemp!!
                }
                var d: Float
                // The aircon's current myZone, or a gap of one degree or more, demands 100. A gap
                // strictly between 0 and 1 maps linearly from 30 towards 100: 0.5 gives 30 + 35 =
                // 65, and 0.1 gives 37. A gap of 0 or less leaves the demand at 0.
                if ((c.info.myZone != null && c.info.myZone == zone.number) || diff >= 1) (100).also {
                    demand = it
                } else if (diff > 0 && diff < 1) {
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

    /**
     * Holds today's sunset as computed by updateSunsetTime. checkSunsetSchedule does nothing until
     * this is set, and then takes the sunset scene's start minute from it.
     */
    private var calendar: Calendar? = null

    /** Settings backed up when quiet night mode starts, by aircon uid. */
    private val aircons = TreeMap<String, Aircon?>()
    /**
     * Used by every fromJson call in this class; serializeNulls only matters when JSON is written.
     */
    private val gson: Gson = GsonBuilder().serializeNulls()
        .create()
    /**
     * Keys of master zones that are held open for their constants and have to be closed again.
     * Zone keys are dropped from this list when an incoming JZ10 change targets that zone.
     */
    private val masterZoneKeys: ArrayList<String> = arrayListOf()

    /**
     * Parses a JZ9 unit-type frame. It reads the uid at offset 4, unitType at 11, the activation
     * status at 13 (which must be 0..2) and the two db firmware numbers at 15 and 17. Each failed
     * field adds a line of text. info is written only when the text stays empty, and
     * handleCanMessage treats any non-empty result as a rejected frame.
     */
    private fun parseUnitTypeMessage(info: AirconInfo, rawMsg: String): String {
        var msgIssues = ""
        val newUid = extractString(rawMsg, 4)
        if (newUid == null) {
            msgIssues += "Rejected CB status message - invalid UID\n"
        }

        val newUnitType = extractInt(rawMsg, 11)
        if (newUnitType == null) {
            msgIssues += "Rejected CB status message - invalid unitType\n"
        }

        val newActivationCodeStatus = extractInt(rawMsg, 13)
        if (newActivationCodeStatus == null || newActivationCodeStatus < 0 || newActivationCodeStatus > 2) {
            msgIssues += "Rejected CB status message - invalid activationCodeStatus\n"
        }

        val newFwVersionMajor = extractInt(rawMsg, 15)
        if (newFwVersionMajor == null) {
            msgIssues += "Rejected CB status message - invalid Dict FW Major\n"
        }

        val newFwVersionMinor = extractInt(rawMsg, 17)
        if (newFwVersionMinor == null) {
            msgIssues += "Rejected CB status message - invalid Dict FW Minor\n"
        }

        //only update if valid
        if (msgIssues == "") {
            if (info.uid == null || info.uid != newUid) {
                info.uid = newUid
            }
            if (info.unitType == null || info.unitType != newUnitType) {
                info.unitType = newUnitType
            }

            // The stored status is compared by ordinal with the raw code. The codes 0, 1 and 2 are
            // then mapped to noCode, codeEnabled and expired.
            if (info.activationCodeStatus == null  || info.activationCodeStatus!!.ordinal != newActivationCodeStatus) {
                info.activationCodeStatus = when (newActivationCodeStatus) {
                    0 -> Aircon.ActivationCodeStatus.noCode
                    1 -> Aircon.ActivationCodeStatus.codeEnabled
                    2 -> Aircon.ActivationCodeStatus.expired
                    else -> Aircon.ActivationCodeStatus.expired
                }
            }

            // These frames fill the db firmware fields. They are separate from the cb firmware
            // fields that parseVersionMessage fills, and those cb fields drive the firmware checks
            // in this class.
            if (info.dbFWRevMajor == null || info.dbFWRevMajor != newFwVersionMajor) {
                info.dbFWRevMajor = newFwVersionMajor
            }

            if (info.dbFWRevMinor == null || info.dbFWRevMinor != newFwVersionMinor) {
                info.dbFWRevMinor = newFwVersionMinor
            }
        } else {
            Timber.e(msgIssues)
        }
        return msgIssues
    }

    /**
     * Adds an Australian state abbreviation by postcode range so that a second geocoder query can
     * be narrowed. For example, "2000" gives "2000,NSW,Australia" and "2610" gives
     * "2610,ACT,Australia". The ranges are checked in order and do not overlap. Other countries,
     * postcodes outside every range and non-numeric postcodes (the toInt failure is caught) give
     * "postcode,country".
     */
    private fun formatPostcodeWithState(postcode: String, country: String): String {
        try {
            if (country == "Australia") {
                val intPostcode = postcode.toInt()
                return when {
                    // New South Wales
                    (intPostcode in 1000..2599 || intPostcode in 2620..2899 || intPostcode in 2921..2999) -> "$postcode,NSW,$country"
                    // Victoria
                    (intPostcode in 3000..3999 || intPostcode in 8000..8999) -> "$postcode,VIC,$country"
                    // Queensland
                    (intPostcode in 4000..4999 || intPostcode in 9000..9999) -> "$postcode,QLD,$country"
                    // South Australia
                    (intPostcode in 5000..5999) -> "$postcode,SA,$country"
                    // Western Australia
                    (intPostcode in 6000..6999) -> "$postcode,WA,$country"
                    // Tasmania
                    (intPostcode in 7000..7999) -> "$postcode,TAS,$country"
                    // Australian Capital Territory (ACT)
                    (intPostcode in 200..299 || intPostcode in 2600..2619 || intPostcode in 2900..2920) -> "$postcode,ACT,$country"
                    // Northern Territory
                    (intPostcode in 800..999) -> "$postcode,NT,$country"
                    // Any other postcode
                    else -> "$postcode,$country"
                }
            } else {
                //Non AU
                return "$postcode,$country"
            }
        } catch (e: Exception) {
            return "$postcode,$country"
        }
    }

    /**
     * Counts down the on/off timers of every aircon. When a timer reaches its last
     * step the aircon is switched on or off and the change is applied.
     */
    fun checkTimers(context: Context?) {
        // Holds the DataStore lock for the whole pass, so the countdowns and the collectChanges
        // call see one consistent MasterData.
        synchronized(DataStore::class.java) {
            val h = DataStore.getMasterData(context)
            Timber.d("DBG checkTimer called")
            var dataChanged = false
            for ((s, c) in h.aircons) {
                if (c == null) continue
                var needsUpdate = false
                // ca collects only this minute's changes for one aircon: the decremented counters
                // and, on the last step, the new power state. It is merged into the stored info at
                // the end of each loop pass.
                val ca = Aircon(c.info.uid)
                val countDownToOn = c.info.countDownToOn
                if (countDownToOn != null) {
                    if (countDownToOn > 0) {
                        dataChanged = true
                        // A countdown of 1 is the last step: the state is set and the counter goes
                        // to 0. For example, 3 runs as 2, then 1, then on with 0. A countdown of 0
                        // or null does nothing and does not count as changed data. If both timers
                        // reach 1 in the same pass, off is assigned later and wins.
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
                        if (c.info.countDownToOff == 1) {
                            ca.info.state = AirconPowerState.off
                            needsUpdate = true
                        }
                        ca.info.countDownToOff = countDownToOff - 1
                    }
                }
                if (needsUpdate) {
                    try {
                        // collectChanges turns the new power state into frames. A DataException is
                        // logged, and the decremented counters are still written back below.
                        collectChanges(h, ca, s, false)
                    } catch (e: DataException) {
                        AppUtils.logException(e)
                    }
                    // Every timer switch, on or off, sends a log entry tagged T through
                    // FirebaseComms.
                    val firebaseComms = get<FirebaseComms>(FirebaseComms::class.java)
                    firebaseComms.sendLogEntry("Aircon timer triggered.", "T")
                }
                // Merges ca's info into the stored aircon. This is how the decremented counters
                // are saved on every pass, even when no switch happened.
                c.info.update(ca.info, null)
            }
            if (dataChanged) {
                // Pushes once per pass, and only when at least one counter was above 0.
                JsonMessageHandler.getInstance(context).pushUpdate(h, "Timer")
            }

        }
    } // end timer handling

    ///////////////////////////////////////////////////////////////////////////
    // UART message for updating CB Info
    ///////////////////////////////////////////////////////////////////////////
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun applyCbStatus(airconToUpdate: AirconInfo, s: String?): String {
        // Parses a JZ7 zone-count frame (sub byte 01). It reads the uid at 4, noOfZones (0..10) at
        // 13, noOfConstants (0..3) at 15 and three constant zone numbers (0..10) at 17, 19 and 21.
        // Fields are written only when every check passes, so an empty result means the whole
        // frame was applied. s!! throws on a null frame before any check.
        val msg = StringBuilder()
        val uid: String? = parseStringField(s!!, 4)
        if (uid == null) {
            msg.append("Rejected CB status message - invalid UID\n")
        }
        val noOfZones: Int? = this.parseIntField(s, 13)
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
            // Every accepted zone-count frame resets filterCleanStatus to 0.
            // buildSystemInfoCommand writes 0 as 00 and any other value as 01.
            if (airconToUpdate.filterCleanStatus != 0) {
                airconToUpdate.filterCleanStatus = 0
            }
        } else Timber.d(msg.toString())

        return msg.toString()
    } // end applyCbStatus

    /**
     * Turns a requested aircon change into frames. It finds the stored aircon by name or uid and
     * copies the request, optionally sanitises it, and derives fan, MyAuto, quiet night and
     * climate control fields. It then sends the changed state through AirconSender, JZ10 and JZ12
     * frames per changed zone, and JZ6 and JZ14 frames for info changes, and merges everything
     * into masterData. It returns the change tags and frames, or null when nothing changed. Bad
     * names, timers or zones throw DataException.
     */
    @Throws(DataException::class)
    private fun collectChanges(
        masterData: MasterData,
        newAircon: Aircon,
        airconName: String,
        sanitise: Boolean
    ): java.util.ArrayList<String>? {
        val updates = ArrayList<String>()
        val airconBefore = findAircon(masterData, airconName)
        // A stored aircon without a uid is treated like a missing one: the else branch returns
        // null in demo builds and throws otherwise.
        if (airconBefore != null && airconBefore.info.uid != null) {
            val incoming = Aircon(airconBefore.info.uid)
            // incoming is built from a new Aircon with the stored uid and takes the request's
            // fields through update. All later edits go to incoming, not to newAircon.
            incoming.update(null, newAircon, null, null)

            // changedAircon collects only the fields that differ from airconBefore or are derived
            // from them. mergeAirconData applies it to the stored aircon at the end.
            val changedAircon = Aircon(airconBefore.info.uid)

            // The JSON path passes its uiNotifiers flag here. The timer, climate control and
            // MyAuto callers pass false, so they skip these filters.
            if (sanitise) {
                incoming.sanitiseData()

                // a fresh air status of none is not passed on as a change
                if (airconBefore.info.freshAirStatus != null) {
                    // When the stored status is none, any incoming status is dropped; otherwise an
                    // incoming none is dropped. A stored null lets any incoming status through.
                    if (airconBefore.info.freshAirStatus == FreshAirStatus.none) {
                        incoming.info.freshAirStatus = null
                    } else if (incoming.info.freshAirStatus != null && incoming.info.freshAirStatus == FreshAirStatus.none) {
                        incoming.info.freshAirStatus = null
                    }
                }
                // For product types whose name contains zone10, a requested mode is ignored.
                if (ActivityMain.getProductType()?.contains("zone10") == true) {
                    incoming.info.mode = null
                }

                // While climate control runs, a requested power state is ignored, so the state
                // stays as stored.
                if (isClimateControlRunning(airconBefore)) {
                    incoming.info.state = null
                }
            }
            // first do the system settings
            incoming.info.uid = airconBefore.info.uid
            if (incoming.info.aaAutoFanModeEnabled != null && airconBefore.info.aaAutoFanModeEnabled != incoming.info.aaAutoFanModeEnabled) {
                changedAircon.info.aaAutoFanModeEnabled = incoming.info.aaAutoFanModeEnabled
                updates.add("aaAutoFanModeEnabledChange")
            }

            // Turning AA auto fan mode off moves a fan stored as autoAA to auto if the aircon
            // offers auto, else to high. Both changedAircon and incoming take the new speed, so
            // the later steps see it.
            if ((incoming.info.aaAutoFanModeEnabled != null && incoming.info.aaAutoFanModeEnabled == false)) {
                if (airconBefore.info.fan == FanSpeed.autoAA) {
                    if (airconBefore.isAutoFanAvailable()) {
                        changedAircon.info.fan = FanSpeed.auto
                        incoming.info.fan = FanSpeed.auto

                    } else {
                        changedAircon.info.fan = FanSpeed.high
                        incoming.info.fan = FanSpeed.high

                    }
                }
            } else if ((incoming.info.aaAutoFanModeEnabled != null && incoming.info.aaAutoFanModeEnabled == true) || (airconBefore.info.aaAutoFanModeEnabled != null && airconBefore.info.aaAutoFanModeEnabled == true)) {
                // this is an existing aa auto that is changing
                if (isFanAutoTransition(incoming, airconBefore)) {
                    // With AA auto fan enabled before or now, a fan transition keeps autoAA when
                    // the request names no fan or names autoAA; otherwise it records the requested
                    // speed. isFanAutoTransition receives incoming as its first argument and
                    // airconBefore as its second.
                    if (incoming.info.fan == null || incoming.info.fan == FanSpeed.autoAA) {
                        changedAircon.info.fan = FanSpeed.autoAA
                    } else {
                        changedAircon.info.fan = incoming.info.fan
                    }
                }
            }

            // Turning MyAuto off puts the mode back to the one MyAuto last set. The exception is
            // while quiet night mode runs and the request does not also turn quiet night mode off.
            // myAutoModeIsRunning is cleared in both cases.
            if (incoming.info.myAutoModeEnabled != null) {
                if (airconBefore.info.myAutoModeEnabled == null || airconBefore.info.myAutoModeEnabled != incoming.info.myAutoModeEnabled) {
                    changedAircon.info.myAutoModeEnabled = incoming.info.myAutoModeEnabled

                    if (changedAircon.info.myAutoModeEnabled == false) {
                        // leaving my auto: restore the mode it had set, unless quiet night mode stays on
                        if (airconBefore.info.quietNightModeIsRunning != null && airconBefore.info.quietNightModeIsRunning == true) {
                            if (incoming.info.quietNightModeEnabled != null && incoming.info.quietNightModeEnabled == false) {
                                changedAircon.info.mode = airconBefore.info.myAutoModeCurrentSetMode
                            }
                        } else {
                            changedAircon.info.mode = airconBefore.info.myAutoModeCurrentSetMode
                        }
                        changedAircon.info.myAutoModeIsRunning = false
                    }
                    updates.add("myAutoModeEnabledChanged")
                }
            }
            // A target temperature counts as a change when the stored one is null or different.
            // The same rule applies to the heat target below.
            if (incoming.info.myAutoCoolTargetTemp != null) {
                if (airconBefore.info.myAutoCoolTargetTemp == null || airconBefore.info.myAutoCoolTargetTemp != incoming.info.myAutoCoolTargetTemp) {
                    changedAircon.info.myAutoCoolTargetTemp = incoming.info.myAutoCoolTargetTemp
                    updates.add("myAutoCoolTargetTempChanged")
                }
            }
            if (incoming.info.myAutoHeatTargetTemp != null) {
                if (airconBefore.info.myAutoHeatTargetTemp == null || airconBefore.info.myAutoHeatTargetTemp != incoming.info.myAutoHeatTargetTemp) {
                    changedAircon.info.myAutoHeatTargetTemp = incoming.info.myAutoHeatTargetTemp
                    updates.add("myAutoHeatTargetTempChanged")
                }
            }

            // A requested mode of myauto starts MyAuto. On the first start, the current mode is
            // remembered as myAutoModeCurrentSetMode. A request during an active MyAuto passes its
            // own current set mode, which may be null. airconBefore is edited directly here, so
            // the stored aircon changes even if a later step throws.
            if (incoming.info.mode != null) {
                if (incoming.info.mode == AirconMode.myauto) {
                    // we asked to set this to auto so that needs to mean that we are now running my auto mode
                    if (airconBefore.info.myAutoModeIsRunning == null || airconBefore.info.myAutoModeIsRunning == false) {
                        airconBefore.info.myAutoModeIsRunning = true
                        changedAircon.info.myAutoModeCurrentSetMode = airconBefore.info.mode
                    } else {
                        changedAircon.info.myAutoModeCurrentSetMode = incoming.info.myAutoModeCurrentSetMode
                    }
                    changedAircon.info.mode = AirconMode.myauto

                } else {
                    // any other mode stops my auto
                    changedAircon.info.myAutoModeIsRunning = false
                    airconBefore.info.myAutoModeIsRunning = false
                    // Any other mode becomes both the shown mode and the current set mode, and
                    // MyAuto is marked stopped on the stored aircon as well.
                    changedAircon.info.myAutoModeCurrentSetMode = incoming.info.mode
                    changedAircon.info.mode = incoming.info.mode

                    // A running climate control is stopped on the stored aircon unless the new
                    // mode is cool or heat.
                    if (airconBefore.info.climateControlModeIsRunning != null && airconBefore.info.climateControlModeIsRunning == true) {
                        if (incoming.info.mode != AirconMode.cool && incoming.info.mode != AirconMode.heat) {
                            airconBefore.info.climateControlModeIsRunning = false
                        }
                    }
                }
            }


            var nightModeChanged = false
            // Any change of the quiet night enabled flag sets nightModeChanged and clears the
            // per-uid flag kept in SharedPreferencesStore for this aircon. Repeating the stored
            // value does neither.
            if (incoming.info.quietNightModeEnabled != null) {
                if (airconBefore.info.quietNightModeEnabled == null || airconBefore.info.quietNightModeEnabled != incoming.info.quietNightModeEnabled) {
                    changedAircon.info.quietNightModeEnabled = incoming.info.quietNightModeEnabled
                    updates.add("nightModeEnabledChange")
                    nightModeChanged = true

                    // clear the stored quiet night mode cancellation for this aircon
                    val sharedPrefsStore: SharedPreferencesStore = KoinJavaComponent.get<SharedPreferencesStore>(SharedPreferencesStore::class.java)
                    sharedPrefsStore.setLastAirconFlag(context, airconBefore.info.uid!!, false)
                }
            }

            // While quiet night mode runs, it ends on a mode change, a power-off, a change of its
            // running flag or a change of its enabled flag. The backed-up settings are then
            // restored through updateAircon and merged in both directions: first the request into
            // the restored copy, then that copy into incoming.
            if (airconBefore.info.quietNightModeIsRunning != null && airconBefore.info.quietNightModeIsRunning == true) {
                if (incoming.info.mode != null && airconBefore.info.mode != incoming.info.mode ||
                    (incoming.info.state != null && incoming.info.state == AirconPowerState.off) ||
                    (incoming.info.quietNightModeIsRunning != null && airconBefore.info.quietNightModeIsRunning != incoming.info.quietNightModeIsRunning) ||
                    nightModeChanged
                ) {
                    // something was changed while night mode was running, so night mode stops
                    changedAircon.info.quietNightModeIsRunning = false

                    // The stored aircon is looked up again by name so that updateAircon can find
                    // the backup by its uid.
                    val mergedAircon = findAircon(masterData, airconName)
                    // A power-off passes false as quietNightModeCancelled, and any other change
                    // passes true. updateAircon writes that value to the per-uid flag only when a
                    // backup exists, and returns null otherwise, which skips the merge.
                    val mergedAircon2 = if (incoming.info.state != null && incoming.info.state == AirconPowerState.off) {
                        updateAircon(
                            mergedAircon,
                            incoming.info.mode,
                            false
                        )
                    } else {
                        updateAircon(mergedAircon, incoming.info.mode, true)
                    }
                    if (mergedAircon2 != null) {
                        mergedAircon2.update(null, incoming, null, null)
                        incoming.update(null, mergedAircon2, null, null)
                    }
                } else {
                    // during night mode, opening a zone is turned into a full or minimum temp setting
                    if (incoming.zones!!.size != 0) {
                        for (i in incoming.zones!!.keys) {
                            val z0 = incoming.zones!![i]
                            if (z0 != null) {
                                if (z0.state != null) {
                                    if (z0.state == ZoneState.open) {
                                        val currentZone = airconBefore.zones!![i]
                                        if (currentZone != null) {
                                            if (currentZone.type != null) {
                                                if (currentZone.type == 0) {
                                                    // push a zone to 100% instead if trying to open zone
                                                    z0.value = 100
                                                } else {
                                                    // if trying to open a zone, push it to minimum temp instead
                                                    z0.setTemp = 16f
                                                }
                                            } else {
                                                z0.value = 100
                                                z0.setTemp = 16f
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Enabling climate control marks it running only when the stored mode is cool or heat.
            // Disabling it always marks it stopped.
            if (incoming.info.climateControlModeEnabled != null) {
                if (airconBefore.info.climateControlModeEnabled == null || airconBefore.info.climateControlModeEnabled != incoming.info.climateControlModeEnabled) {
                    changedAircon.info.climateControlModeEnabled = incoming.info.climateControlModeEnabled
                    if (changedAircon.info.climateControlModeEnabled!!) {
                        changedAircon.info.climateControlModeIsRunning =
                            airconBefore.info.mode != null && (airconBefore.info.mode == AirconMode.cool || airconBefore.info.mode == AirconMode.heat)
                    } else {
                        changedAircon.info.climateControlModeIsRunning = false
                    }
                    updates.add("climateControlModeEnabledChange")
                }
            }

            // Resolves autoAA and myauto into a real fan speed and mode, and runs zone grouping,
            // before the frame comparison. mergeAirconStates gets incoming first and airconBefore
            // second. When incoming carries a fan, it also records myFanSpeedIsRunning on the
            // stored aircon and saves it.
            incoming.update(null, mergeAirconStates(incoming, airconBefore), null, null)
            // incomingCD is the copy sent to AirconSender. Fields equal to the stored ones are
            // nulled in it, while incoming keeps them for the zone and info frame checks below.
            val incomingCD = Aircon(incoming.info.uid)
            incomingCD.update(null, incoming, null, null)

            // cd status
            if (incomingCD.info.state != null && airconBefore.info.state != null && incomingCD.info.state == airconBefore.info.state) {
                incomingCD.info.state = null
            } else {
                changedAircon.info.state = incomingCD.info.state
            }
            // Mode is only nulled when unchanged. changedAircon.mode was already set by the mode
            // logic above.
            if (incomingCD.info.mode != null && airconBefore.info.mode != null && incomingCD.info.mode == airconBefore.info.mode) {
                incomingCD.info.mode = null
            }
            if (incomingCD.info.fan != null && airconBefore.info.fan != null && incomingCD.info.fan == airconBefore.info.fan) {
                incomingCD.info.fan = null
            } else {
                // more work around for AA Auto being used for auto fan
                if (changedAircon.info.fan != FanSpeed.autoAA) {
                    // An autoAA chosen by the fan logic above is not replaced with the speed that
                    // mergeAirconStates resolved.
                    changedAircon.info.fan = incomingCD.info.fan
                }
            }
            if (incomingCD.info.setTemp != null && airconBefore.info.setTemp != null && incomingCD.info.setTemp == airconBefore.info.setTemp) {
                incomingCD.info.setTemp = null
            } else {
                changedAircon.info.setTemp = incomingCD.info.setTemp
            }
            if (incomingCD.info.myZone != null && airconBefore.info.myZone != null && incomingCD.info.myZone == airconBefore.info.myZone) {
                incomingCD.info.myZone = null
            } else {
                changedAircon.info.myZone = incomingCD.info.myZone
            }
            if (incomingCD.info.freshAirStatus != null && airconBefore.info.freshAirStatus != null && incomingCD.info.freshAirStatus == airconBefore.info.freshAirStatus) {
                incomingCD.info.freshAirStatus = null
            } else {
                changedAircon.info.freshAirStatus = incomingCD.info.freshAirStatus
            }

            // For each zone, state, value, setTemp and motionConfig are each handled the same way.
            // A field is nulled in incomingCD when it equals the stored zone. It is copied into
            // changedAircon when it differs or either side is null. Zones that airconBefore does
            // not hold are skipped and keep all their fields.
            for (z in incomingCD.zones!!.values.filterNotNull()) { // filter any null values
                val zone = airconBefore.zones!![z.zoneKey]
                if (zone != null) {
                    // zone state
                    if (z.state == null || zone.state == null || z.state != zone.state) {
                        var changedZone = changedAircon.zones!![z.zoneKey]
                        if (changedZone == null) {
                            changedZone = Zone(z.zoneKey)
                            changedAircon.zones!![changedZone.zoneKey] = changedZone
                        }
                        changedZone.state = z.state
                    } else {
                        z.state = null
                    }

                    // value
                    if (z.value == null || zone.value == null || z.value != zone.value) {
                        var changedZone = changedAircon.zones!![z.zoneKey]
                        if (changedZone == null) {
                            changedZone = Zone(z.zoneKey)
                            changedAircon.zones!![changedZone.zoneKey] = changedZone
                        }
                        changedZone.value = z.value
                    } else {
                        z.value = null
                    }

                    // set temp
                    if (z.setTemp == null || zone.setTemp == null || z.setTemp != zone.setTemp) {
                        var changedZone = changedAircon.zones!![z.zoneKey]
                        if (changedZone == null) {
                            changedZone = Zone(z.zoneKey)
                            changedAircon.zones!![changedZone.zoneKey] = changedZone
                        }
                        changedZone.setTemp = z.setTemp
                    } else {
                        z.setTemp = null
                    }

                    // motion sensor
                    if (z.motionConfig == null || zone.motionConfig == null || z.motionConfig != zone.motionConfig) {
                        var changedZone = changedAircon.zones!![z.zoneKey]
                        if (changedZone == null) {
                            changedZone = Zone(z.zoneKey)
                            changedAircon.zones!![changedZone.zoneKey] = changedZone
                        }
                        changedZone.motionConfig = z.motionConfig
                    } else {
                        z.motionConfig = null
                    }
                }
            }


            // The reduced copy is sent before the zone and info frames are built. Names, timers
            // and zones are validated only afterwards, so a DataException below is thrown after
            // this send.
            AirconSender.getInstance().sendAircon(context, incomingCD)


            // Device names update
            var namesChanged = false
            // A new name longer than 12 characters throws DataException. A valid one is recorded
            // in changedAircon, and when only one aircon exists it is also written directly into
            // the system name.
            if (incoming.info.name != null && (airconBefore.info.name == null || airconBefore.info.name != incoming.info.name)) {
                if (incoming.info.name!!.length > 12) {
                    throw DataException("Aircon name is too long - maximum length is 12")
                }

                changedAircon.info.name = incoming.info.name

                updates.add("nameChange")
                namesChanged = true

                // with a single aircon the system name follows the aircon name
                if (masterData.aircons.size == 1) {
                    masterData.system.name = incoming.info.name
                }
            }

            // Countdowns accept 0 to 720 minutes, so 721 or -1 throws. Only a value that differs
            // from the stored one is recorded and tagged.
            if (incoming.info.countDownToOn != null && (airconBefore.info.countDownToOn == null || airconBefore.info.countDownToOn != incoming.info.countDownToOn)) {
                if (incoming.info.countDownToOn!! < 0) {
                    throw DataException("Aircon countDownToOn cannot be less than 0")
                }
                if (incoming.info.countDownToOn!! > 12 * 60) {
                    throw DataException("Aircon countDownToOn cannot be greater than 720 minutes")
                }

                changedAircon.info.countDownToOn = incoming.info.countDownToOn

                updates.add("countDownToOnChange")
            }

            if (incoming.info.countDownToOff != null && (airconBefore.info.countDownToOff == null || airconBefore.info.countDownToOff != incoming.info.countDownToOff)) {
                if (incoming.info.countDownToOff!! < 0) {
                    throw DataException("Aircon countDownToOff cannot be less than 0")
                }
                if (incoming.info.countDownToOff!! > 12 * 60) {
                    throw DataException("Aircon countDownToOff cannot be greater than 720 minutes")
                }

                changedAircon.info.countDownToOff = incoming.info.countDownToOff

                updates.add("countDownToOffChange")
            }

            // a set temp goes to the master zone: the supplied myZone if valid, else the current one
            if (incoming.info.setTemp != null) {
                // A myZone of 1..10 in the request wins. A myZone of 0, a negative value or one
                // above 10 is logged, and the stored myZone is used if it is above 0. For example,
                // setTemp 22 with myZone 11 and stored myZone 3 writes 22 into zone 3's entry in
                // incoming.
                val newMasterZoneNumber =
                    if (incoming.info.myZone != null) {
                        if (incoming.info.myZone!! > 0 && incoming.info.myZone!! <= 10) {
                            incoming.info.myZone
                        } else {
                            AppUtils.logErrorMessage(RuntimeException("Invalid myZone supplied myZone should be 1-10"))
                            null
                        }
                    } else {
                        null
                    }
                val masterZoneNumber = newMasterZoneNumber ?: if (airconBefore.info.myZone != null && airconBefore.info.myZone!! > 0) {
                    airconBefore.info.myZone
                } else {
                    null
                }

                if (masterZoneNumber != null && masterZoneNumber > 0) {
                    if (incoming.zones == null) {
                        incoming.zones = TreeMap()
                    }
                    // The zone entry is created in incoming when missing, so a set temperature
                    // always reaches that zone's JZ10 check below. Without a usable master zone,
                    // the set temperature stays only in the info.
                    val changedZoneKey = Zone.getZoneKey(masterZoneNumber)
                    var changedZone = incoming.zones!![changedZoneKey]
                    if (changedZone == null) {
                        changedZone = Zone(masterZoneNumber)
                        incoming.zones!![changedZoneKey] = changedZone
                    }
                    changedZone.setTemp = incoming.info.setTemp

                }
            }

            Timber.d("----------Constant: adjustZoneFollowersDueToConstantsAndMyFanIfActive1-------");
            // tryConstantAdjustment may raise follower zone values in incoming, so their JZ10
            // frames below include the constant demand. It also resets and sets the shared
            // constant flags.
            tryConstantAdjustment(airconBefore, incoming)

            // check and send the zone changes
            if (incoming.zones!!.size != 0) {
                for (i in incoming.zones!!.keys) {
                    val changedZone = incoming.zones!![i]!!
                    // setNumberFromKey fills number from the map key, so the checks and frame
                    // builders below have it.
                    changedZone.setNumberFromKey(i)
                    val currentZone = airconBefore.zones!![i]

                    if (currentZone != null) {
                        // A rename is recorded only in changedAircon, and no frame is built for it
                        // here.
                        if (changedZone.name != null && (currentZone.name == null || currentZone.name != changedZone.name)) {
                            // Its a zone rename, not a regular json update

                            if (changedZone.name!!.length > 12) {
                                throw DataException("Zone name for zone $i is too long - maximum length is 12")
                            }

                            val changedDeviceZone = Zone(i)
                            changedDeviceZone.name = changedZone.name
                            changedAircon.zones!![i] = changedDeviceZone

                            updates.add("zoneNameChange")
                        }

                        // Regular zone updates
                        val jz10UpdateExists = currentZone.hasJZ10UpdateToSend(changedZone, false)
                        val jz12UpdateExists = currentZone.hasJZ12UpdateToSend(changedZone, false)
                        if (jz10UpdateExists || jz12UpdateExists) {
                            // The frames are built from a full copy of the stored zone with the
                            // change on top, completed by completeZoneData, so each frame carries
                            // every field even when only one changed.
                            val zoneWithChanges = currentZone.copy()
                            zoneWithChanges.update(changedZone, null)
                            zoneWithChanges.completeZoneData()

                            if (jz10UpdateExists) {
                                // an incoming change to this zone takes it off the constants master zone list
                                if (masterZoneKeys.contains(changedZone.zoneKey)) {
                                    Timber.d("Constants: removing masterzone from the list due to incoming json!!! zone:" + changedZone.zoneKey)
                                    masterZoneKeys.remove(changedZone.zoneKey)
                                }
                                val jz10 = CanMessageFactory.getInstance().buildJz10(
                                    airconBefore.info.uid,
                                    zoneWithChanges
                                )
                                // Each frame is sent as soon as it is built, zone by zone, so
                                // frames for earlier zones are already out if a later zone throws.
                                AirconNotifier.instance.send(context, jz10)
                                updates.add(jz10)
                                Timber.d("Sending JZ10(3) for UID - " + airconBefore.info.uid + " - zone " + zoneWithChanges.number + ", " + zoneWithChanges.state + ", " + zoneWithChanges.setTemp + "," + zoneWithChanges.value + "% :" + jz10)
                            }
                            if (jz12UpdateExists) {
                                // build the zone update command
                                val jz12 = CanMessageFactory.getInstance().buildJz12(airconBefore.info.uid, zoneWithChanges)
                                AirconNotifier.instance.send(context, jz12)
                                updates.add(jz12)
                                Timber.d("Sending JZ12 for UID - " + incoming.info.uid + " - zone " + zoneWithChanges.number + ":" + jz12)
                            }
                        }
                    } else if (changedZone.number != null && incoming.info.noOfZones != null && changedZone.number!! <= incoming.info.noOfZones!!) {

                        // zone not known yet but within the number of zones of this aircon
                        if (changedZone.name != null) {

                            // Its a zone rename, not a regular json update
                            if (changedZone.name!!.length > 12) {
                                throw DataException("Zone name for zone $i is too long - maximum length is 12")
                            }

                            val changedDeviceZone = Zone(i)
                            changedDeviceZone.name = changedZone.name
                            changedAircon.zones!![i] = changedDeviceZone

                            updates.add("zoneNameChange")

                        } else if (changedZone.following != null && changedZone.following != 0) {

                            // A zone not yet stored that joins a group, either by following
                            // another zone or by having followers, is stored with its default name
                            // and the request's data. No frame is sent for it.
                            val changedDeviceZone = Zone(i)
                            changedDeviceZone.name = changedZone.defaultZoneName()
                            changedDeviceZone.update(changedZone, null)
                            changedAircon.zones!![i] = changedDeviceZone

                            updates.add("zoneGrouping")

                        } else if (changedZone.followers != null && changedZone.followers!!.size > 0) {

                            val changedDeviceZone = Zone(i)
                            changedDeviceZone.name = changedZone.defaultZoneName()
                            changedDeviceZone.update(changedZone, null)
                            changedAircon.zones!![i] = changedDeviceZone

                            updates.add("zoneGrouping")
                        }
                    } else {
                        // Reached when the zone is neither stored nor numbered within the
                        // request's noOfZones. That includes requests that leave noOfZones null.
                        throw DataException("Zone $i is not found - check the noOfZones for this aircon and use z01-z10")
                    }
                }
            }

            // aircon and system settings updates
            val systemInfoUpdateExists = airconBefore.hasJZ14UpdateToSend(incoming)
            // hasJZ14UpdateToSend drives the buildAirconRequest frame, and hasJZ6UpdateToSend
            // drives the buildSystemInfoCommand frame. When either is true, incoming2 is built as
            // the whole stored aircon with the changed info on top and completed, so each frame
            // carries a full record.
            val airconInfoUpdateExists = airconBefore.hasJZ6UpdateToSend(incoming)
            if (systemInfoUpdateExists || airconInfoUpdateExists) {

                // combined the changed systeminfo and info to make one single object
                val incoming2 = Aircon(airconBefore.info.uid)
                incoming2.update(airconName, airconBefore, null, null)
                incoming2.info.update(incoming.info, null)
                incoming2.info.completeAirconData()

                if (airconInfoUpdateExists) {
                    // build the system config  update command
                    val jz6 = buildSystemInfoCommand(incoming2.info)
                    AirconNotifier.instance.send(context, jz6)
                    updates.add(jz6)
                    Timber.d("Sending JZ6 to UID - " + incoming2.info.uid + ":" + jz6)
                }

                if (systemInfoUpdateExists) {
                    // build the system config  update command
                    val jz14 = buildAirconRequest(incoming2.info)
                    AirconNotifier.instance.send(context, jz14)
                    updates.add(jz14)
                    Timber.d("Sending JZ14 to UID - " + incoming2.info.uid + ":" + jz14)
                }
            }

            // Applies changedAircon to the stored aircon. mergeAirconData pushes an update itself
            // when anything differs, and a name change adds a second push tagged snapShotUpdate.
            mergeAirconData(masterData, airconBefore, changedAircon)
            if (namesChanged) {
                JsonMessageHandler.getInstance(context).pushUpdate(masterData, "snapShotUpdate")
            }
            // An empty list becomes null, which callers read as nothing changed.
            return if (updates.isEmpty()) null else updates
        } else {
            // In demo builds an unknown aircon is ignored instead of rejected.
            if (KoinJavaComponent.get<HardwareDetector>(HardwareDetector::class.java).isDemoBuild) {
                return null
            } else {
                Timber.d("No aircon found in memory, can't generate CAN from JSON")
                throw DataException("No aircon found with name $airconName use ac1-4, uid or check the number of aircons")
            }
        }
    }

    interface OnAirConEventListener {
        fun onSystemResult(result: String)
        fun onAirconResult(acResult: String, error: Exception?)
    }

    /**
     * Replaces the whole garage controller list in the stored data and always pushes.
     * handleCanMessage calls this while holding the AirconDataHolder lock, and this method then
     * also takes the DataStore lock.
     */
    private fun setMyGarageControllers(myGRC: MyGarageControllers) {
        synchronized(DataStore::class.java) {
            val myData = DataStore.readData(context)
            myData.myGarageRFControllers = myGRC
            JsonMessageHandler.getInstance(context).pushUpdate(myData, "updateMyGarageControllers")
        }
    }

    /**
     * Only fills a missing flag with false; an existing value is kept.
     */
    private fun ensureShowMeasuredTemp(data: MasterData) {
        val system: System = data.system
        if (system.showMeasuredTemp == null) system.showMeasuredTemp = false
    }

    /**
     * Finds the stored aircon by uid and returns whether update changed it. An unknown uid gives
     * false.
     */
    private fun updateAirconByUid(myData: MasterData, dataAircon: Aircon): Boolean {
        val aircon = myData.getAirconByUid(dataAircon.info.uid)
        return aircon != null && aircon.update(null, dataAircon, null, null)
    }

    /**
     * Builds the JZ23 activation frame as hex text. It starts with 08 for a cbType 4 uid or 07
     * otherwise, then 01 and a fixed 00000 where the other builders put the uid, then 09. Next
     * come the code value, the first four unlockCode digits as two bytes, the activation time as
     * two hex digits each, and six zeros. Any missing field returns an empty string, which
     * sendJz23Command treats as "do not send".
     */
    private fun buildActivationCommand(info: AirconInfo): String {
        var message = ""
        message += if (hasCbType4(info.uid)) "08" else "07"
        message += "01"
        message += "00000"
        message += "09" //JZ23
        if (info.setActivationCode != null) message += String.format(
            Locale.ENGLISH,
            "%02X",
            info.setActivationCode!!.value
        ) else {
            Timber.d("Error in generating JZ23-setActivationCode is null");
            return ""
        }
        if (info.unlockCode != null) {
            // unlockCode needs at least four hex digits; a shorter or non-hex code throws from
            // substring or toInt(16). For example, "A1B2" yields A1 and then B2.
            message += String.format(Locale.ENGLISH, "%02X", info.unlockCode!!.substring(0, 2).toInt(16))
            message += String.format(Locale.ENGLISH, "%02X", info.unlockCode!!.substring(2, 4).toInt(16))
        } else {
            Timber.d("Error in generating JZ23-unlockCode is null");
            return ""
        }
        if (info.setActivationTime != null) message += String.format(
            Locale.ENGLISH,
            "%02X",
            info.setActivationTime
        ) else {
            Timber.d("Error in generating JZ23-setActivationTime is null");
            return ""
        }
        message += "000000"
        return message
    }

    /**
     * Any null argument gives an empty string. The leading byte is 07 for data headers 0x81 and
     * 0x82 and 08 otherwise. It is followed by 01, the uid, 26, and the zone, header and value as
     * two hex digits each, then eight zeros. For example, zone 1, header 129 and value 3 give
     * 0701, the uid, 26018103 and 00000000.
     */
    private fun buildJz55Command(airconUid: String?, zone: Int?, dataHeader: Int?, value: Int?): String {
        if (airconUid == null || zone == null || dataHeader == null || value == null) return ""
        var message = ""
        message += if (dataHeader == 0x82 || dataHeader == 0x81) "07" else "08"
        message += "01"
        message += airconUid
        message += "26" //JZ55
        message += String.format(Locale.ENGLISH, "%02X", zone)
        message += String.format(Locale.ENGLISH, "%02X", dataHeader)
        message += String.format(Locale.ENGLISH, "%02X", value)
        message += "00000000"
        Timber.d("JZ55:$message")
        return message
    }

    /**
     * Same layout as JZ55, but always 08 with code 27. The instruction is written before the data
     * header, the reverse of the argument order.
     */
    private fun buildJz57Command(airconUid: String?, zone: Int?, dataHeader: Int?, instruction: Int?): String {
        if (airconUid == null || zone == null || dataHeader == null || instruction == null) return ""
        var message = ""
        message += "08"
        message += "01"
        message += airconUid
        message += "27" //JZ57
        message += String.format(Locale.ENGLISH, "%02X", zone)
        message += String.format(Locale.ENGLISH, "%02X", instruction)
        message += String.format(Locale.ENGLISH, "%02X", dataHeader)
        message += "00000000"
        Timber.d("JZ57:$message")
        return message
    }

    /**
     * Builds the JZ6 frame: the version byte, 01, the uid, 01, 11, then noOfZones, noOfConstants
     * and the three constants as two hex digits each. The last byte is 00 only when
     * filterCleanStatus is 0. collectChanges passes an info completed by completeAirconData.
     */
    private fun buildSystemInfoCommand(info: AirconInfo): String {
        var message = ""
        message += if (hasCbType4(info.uid)) "08" else "07"
        message += "01"
        message += info.uid
        message += "01"
        message += "11"
        message += String.format(Locale.ENGLISH, "%02X", info.noOfZones)
        message += String.format(Locale.ENGLISH, "%02X", info.noOfConstants)
        message += String.format(Locale.ENGLISH, "%02X", info.constant1)
        message += String.format(Locale.ENGLISH, "%02X", info.constant2)
        message += String.format(Locale.ENGLISH, "%02X", info.constant3)
        val filterCleanStatus = info.filterCleanStatus
        message += if (filterCleanStatus != null && filterCleanStatus == 0) "00" else "01"
        return message
    }

    /**
     * Applies the sensor pairing in a request. Each requested zone that the stored aircon holds
     * produces one JZ32, sets or clears the stored sensor uid, and carries any grouping. The JZ32
     * frames are joined with spaces and sent in one call, and the result is merged into myData.
     * Zones the aircon does not hold are skipped. It throws DataException when the request or the
     * stored aircon lacks a uid.
     */
    @Throws(DataException::class)
    private fun processSensorPairing(myData: MasterData, data: Aircon?) {
        if (data == null || data.info.uid == null) {
            Timber.d("Incoming DataAircon is null or has null aircon uid!, cannot process sensor pairing message request");
            throw DataException("Incoming DataAircon is null or has null aircon uid!, cannot process sensor pairing message request")
        }
        val myAircon = myData.getAirconByUid(data.info.uid) //the existing aircon in memory
        if (myAircon == null || myAircon.info.uid == null) {
            Timber.d("No aircon found in memory, can't generate CAN from JSON")
            // this aircon is not known, abort
            throw DataException("No aircon found with uid " + data.info.uid + " in memory, please check if the uid is correct.")
        }
        // airconUpdate collects only sensor and grouping fields, which mergeAirconData applies to
        // the stored aircon at the end.
        val airconUpdate: Aircon = Aircon(myAircon.info.uid)

        // if sensor zones found
        if (data.zones!!.size != 0) {
            val jz32sToSend = StringBuffer()
            var anyJz32 = false
            for (i in data.zones!!.keys) {
                val zone = data.zones!![i]!!
                zone.setNumberFromKey(i)
                val myZone = myAircon.zones!![i]
                if (myZone == null) {
                    continue
                }

                // A null or empty sensorUid unpairs the zone. The stored zone's sensor data is
                // cleared right away, and a JZ32 is still sent for the zone.
                if (zone.sensorUid.isNullOrEmpty()) {
                    //if there is no sensor id, clear the local sensor data and send out a message for this zone
                    myZone.clearSensorData()
                    val jz32 = CanMessageFactory.getInstance().createJz32(myAircon.info.uid, zone)
                    // anyJz32 becomes true after the first zone, so a space is added only between
                    // frames.
                    if (anyJz32) jz32sToSend.append(" ")
                    jz32sToSend.append(jz32)
                    Timber.d("Generating JZ32 with blank sensorUid for Aircon UID - " + data.info.uid + " - zone " + zone.number + ":" + jz32)
                } else {
                    //send out the current sensor id for this zone
                    if (zone.sensorUid != "000000") {

                        //Clear any old mappings of the same sensor id we are trying to update
                        for (j in myAircon.zones!!.keys) {
                            // A sensor belongs to one zone at a time. Any other stored zone
                            // holding the same sensor uid is cleared before this zone takes it.
                            if (j != zone.zoneKey) {
                                val otherZone = myAircon.zones!![j]!!
                                if (otherZone.sensorUid != null && otherZone.sensorUid.equals(zone.sensorUid)) {
                                    otherZone.clearSensorData()
                                }
                            }
                        }
                        val zoneToUpdate = Zone(i)
                        zoneToUpdate.sensorUid = zone.sensorUid
                        zoneToUpdate.sensorMajorRev = zone.sensorMajorRev
                        airconUpdate.zones!![i] = zoneToUpdate
                    }
                    val jz32 = CanMessageFactory.getInstance().createJz32(myAircon.info.uid, zone)
                    if (anyJz32) jz32sToSend.append(" ")
                    jz32sToSend.append(jz32)
                    Timber.d("Generating JZ32 for Aircon UID - " + data.info.uid + " - zone " + zone.number + ":" + jz32)
                    // A sensorUid of 000000 still sends its JZ32 but records nothing in
                    // airconUpdate, and it clears this zone's local sensor data.
                    if (zone.sensorUid == "000000")
                        myZone.clearSensorData() // 'zone' is not active, clear local data
                }
                // Grouping in the request is carried along. following is copied, and followers is
                // replaced by a new list holding the same keys.
                if (zone.following != null || zone.followers != null) {
                    val theZone = airconUpdate.zones!![i] ?: Zone(i)
                    if (zone.following != null) theZone.following = zone.following
                    if (zone.followers != null) {
                        theZone.followers = ArrayList()
                        for (x in zone.followers!!) {
                            theZone.followers!!.add(x)
                        }
                    }
                    airconUpdate.zones!![i] = theZone
                }
                anyJz32 = true
            }
            if (anyJz32) {
                val airconNotifier = AirconNotifier.getInstance()
                Timber.d("Sending Sensor Pairing CAN messages (JZ32s) - $jz32sToSend")
                // All JZ32 frames leave in one sendCanMessages call.
                airconNotifier.sendCanMessages(context, jz32sToSend.toString())
            }
        }
        mergeAirconData(myData, myAircon, airconUpdate)
    }

    /**
     * Looks the aircon up by map key first and falls back to uid, so callers may name an aircon
     * either way. Returns null when neither matches.
     */
    private fun findAircon(myData: MasterData, theirUid: String): Aircon? {
        var aircon = myData.aircons[theirUid]
        /*
        find uid if ac1,ac2,ac3,ac4 wasnt used
         */
        if (aircon == null) {
            aircon = myData.getAirconByUid(theirUid)
            if (aircon != null) Timber.d("Warning getting aircon via uid not ac1-4")
        }
        return aircon
    }

    /**
     * False when either firmware number is missing or the firmware is below 8.16, which means any
     * major below 8 or major 8 with minor below 16. Otherwise it is true only for the current
     * myZone when that zone is none of the three constants. calculateFanSpeed and
     * calcConstantsOverwrite add a zone's demand only when this returns false.
     */
    private fun canPairSensor(aircon: Aircon, zone: Zone): Boolean {
        return if (aircon.info.cbFWRevMajor == null ||
            aircon.info.cbFWRevMinor == null
        ) false
        else if (aircon.info.cbFWRevMajor!! <= 8 &&
            (aircon.info.cbFWRevMajor == null || aircon.info.cbFWRevMajor != 8 ||
                    aircon.info.cbFWRevMinor!! < 16)
        ) false
        else (aircon.info.myZone != null &&
                aircon.info.myZone == zone.number) && zone.number != aircon.info.constant1 &&
                zone.number != aircon.info.constant2 && zone.number != aircon.info.constant3
    }

    /**
     * True when the first aircon's fan was autoAA and the second's is not, when the second's fan
     * is autoAA, or when the first has AA auto fan enabled and the second's fan is auto.
     */
    private fun isFanAutoTransition(oldAircon: Aircon, newAircon: Aircon): Boolean {
        return ((oldAircon.info.fan != null) && oldAircon.info.fan == FanSpeed.autoAA
                && newAircon.info.fan != FanSpeed.autoAA) ||
                (newAircon.info.fan != null) && newAircon.info.fan == FanSpeed.autoAA ||
                (oldAircon.info.aaAutoFanModeEnabled != null) && oldAircon.info.aaAutoFanModeEnabled == true
                && newAircon.info.fan == FanSpeed.auto
    }

    /**
     * Copies each master zone's state and value onto its follower zones in otherAircon, and sends
     * a JZ10 for each follower that then differs from the stored zone. For constant masters it
     * runs tryConstantAdjustment and records masters that are not open in masterZoneKeys. When no
     * follower was updated, it closes those recorded masters with JZ10 frames. It runs under the
     * AirconDataHolder lock, and the !! throws if the uid is not stored.
     */
    private fun processZoneGrouping(aircon: Aircon, otherAircon: Aircon) {
        Timber.d( "DBGSS processZoneGrouping start")
        var anyToUpdate = false
        synchronized(AirconDataHolder::class.java) {
            //Get our most up to date copy of the Aircon object.
            val existingAircon = AirconDataHolder.getInstance(context).getAirconByUid(aircon.info.uid)!!

            //We will be assembling zone objects for all zones in a new Aircon object, then adding in any new
            //zone info from the new dataset.
            val newAircon = Aircon(existingAircon.info.uid)
            // newAircon is the stored aircon with the passed aircon on top, so the grouping
            // decisions see the latest request values.
            newAircon.update(null, existingAircon, null, null)
            newAircon.update(null, aircon, null, null)

            //Determine if we need to create and send some new follower zone commands for master groups.
            for (z in newAircon.zones!!.values.filterNotNull()) {
                if (z.following != null && z.following != 0) {
                    Timber.d( "DBGSS processZoneGrouping zone following detected, zone:" + z.number)
                    val followingZone = newAircon.zones!![Zone.getZoneKey(z.following)]
                    val followerZone = newAircon.zones!![Zone.getZoneKey(z.number)]

                    if (followingZone != null && followerZone != null) {

                        //Without a control board firmware revision, the demand that the follower zones take
                        //from the master zone is worked out here.
                        if (aircon.info.cbFWRevMajor == null && aircon.info.cbFWRevMinor == null) {
                            if (aircon.zones!!.containsKey(Zone.getZoneKey(followingZone.number)) || aircon.info.myZone != null) {
                                followingZone.value = calculateZoneDemand(newAircon, followingZone).roundToNearestFive()
                            }
                        }

                        Timber.d( "DBGSS processZoneGrouping zone master detected, zone:" + followingZone.number)

                        //We'll overwrite this follower zone values with followed zone values, but only if they have changed, or we have a constant to process.
                        var followerAircon = otherAircon.zones!![Zone.getZoneKey(followerZone.number)]
                        if (followerAircon == null) {
                            //Allocate a new zone, it is set to the current master zone values below.
                            followerAircon = Zone()
                            followerAircon.update(followerZone, null)
                            otherAircon.zones!![followerAircon.zoneKey] = followerAircon
                        }

                        // A follower that already matches its master in value and state is
                        // skipped, unless calcConstantsOverwrite says the constants still need
                        // extra demand.
                        val constantsValssForAnyFoo = calcConstantsOverwrite(newAircon)
                        if (constantsValssForAnyFoo <= 0
                            && (followingZone.value == null || followingZone.value == followerAircon.value)
                            && (followingZone.state == null || followingZone.state == followerAircon.state)
                        ) {
                            continue
                        }
                        if (followingZone.state != null && followingZone.value != null) {
                            followerAircon.state = followingZone.state
                            followerAircon.value = followingZone.value
                            // A master without a setTemp gives its followers 25.0.
                            if (followingZone.setTemp != null) followerAircon.setTemp = followingZone.setTemp else followerAircon.setTemp = 25.0f

                            // For a constant master, tryConstantAdjustment rewrites otherAircon's
                            // followers and sets the shared flags. Here connected takes the place
                            // of a constant1 flag, next to adjustConst2 and adjustConst3.
                            if (newAircon.isZoneConstant(followingZone.number!!)) {
                                Timber.d("----------Constant: adjustZoneFollowersDueToConstantsAndMyFanIfActive2-------")
                                if (tryConstantAdjustment(newAircon, otherAircon)) {

                                    val overwriteConstant = connected && newAircon.info.constant1 != null && newAircon.info.constant1 == followingZone.number ||
                                            adjustConst2 && newAircon.info.constant2 != null && newAircon.info.constant2 == followingZone.number ||
                                            adjustConst3 && newAircon.info.constant3 != null && newAircon.info.constant3 == followingZone.number
                                    if (overwriteConstant) {
                                        Timber.d("Constant: z" + followerAircon.number + " value should be:" + followerAircon.value)

                                        //A master zone that isn't OPEN is remembered, so that it can be closed again below.
                                        if (followingZone.state != ZoneState.open) {
                                            Timber.d("Constants: master zone state is NOT OPEN")

                                            if (!masterZoneKeys.contains(followingZone.zoneKey)) {
                                                masterZoneKeys.add(followingZone.zoneKey)
                                                Timber.d("Constants: adding master zone forced open to list, masterzoneno:" + followingZone.zoneKey)
                                            }
                                        }
                                    }
                                }
                            }

                            Timber.d( "DBGSS processZoneGrouping: Zone" + followerAircon.number + " following Z" + followingZone.number + " value= " + followerAircon.value)

                            // The JZ10 is built from the follower after the master's values were
                            // copied. It is sent only when value or state differs from the stored
                            // zone, so a follower that is not stored yet is never sent.
                            val canMsgJZ08 = CanMessageFactory.getInstance().buildJz10(newAircon.info.uid, followerAircon)

                            //Only send when the follower zone differs from the stored zone.
                            val currentZone: Zone? = existingAircon.zones!![followerAircon.zoneKey]
                            if (currentZone != null && (followerAircon.value != currentZone.value ||
                                        followerAircon.state != currentZone.state)
                            ) {
                                AirconNotifier.getInstance().sendMessage(context, canMsgJZ08)
                                Timber.d(
                                    "DBGSS processZoneGrouping: GroupZone Sending JZ10(4) for UID - " + newAircon.info.uid + " - zone " + followerAircon.number + ", " + followerAircon.state + ", " + followerAircon.setTemp + "," + followerAircon.value + "% :" + canMsgJZ08
                                )
                            }

                            // Set for every follower that reached this point, sent or not, which
                            // suppresses the closing pass below.
                            anyToUpdate = true
                        }
                    }
                }
            }

            //When no follower zone was updated, close the master zones held open for constants, a limited number of passes.
            if (!anyToUpdate) {
                // At most four passes: foo counts 1 to 4, and the loop repeats only after a master
                // was closed while foo is still 3 or less. Each pass picks the recorded constant
                // to close, checking constant3 first, then constant2, then constant1.
                var foo = 0
                val maxLoopsMaybe = 3
                var break_: Boolean
                do {
                    foo++
                    break_ = true
                    val masterCubeZoneNoMaybe = if (newAircon.info.constant3 != null && newAircon.info.constant3 != 0 && masterZoneKeys.contains(Zone.getZoneKey(newAircon.info.constant3))) newAircon.info.constant3
                        else if (newAircon.info.constant2 != null && newAircon.info.constant2 != 0 && masterZoneKeys.contains(Zone.getZoneKey(newAircon.info.constant2))) newAircon.info.constant2
                        else if (newAircon.info.constant1 != null && newAircon.info.constant1 != 0 && masterZoneKeys.contains(Zone.getZoneKey(newAircon.info.constant1))) newAircon.info.constant1
                        else null

                    if (masterCubeZoneNoMaybe != null) {
                        Timber.d("Constants: we have master zone forced open in list")

                        //Work on copies of both aircons.
                        val backupSecondaryCubeSetTempsObject = Aircon()
                        val clonedNewAircon = Aircon()
                        backupSecondaryCubeSetTempsObject.update(otherAircon.info.uid, otherAircon, null, null)
                        clonedNewAircon.update(newAircon.info.uid, newAircon, null, null)
                        val constantZone = clonedNewAircon.zones!![Zone.getZoneKey(masterCubeZoneNoMaybe)]
                        if (constantZone != null) {

                            // Closing the master on a copy tests whether the constants would still
                            // need extra demand without it. The call still rewrites the shared
                            // constant flags.
                            constantZone.state = ZoneState.close //Simulate zone closed state

                            Timber.d("----------Constant: adjustZoneFollowersDueToConstantsAndMyFanIfActive3-------")
                            val done = tryConstantAdjustment(
                                clonedNewAircon,
                                backupSecondaryCubeSetTempsObject)
                            if (!done) {
                                val canMsgJZ08_Zone_g = CanMessageFactory.getInstance().buildJz10(newAircon.info.uid, constantZone)

                                AirconNotifier.getInstance().sendMessage(context, canMsgJZ08_Zone_g)
                                // Only when no extra demand is needed any more is the close frame
                                // sent and the key dropped, which allows another pass for the next
                                // recorded master.
                                masterZoneKeys.remove(Zone.getZoneKey(masterCubeZoneNoMaybe))
                                Timber.d("Constants: removed master zone forced open in list, masterZoneNo = ${masterCubeZoneNoMaybe} canMsgJZ10 is ${canMsgJZ08_Zone_g}")
                                break_ = false
                            }
                        }
                    }

                } while (!break_ && foo <= maxLoopsMaybe)
            }
        }
    }

    /**
     * Decides whether the constant zones need extra demand and, if so, raises the values of zones
     * following constants in localAircon. It works on parsed, which is dataAircon with localAircon
     * on top, and treats the masters in masterZoneKeys as closed. calcConstantsOverwrite gives the
     * missing percentage. constant1's followers are filled first, and adjustConst2 and then
     * adjustConst3 spread the demand further when needed. Returns true only when extra demand was
     * needed.
     */
    private fun tryConstantAdjustment(dataAircon: Aircon, localAircon: Aircon): Boolean {
        val parsed = Aircon()
        parsed.update(dataAircon.info.uid, dataAircon, null, null)
        parsed.update(dataAircon.info.uid, localAircon, null, null)

        // Nothing happens unless the aircon has constants and at least one zone follows constant1,
        // constant2 or constant3. In that case the shared flags keep their previous values.
        val thereIsAZoneFollowingConstant =
            parsed.hasAnyConstants() && parsed.zones!!.values.any { zone ->
                zone != null && zone.following != null && zone.following != 0 &&
                    (zone.following == parsed.info.constant1 || zone.following == parsed.info.constant2 || zone.following == parsed.info.constant3)
            }

        if (thereIsAZoneFollowingConstant) {
            Timber.d("Constant: thereIsAZoneFollowingConstant")

            // The three shared flags start this pass as false. connected becomes true below
            // whenever extra demand is needed.
            connected = false
            adjustConst2 = false
            adjustConst3 = false

            val zone1 = parsed.zones!![Zone.getZoneKey(1)]
            if (zone1 != null) {
                val z1state = zone1.state
                val z1value = zone1.value
                Timber.d("Constant: zone 1 state is $z1state, value is: $z1value")
            }

            // Close the zones listed in masterZoneKeys
            for (key in masterZoneKeys) {
                // Masters held open for the constants count as closed here, so they and their
                // followers add no demand to the total.
                val zone = parsed.zones!![key] ?: continue
                zone.state = ZoneState.close
            }

            var constantRequiredPowerContribution = calcConstantsOverwrite(parsed)

            if (constantRequiredPowerContribution > 0) {
                connected = true
                Timber.d("Constant: extraPercentRequired = $constantRequiredPowerContribution")

                var dataZoneConst1: Zone? = null
                var dataZoneConst2: Zone? = null
                var dataZoneConst3: Zone? = null
                if (parsed.info.constant1 != null && parsed.info.constant1 != 0) {
                    // adjust constant1
                    dataZoneConst1 = parsed.zones!![Zone.getZoneKey(parsed.info.constant1)]
                    if (dataZoneConst1 != null && dataZoneConst1.followers != null) {

                        val percentValueConst1 = calculateZoneDemand(parsed, dataZoneConst1)

                        Timber.d("Constant: percentValueConst1 = $percentValueConst1")
                        // For example, with 90 required and constant1 at 40 with two followers,
                        // the capacity (100 - 40) * 3 = 180 covers 90. Each follower then gets 40
                        // + roundUpToFive(90 / 3) = 70. Above 95, constant1 has no room and
                        // constant2 is tried instead.
                        if (percentValueConst1 > 95) {
                            adjustConst2 = true
                        } else {
                            // Do we need to adjust all of: constant1 and its followers?
                            val maxExtraPercentFromConst1AndItsFollowers =
                                (100 - percentValueConst1) * (dataZoneConst1.followers!!.size + 1)
                            Timber.d("Constant: max extraPercentFromConst1AndItsFollowers = $maxExtraPercentFromConst1AndItsFollowers")
                            if (maxExtraPercentFromConst1AndItsFollowers >= constantRequiredPowerContribution) {
                                // ONLY ADJUST CONST1 AND ITS FOLLOWERS
                                Timber.d("Constant: Dont need const2 or 3")
                                adjustConst2 = false

                                // The share is rounded up to a multiple of 5 after integer
                                // division. For example, 50 over 3 zones gives 16 and then 20, and
                                // a follower's value is capped at 100.
                                val individualValuePercentRequired =
                                    roundUpToFive(constantRequiredPowerContribution / (dataZoneConst1.followers!!.size + 1))
                                Timber.d("Constant: individualValuePercentRequired =$individualValuePercentRequired")
                                dataZoneConst1.followers?.forEach {
                                    val follower =
                                        parsed.zones!![it] ?: return@forEach
                                    follower.value =
                                        percentValueConst1 + individualValuePercentRequired
                                    if (follower.value!! > 100) {
                                        follower.value = 100
                                    }
                                    Timber.d(
                                        "Constant: adjusting constant 1 followers: zone${follower.number}" +
                                            " -> percentValueConst1 = $percentValueConst1" +
                                            ", dataZoneConst1.value = ${dataZoneConst1.value}" +
                                            ", follower.value = ${follower.value}"
                                    )
                                }
                            } else {
                                // WE NEED TO ADJUST CONSTANT2, or CONSTANT3
                                adjustConst2 = true
                                // When constant1's capacity falls short, its followers are driven
                                // to 100 and constant2 is tried.
                                dataZoneConst1.followers?.forEach {
                                    val follower =
                                        parsed.zones!![it] ?: return@forEach
                                    follower.value = 100
                                }
                            }
                        }
                    }
                }
                // constant2 repeats the same test with its own demand and followers. It hands over
                // to constant3 when its demand is above 95 or its capacity falls short.
                if (adjustConst2) {
                    Timber.d("Constant: adjusting const2")
                    if (parsed.info.constant2 != null && parsed.info.constant2 != 0) {
                        // adjust constant2
                        dataZoneConst2 = parsed.zones!![Zone.getZoneKey(parsed.info.constant2)]
                        if (dataZoneConst2 != null && dataZoneConst2.followers != null) {
                            val percentValueConst2 =
                                calculateZoneDemand(parsed, dataZoneConst2)
                            Timber.d("Constant: percentValueConst2 = $percentValueConst2")
                            constantRequiredPowerContribution += 0

                            if (percentValueConst2 > 95) {
                                adjustConst3 = true
                            } else {
                                Timber.d("Constant: Dont need const3")
                                // Do we need to adjust all of: constant2 and its followers?
                                val maxExtraPercentFromConst2AndItsFollowers =
                                    (100 - percentValueConst2) * (dataZoneConst2.followers!!.size + 1)
                                Timber.d("Constant: max extraPercentFromConst2AndItsFollowers = $maxExtraPercentFromConst2AndItsFollowers")
                                if (maxExtraPercentFromConst2AndItsFollowers >= constantRequiredPowerContribution) {
                                    // ONLY ADJUST CONST2 AND ITS FOLLOWERS
                                    adjustConst3 = false
                                    Timber.d("Constant: dont need const3")
                                    val individualValuePercentRequired =
                                        roundUpToFive(constantRequiredPowerContribution / (dataZoneConst2.followers!!.size + 1))
                                    dataZoneConst2.followers?.forEach {
                                        val follower = parsed.zones!![it]
                                            ?: return@forEach
                                        follower.value = percentValueConst2 + individualValuePercentRequired
                                        if (follower.value!! > 100) {
                                            follower.value = 100
                                        }
                                        Timber.d(
                                            "Constant: adjusting constant 2 followers: zone${follower.number}" +
                                                " -> percentValueConst2 = $percentValueConst2" +
                                                ", dataZoneConst2.value = ${dataZoneConst2.value}" +
                                                ", follower.value = ${follower.value}"
                                        )
                                    }
                                } else {
                                    // WE NEED TO ADJUST CONSTANT 3
                                    adjustConst3 = true
                                    dataZoneConst2.followers?.forEach {
                                        val follower =
                                            parsed.zones!![it] ?: return@forEach
                                        follower.value = 100
                                    }
                                }
                            }
                        }
                    }
                }
                // constant3 is the last step. Above 95, or when its capacity falls short, only a
                // log line results and no follower of it is raised.
                if (adjustConst3) {
                    Timber.d("Constant: adjusting const3")
                    if (parsed.info.constant3 != null && parsed.info.constant3 != 0) {

                        dataZoneConst3 =
                            parsed.zones!![Zone.getZoneKey(parsed.info.constant3)]
                        if (dataZoneConst3 != null && dataZoneConst3.followers != null) {
                            val percentValueConst3 = calculateZoneDemand(parsed, dataZoneConst3)
                            Timber.d("Constant: percentValueConst3 = $percentValueConst3")

                            constantRequiredPowerContribution -= 0

                            if (percentValueConst3 > 95) {
                                Timber.d("Constant: IMPOSSIBLE!!!!!!!!!!!!!!!!!!!")
                            } else {
                                // Do we need to adjust all of: constant3 and its followers?
                                val maxExtraPercentFromConst3AndItsFollowers =
                                    (100 - percentValueConst3) * (dataZoneConst3.followers!!.size + 1)
                                if (maxExtraPercentFromConst3AndItsFollowers >= constantRequiredPowerContribution) {

                                    val individualValuePercentRequired =
                                        roundUpToFive(constantRequiredPowerContribution / (dataZoneConst3.followers!!.size + 1))
                                    dataZoneConst3.followers?.forEach {
                                        val follower =
                                            parsed.zones!![it] ?: return@forEach
                                        follower.value = percentValueConst3 + individualValuePercentRequired
                                        if (follower.value!! > 100) {
                                            follower.value = 100
                                        }
                                        Timber.d(
                                            "Constant: adjusting constant 3 followers: zone${follower.number}" +
                                                " -> percentValueConst3 = $percentValueConst3" +
                                                ", dataZoneConst3.value = ${dataZoneConst3.value}" +
                                                ", follower.value = ${follower.value}"
                                        )
                                    }
                                } else {
                                    // THIS SHOULD NOT BE POSSIBLE
                                    Timber.d("Constant: IMPOSSIBLE!!!!!!!!!!!!!!!")
                                }
                            }
                        }
                    }
                }
                // now apply constant power adjustment to local caching
                // for zones that are following constants, update dataZoneJson with having been opened
                parsed.zones!!.values.filterNotNull().filter { zone ->
                    zone.following != null && zone.following != 0 && (
                        (dataZoneConst1 != null && zone.following == dataZoneConst1.number) ||
                            (adjustConst2 && dataZoneConst2 != null && zone.following == dataZoneConst2.number) ||
                            (adjustConst3 && dataZoneConst3 != null && zone.following == dataZoneConst3.number)
                        )
                }.forEach { dataZone ->
                    val targetZone = localAircon.zones!![dataZone.getZoneKey()] ?: Zone(
                        dataZone.getZoneKey()
                    ).also { localAircon.zones!![dataZone.getZoneKey()] = it }
                    // Every zone following a constant that took part is written into localAircon
                    // as open, with its value from parsed, and is created if needed. constant1's
                    // followers are included whenever constant1's zone exists, even if none of
                    // them was raised.
                    targetZone.value = dataZone.value
                    targetZone.state = ZoneState.open
                    Timber.d("Constant: updating dataZoneJson z${targetZone.number} value = ${dataZone.value}, state is ${targetZone.state}")
                }
                // calculate fan speed if the fan is autoAA and AA auto fan mode is enabled
                if (dataAircon.info.fan == FanSpeed.autoAA && dataAircon.info.aaAutoFanModeEnabled == true) {
                    // With the fan on autoAA and AA auto fan enabled, the speed is recalculated
                    // from the adjusted demands and stored on localAircon.
                    calculateFanSpeed(parsed).let { xx ->
                        localAircon.info.fan = xx
                        Timber.d("Constant: adjusting fan mode value of myFan")
                    }
                }
                // true tells callers the constants were topped up, and the flags show which
                // constants took part.
                return true
            }
        }
        Timber.d("Constant: No need to trick CB")
        return false
    }

    /** Whether the aircon data is missing or has expired */
    private fun needsRefresh(aircon: Aircon?): Boolean {
        // True for a null aircon, a null or empty uid, a missing expiry, or an expiry earlier than
        // TimeUtils.now(). handleCanMessage moves the expiry forward on every frame, so an aircon
        // that stays silent longer than that window expires.
        return aircon?.info?.uid.isNullOrEmpty() || aircon?.info?.expireTime == null || aircon.info.expireTime!! < TimeUtils.now()
    }

    /** Does the aircon have following zones? */
    private fun hasFollowingZone(aircon: Aircon?): Boolean {
        // Any zone with a non-null following counts, including a following of 0.
        return aircon?.zones?.values?.any { it != null && it.following != null } == true
    }

    /** Merge the sync data into the aircon data, then save and send it if anything changed */
    private fun mergeAirconData(
        masterData: MasterData,
        aircon: Aircon,
        syncAircon: Aircon?,
    ) {
        var isModified = false
        // update aircon info
        val isInfoModified = aircon.info.update(syncAircon!!.info, null)
        if (isInfoModified) {
            isModified = true
        }
        // update all zones
        syncAircon.zones!!.keys.forEach {
            val zoneSync: Zone? = syncAircon.zones!![it]
            // create if it does not exist
            val localDataZone = aircon.getOrMakeDataZone(it)
            val isZoneModified = localDataZone.update(zoneSync, null)
            if (isZoneModified) {
                isModified = true
            }
        }
        if (isModified) {
            JsonMessageHandler.getInstance(context)
                .pushUpdate(masterData, "updateAirconDataSaveToDbAndSend")
        }
    }

    /**
     * Stores the number of snapshots in the system data and pushes only when that number changed.
     */
    private fun updateSnapshotCount(masterData: MasterData) {
        val systemData = SystemData().also {
            it.noOfSnapshots = masterData.snapshots.size
        }
        if (saveSystemData(masterData, systemData)) {
            JsonMessageHandler.getInstance(context)
                .pushUpdate(masterData, "updateAndBroadcastNumberOfSnapshots")
        }
    }

    /**
     * Parse aircon error code from CB messages
     */
    private fun parseCbStatusMessage(myAc: AirconInfo, line: String): String {
        var errMsg = ""

        // characters 11 to 20 hold the aircon error code, two hex digits per character
        val uid = extractUid(line, 4)
        if (uid == null) {
            errMsg += "Rejected CB status message - invalid UID\n"
        }
        val errChar0 = parseErrChar(line, 11)
        if (errChar0 == null) {
            errMsg += "Rejected CB status message - invalid errChar0\n"
        }
        val errChar1 = parseErrChar(line, 13)
        if (errChar1 == null) {
            errMsg += "Rejected CB status message - invalid errChar1\n"
        }
        val errChar2 = parseErrChar(line, 15)
        if (errChar2 == null) {
            errMsg += "Rejected CB status message - invalid errChar2\n"
        }
        val errChar3 = parseErrChar(line, 17)
        if (errChar3 == null) {
            errMsg += "Rejected CB status message - invalid errChar3\n"
        }
        val errChar4 = parseErrChar(line, 19)
        if (errChar4 == null) {
            errMsg += "Rejected CB status message - invalid errChar4\n"
        }
        // Once all five characters parse, the code is trimmed and compared with the stored one.
        // AA2 is ignored when AppUtils.isMyAir5() or isEzoneApp() is true, and an unchanged code
        // returns early. When AppUtils.isAnywair() is true, AA and EE prefixes become FG and ER,
        // and other non-blank codes get ER added in front. For example, "EE 12" becomes "ER12".
        if (errMsg == "") {
            if (errChar0 == null || errChar1 == null || errChar2 == null || errChar3 == null || errChar4 == null) {
                errMsg = "Rejected CB status message - Invalid aircon error code\n"
            } else {
                if (myAc.uid == null || myAc.uid != uid) {
                    myAc.uid = uid
                }
                // Each parsed value is a character code, and the five are joined into one string.
                val msg = errChar0.toChar().toString() + errChar1.toChar() + errChar2.toChar() + errChar3.toChar() + errChar4.toChar()

                //1. trim off blank spaces from both ends.
                //2. compare message to existing error code and update it only if changed
                val errorCode = msg.trim { it <= ' ' }
                if (errorCode == "AA2" && (AppUtils.isMyAir5() || AppUtils.isEzoneApp())) {
                    return errMsg
                }
                if (myAc.airconErrorCode != null && myAc.airconErrorCode == errorCode) {
                    return errMsg
                }

                if (AppUtils.isAnywair()) {
                    if (errorCode.startsWith("AA")) {

                        //Map AA to FG i.e ignore 'AA' prefix and prefix FG
                        val ac = errorCode.substring("AA".length).trim { it <= ' ' }
                        myAc.airconErrorCode = "FG$ac"
                    } else if (errorCode.startsWith("EE")) {
                        //Map EE to ER i.e ignore 'EE' prefix and prefix ER
                        val ac = errorCode.substring("EE".length).trim { it <= ' ' }
                        myAc.airconErrorCode = "ER$ac"
                    } else if ("" == errorCode) {
                        // if error code is blank, then don't prefix with ER.
                        myAc.airconErrorCode = errorCode
                    } else {
                        myAc.airconErrorCode = "ER$errorCode"
                    }
                } else {
                    myAc.airconErrorCode = errorCode
                }
            }
        } else {
            Timber.d(errMsg)
        }
        return errMsg
    }

    /**
     * Reads only the uid at offset 4 and stores it as systemData.mid. handleCanMessage compares
     * that mid with frame uids on single-aircon systems.
     */
    private fun parseCbUidMessage(systemData: SystemData, line: String): String {
        var errMsg = ""
        val uid = extractUid(line, 4)
        if (uid == null) {
            errMsg += "Rejected CB status message - invalid UID\n"
        }
        if (errMsg == "") {
            systemData.mid = uid
        } else {
            Timber.d(errMsg)
        }
        return errMsg
    }

    /**
     * Builds the frames a snapshot replays. For each non-null aircon it adds one
     * buildAirconRequest frame, followed by a JZ10 for each non-null zone, in map order. An aircon
     * without state, mode or fan still adds the empty string that buildAirconRequest returns. A
     * null map throws at the !!.
     */
    fun collectCanMessages(aircons: TreeMap<String, Aircon?>?): ArrayList<String> {
        val canMng = ArrayList<String>()
        var airconCount = 0
        Timber.d("DBG DB no of aircons while collecting CAN:" + aircons!!.size)
        val list: ArrayList<Aircon> = run {
            val result = ArrayList<Aircon>()
            for (item in aircons.values) {
                if (item != null) {
                    result.add(item)
                }
            }
            result
        }
        for (aircon in list) {
            airconCount++
            val airconRequest = buildAirconRequest(aircon.info)
            canMng.add(airconRequest)
            val zones = ArrayList<Zone>()
            for (zone in aircon.zones!!.values) {
                if (zone != null) {
                    zones.add(zone)
                }
            }
            for (zone in zones) {
                val zoneRequest = CanMessageFactory.getInstance().buildJz10(aircon.info.uid, zone)
                canMng.add(zoneRequest)
            }
        }
        Timber.d("DBG DB no of active aircons while collecting CAN:$airconCount")
        return canMng
    }

    /**
     * Needs a non-empty uid and fcmToken. Only tablets already in deviceIdsV2 are updated, and
     * unknown ones are ignored. The notification version may be null and is stored as given.
     */
    fun updateFcmToken(params: Map<String, String>) {
        val tabletUid = params["uid"]
        val fcmToken = params["fcmToken"]
        val notificationVersion = params["notificationVersion"]
        if (tabletUid == null || fcmToken == null || tabletUid.isEmpty() || fcmToken.isEmpty()) {
            return
        }
        synchronized(AirconDataHolder::class.java) {
            val masterData = AirconDataHolder.getData(context)
            val systemData = SystemData()
            systemData.update(masterData.system)

            //check whether device is in the system
            val deviceIds = systemData.deviceIdsV2!!

            //checking if device with same uid is available
            if (deviceIds.containsKey(tabletUid)) {
                systemData.deviceIdsV2!![tabletUid] = fcmToken
                systemData.deviceNotificationVersion!!.put(tabletUid, notificationVersion)

                if (saveSystemData(masterData, systemData)) {
                    JsonMessageHandler.getInstance(context).pushUpdate(masterData, "updateFcmToken")
                }
            }
        }
    }

    /**
     * Stores the status as its toString text and pushes only if saveSystemData reports a change.
     */
    fun updateMembershipStatus(state: MembershipStatus) {
        synchronized(AirconDataHolder::class.java) {
            val masterData = AirconDataHolder.getData(context)
            val systemData = SystemData()
            systemData.update(masterData.system)
            systemData.membershipStatus = state.toString()

            if (saveSystemData(masterData, systemData)) {
                JsonMessageHandler.getInstance(context).pushUpdate(masterData, "updateMembershipStatus")
            }
        }
    }


    // returns whether the scene was run
    fun runSceneSchedule(scene: LightScene?): Boolean {
        var isRunning = false
        val aircons = scene?.aircons
        if (aircons != null && aircons.size > 0) {

            //selecting minimum ranked aircon to run in the scene schedule
            //DO NOT SORT the original source data.
            val uids: ArrayList<String> = ArrayList<String>(aircons.keys.filterNotNull())
            if (uids.size > 1) {
                Collections.sort(uids)
            }
            val aircon: Aircon? = aircons[uids[0]] //first aircon

            //checking whether aircon is available
            if (aircon != null) {
                val handler: AirconSender = AirconSender.getInstance()
                handler.sendAircon(context, aircon)
                Timber.d("checkAndRunSceneSchedule - running scene id:" + scene!!.id)
                isRunning = true
            }
        }
        return isRunning
    }

    /**
     * Returns a fixed JZ16 frame that carries no uid. generateRfAirconRequest returns the same
     * frame with a leading 08 instead of 07.
     */
    fun generateCanAirconRequest(): String {
        Timber.d("generateCanAirconRequest JZ16")
        return "0701000000600000000000000"
    }

    /**
     * Builds the aircon frame that collectChanges logs as JZ14. It holds the version byte, 01, the
     * uid, 05, then state, mode, fan, setTemp times two, myZone and fresh air status as two hex
     * digits each, and a final 00. A missing state, mode or fan gives an empty string. A missing
     * setTemp, myZone or fresh air status counts as 0.
     */
    fun buildAirconRequest(airconSource: AirconInfo): String {
        val state = airconSource.state?.value ?: return ""
        val mode = airconSource.mode?.value ?: return ""
        val fanSpeed = airconSource.fan?.value ?: return ""
        // toInt truncates, so 22.5 gives 45 (hex 2D) while 22.3 gives 44.6 and then 44.
        val setTemp = ((airconSource.setTemp ?: 0.0f) * 2.0f).toInt()
        val zone = airconSource.myZone ?: 0
        val fresh = airconSource.freshAirStatus?.value ?: 0

        val stateHex = String.format(Locale.ENGLISH, "%02X", state)
        val modeHex = String.format(Locale.ENGLISH, "%02X", mode)
        val fanSpeedHex = String.format(Locale.ENGLISH, "%02X", fanSpeed)
        val setTempHex = String.format(Locale.ENGLISH, "%02X", setTemp)
        val zoneHex = String.format(Locale.ENGLISH, "%02X", zone)
        val freshHex = String.format(Locale.ENGLISH, "%02X", fresh)

        // version 08 when the uid has a type 4 CB, else 07
        val version = if (hasCbType4(airconSource.uid)) "08" else "07"
        val requestType = "01"
        val request = StringBuilder()
        request.append(version)
                .append(requestType)
                .append(airconSource.uid)
                .append("05")
                .append(stateHex)
                .append(modeHex)
                .append(fanSpeedHex)
                .append(setTempHex)
                .append(zoneHex)
                .append(freshHex)
                .append("00")
        return request.toString()
    }

    fun saveSystemData(masterData: MasterData, systemData: SystemData?): Boolean {
        var isUpdated = false
        // The data is written to AirconDataHolder only when update reports a change, so repeated
        // identical values do not write.
        if (systemData != null && masterData.system.update(systemData)) {
            // A null systemData returns false without touching the stored data.
            isUpdated = true
            AirconDataHolder.save(context)
        }
        return isUpdated
    }

    /**
     * Builds the JZ18 reply that handleCanMessage sends after a valid version frame. It is 0801
     * for a cbType 4 aircon or 0701 otherwise, then the uid, 0700 and twelve zeros. It returns
     * null when the uid is unknown.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun buildAirconSetRequest(aircon: AirconInfo, isAircon8: Boolean): String? {
        val request: String?
        if (aircon.uid != null) request = if (isAircon8) {
            "0801" +
                    aircon.uid.toString() + "0700" +
                    "000000000000"
        } else {
            "0701" +
                    aircon.uid.toString() + "0700" +
                    "000000000000"
        } else request = null
        return request
    }

    //update system rid for the sender, also updating master json system
    fun storeSystemRid(context: Context?, rid: String?) {
        //if no rid then no need to process further
        if (rid == null) return
        val systemData = SystemData()
        systemData.rid = rid
        synchronized(AirconDataHolder::class.java) {
            val masterData = AirconDataHolder.getData(context)
            if (saveSystemData(masterData, systemData)) {
                JsonMessageHandler.getInstance(context).pushUpdate(masterData, "updateStoreAndSendSystemRid")
            }
        }
    }

    /**
     * Needs latitude and longitude. Without them the sunset text stays empty and calendar keeps
     * its previous value. With them, today's official sunset in the device time zone is stored in
     * calendar and formatted like 06:45 PM.
     */
    fun updateSunsetTime(masterData: MasterData) {
        var location: Location? = null
        var sunset = ""
        if (masterData.system.latitude != null && masterData.system.longitude != null) {
            location = Location(masterData.system.latitude!!, masterData.system.longitude!!)
            val timezone = TimeZone.getDefault()
            calendar = SunriseSunsetCalculator(location, timezone).getOfficialSunsetCalendarForDate(Calendar.getInstance())
            val sdf = SimpleDateFormat("hh:mm a", Locale.US)
            sunset = sdf.format(calendar!!.time)
        } else {
            Timber.d("DBG location null")
        }
        // lights system is the source, whereas, system is target.
        val lightsSystem = LightsSystem()
        lightsSystem.sunsetTime = sunset
        Timber.d("DBG location sunset time: $sunset")
        // The lights system is updated with the text, including an empty one, and a push happens
        // only when update reports a change.
        if (masterData.myLights.system!!.update(lightsSystem)) {
            JsonMessageHandler.getInstance(context).pushUpdate(masterData, "lightSystemUpdate")
        }
    }

    /**
     * A null address is ignored. Otherwise the stored tspIp is replaced under the lock, and a push
     * follows only when it changed.
     */
    fun updateTspIp(tspIp: String?) {
        if (tspIp != null) {
            synchronized(AirconDataHolder::class.java) {
                val masterData = AirconDataHolder.getData(context)
                val systemData = SystemData()
                systemData.tspIp = tspIp
                if (masterData.system.update(systemData)) {
                    JsonMessageHandler.getInstance(context).pushUpdate(masterData, "processTspIp")
                }
            }
        }
    }

    fun generateRfAirconRequest(): String {
        Timber.d("generateRFAirconRequest JZ16")
        return "0801000000600000000000000"
    }

    /**
     * Geocode address and validate results
     * (with postal code fix for Australia)
     */
    fun geocodeAddress(context: Context, postCode: String?, countryName: String?): Address? {
        // Asks the platform Geocoder for the first match of "postcode, country". The match is
        // rejected unless its country name is equal and it has both coordinates. Any IOException
        // returns null.
        val geocoder = Geocoder(context)
        try {
            if (postCode == null || countryName == null) {
                Timber.d("postCode or countryName supplied")
                return null
            }
            val address = postCode + ", " + countryName
            Timber.d("Geocoder input: $address")

            val r = geocoder.getFromLocationName(address, 1)?.firstOrNull()
            if (r == null ||
                !r.countryName.equals(countryName) ||
                !r.hasLatitude() ||
                !r.hasLongitude()
            ) {
                Timber.d("Can't geocode")
                return null
            }
            // Validate postal code matches
            if (r.postalCode != postCode && countryName == "Australia") {
                // For Australia, a first match with a different postcode leads to a second query
                // with the state added. Its first match is returned if it has any postcode,
                // without the country or coordinate checks.
                val address2 = formatPostcodeWithState(postCode, countryName)
                Timber.d("Geocoder input2: $address2")
                val r2 = geocoder.getFromLocationName(address2, 1)?.firstOrNull()

                if (r2 == null || r2.postalCode == null) {
                    return null
                }
                return r2
            }
            Timber.d(r.getAddressLine(0))
            val s =
                java.lang.String.format(
                    Locale.US,
                    "Latitude: %f, Longitude: %f",
                    r.latitude,
                    r.longitude
                )
            Timber.d(s)
            return r
        } catch (e: IOException) {
            Timber.d("Exception - Can't geocode:${e.message}")
            return null
        }
    }

    /**
     * Returns null unless a backup exists for key in aircons. Otherwise it starts from the given
     * aircon and lets updateForAutoModeBackup apply the backup. A backed-up myauto stays myauto
     * with cool as the current set mode; anything else becomes cool.
     */
    fun cloneForAutoMode(key: String?, aircon: Aircon?): Aircon? {
        val c = Aircon()
        if (aircons.containsKey(key)) {
            c.update(null, aircon, null, null)
            val old = aircons[key]
            if (old != null) {
                c.updateForAutoModeBackup(old)
                if (old.info!!.mode == AirconMode.myauto) {
                    c!!.info!!.mode = AirconMode.myauto
                    c.info.myAutoModeCurrentSetMode = AirconMode.cool
                } else {
                    c!!.info!!.mode = AirconMode.cool
                }
                return c
            }
        }
        return null
    }

    /**
     * Returns the live backup map, so callers share the same entries.
     */
    fun getAircons(): TreeMap<String, Aircon?> {
        return this.aircons
    }

    /**
     * Maps an average zone demand to low (up to 49), medium (up to 75) or high (up to 100). On
     * firmware above 9.40 in vent mode it uses a simple average of zone openings. Otherwise it
     * uses calculateZoneDemand, raises constants to fill noOfConstants * 100, and updates the
     * shared forced-open flags. With no zones it returns low.
     */
    fun calculateFanSpeed(aircon: Aircon): FanSpeed {
        val fanSpeed: FanSpeed = FanSpeed.low
        // Firmware newer than 9.40 in vent mode: average of the open zones' values.
        // Every other case uses the assist calculation below.
        if (((aircon.info!!.cbFWRevMajor ?: 0) > 9) || (aircon.info!!.cbFWRevMajor == 9 && (aircon.info!!.cbFWRevMinor ?: 0) > 40)) {
            if (aircon.info!!.mode == AirconMode.vent) {
                if (aircon.zones!!.size > 0) { // protect against div/0
                    val sum = intArrayOf(0)
                    val count = intArrayOf(0)
                    aircon.zones!!.forEach { (_, zone) ->
                        if (zone != null) {
                            ++count[0]
                            // Open type 0 zones count their value, other open zones count 100 and
                            // closed zones 0, divided by all zones. For example, four zones with
                            // one open at 60 and one other open zone give (60 + 100) / 4 = 40,
                            // which is low, while 49.5 would be medium.
                            if (zone.state == ZoneState.open) sum[0] += if (zone.type == 0) zone.value!! else 100
                        }
                    }
                    val avg: Float = sum[0] / count[0].toFloat()
                    return if (avg <= 49) {
                        FanSpeed.low
                    } else if (avg <= 75) {
                        FanSpeed.medium
                    } else if (avg <= 100) {
                        FanSpeed.high
                    } else {
                        fanSpeed
                    }
                }
                return fanSpeed
            }
        }

        val o: TreeMap<String, Zone?> = aircon.zones!!
        if (o.size > 0) {
            // doing Assist fan speed calc
            val zoneDemands = IntArray(10)
            Arrays.fill(zoneDemands, 0)

            val zones = aircon.zones!!
            var sum: Int
            var constantLimit: Int
            val filteredSum =
                intArrayOf(0)
            val filteredCount =
                intArrayOf(0)

            zones.forEach { (_, zone) ->
                if (zone != null) {
                    val zoneDemand = calculateZoneDemand(aircon, zone)

                    // keep the demand of a constant zone that is currently forced open
                    if (!(constant1ForcedOpen && zone.number == aircon.info!!.constant1) &&
                        !(constant2ForcedOpen && zone.number == aircon.info!!.constant2) &&
                        !(constant3ForcedOpen && zone.number == aircon.info!!.constant3)
                    ) {
                        zoneDemands[zone.number!! - 1] = zoneDemand
                    }

                    ++filteredCount[0]
                }
            }
            if (constant1ForcedOpen) Timber.d("constant1 forced open")
            if (constant2ForcedOpen) Timber.d("constant2 forced open")
            if (constant3ForcedOpen) Timber.d("constant3 forced open")

            // check if need to override zone used to set
            // fan speed with one of the constant zones
            if (aircon.info!!.noOfConstants!! > 0) {
                // filteredSum totals the demand of every zone except the one canPairSensor picks,
                // and constantLimit allows 100 per constant.
                aircon.zones!!.forEach { (_, zone) ->
                    if (zone != null) {
                        if (!canPairSensor(
                                aircon,
                                zone
                            )
                        ) {
                            sum = zoneDemands[zone.number!! - 1]
                            filteredSum[0] += sum
                        }
                    }
                }


                constantLimit = aircon.info!!.noOfConstants!! * 100
                // While the total is within the limit, each constant is raised in turn to what is
                // left, at most 100. For example, with limit 200, constant1 at 30, constant2 at 50
                // and another zone at 20: constant1 may reach 200 - 70 = 130, capped at 100, so
                // the total becomes 170. constant2 may then reach 200 - 120 = 80.
                if (filteredSum[0] <= constantLimit) {
                    if (zoneDemands[aircon.info!!.constant1!! - 1] < 100) {
                        var possible =
                            constantLimit - (filteredSum[0] - zoneDemands[aircon.info!!.constant1!! - 1])
                        if (possible > 100) possible = 100
                        if (possible > zoneDemands[aircon.info!!.constant1!! - 1]) {
                            constant1ForcedOpen = true
                            filteredSum[0] =
                                filteredSum[0] + (possible - zoneDemands[aircon.info!!.constant1!! - 1])
                            zoneDemands[aircon.info!!.constant1!! - 1] = possible
                        } else {
                            constant1ForcedOpen = false
                        }
                    }
                    // constant2 is considered only while the running total is still within the
                    // limit. Once the total exceeds it, constant2's flag is cleared.
                    if (filteredSum[0] <= constantLimit) {
                        if (aircon.info!!.noOfConstants!! >= 2) {
                            if (zoneDemands[aircon.info!!.constant2!! - 1] < 100) {
                                var possible =
                                    constantLimit - (filteredSum[0] - zoneDemands[aircon.info!!.constant2!! - 1])
                                if (possible > 100) possible = 100
                                if (possible > zoneDemands[aircon.info!!.constant2!! - 1]) {
                                    constant2ForcedOpen = true
                                    filteredSum[0] =
                                        filteredSum[0] + (possible - zoneDemands[aircon.info!!.constant2!! - 1])
                                    zoneDemands[aircon.info!!.constant2!! - 1] = possible
                                } else {
                                    constant2ForcedOpen = false
                                }
                            }
                        }
                    } else {
                        constant2ForcedOpen = false
                    }
                    // The constant3 step raises its slot but does not add the rise to filteredSum.
                    if (filteredSum[0] <= constantLimit) {
                        if (aircon.info!!.noOfConstants!! >= 3) {
                            if (zoneDemands[aircon.info!!.constant3!! - 1] < 100) {
                                var possible =
                                    constantLimit - (filteredSum[0] - zoneDemands[aircon.info!!.constant3!! - 1])
                                if (possible > 100) possible = 100
                                if (possible > zoneDemands[aircon.info!!.constant3!! - 1]) {
                                    constant3ForcedOpen = true
                                    val save = zoneDemands[aircon.info!!.constant3!! - 1]
                                    zoneDemands[aircon.info!!.constant3!! - 1] = possible
                                } else {
                                    constant3ForcedOpen = false
                                }
                            }
                        }
                    } else {
                        constant3ForcedOpen = false
                    }
                } else {
                    // When the total is above the limit, all three forced-open flags are cleared.
                    constant3ForcedOpen = false
                    constant2ForcedOpen = false
                    constant1ForcedOpen = false
                }
            }
            var debug = ""
            sum = 0
            zones.forEach { (_, zone) ->
                if (zone != null) {
                    sum += zoneDemands[zone.number!! - 1]
                    debug += zone.number!!.toString() + ":" + zoneDemands[zone.number!! - 1] + " "
                }
            }
            // Integer average over all non-null zones. Continuing the example, (100 + 80 + 20) / 3
            // = 66, which is medium.
            val avg: Int = sum / filteredCount[0]
            debug += " $avg "
            if (constant1ForcedOpen) {
                debug += "c1 "
            }
            if (constant2ForcedOpen) {
                debug += "c2 "
            }
            return if (avg <= 49) {
                FanSpeed.low
            } else if (avg <= 75) {
                FanSpeed.medium
            } else if (avg <= 100) {
                FanSpeed.high
            } else {
                fanSpeed
            }
        }
        return fanSpeed
    }

    /**
     * Fills system defaults. It sets a flavour-based name when none is stored, the fixed app
     * revision, the system type, no TSP error and false for missing feature flags. It rebuilds
     * version and build information and migrates the device maps. It then clears mid, saves
     * through AirconDataHolder, and recomputes the sunset time.
     */
    fun fillDefaults(masterData: MasterData) {
        if (masterData.system.name.isNullOrEmpty()) {
            masterData.system.name = when {
                // The flavour checks run in order, so a flavour containing two of these strings
                // takes the first match.
                ActivityMain.getAppFlavor()?.contains("myair5") ?: false -> "MyPlace"
                ActivityMain.getAppFlavor()?.contains("ezone") ?: false -> "e-zone"
                ActivityMain.getAppFlavor()?.contains("myair4") ?: false -> "MyAir4"
                ActivityMain.getAppFlavor()?.contains("zone10") ?: false -> "zone10e"
                else -> "Aircon"
            }
        }

        // Overwrites the stored app revision on every call.
        masterData.system.myAppRev = "15.1476"

        masterData.system.sysType = when {
            SystemType.isMyAir5() -> "MyAir5"
            SystemType.isMyAir4() -> "MyAir4"
            SystemType.isEzone() -> if (AppUtils.isAnywair()) "anywAiR" else "e-zone"
            SystemType.isZone10() -> "zone10e"
            SystemType.isVams() -> "vams"
            else -> ""
        }

        masterData.system.apply {
            tspErrorCode = TspErrorCode.noError

            if (hasAircons == null)      hasAircons = false
            if (hasLights == null)       hasLights = false
            if (hasThings == null)             hasThings = false
            if (hasThingsLight == null)        hasThingsLight = false
            if (hasThingsBOG == null)          hasThingsBOG = false
            if (hasSensors == null)            hasSensors = false
            if (hasLocks == null)              hasLocks = false
            // The two tab flags are reset to false every time, while the other flags keep their
            // stored values.
            drawLightsTab = false
            drawThingsTab = false
            if (versions == null) {
                versions = HashMap()
            } else {
                // versions is emptied on every call.
                versions!!.clear()
            }

            if (lockDoorReminderWaitTime == null) lockDoorReminderWaitTime = 2
            if (garageDoorReminderWaitTime == null) garageDoorReminderWaitTime = 2

            if (garageDoorSecurityPinEnabled == null) garageDoorSecurityPinEnabled = true
            if (remoteAccessPairingEnabled == null) remoteAccessPairingEnabled = true

            // A backup id is generated once and then kept.
            if (backupId.isNullOrEmpty()) masterData.system.backupId =
                UUID.randomUUID().toString()

            masterData.system.tspModel = android.os.Build.MODEL

            val e = ErrorLogger()
            if (AppUtils.isAnywair()) {
                // The service revision is read from another installed package; an empty result for
                // the newer package falls back to the older name.
                masterData.system.aaServiceRev = e.getAppVersion(context, "com.dair.fgassist")
            } else {
                masterData.system.aaServiceRev = e.getAppVersion(context, "com.renrilin.advantage.aaservice2")
                // Fall back to the older service package when the newer one is not installed.
                if (masterData.system.aaServiceRev.isNullOrEmpty())
                    masterData.system.aaServiceRev = e.getAppVersion(context, "com.renrilin.advantage.aaservice")
            }

            masterData.system.tspIp = AppUtils.getIpAddress(true)

            // The new maps are created only when absent, so an existing deviceIdsV2 or deviceNames
            // is never refilled from deviceIds. Ids from deviceIds get empty entries, and ids in
            // deviceIdsV2 get notification version V2.
            if (masterData.system.deviceIds?.size ?: 0 > 0) {
                if (masterData.system.deviceIdsV2 == null) {
                    masterData.system.deviceIdsV2 = HashMap()
                    masterData.system.deviceIds?.forEach { deviceId ->
                        masterData.system.deviceIdsV2!![deviceId] = ""
                    }
                }
            }
            if (masterData.system.deviceIds?.size ?: 0 > 0) {
                if (masterData.system.deviceNames == null) {
                    masterData.system.deviceNames = HashMap()
                    masterData.system.deviceIds?.forEach { deviceId ->
                        masterData.system.deviceNames!![deviceId] = ""
                    }
                }
            }
            if (masterData.system.deviceIdsV2?.size ?: 0 > 0) {
                if (masterData.system.deviceNotificationVersion == null) {
                    masterData.system.deviceNotificationVersion = HashMap()
                    masterData.system.deviceIdsV2?.keys?.forEach { deviceId ->
                        masterData.system.deviceNotificationVersion!![deviceId] = NotificationVersion.V2.getString()
                    }
                }
            }
            // mid is cleared so the next CB UID frame sets it again. Until then,
            // handleCanMessage's single-aircon check does not compare uids.
            masterData.system.mid = null
            ensureShowMeasuredTemp(masterData)
        }

        // Saved before updateSunsetTime, which may push the lights system on its own.
        AirconDataHolder.save(context)
        updateSunsetTime(masterData)
    }

    /**
     * Looks the uid up in the DataStore data under the DataStore lock. A null or unknown uid gives
     * false. The frame builders call this for their version byte, so building a frame takes that
     * lock.
     */
    fun hasCbType4(uid: String?): Boolean {
        synchronized(DataStore::class.java) {
            val mMasterData = DataStore.getInstance(context)
            val aircon = mMasterData.getAirconByUid(uid)
            return aircon != null && aircon.info.cbType != null && aircon.info.cbType == 4
        }
    }


    /**
     * Returns how many percent the constants still lack: noOfConstants * 100 minus the total
     * demand of all zones except the one canPairSensor picks. Followers count their master's
     * demand. A total above the limit, no constants, no zones, or vent mode on firmware above 9.40
     * gives 0. Any exception, such as a missing firmware number, is logged and gives 0. For
     * example, two constants and demands 100, 40 and 0 give 60.
     */
    fun calcConstantsOverwrite(aircon: Aircon): Int {
        try {
            // True for control box firmware newer than 9.40.
            val ninetyPercentStartingForFwRev9v40 = (aircon.info.cbFWRevMajor!! > 9
                    || (aircon.info.cbFWRevMajor == 9
                    && aircon.info.cbFWRevMinor!! > 40
                    ))
            if (ninetyPercentStartingForFwRev9v40 && aircon.info.mode == AirconMode.vent) {
                aircon.zones!!.let {
                    var totalDemandExceptSensors = 0
                    if (it.size > 0) {
                        it.keys.forEach { key ->
                            it[key]?.let { zone: Zone ->
                                if (zone.state == ZoneState.open
                                    && zone.type == 0
                                )
                                    totalDemandExceptSensors += zone.value!!.toInt()
                            }
                        }
                    }
                }
                return 0
            } else {
                aircon.zones!!.let {
                    // Following zones will take on the demand of their master zones.
                    if (it.size > 0) {
                        val demand = IntArray(10)
                        demand.fill(0)
                        it.keys.forEach { key: String ->
                            it[key]?.let { zone: Zone ->
                                if (zone.following == null || zone.following == 0) {
                                    val thisDemand =
                                        calculateZoneDemand(aircon, zone)
                                    demand[zone.number!! - 1] = thisDemand
                                }
                            }
                        }
                        // Followers copy their master's slot after every master is filled. For
                        // example, a zone following zone 2 takes demand[1].
                        it.keys.forEach { key: String ->
                            it[key]?.let { zone: Zone ->
                                if (zone.following != null && zone.following != 0) {
                                    demand[zone.number!! - 1] =
                                        demand[zone.following!! - 1]
                                }
                            }
                        }
                        var totalDemandExceptSensors = 0
                        val maxPercent: Int = aircon.info.noOfConstants!! * 100
                        if (maxPercent > 0) {
                            it.keys.forEach { key: String ->
                                it[key]?.let { zone: Zone ->
                                    if (!canPairSensor(aircon, zone)) {
                                        totalDemandExceptSensors +=
                                            demand[zone.number!! - 1]
                                    }
                                }
                            }
                            if (totalDemandExceptSensors <= maxPercent) {
                                return maxPercent - totalDemandExceptSensors
                            }
                        }
                    }
                }
                return 0
            }
        } catch (e:Exception) {
            AppUtils.logFatalErrorMessage(e, "Error in needToOverwriteConstants calculation")
            return 0
        }
    }

    /**
     *  handle a CAN message
     * @param message CAN message
     * @return true if handled, false if not able to
     */
    fun handleCanMessage(message: String): Boolean {
        // Frames are hex text. Position 0 must hold 07 or 08 and position 2 must hold 03 or 04,
        // and a frame with 00 at positions 4, 6 and 7 is rejected as a zero uid. These rejections
        // return false without reaching FallbackCanHandler.
        if (!(hasByteAt(message, 0, "07") || hasByteAt(message, 0, "08"))) {
            Timber.d("Rejected can message - incorrect system type $message")
            return false
        }
        if (!(hasByteAt(message, 2, "03") || hasByteAt(message, 2, "04"))) {
            Timber.d("Rejected can message - incorrect device type $message")
            return false
        }
        if (hasByteAt(message, 4, "00") && hasByteAt(message, 6, "00") && hasByteAt(message, 7, "00")) {
            Timber.d("Rejected can message - UID is zero! - $message")
            return false
        }

        val uid = parseUid(message, 4) ?: run {
            Timber.d("Rejected CB status message - invalid UID")
            return false
        }
        // Sub byte 08 is only logged here and is parsed further down like any other frame.
        if (hasByteAt(message, 9, "08")) {
            Timber.d("Error message received")
        }
        // detect error broadcast message
        var errorBroadcast = hasByteAt(message, 0, "08")
        // Everything below runs under the AirconDataHolder lock. Frames that end with a non-empty
        // status leave the block and go to FallbackCanHandler outside it.
        synchronized(AirconDataHolder::class.java) {
            val master = AirconDataHolder.getmyAircons(context)
            // create local aircon status object
            val dataAircon = AirconInfo()
            // see if there are extra aircons on a one aircon only system
            master.oneAirconOnly = !Features.hasCBZL()
            // The CB UID message is parsed and saved here, ahead of the one-aircon check, so the
            // comparison below sees its mid. The same message is parsed again further down and
            // then finds nothing new to save.
            if (hasByteAt(message, 9, "0a")) { // check sub byte direct
                // The mid is saved before the single-aircon check below, so the check already
                // compares against the uid from this frame.
                val systemData = SystemData()
                val statusMessage = parseCbUidMessage(systemData, message)
                if (statusMessage == "") { // cb uid message
                    if (saveSystemData(master, systemData)) {
                        JsonMessageHandler.getInstance(context).pushUpdate(master, "handlerAirconCan")
                    }
                }
            }
            // Frames starting with 08 skip the single-aircon check. On a single-aircon system, a
            // frame from a uid other than the stored mid raises the flag and returns true without
            // parsing. A null mid lets every uid through.
            if (!errorBroadcast) { // skip if error broadcast
                master.multipleAirconDetectedOnOneAirconOnlySystem = false // default to not detected
                if (master.oneAirconOnly) {
                    val currentMid = master.system.mid
                    if (currentMid != null && currentMid != uid) { // make sure to allow matching mid
                        master.multipleAirconDetectedOnOneAirconOnlySystem = true
                        Timber.d("Warning extra cb7 detected but configured to only show one")
                        return true
                    }
                }
            }
            // get memory object matching this UID
            var aircon = master.getAirconByUid(uid)
            // create mem aircon object if needed
            if (aircon == null &&
                hasByteAt(message, 9, "06") && parseVersionMessage(
                    dataAircon,
                    message
                ) == ""
            ) { // this is a cb7 JZ17 message
                // An unknown uid is adopted only from a valid version frame (sub byte 06). A
                // cbType 5 unit gets an aircon that is never stored, its uid goes to lastMessage,
                // and errorBroadcast is set.
                if (dataAircon.cbType != null && dataAircon.cbType!!.toInt() == 5) {
                    aircon = Aircon(uid)
                    lastMessage.set(uid)
                    errorBroadcast = true
                } else {
                    Timber.d("DBG DB dataAircon mem object is created by JZ17, for uid $uid")
                    // Other types are created under a free name, added and sorted before the
                    // running-mode checks below read the new object's info.
                    aircon = Aircon(uid)
                    // Other types are stored under the first free "Aircon N" name. The list is
                    // re-sorted, and refreshAllAircons re-sends sensor pairing for every stored
                    // aircon. If quiet night mode is already marked running, its backup is
                    // reloaded into aircons from SharedPreferencesStore.
                    aircon.info.name = findFreeAirconName(master.aircons.filterValues { it != null }.mapValues { it.value!! })
                    master.aircons.put(uid, aircon) // add to list
                    master.sortAircons(false)
                    refreshAllAircons(context)
                    if (aircon.info.quietNightModeIsRunning == true) {
                        aircons[uid] = KoinJavaComponent.get<SharedPreferencesStore>(SharedPreferencesStore::class.java).getAirconData(context, uid)
                    }
                    if (aircon.info.myFanSpeedIsRunning == true) {
                        aircon.info.fan = FanSpeed.autoAA
                    }
                }
            }
            // A frame for a uid that is still unknown is consumed here with true. The exception is
            // a frame starting with 08, which continues without an aircon.
            if (aircon == null && !errorBroadcast) { // did we fail to get object?
                Timber.d("DBG DB dataAircon mem object is null, for uid $uid")
                return true
            }
            // Every frame that reaches this point clears AirconSender.canSendHttpData.
            AirconSender.canSendHttpData.set(false)
            if (aircon != null) {
                // refresh expiry time
                if (hasCbType4(aircon.info.uid)) {
                    aircon.info.expireTime = TimeUtils.now() + 260
                } else
                    aircon.info.expireTime =
                        TimeUtils.now() + 80
            }

            //check if it's JZ15 uart command received
            var statusMessage: String
            val handled: Boolean
            // A JZ15 status frame (sub byte 05) reporting on clears countDownToOn, and one
            // reporting off clears countDownToOff, so a pending timer in that direction stops.
            if (hasByteAt(message, 9, "05")) {
                statusMessage = parseStatusMessage(dataAircon, message)
                if (statusMessage != "") {
                    Timber.d("Invalid CB JZ15 msg - $statusMessage")
                    // we will not process data as checksum is or data is not useful
                    return false
                }
                if (dataAircon.state === AirconPowerState.on) {
                    dataAircon.countDownToOn = 0
                }
                if (dataAircon.state === AirconPowerState.off) {
                    dataAircon.countDownToOff = 0
                }
                if (aircon != null) {
                    // A stored autoAA replaces the reported fan. While MyAuto runs, the reported
                    // mode becomes the current set mode and the shown mode stays myauto.
                    if (aircon.info.fan === FanSpeed.autoAA) {
                        dataAircon.fan = FanSpeed.autoAA
                    }
                    if (aircon.info.myAutoModeIsRunning == true) {
                        // keep existing mode
                        if (dataAircon.mode != null) {
                            dataAircon.myAutoModeCurrentSetMode = dataAircon.mode
                        }
                        dataAircon.mode = AirconMode.myauto
                    }
                }
                if (aircon != null && aircon.info.cbType != null && aircon.info.cbType!!.toInt() == 4
                ) {
                    // For cbType 4 aircons, a valid status frame clears AirconSender.editHaveRx.
                    AirconSender.editHaveRx.set(false)
                }
                Timber.tag(TAG).i("Valid CB JZ15 message. UID - " + dataAircon.uid
                            + " systemOn - " + dataAircon.state + " systemMode - " + dataAircon.mode + " systemFAN - " + dataAircon.fan +
                            " setTemp - " + dataAircon.setTemp + " unitControlTempSet - " + dataAircon.myZone +
                            " freshAirStatus - " + dataAircon.freshAirStatus + " rfSysID - " + dataAircon.rfSysID
                )
                handled = true
            } else if (hasByteAt(
                    message,
                    9,
                    "06"
                )
            ) { // version and CB type message
                // A valid version frame marks the system as having aircons and fills missing
                // feature flags with false. cbType 3 keeps aircons only when Features.hasCBZL() is
                // false. splitTypeSystem becomes true for cbType 4 or 5, and false for other types
                // only when no split aircon is stored.
                statusMessage = parseVersionMessage(dataAircon, message)
                if (statusMessage == "") {
                    master.system.hasAircons = true
                    if (master.system.hasLights == null) {
                        master.system.hasLights = false
                    }
                    if (master.system.hasThings == null) {
                        master.system.hasThings = false
                    }
                    if (master.system.hasThingsLight == null) {
                        master.system.hasThingsLight = false
                    }
                    if (master.system.hasThingsBOG == null) {
                        master.system.hasThingsBOG = false
                    }
                    if (dataAircon.cbType != null) {
                        if (dataAircon.cbType!!.toInt() == 3) {
                            if (!Features.hasCBZL()) {
                                master.system.hasAircons = true
                                master.system.hasThings = false
                                master.system.hasLights = false
                                master.system.hasThingsLight = false
                                master.system.hasThingsBOG = false
                            } else
                                master.system.hasAircons = false
                        }
                        if (dataAircon.cbType != null && dataAircon.cbType!!.toInt() != 4 && dataAircon.cbType != null && dataAircon.cbType!!
                                .toInt() != 5
                        ) {
                            if (!master.containsSplitAircon()) {
                                master.system.splitTypeSystem = false
                            }
                        } else {
                            master.system.splitTypeSystem = true
                        }
                    }
                    // processMasterData stores the needsUpdate flag before the reply below is
                    // built.
                    processMasterData(master)
                    // clean up aircon name for use
                    if (aircon!!.info.name == null || aircon.info.name!!.length == 0 ||
                        aircon.info.name == "AC??"
                    ) {
                        dataAircon.name = "AC"
                    } else {
                        dataAircon.name = aircon.info.name
                    }
                    dataAircon.enabled = true
                    Timber.tag(TAG).i("Valid CB JZ17 message. UID - " + dataAircon.uid + " CB FW Major - " + dataAircon.cbFWRevMajor
                                + " CB FW Minor - " + dataAircon.cbFWRevMinor + " CB Type - " + dataAircon.cbType + " rfFWMajorRev - " + dataAircon.rfFWRevMajor
                    )
                    // determine queue status
                    val queue = dataAircon.cbType != null && dataAircon.cbType!!.toInt() == 4
                    // broadcast RF device update
                    if (dataAircon.cbType != null && dataAircon.cbType!!.toInt() == 5) {
                        Timber.d("RFDeviceUpdate broadcast")
                        val intentResponse = Intent("com.renrilin.advantage.RFDeviceUpdate")
                        intentResponse.putExtra("uid", uid)
                        intentResponse.putExtra("cbType", dataAircon.cbType)
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intentResponse)
                    }
                    // send JZ18 to this aircon
                    val setRequest =
                        buildAirconSetRequest(dataAircon, queue)
                    if (setRequest != null) {
                        if (queue) {
                            Timber.d("Now queueing JZ18 to this aircon " + dataAircon.uid)
                            KoinJavaComponent.get<CanMessageQueue>(CanMessageQueue::class.java).enqueue(setRequest)
                        } else {
                            Timber.d("Now sending JZ18 to this aircon " + dataAircon.uid)
                            AirconNotifier.getInstance()
                                .sendMessage(context, setRequest)
                        }
                    } else {
                        Timber.d("JZ18 msg is null!!!")
                    }
                    handled = true
                } else {
                    Timber.d("Invalid CB JZ17 msg - $statusMessage")
                    // we will not process data as checksum is or data is not useful
                    return false
                }
            } else if (hasByteAt(
                    message,
                    9,
                    "01"
                )
            ) { // zone count and constants message
                // A zone-count frame reporting fewer zones than are stored removes the entries
                // above the new count: going from 6 to 4 drops zones 5 to 10. A larger count adds
                // nothing here.
                statusMessage = applyCbStatus(dataAircon, message)
                if (statusMessage == "") {
                    // apply new number of zones if needed
                    val currentZonesTreemap = aircon?.zones
                    if (currentZonesTreemap != null && dataAircon.noOfZones != null &&
                        currentZonesTreemap.size != dataAircon.noOfZones!!.toInt()
                    ) {
                        val start = dataAircon.noOfZones!!.toInt() + 1
                        for (i in start..10) { // clear surplus zones
                            currentZonesTreemap.remove(Zone.getZoneKey(i))
                        }
                    }
                    Timber.tag(TAG).i("Valid CB JZ7 message. UID - " + dataAircon.uid
                                + " noOfZones - " + dataAircon.noOfZones + " noOfConstants - " + dataAircon.noOfConstants +
                                " constant1 - " + dataAircon.constant1 + " constant2 - " + dataAircon.constant2 + " constant3 - " + dataAircon.constant3 +
                                " filterCleanStatus - " + dataAircon.filterCleanStatus
                    )
                    handled = true
                } else {
                    Timber.d("Invalid CB JZ7 msg - $statusMessage")
                    // we will not process data as checksum is or data is not useful
                    return false
                }
            } else if (hasByteAt(
                    message,
                    9,
                    "02"
                )
            ) { // unit type and activation code status message
                statusMessage = parseUnitTypeMessage(dataAircon, message)
                if (statusMessage == "") {
                    Timber.tag(TAG).i("Valid CB JZ9 message. UID - " + dataAircon.uid + " unitType - " + dataAircon.unitType + " activationCodeStatus - " + dataAircon.activationCodeStatus
                    )
                    handled = true
                } else {
                    Timber.d("Invalid CB JZ9 msg - $statusMessage")
                    return false // we will not process data as checksum is or data is not useful
                }
            } else if (hasByteAt(
                    message,
                    9,
                    "08"
                )
            ) { // error code message
                statusMessage = parseCbStatusMessage(dataAircon, message)
                if (statusMessage == "") {
                    // stuff will be handled further down where content is copied into mem object
                    if (aircon != null && aircon.info.cbType != null && aircon.info.cbType!!.toInt() == 3) {
                        if (Features.hasCBZL()) {
                            dataAircon.airconErrorCode = ""
                        }
                    }
                    Timber.tag(TAG).i("Valid CB JZ22 message. UID - " + dataAircon.uid
                                + " error code - " + dataAircon.airconErrorCode
                    )
                    handled = true
                } else {
                    Timber.d("Invalid CB JZ22 msg - $statusMessage")
                    return false // we will not process data as checksum is or data is not useful
                }
            } else if (hasByteAt(message, 9, "0a")) { // check sub byte direct
                val systemData = SystemData()
                val statusMessage = parseCbUidMessage(systemData, message)
                if (statusMessage == "") { // cb uid message
                    // save if system data changed
                    if (saveSystemData(master, systemData)) {
                        JsonMessageHandler.getInstance(context).pushUpdate(master, "handlerAirconCan")
                    }
                } else {
                    Timber.d("Invalid CB JZ24 msg - $statusMessage")
                    return false // we will not process data as checksum is or data is not useful
                }
                return true
            } else if (hasByteAt(
                    message,
                    9,
                    "12"
                )
            ) { // sensor pairing message
                // Reads the info byte at 17 and the sensor revision at 19, and takes the sensor
                // uid from positions 11 to 16. Bit 0x40 of the info byte must be set and the uid
                // must not be 000000 before zoneSensorPairingMessageReceived is broadcast. It
                // returns true without touching stored data.
                val infoByte = parseIntAt(message, 17)
                val sensorMajorRev = parseIntAt(message, 19)
                if (infoByte == null || sensorMajorRev == null) {
                    Timber.d("Invalid CB JZ33 message - unable to parse infoByte or sensorMajorRev")
                    return false
                }
                if (message.length <= 17) {
                    Timber.d("Invalid CB JZ33 message, message too short! unable to get sensor UID")
                    return false
                }
                val sensorUid = message.substring(11, 17)
                if (sensorUid == "000000" || infoByte and 0x40 != 0x40) {
                    Timber.d("Invalid CB JZ33 message, sensor UID is 000000!!")
                    return false
                }
                Timber.d(
                    "Valid CB JZ33 message. Sensor uid: " + sensorUid + ", info byte: " + Integer.toHexString(
                        infoByte
                    )
                )
                val intentResponse = Intent("com.renrilin.advantage.zoneSensorPairingMessageReceived")
                intentResponse.putExtra("airconUid", uid)
                intentResponse.putExtra("sensorUid", sensorUid)
                intentResponse.putExtra("sensorMajorRev", sensorMajorRev)
                val bm = LocalBroadcastManager.getInstance(context)
                bm.sendBroadcast(intentResponse)
                return true
            } else if (hasByteAt(
                    message,
                    9,
                    "13"
                )
            ) { // JZ35 message
                // JZ35 only triggers refreshAllAircons. The frame is then passed to
                // FallbackCanHandler, because its status stays non-empty.
                val infoByte = parseIntAt(message, 11)
                if (infoByte != null) {
                    Timber.d("Valid CB JZ35 message received, info byte (hex): " + Integer.toHexString(infoByte))
                    refreshAllAircons(context)
                } else {
                    Timber.d("Invalid CB JZ35 message - unable to parse infoByte!")
                }
                statusMessage = "Invalid"
                handled = false
            } else if (hasByteAt(
                    message,
                    9,
                    "26"
                )
            ) { // RF Device pairing message response
                Timber.d("JZ56 received")

                val pairingStatus: Int? = parseIntAt(message, 11) ?: null
                Timber.d("pairingStatus = $pairingStatus")

                val rfDeviceType: Int? = parseIntAt(message, 13) ?: null
                Timber.d("rfDeviceType = $rfDeviceType")

                val channelNo: Int? = parseIntAt(message, 15) ?: null
                Timber.d("channelNo = $channelNo")

                if (message.length < 23) {
                    Timber.d("Invalid CB JZ56 message, message too short! unable to get RF device UID")
                    return false
                }
                // The device uid is the six characters at positions 17 to 22 minus the first one,
                // which leaves five. Device type 4 goes to the zone sensor pairing broadcast, and
                // every other type goes to the RF device broadcast.
                val _rfdeviceUid = message.substring(17, 23)
                val rfdeviceUid = _rfdeviceUid.substring(1)
                Timber.d("deviceUID = $rfdeviceUid")
                if (rfDeviceType == null || rfDeviceType.toInt() != 4) {
                    if (rfDeviceType == null || rfDeviceType.toInt() != 2) {
                        if (rfDeviceType == null || rfDeviceType.toInt() != 128) {
                            if (rfDeviceType == null || rfDeviceType.toInt() != 3) {
                                Timber.d("JZ56 rxed from rfDeviceType=$rfDeviceType")
                            } else {
                                Timber.d("JZ56 from RF Aircon Split rxed")
                            }
                        } else {
                            Timber.d("JZ56 from RF Garage Sensor rxed")
                        }
                    } else {
                        Timber.d("JZ56 from RF Garage Controller rxed")
                        // Type 2 with pairingStatus 2 also adds a garage controller. The list is
                        // saved and pushed only when addGarageController reports it as added.
                        if (pairingStatus != null && pairingStatus.toInt() == 2) {
                            if (master.myGarageRFControllers.addGarageController(
                                    GarageController(rfdeviceUid)
                                )
                            ) {
                                Timber.d("update due to garage controller added")
                                setMyGarageControllers(master.myGarageRFControllers)
                            }
                        }
                    }
                    val intentResponse =
                        Intent("com.renrilin.advantage.RFDevicePairingMessageReceived")
                    intentResponse.putExtra("RFDeviceOriginUid", uid)
                    intentResponse.putExtra("pairingStatus", pairingStatus)
                    intentResponse.putExtra("rfDeviceType", rfDeviceType)
                    intentResponse.putExtra("channelNo", channelNo)
                    intentResponse.putExtra("RFDeviceUid", rfdeviceUid)
                    val bm = LocalBroadcastManager.getInstance(context)
                    bm.sendBroadcast(intentResponse)
                } else {
                    val intentResponse =
                        Intent("com.renrilin.advantage.zoneSensorRFPairingMessageReceived")
                    intentResponse.putExtra("airconUid", uid)
                    intentResponse.putExtra("pairingStatus", pairingStatus)
                    intentResponse.putExtra("channelNo", channelNo)
                    intentResponse.putExtra("sensorUid", rfdeviceUid)
                    val bm = LocalBroadcastManager.getInstance(context)
                    bm.sendBroadcast(intentResponse)
                }
                statusMessage = "Invalid"
                handled = false
            } else if (hasByteAt(
                    message,
                    9,
                    "27"
                )
            ) { // RF Device calibration message reponse
                Timber.d("JZ58 received")

                val calibrationStatus: Int? = parseIntAt(message, 11) ?: null
                Timber.d("calibrationStatus = $calibrationStatus")

                val rfDeviceType: Int? = parseIntAt(message, 13) ?: null
                Timber.d("rfDeviceType = $rfDeviceType")

                val channelNo: Int? = parseIntAt(message, 15) ?: null
                Timber.d("channelNo = $channelNo")

                // Calibration replies are only rebroadcast. Like the other RF replies, they keep a
                // non-empty status and also reach FallbackCanHandler.
                val intentResponse =
                    Intent("com.renrilin.advantage.RFDeviceCalibrationMessageReceived")
                intentResponse.putExtra("RFDeviceOriginUid", uid)
                intentResponse.putExtra("calibrationStatus", calibrationStatus)
                intentResponse.putExtra("rfDeviceType", rfDeviceType)
                intentResponse.putExtra("channelNo", channelNo)
                val bm = LocalBroadcastManager.getInstance(context)
                bm.sendBroadcast(intentResponse)
                statusMessage = "Invalid"
                handled = false
            } else {
                // message is aircon related but not recognised here
                statusMessage = "Invalid"
                handled = false
            }
            // Parsed values are merged into the stored aircon and saved by updateAirconInfo. When
            // the system has no aircons, only the subset chosen by updateForCBZL is merged, and
            // editHaveRx is cleared.
            if (handled) { // if used
                //copy data into aircon objects
                var updateRequired = false
                if (master.system.hasAircons!!) {
                    if (updateAirconInfo(aircon, dataAircon)) {
                        updateRequired = true
                    }
                } else { // overlay intoAirconinfo
                    val tempDataAircon = AirconInfo()
                    tempDataAircon.updateForCBZL(dataAircon)
                    if (updateAirconInfo(aircon, tempDataAircon)) {
                        updateRequired = true
                    }
                    AirconSender.editHaveRx.set(false)
                }
                if (updateRequired) {
                    JsonMessageHandler.getInstance(context).pushUpdate(master, "handlerAirconCan")
                }
            }
            // Only handled frames return true here. Every path that keeps a non-empty status ends
            // in FallbackCanHandler.
            if (statusMessage.isEmpty()) {
                return true
            }
        } // end sync
        // pass unhandled messages on
        return FallbackCanHandler.getInstance().handleCanMessage(context, message)
    }

    /**
     * Parses a map from serial to AirconDataMessage and uses only the first key in sorted order.
     * It stores any zone grouping right away, then passes the aircon to collectChanges under the
     * DataStore lock. Unparsable JSON, or an entry with nothing usable, throws DataException. An
     * empty map reaches collectChanges with an empty name.
     */
    @Throws(DataException::class)
    fun processDataMessageFromJSON(json: String?, uiNotifiers: Boolean): ArrayList<String>? {
        var acson = Aircon("dummy")
        val deviceAcHashType: Type = object : TypeToken<TreeMap<String, AirconDataMessage>>() {}.type
        val listOfSerials: TreeMap<String, AirconDataMessage>?
        var serial: String? = null
        var aircon: Aircon? = null
        try {
            listOfSerials = gson.fromJson(json, deviceAcHashType)
            if (listOfSerials != null && listOfSerials.size > 0) {
                serial = listOfSerials.firstKey()
                if (serial != null) {
                    aircon = listOfSerials[serial]?.dataAircon

                    // Grouping is applied first. For each incoming zone, a new zone keyed by its
                    // number takes only the grouping fields and is merged into the stored aircon
                    // by uid, with a push when that changes anything. Here the stored aircon is
                    // found by map key only.
                    if (hasFollowingZone(aircon)) {
                        synchronized(DataStore::class.java) {
                            val use = DataStore.getInstance(context)
                            val localUnit = use.aircons[serial]
                            val copyOfSavedAircon = localUnit?.let{ Aircon(it.info.uid) }
                            if (localUnit != null && copyOfSavedAircon != null) {
                                // Copy only the zone grouping of the incoming zones onto a fresh aircon with the saved uid
                                val incomingZones = aircon?.zones?.values?.filterNotNull().orEmpty()
                                val zoneList = incomingZones.toCollection( ArrayList() )

                                zoneList.forEach { zoneFromINFO107 ->
                                    val zoneCopy = Zone(Zone.getZoneKey(zoneFromINFO107.number))
                                    zoneCopy.updateZoneGroupingOnly(zoneFromINFO107)
                                    copyOfSavedAircon.zones?.put(
                                        zoneCopy.getZoneKey(),
                                        zoneCopy
                                    )

                                }

                                val dataChanged = updateAirconByUid(use, copyOfSavedAircon)
                                if (dataChanged) {
                                    val h =
                                        JsonMessageHandler.getInstance(context)
                                    h.pushUpdate(
                                        use,
                                        "processDataZoneGroupMessageFromJSON"
                                    )
                                }

                            }
                        }


                    }

                    val groupParent = acson.update(
                        null,
                        aircon,  //may be null
                        null, null
                    )
                    // A false result from acson.update is treated as an empty message and
                    // rejected.
                    if (!groupParent) {
                        Timber.d("Valid JSON, but nothing useful there.")
                        throw DataException("Valid JSON, but nothing useful there.")
                    }
                }
            }
        } catch (e: JsonSyntaxException) {
            Timber.d("Failed to parse message")
            throw DataException("Failed to parse message")
        }

        synchronized(DataStore::class.java) {
            val use =
                DataStore.getInstance(context)
            // A missing aircon or serial is replaced by an empty aircon and an empty name, so
            // collectChanges returns null in demo builds and throws otherwise.
            return collectChanges(use, aircon ?: Aircon(), serial ?: "", uiNotifiers)
        }
    }

    /**
     * Unparsable JSON is logged and ignored rather than thrown. Requests from the UI are sanitised
     * before saving, and a push happens only when saveSystemData reports a change.
     */
    fun processSystemMessageFromJSON(json: String?, uiNotifiers: Boolean) {
        val systemData: SystemData
        try {
            systemData = gson.fromJson(json, SystemData::class.java)
        } catch (e: JsonSyntaxException) {
            ErrorLogger.logException(e)
            return
        }
        if (uiNotifiers) {
            systemData.sanitiseData()
        }

        synchronized(DataStore::class.java) {
            val use = DataStore.getInstance(context)
            val change = saveSystemData(use, systemData)

            if (change) {
                val h = JsonMessageHandler.getInstance(context)
                h.pushUpdate(use, "processDataSystemMessageFromJSON")
            }
        }

    }

    /**
     * Returns a copy of oldAircon with the virtual values resolved for sending. The decision uses
     * newAircon with oldAircon on top. When oldAircon has a fan, it also records
     * myFanSpeedIsRunning on newAircon and saves it if that changes it. A null input returns null.
     */
    fun mergeAirconStates(oldAircon: Aircon?, newAircon: Aircon?): Aircon? {
        if (oldAircon == null || newAircon == null) return null
        val returnThisAircon = Aircon(oldAircon.info.uid)
        returnThisAircon.update(null, oldAircon, null, null)
        if (oldAircon.info.fan != null) {
            val newAirconSnapshot = Aircon()
            newAirconSnapshot.update(null, newAircon, null, null)
            newAirconSnapshot.info.myFanSpeedIsRunning = (oldAircon.info.fan == FanSpeed.autoAA)
            updateAirconInfo(newAircon, newAirconSnapshot.info)
        }

        // newAircon overlaid with oldAircon
        val calculatedAirconState = Aircon(newAircon.info.uid)
        calculatedAirconState.update(null, newAircon, null, null)
        calculatedAirconState.update(null, oldAircon, null, null)
        // autoAA is shown as the resolved speed, or as auto/high when the AA auto fan mode is off
        if (calculatedAirconState.info.fan == FanSpeed.autoAA) {
            // A fan of autoAA becomes a speed computed by calculateFanSpeed when AA auto fan is
            // enabled, and otherwise becomes auto or high depending on whether auto is available.
            if (calculatedAirconState.info.aaAutoFanModeEnabled == true) {
                returnThisAircon.info.fan = calculateFanSpeed(calculatedAirconState)
                if (returnThisAircon.info.fan == null) return null
            } else {
                if (calculatedAirconState.isAutoFanAvailable) {
                    returnThisAircon.info.fan = FanSpeed.auto
                } else returnThisAircon.info.fan = FanSpeed.high
            }
        }

        // myauto is shown as the mode it currently runs, falling back to cool
        if (calculatedAirconState.info.mode == AirconMode.myauto) {
            // myauto becomes the current set mode when MyAuto runs and that mode is set and is not
            // myauto itself; every other case becomes cool.
            if (calculatedAirconState.info.myAutoModeIsRunning == true) {
                val currentSetMode = calculatedAirconState.info.myAutoModeCurrentSetMode
                if (currentSetMode != null && currentSetMode != AirconMode.myauto) {
                    returnThisAircon.info.mode = currentSetMode
                } else {
                    returnThisAircon.info.mode = AirconMode.cool
                }
            } else {
                returnThisAircon.info.mode = AirconMode.cool
            }
        }
        // processZoneGrouping receives oldAircon and the result, so the follower zones in the
        // returned aircon carry their masters' values.
        processZoneGrouping(oldAircon, returnThisAircon)
        return returnThisAircon
    }

    /**
     * This JSON path handles only sensor pairing: the parsed aircon goes to processSensorPairing
     * under the DataStore lock, and a parse error becomes DataException.
     */
    @Throws(DataException::class)
    fun processAirconMessageFromJSON(json: String?) {
        val incominguido: Aircon
        try {
            incominguido = gson.fromJson(json, Aircon::class.java)
        } catch (e: JsonSyntaxException) {
            Timber.d("Failed to parse message")
            throw DataException("Failed to parse message")
        }

        synchronized(DataStore::class.java) {
            val use =
                DataStore.getInstance(context)
            processSensorPairing(use, incominguido)
        }

    }

    /**
     * Creates, deletes, runs or updates a stored snapshot by snapshotId. It returns the snapshot's
     * frames, an empty list after a delete, or null when there is no id. A new snapshot takes its
     * frames from the supplied aircons or from the current ones and gets a summary. runNow replays
     * the frames and sends the first aircon.
     */
    fun processSnapshotMessageFromJSON(
        json: String?,
        uiNotifiers: Boolean
    ): ArrayList<String>? {
        val incomingsnap: SnapshotData? = gson.fromJson(json, SnapshotData::class.java)
        Timber.d("DBG DB processSnapShotMessageFromJSON")
        if (incomingsnap == null || incomingsnap.snapshotId == null) {
            return null
        }
        if (uiNotifiers) {
            // UI requests cannot bring their own frames or aircons, so a new snapshot from the UI
            // is always built from the current aircons.
            incomingsnap.CANmsgs = null
            incomingsnap.aircons = null
        }
        // The summary is cleared here, so only a summary generated below can reach the stored
        // snapshot through update.
        incomingsnap.summary = null
        synchronized(DataStore::class.java) {
            val use =
                DataStore.getInstance(context)
            var thatsnap: SnapshotData? =
                use.snapshots[incomingsnap.snapshotId]
            if (thatsnap == null) {
                // Deleting an unknown snapshot changes nothing and returns an empty list without
                // pushing.
                if (incomingsnap.delete != null && incomingsnap.delete!!) {
                    Timber.d("DBG DB snapshot doesn't exist anyway, no need to delete anymore")
                    return ArrayList()
                }
                Timber.d("DBG DB create a new snapshot and add to memory")
                thatsnap = SnapshotData()
                use.snapshots[incomingsnap.snapshotId!!] = thatsnap

                if (incomingsnap.aircons != null && incomingsnap.aircons!!.size > 0) {
                    thatsnap.CANmsgs = collectCanMessages(incomingsnap.aircons)
                    thatsnap.aircons = incomingsnap.aircons
                } else {
                    // Build the snapshot from the current aircons
                    thatsnap.CANmsgs = collectCanMessages(use.aircons)
                    thatsnap.initialiseAirconsCollection(use.aircons)
                }
                val filter: String? = ActivityMain.getSystemType()
                if (filter?.contains("zone10") == true) {
                    // The first aircon decides which summary format is used
                    val is10zone = if (use.aircons.isNotEmpty()) {
                        AirconFunctions.isZone10Unit(use.aircons[use.aircons.firstKey()])
                    } else {
                        false
                    }
                    incomingsnap.summary = thatsnap.generateSummaryForZone10e(is10zone)
                }  else {
                    incomingsnap.summary = thatsnap.generateSummary()
                }
                Timber.d("DBG DB no of can messages:" + thatsnap.CANmsgs?.size)
                Timber.d("DBG DB canMsg:" + thatsnap.CANmsgs)
            } else if (incomingsnap.delete != null && incomingsnap.delete!!) {
                Timber.d("DBG DB delete snapshot: " + incomingsnap.snapshotId + " from memory")
                use.snapshots.remove(incomingsnap.snapshotId)
                val h = JsonMessageHandler.getInstance(context)
                h.pushUpdate(use, "snapshotDelete")
                updateSnapshotCount(use)
                return ArrayList()
            } else if (incomingsnap.runNow != null && incomingsnap.runNow!!) {
                if (thatsnap.CANmsgs != null) {
                    Timber.d("DBG DB runNow id:" + incomingsnap.snapshotId + ", CAN msgs size:" + thatsnap.CANmsgs!!.size)
                    for (canMsg in thatsnap.CANmsgs!!) {
                        AirconNotifier.getInstance().sendCanMessage(context, canMsg)
                        Timber.d("DBG DB canMsg:" + canMsg)
                    }
                } else {
                    Timber.d("DBG DB null CANmsgs @ runNow from id:" + incomingsnap.snapshotId)
                }

                // Only the first aircon in key order is sent through AirconSender, after all
                // frames.
                val firstAC = thatsnap.aircons?.let { if (it.isNotEmpty()) it[it.firstKey()] else null }
                if (firstAC != null) {
                    AirconSender.getInstance().sendAircon(context, firstAC)
                    Timber.d("DBG DB (runNow) alarm event running snapshot id:" + thatsnap.snapshotId)
                }
            }
            // Runs for new, existing and runNow requests alike. The push and the count refresh
            // happen only when update reports a change.
            if (thatsnap.update(incomingsnap, null)) {
                Timber.d("DBG DB do broadcast in processSnapshotMessageFromJSON")
                val h = JsonMessageHandler.getInstance(context)
                h.pushUpdate(use, "snapShotUpdate")
                updateSnapshotCount(use)
            }
            return thatsnap.CANmsgs
        }
    }

    /**
     * Merges a grouping-only aircon into the stored one matched by uid. On a change it pushes and
     * broadcasts zoneGroupingUpdate; no frames are sent here.
     */
    fun processZoneGroupMessageFromJSON(json: String?) {
        val incominguid: Aircon
        try {
            incominguid = gson.fromJson(json, Aircon::class.java)
        } catch (e: JsonSyntaxException) {
            Timber.d("Failed to parse message")
            throw DataException("Failed to parse message")
        }

        synchronized(DataStore::class.java) {
            val use = DataStore.getInstance(context)
            if (updateAirconByUid(use, incominguid)) {
                val h = JsonMessageHandler.getInstance(context)
                h.pushUpdate(use, "processDataZoneGroupMessageFromJSON")

                // Let the UI know the zone grouping changed
                val intent = Intent("com.renrilin.advantage.zoneGroupingUpdate")
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            }
        }
    }

    /**
     * Removes the id from deviceIds, deviceIdsV2 and deviceNames, and records it in deletedDevices
     * with the current time. The list is limited to 10 entries: when 10 are held, the entry with
     * the earliest timestamp is replaced. An id already in deletedDevices keeps its old timestamp,
     * and an id not in deviceIds changes nothing.
     */
    fun removeDevice(params: Map<String, String>) {
        val id = params["id"]
        if (id.isNullOrEmpty()) return
        Timber.d("removeDevice received, id: $id")
        synchronized(AirconDataHolder::class.java) {
            val masterData = AirconDataHolder.getMasterData(context)
            val systemData = SystemData()
            systemData.update(masterData.system)
            if (systemData.deviceIds!!.contains(id)) {
                systemData.deviceIds!!.remove(id)
                systemData.deviceIdsV2!!.remove(id)
                systemData.deviceNames!!.remove(id)
                var currentTs: Long? = 0L
                // nothing more to record if the id is already in the deleted list
                if (systemData.deletedDevices?.containsKey(id) != true) {
                    if (systemData.deletedDevices != null) {
                        if (systemData.deletedDevices!!.size < 10) {
                            // The map is rebuilt from this id plus every other deletion already
                            // recorded in the stored system.
                            val deletedDevices = HashMap<String, Long>()
                            systemData.deletedDevices = deletedDevices
                            deletedDevices[id] = Calendar.getInstance().timeInMillis
                            // keep the other recorded deletions
                            masterData.system.deletedDevices?.forEach { (k, v) ->
                                if (k != id)
                                    deletedDevices[k] = v
                            }
                        } else if (systemData.deletedDevices!!.containsKey(id)) {
                            systemData.deletedDevices!![id] = Calendar.getInstance().timeInMillis
                        } else {
                            var oldKey = ""
                            for (k in systemData.deletedDevices!!.keys) {
                                // The first entry seeds the minimum, and any earlier timestamp
                                // replaces it. The key left at the end is removed.
                                if (currentTs == 0L) { // find the first value to check against
                                    currentTs = systemData.deletedDevices!![k]
                                    oldKey = k
                                } else
                                    if (systemData.deletedDevices!![k]!! < currentTs!!) {
                                        currentTs = systemData.deletedDevices!![k]
                                        oldKey = k
                                    }
                            }
                            systemData.deletedDevices!!.remove(oldKey) // keep array length to 10
                            // replace with latest id
                            systemData.deletedDevices!![id] = Calendar.getInstance().timeInMillis
                        }
                    } else {
                        val deletedDevices = HashMap<String, Long>()
                        systemData.deletedDevices = deletedDevices
                        deletedDevices[id] = Calendar.getInstance().timeInMillis
                    }
                }
                val saveSuccess = saveSystemData(masterData, systemData)
                if (saveSuccess)
                    JsonMessageHandler.getInstance(context).pushUpdate(masterData, "updateDeviceList")

            }

        }
    }

    /**
     * Merges another MasterData into the stored one, but only for aircons whose key already exists
     * locally. Grouping is cleared when the local aircon cannot follow zones, and otherwise
     * checked and its follower lists rebuilt. Climate control and MyAuto fields are cleared for
     * cbType 0, 2, 3 and 51. Finally the system part is saved without a push of its own.
     */
    fun mergeMasterData(sourceMasterData: MasterData) {
        synchronized(AirconDataHolder::class.java) {
            val newMasterData = AirconDataHolder.getMasterData(context)
            for (key in sourceMasterData.aircons.keys) {
                val newAircon = sourceMasterData.aircons[key]
                val aircon = newMasterData.aircons[key]
                if (aircon != null) {
                    newAircon!!.info.uid = null // use existing
                    if (!AirconFunctions.supportsZoneFollowing(aircon)) {
                        if (newAircon.zones != null) {
                            for (z in newAircon.zones!!.values) {
                                if (z != null) {
                                    // clear following data
                                    z.following = 0
                                    if (z.followers != null)
                                        z.followers!!.clear()
                                    else
                                        z.followers = ArrayList()
                                }
                            }
                        }
                    } else {

                        if (newAircon.zones != null) {
                            for (zoneKey in newAircon.zones!!.keys) {
                                val zone = newAircon.zones!![zoneKey]
                                if (zone != null) {
                                    // no sensor in the new data: clear the existing sensor data
                                    if (zone.sensorUid == null) {
                                        aircon.zones!![zoneKey]?.clearSensorData()
                                    }

                                    if (zone.following != null && zone.following != 0) {
                                        if (zone.number == null)
                                            zone.number = Zone.getZoneNumberFromKey(zoneKey)
                                        // constant zones do not follow
                                        if (aircon.info.constant1 != null && aircon.info.constant1 == zone.number) {
                                            // A constant zone never follows. A stored zone with a
                                            // sensor, or with a non-zero type, cannot follow
                                            // either.
                                            zone.following = 0
                                        }
                                        if (aircon.info.constant2 != null && aircon.info.constant2 == zone.number) {
                                            zone.following = 0
                                        }
                                        if (aircon.info.constant3 != null && aircon.info.constant3 == zone.number) {
                                            zone.following = 0
                                        }

                                        val existingZone = aircon.zones!![zoneKey]
                                        if (existingZone != null) {
                                            if (existingZone.sensorUid.isNullOrEmpty()) {
                                                if (existingZone.type != null && existingZone.type != 0) {
                                                    zone.following = 0
                                                }
                                            } else {
                                                zone.following = 0
                                            }
                                        }

                                    }
                                    // A missing following is set to 0 for every incoming zone.
                                    if (zone.following == null || zone.following == 0) {
                                        zone.following = 0
                                    }
                                }
                            }
                        }
                        // Follower lists are emptied first and then rebuilt from each zone's
                        // following, so they match the checked following values. A master missing
                        // from the incoming zones gets no list entry.
                        if (newAircon.zones != null) {
                            for (z in newAircon.zones!!.values) {
                                if (z != null) {
                                    if (z.followers != null)
                                        z.followers!!.clear()
                                    else
                                        z.followers = ArrayList()
                                }
                            }
                        }
                        if (newAircon.zones != null) {
                            for (zoneKey in newAircon.zones!!.keys) {
                                // add followers to fellow Zones
                                val zone = newAircon.zones!![zoneKey]
                                if (zone != null) {
                                    if (zone.following != null && zone.following != 0) {
                                        val z = newAircon.zones!![Zone.getZoneKey(zone.following)]
                                        if (z != null && z.followers != null) {
                                            if (!z.followers!!.contains(zone.getZoneKey())) {
                                                z.followers!!.add(zone.getZoneKey())
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // clear climate control and MyAuto settings for these control box types
                    if (aircon.info.cbType == 2 || aircon.info.cbType == 3 || aircon.info.cbType == 51 || aircon.info.cbType == 0) {
                        newAircon.info.climateControlModeEnabled = null
                        newAircon.info.climateControlModeIsRunning = null
                        newAircon.info.myAutoModeEnabled = null
                        newAircon.info.myAutoModeIsRunning = null
                        newAircon.info.myAutoModeCurrentSetMode = null
                        newAircon.info.myAutoCoolTargetTemp = null
                        newAircon.info.myAutoHeatTargetTemp = null
                    }
                    mergeAirconData(newMasterData, aircon, newAircon)
                    // refreshAllAircons runs after each merged aircon and re-sends sensor pairing
                    // for every stored aircon.
                    refreshAllAircons(context)
                }

            }
            saveSystemData(newMasterData, sourceMasterData.system)
        }
    }

    /**
     * Builds the settings to restore after quiet night mode from the backup in aircons, and
     * returns null when there is none. A given mode wins. Without one, a backed-up myauto stays
     * myauto only while MyAuto is still enabled, and otherwise becomes cool. The saved backup is
     * then replaced with null, and the per-uid flag is set to quietNightModeCancelled.
     */
    fun updateAircon(aircon: Aircon?, mode: AirconMode?, quietNightModeCancelled: Boolean?): Aircon? {
        val acUpdate = cloneForAutoMode(aircon!!.info.uid, aircon)
        if (acUpdate != null) {
            if (mode != null) {
                acUpdate.info.mode = mode
            } else {
                if (acUpdate.info.mode == AirconMode.myauto) {
                    if (aircon.info.myAutoModeEnabled != null) {
                        if (aircon.info.myAutoModeEnabled!!) {
                            acUpdate.info.mode = AirconMode.myauto
                            acUpdate.info.myAutoModeIsRunning = true
                            acUpdate.info.myAutoModeCurrentSetMode = AirconMode.cool // default
                        } else
                            acUpdate.info.mode = AirconMode.cool // default
                    } else
                        acUpdate.info.mode = AirconMode.cool // default
                }
            }
            if (acUpdate.info.myZone != null) {
                // a selected MyZone replaces the setTemp
                if (acUpdate.info.myZone!! > 0)
                    acUpdate.info.setTemp = null
            }

            KoinJavaComponent.get<SharedPreferencesStore>(SharedPreferencesStore::class.java).saveAirconData(context, aircon.info.uid!!, null)
            KoinJavaComponent.get<SharedPreferencesStore>(SharedPreferencesStore::class.java).setLastAirconFlag(context, aircon.info.uid!!, quietNightModeCancelled!!)

        }
        return acUpdate
    }

    /**
     * Adds or refreshes a client device. Its uid, token, name and notification version are written
     * into new maps that copy the other entries, and it is removed from deletedDevices. Only when
     * something differs is the data saved, pushed and announced with a remoteDataUpdate broadcast.
     */
    fun registerDevice(uid: String, fcmToken: String, deviceName: String, notificationVersion: String) {
        synchronized(DataStore::class.java) {
            val masterData: MasterData = DataStore.load(context)
            var changed = false
            val systemData = SystemData()

            if (!(masterData.system.deviceIds != null && masterData.system.deviceIds!!.contains(uid))) {
                changed = true
                // The new uid comes first, followed by all previous ids.
                systemData.deviceIds = ArrayList()
                systemData.deviceIds!!.add(uid)
                if (masterData.system.deviceIds != null) {
                    systemData.deviceIds!!.addAll(masterData.system.deviceIds!!)
                }
            }

            // The deviceIdsV2 map and the deletedDevices removal below are applied directly to the
            // stored system, ahead of saveSystemData.
            if (masterData.system.deviceIdsV2 == null) {
                masterData.system.deviceIdsV2 = HashMap()
            }
            if (!(masterData.system.deviceIdsV2!!.containsKey(uid) && masterData.system.deviceIdsV2!!.containsKey(
                    uid
                ) && masterData.system.deviceIdsV2!![uid] == fcmToken)
            ) {
                changed = true
                if (systemData.deviceIdsV2 == null) {
                    systemData.deviceIdsV2 = HashMap()
                }
                systemData.deviceIdsV2!![uid] = fcmToken
                if (masterData.system.deviceIdsV2 != null) {
                    for (key in masterData.system.deviceIdsV2!!.keys) {
                        if (key != uid) {
                            systemData.deviceIdsV2!![key] = masterData.system.deviceIdsV2!![key]
                        }
                    }
                }
            }

            if (!(masterData.system.deviceNames != null && masterData.system.deviceNames!!.containsKey(uid) && masterData.system.deviceNames!![uid] == deviceName)) {
                changed = true
                systemData.deviceNames = HashMap()
                systemData.deviceNames!![uid] = deviceName
                if (masterData.system.deviceNames != null) {
                    for (key in masterData.system.deviceNames!!.keys) {
                        if (key != uid) {
                            systemData.deviceNames!![key] = masterData.system.deviceNames!![key]
                        }
                    }
                }
            }

            if (masterData.system.deletedDevices != null && masterData.system.deletedDevices!!.containsKey(uid)) {
                changed = true
                masterData.system.deletedDevices!!.remove(uid)
            }

            if (!(masterData.system.deviceNotificationVersion != null && masterData.system.deviceNotificationVersion!!.containsKey(
                    uid
                ) && masterData.system.deviceNotificationVersion!!.containsKey(uid)
                        && masterData.system.deviceNotificationVersion!![uid] == notificationVersion)
            ) {
                changed = true
                systemData.deviceNotificationVersion = HashMap()
                systemData.deviceNotificationVersion!![uid] = notificationVersion
                if (masterData.system.deviceNotificationVersion != null) {
                    for (key in masterData.system.deviceNotificationVersion!!.keys) {
                        if (key != uid) {
                            systemData.deviceNotificationVersion!![key] =
                                masterData.system.deviceNotificationVersion!![key]
                        }
                    }
                }
            }

            if (changed) {
                if (saveSystemData(masterData, systemData)) {
                    JsonMessageHandler.getInstance(context).pushUpdate(masterData, "addClientRecord")

                    val broadcaster = LocalBroadcastManager.getInstance(context)
                    broadcaster.sendBroadcast(Intent("com.renrilin.advantage.remoteDataUpdate"))
                }
            }
        }
    }

    /**
     * Rounds the given time to the nearest quarter hour, moving it by at most 7 minutes,
     * and clears the seconds and milliseconds.
     */
    fun alignToQuarterHour(baseTime: Date): Calendar {
        val calendar = Calendar.getInstance()
        calendar.time = baseTime
        val minutes = calendar[Calendar.MINUTE]

        // Determine the offset to the nearest quarter-hour
        val offset = minutes % 15
        // Offsets 0 to 7 round down and 8 to 14 round up. For example, 10:07 gives 10:00, 10:08
        // gives 10:15, and 10:53 gives 11:00, with Calendar carrying the hour.
        val adjustment = if (offset < 8) -offset else 15 - offset

        // Apply the adjustment
        calendar.add(Calendar.MINUTE, adjustment)

        // Clear seconds and milliseconds to ensure alignment
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0

        return calendar
    }

    fun sendJz23Command(
        context: Context,
        data: String?
    ): String {

        val destObject = gson.fromJson(
            data,
            Aircon::class.java
        )

        // Sends the activation frame only when it could be built. The parsed aircon is handed to
        // AirconSender in every case, and the returned frame is empty when a field was missing.
        var command = buildActivationCommand(destObject.info)
        if (command.isNotEmpty()) {
            AirconNotifier.getInstance().send(context, command)
            Timber.d("Sending JZ23 to UID - ${destObject.info.uid}:${command}")
        } else {
            Timber.d("Invalid JZ23 generated, ignoring request to send")
        }

        AirconSender.getInstance().send(context, destObject)

        return command
    }

    /**
     * Loads the data and runs processSensorPairing again for every stored aircon, which re-sends
     * each zone's JZ32 and merges. An entry without a uid throws DataException and stops the loop.
     */
    @Throws(DataException::class)
    fun refreshAllAircons(context: Context?) {
        synchronized(DataStore::class.java) {
            val masterData = DataStore.load(context)
            for (aircon in masterData.aircons.values) {
                processSensorPairing(masterData, aircon)
            }
        }
    }

    /**
     * Finds an aircon name that is not already in use.
     */
    fun findFreeAirconName(allKnownAircons: Map<String, Aircon>): String? {
        var name = 100
        var airconMatch = false

        // Count down to find the highest numbered "Aircon" name already in use; the next number is free
        for (changingName in name downTo 1) {
            name = changingName

            airconMatch = false

            for (checkAircon in allKnownAircons.values) {
                val checkName = checkAircon.info.name
                if (checkName != null && checkName == "Aircon $name") {
                    airconMatch = true
                    break
                }
            }
            if (airconMatch) {
                break
            }
        }

        var matchName = name
        if (airconMatch) matchName++

        return if (matchName != 101) "Aircon $matchName" else null
    }

    /**
     * Parses a Jz57Request and sends one JZ57 frame. buildJz57Command receives calibrationControl
     * as the zone byte, upDownPosition as the data header and channelNo as the instruction. The
     * frame therefore carries calibrationControl, channelNo and upDownPosition in that order.
     */
    fun sendJz57Command(context: Context, data: String?): String {
        var send = false
        val command = StringBuffer()

        val destObject = gson.fromJson(
            data,
            Jz57Request::class.java
        )
        if (destObject != null) {
            val cmd = buildJz57Command(
                destObject.uid,
                destObject.calibrationControl,
                destObject.upDownPosition,
                destObject.channelNo
            )
            if (cmd.isNotEmpty()) {
                command.append(cmd)
                Timber.d("Sending JZ57(2) to UID - ${destObject.uid}:${cmd}")
                send = true
            } else {
                Timber.d("Invalid JZ57(2) generated, ignoring request to send")
            }
        }

        if (send) {
            AirconNotifier.getInstance().send(context, command.toString())
        }

        return command.toString()
    }

    /**
     * Calculates the sunset time for the current date and formats it.
     */
    fun formatSunset(latitude: Double, longitude: Double): String {
        val location = Location(latitude, longitude)
        // Use the current system timezone
        val timeZone: TimeZone = TimeZone.getDefault()
        val sunTimes = SunriseSunsetCalculator(location, timeZone)

        val calendar = Calendar.getInstance()
        // Same calculation as updateSunsetTime, but for the given coordinates and without storing
        // anything.
        val sunsetCalendar = sunTimes.getOfficialSunsetCalendarForDate(calendar)

        val sdf = SimpleDateFormat("hh:mm a", Locale.US)
        return sdf.format(sunsetCalendar.time)
    }

    /**
     * pairingControl becomes the zone byte, rfDeviceType the data header and zoneChannelNo the
     * value of the JZ55 frame. The header also decides the leading byte: 07 for 0x81 and 0x82, 08
     * otherwise.
     */
    fun sendJz55PairingCommand(context: Context, data: String?): String {
        var send = false
        val command = StringBuffer()

        val destObject = gson.fromJson(
            data,
            Jz55Request::class.java
        )
        if (destObject != null) {
            val cmd = buildJz55Command(
                destObject.uid,
                destObject.pairingControl,
                destObject.rfDeviceType,
                destObject.zoneChannelNo
            )
            if (!cmd.isNullOrEmpty()) {
                command.append(cmd)
                Timber.d("Sending JZ55(2) to UID - ${destObject.uid}:${cmd}")
                send = true
            } else {
                Timber.d("Invalid JZ55(2) generated, ignoring request to send")
            }
        }

        if (send) {
            AirconNotifier.getInstance().send(context, command.toString())
        }

        return command.toString()
    }


    /**
     * Disables every aircon that needsRefresh reports as missing or expired, then re-sorts and
     * pushes once. A later valid version frame sets enabled back to true.
     */
    fun checkExpiredAircons(context: Context) {
        synchronized(DataStore::class.java) {
            val masterData = DataStore.load(context)
            var detectedExpired = false
            Timber.d("DBG checkTimer called")

            for (key in masterData.aircons.keys) {
                val aircon = masterData.aircons[key]
                if (needsRefresh(aircon)) {
                    Timber.d(
                        """


!!!!!!!!!!!!!!!!!!!Aircon is expired!!!!!!!!!!!!!!!!!!!!!!!!!! key:$key(${aircon!!.info.uid})


                """.trimIndent()
                    )
                    Timber.d("Aircon is expired - " + key)
                    aircon.info.enabled = false
                    detectedExpired = true
                }
            }

            if (detectedExpired) {
                masterData.sortAircons(false)

                JsonMessageHandler.getInstance(context).pushUpdate(masterData, "Timer")
            }
        }
    }

    /**
     * Builds one JZ55 per zone of the parsed aircon. The zone byte is 1 when pairing and 0
     * otherwise, the header is 129 (so the leading byte is 07) and the value is the zone number.
     * The frames are joined without separators and sent in one call, and a zone without a number
     * is skipped.
     */
    fun sendZoneCommands(context: Context, data: String?, pairing: Boolean): String {
        var send = false
        val command = StringBuffer()
        val destObject = gson.fromJson(
            data,
            Aircon::class.java
        )
        val aircon = destObject
        for (key in aircon.zones!!.keys) {
            val zone = aircon.zones!![key]
            if (zone != null) {
                // Build the JZ55 command for this zone
                var cmd: String? = if (pairing) {
                    buildJz55Command(
                        aircon.info.uid,
                        1,
                        129,
                        zone.number
                    )
                } else {
                    buildJz55Command(
                        aircon.info.uid,
                        0,
                        129,
                        zone.number
                    )
                }
                if (!cmd.isNullOrEmpty()) {
                    command.append(cmd)
                    Timber.d("Sending JZ55 to UID - ${aircon.info.uid}:${cmd}")
                    send = true
                } else {
                    Timber.d("Invalid JZ55 generated, ignoring request to send")
                }
            }
        }
        if (send) {
            AirconNotifier.getInstance().send(context, command.toString())
        }

        return command.toString()
    }

    /**
     * Clears all data, turns single-aircon mode off, sets mid to 11111 and raises busy. While busy
     * is set, processMasterData stores needsUpdate as false; resetInstance clears it.
     */
    fun resetMasterData(masterData: MasterData) {
        masterData.clear()
        masterData.oneAirconOnly = false
        masterData.multipleAirconDetectedOnOneAirconOnlySystem = false
        masterData.system.mid = "11111"
        busy.set(true)
    }

    /**
     * For each aircon, stores whether climate control runs. When it does, it picks the open zone
     * of non-zero type that is furthest from its target. If that zone is not the current myZone, a
     * myZone change is sent through collectChanges.
     */
    fun runClimateControl(context: Context?) {
        synchronized(DataStore::class.java) {
            // get system data
            val masterData = DataStore.getMasterData(context)

            // iterate aircons
            for (key in masterData.aircons.keys) {
                val aircon = masterData.aircons[key]
                if (aircon == null) {
                    continue
                }

                // all conditions met ?
                val isClimateActive = isClimateControlRunning(aircon)

                // store result
                aircon.info.climateControlModeIsRunning = isClimateActive
                if (isClimateActive) {
                    // only if valid (all below not null)
                    var largestDelta = 0f
                    var highestDeltaZoneNumber = 0
                    if (aircon.info.setTemp != null) {
                        if (aircon.zones != null) {
                            if (aircon.zones!!.isNotEmpty()) {
                                for (zoneKey in aircon.zones!!.keys) {
                                    val adjacentZone = aircon.zones!![zoneKey]
                                    if (adjacentZone != null) {
                                        // A zone needs type, state, setTemp, measuredTemp and
                                        // number, and the aircon needs a mode and a setTemp;
                                        // otherwise the zone is skipped.
                                        if (adjacentZone.type != null && adjacentZone.state != null && adjacentZone.setTemp != null && adjacentZone.measuredTemp != null && adjacentZone.number != null && aircon.info.mode != null) {
                                            val zoneType = adjacentZone.type!!
                                            val zoneState = adjacentZone.state
                                            val zoneTemp = adjacentZone.measuredTemp ?: 0f
                                            if (zoneType != 0 && zoneState == ZoneState.open) {

                                                // heat: set temp above measured, otherwise measured above set temp
                                                val tempDelta: Float
                                                val externalZoneTemp: Float
                                                if (aircon.info.mode == AirconMode.heat) {
                                                    tempDelta = adjacentZone.setTemp ?: 0f
                                                    externalZoneTemp = zoneTemp
                                                } else {
                                                    tempDelta = zoneTemp
                                                    externalZoneTemp = adjacentZone.setTemp ?: 0f
                                                }
                                                // In heat mode, set 22 and measured 20 give 2; in
                                                // other modes, measured 26 and set 24 give 2. Only a
                                                // positive gap can win, and on a tie the first key
                                                // stays.
                                                val delta = tempDelta - externalZoneTemp
                                                if (delta > largestDelta) {
                                                    largestDelta = delta
                                                    highestDeltaZoneNumber = adjacentZone.number ?: 0
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // change to other zone ?
                    if (highestDeltaZoneNumber != 0 && highestDeltaZoneNumber != aircon.info.myZone) {
                        // The change set carries only myZone, so collectChanges handles it as a
                        // master zone switch.
                        val changeSet = Aircon()
                        changeSet.info.myZone = highestDeltaZoneNumber
                        collectChanges(masterData, changeSet, key, false)
                        Timber.d("Climate Control: Change MyZone from ${aircon.info.myZone} to $highestDeltaZoneNumber")
                    }
                }
            }
        }
    }

    /**
     * Needs a non-empty sunset text. It stores the text in the lights system and the location
     * fields in the system data, and pushes once when either changed. Both updates always run,
     * because or does not short-circuit.
     */
    fun saveSunsetAndLocation(
        context: Context?,
        postCode: String?,
        country: String?,
        latitude: Double?,
        longitude: Double?,
        sunsetTime: String?
    ) {
        if (sunsetTime.isNullOrEmpty()) return

        val change = LightsSystem()
        change.sunsetTime = sunsetTime
        val systemData = SystemData()
        systemData.country = country
        systemData.postCode = postCode
        systemData.latitude = latitude
        systemData.longitude = longitude

        Timber.d("DBG location sunset time: $sunsetTime")
        var hashChanged = false
        synchronized(DataStore::class.java) {

            // get system data
            val masterData = DataStore.getMasterData(context)

            // update
            hashChanged = hashChanged or
                    masterData.myLights.system!!.update(change, null)
            hashChanged = hashChanged or
                    saveSystemData(masterData, systemData)

            // only when we have changes - so we dont create data and sync
            if (hashChanged) {
                JsonMessageHandler.getInstance(context).pushUpdate(masterData, "storeSunsetTime")
            }
        }
    }

    /**
     * MyAuto runs when it is enabled, the mode is myauto and quiet night mode is not running. It
     * counts open non-type-0 zones that are at least 0.5 above the cool target or below the heat
     * target, and tracks the furthest zone of each kind. The chosen target becomes the setTemp of
     * the aircon and of its zones, and goes through collectChanges.
     */
    fun runMyAuto(context: Context) {
        synchronized(DataStore::class.java) {
            // get system data
            val masterData = DataStore.getMasterData(context)

            // iterate aircons
            for (key in masterData.aircons.keys) {
                val aircon = masterData.aircons[key]
                if (aircon != null) {

                    // all conditions met ?
                    val isMyAuto = (aircon.info.myAutoModeEnabled == true
                            && aircon.info.mode != null
                            && aircon.info.mode == AirconMode.myauto
                            && aircon.info.quietNightModeIsRunning != true)

                    // store result
                    aircon.info.myAutoModeIsRunning = isMyAuto

                    when {
                        isMyAuto -> {
                            // only if valid (all below not null)
                            var coolZoneCount = 0
                            var heatZoneCount = 0
                            var largestCoolDelta = 0f
                            var largestHeatDelta = 0f

                            // aircon temp not in valid range ? fix it first
                            if (!Aircon.isMyAutoRangeValid(aircon.info.myAutoCoolTargetTemp, aircon.info.myAutoHeatTargetTemp)) {
                                // An invalid pair of targets is reset to 24 for cool and 20 for
                                // heat before use.
                                aircon.info.myAutoCoolTargetTemp = 24
                                aircon.info.myAutoHeatTargetTemp = 20
                            }

                            // myZone!! throws when no myZone is set. The current myZone is the
                            // fallback when no zone beats a zero delta.
                            var largestCoolDeltaZoneNumber = aircon.info.myZone!!
                            var largestHeatDeltaZoneNumber = aircon.info.myZone!!

                            if (aircon.zones!!.isNotEmpty()) {
                                for (zoneKey in aircon.zones!!.keys) {
                                    val adjacentZone = aircon.zones!![zoneKey]
                                    if (adjacentZone != null) {
                                        if (adjacentZone.type != null && adjacentZone.state != null && adjacentZone.measuredTemp != null && adjacentZone.number != null) {
                                            if (adjacentZone.type != 0) {
                                                if (adjacentZone.state == ZoneState.open) {

                                                    // --- COOL MODE ---
                                                    if (adjacentZone.measuredTemp!! >= (aircon.info.myAutoCoolTargetTemp!! + 0.5f)) {
                                                        coolZoneCount++

                                                        // track the zone furthest above the cool target
                                                        val coolDelta =
                                                            adjacentZone.measuredTemp!! - (aircon.info.myAutoCoolTargetTemp!! + 0.5f)
                                                        if (coolDelta > largestCoolDelta) {
                                                            largestCoolDelta = coolDelta
                                                            largestCoolDeltaZoneNumber =
                                                                adjacentZone.number ?: 0
                                                        }
                                                    } else if (adjacentZone.measuredTemp!! < aircon.info.myAutoHeatTargetTemp!!) {

                                                        // --- HEAT MODE ---
                                                        heatZoneCount++

                                                        // track the zone furthest below the heat target
                                                        val heatDelta =
                                                            aircon.info.myAutoHeatTargetTemp!!.toFloat() - adjacentZone.measuredTemp!!
                                                        if (heatDelta > largestHeatDelta) {
                                                            largestHeatDelta = heatDelta
                                                            largestHeatDeltaZoneNumber =
                                                                adjacentZone.number ?: 0
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // create change set
                                val changeSet = Aircon()
                                // The change set starts from updateForSnapshot of the stored
                                // aircon, so only zones it contains get their setTemp updated
                                // below.
                                changeSet.updateForSnapshot(aircon)

                                // no major zone delta ?
                                if (coolZoneCount <= 0 && heatZoneCount <= 0) {
                                    if (aircon.info.myAutoModeCurrentSetMode != null
                                        && aircon.info.myAutoModeCurrentSetMode == AirconMode.heat
                                    ) {
                                        changeSet.info.myZone = largestHeatDeltaZoneNumber
                                        changeSet.info.setTemp =
                                            aircon.info.myAutoHeatTargetTemp!!.toFloat() // use current stored values.
                                    } else {
                                        changeSet.info.myAutoModeCurrentSetMode =
                                            AirconMode.cool
                                        changeSet.info.myZone = largestCoolDeltaZoneNumber
                                        changeSet.info.setTemp =
                                            aircon.info.myAutoCoolTargetTemp!!.toFloat() // use current stored values.
                                    }
                                } else {
                                    // major delta, the mode with more zones out of range wins
                                    if (heatZoneCount > coolZoneCount) {
                                        // heat mode
                                        changeSet.info.myAutoModeCurrentSetMode = AirconMode.heat
                                        // Heat wins only with more heat zones than cool zones, so
                                        // a tie of 2 and 2 chooses cool.
                                        changeSet.info.myZone = largestHeatDeltaZoneNumber
                                        changeSet.info.setTemp =
                                            aircon.info.myAutoHeatTargetTemp!!.toFloat() // use current stored values.
                                    } else {
                                        // cool mode, this is also winner in equal number situations
                                        changeSet.info.myAutoModeCurrentSetMode = AirconMode.cool
                                        changeSet.info.myZone = largestCoolDeltaZoneNumber
                                        changeSet.info.setTemp =
                                            aircon.info.myAutoCoolTargetTemp!!.toFloat() // use current stored values.
                                    }
                                }

                                // update change set for all zones
                                for (zoneKey in aircon.zones!!.keys) {
                                    val adjacentZone = aircon.zones!![zoneKey]
                                    if (adjacentZone != null) {
                                        if (adjacentZone.type != null && adjacentZone.type != 0) {
                                            // update intended change set for all
                                            val changeAdjacentZone = changeSet.zones!![zoneKey]
                                            if (changeAdjacentZone != null) {
                                                changeAdjacentZone.setTemp =
                                                    changeSet.info.setTemp
                                            }
                                        }
                                    }
                                }

                                // zone 0 is invalid
                                if (changeSet.info.myZone == 0) {
                                    changeSet.info.myZone = null
                                }

                                // activate change
                                collectChanges(masterData, changeSet, key, false)
                            }
                        }
                        else -> {
                            // store
                            aircon.info.myAutoModeIsRunning = false
                            // While MyAuto is not running, the current set mode follows the plain
                            // mode, so a later start remembers it.
                            aircon.info.myAutoModeCurrentSetMode =
                                aircon.info.mode
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves a requested aircon against the stored one through mergeAirconStates. When state and
     * mode are known, it sends the full frame at once. It then removes from the copy the fields
     * equal to the request, the zone counts, the constants and the zone values. The remaining copy
     * is queued with AirconSender.
     */
    fun sendAirconChanges(
        context: Context,
        airconInMemory: Aircon
    ) {
        synchronized(DataStore::class.java) {

            // merge temp values into changeset
            val aircon = HandlerAircon.getInstance()
            val airconInStore = Aircon()
            airconInStore.update(null, airconInMemory.info.uid?.let { findAircon(DataStore.getMasterData(context), it) }, null, null)
            val airconToSend = aircon.mergeAirconStates(airconInStore, airconInMemory)

            // send change set
            if (airconToSend != null && airconToSend.info.state != null && airconToSend.info.mode != null) {

                // schedule queue processing
                val messageStr = aircon.buildAirconRequest(airconToSend.info)
                // The frame goes out before the copy is reduced, so it carries every resolved
                // field.
                AirconNotifier.getInstance()?.sendMessage(context, messageStr)

                // remove values from inflight where they are same
                if (airconToSend.info.state != null && airconInMemory.info.state != null) {
                    if (airconToSend.info.state == airconInMemory.info.state) {
                        airconToSend.info.state = null
                    }
                }
                if (airconToSend.info.mode != null && airconInMemory.info.mode != null) {
                    if (airconToSend.info.mode == airconInMemory.info.mode) {
                        airconToSend.info.mode = null
                    }
                }
                if (airconToSend.info.fan != null && airconInMemory.info.fan != null) {
                    if (airconToSend.info.fan == airconInMemory.info.fan) {
                        airconToSend.info.fan = null
                    }
                }
                if (airconToSend.info.setTemp != null && airconInMemory.info.setTemp != null) {
                    if (airconToSend.info.setTemp == airconInMemory.info.setTemp) {
                        airconToSend.info.setTemp = null
                    }
                }
                if (airconToSend.info.myZone != null && airconInMemory.info.myZone != null) {
                    if (airconToSend.info.myZone == airconInMemory.info.myZone) {
                        airconToSend.info.myZone = null
                    }
                }
                if (airconToSend.info.freshAirStatus != null && airconInMemory.info.freshAirStatus != null) {
                    if (airconToSend.info.freshAirStatus == airconInMemory.info.freshAirStatus) {
                        airconToSend.info.freshAirStatus = null
                    }
                }

                // zone info
                airconToSend.info.noOfZones = null
                // Only fields that mergeAirconStates resolved differently from the request, such
                // as a real speed for autoAA, remain in the queued copy.
                airconToSend.info.noOfConstants = null
                airconToSend.info.constant1 = null
                airconToSend.info.constant2 = null
                airconToSend.info.constant3 = null

                // remove all other zone attributes
                run {
                    val zones: ArrayList<Zone?> =
                        ArrayList(
                            airconToSend.zones!!.values
                        )
                    for (zone in zones) {
                        if (zone != null) {
                            zone.maxDamper = null
                            zone.minDamper = null
                            zone.motionConfig = null
                            zone.state = null
                            zone.setTemp = null
                            zone.value = null
                        }
                    }
                }
                // push uid
                airconToSend.info.uid = airconInMemory.info.uid

                // queue for sending
                AirconSender.getInstance()?.queueAircon(context, airconToSend)
            }
        }
    }

    /**
     * Starts or undoes quiet night mode for every aircon that has it enabled,
     * depending on the time of day.
     */
    fun checkQuietNightMode(context: Context) {
        val calendar = Calendar.getInstance()
        // Minute of the day from the same helper the schedules use; the quiet window runs from
        // minute 1320 to minute 359.
        val currentTime = SnapshotData.getCurrentMinutesOfTheDay(calendar)

        synchronized(AirconDataHolder::class.java) {
            var ms: Aircon?
            val mydata = AirconDataHolder.load(context)

            for (uid in mydata.aircons.keys) {
                ms = null
                val respAircon = mydata.aircons[uid]!!
                // An aircon with the feature off is only marked as not running, and no frames are
                // sent for it.
                if (respAircon.info.quietNightModeEnabled != true) {
                    /* mode not enabled */
                    respAircon.info.quietNightModeIsRunning = false
                    continue
                }

                // whiteGloveShown is the per-uid flag from SharedPreferencesStore. While it is
                // set, quiet night mode does not start again, and it is cleared during the day.
                val whiteGloveShown =
                    SharedPreferencesStore.isQuietNightModeCancelled(context, respAircon.info.uid!!)

                if (respAircon.info.quietNightModeIsRunning == true) {
                    if (currentTime < LATEST_MINUTE_OF_DAY && currentTime >= QUIET_END_MINUTES) {
                        /* outside the 10.00pm to 6.00am window: undo quiet night mode */
                        respAircon.info.quietNightModeIsRunning = false
                        // During the day, a running session ends. The backup is restored through
                        // updateAircon, merged over the current data and resolved.
                        val ms2 = updateAircon(respAircon, null, false)
                        if (ms2 != null) {
                            ms = Aircon(respAircon.info.uid)
                            ms.update(null, respAircon, null, null)
                            ms.update(null, ms2, null, null)
                            ms = mergeAirconStates(ms, respAircon)
                        }
                    } else {
                        /* still inside the window: keep vent mode, 16 degrees and open zones */
                        if (respAircon.info.mode != null && respAircon.info.mode != AirconMode.vent) {
                            ms = Aircon(respAircon.info.uid)
                            ms.update(null, respAircon, null, null)
                            ms.info.mode = AirconMode.vent
                        }

                        if (respAircon.info.myZone != null &&
                            respAircon.info.myZone == 0 && respAircon.info.setTemp != 16f
                        ) {
                            if (ms == null) {
                                ms = Aircon(respAircon.info.uid)
                                ms.update(null, respAircon, null, null)
                            }

                            ms.info.setTemp = 16f
                        }
                        for (key in respAircon.zones!!.keys) {
                            if (respAircon.zones!![key]?.type != null) {
                                if ((respAircon.zones!![key]!!.type == 0 && respAircon.zones!![key]!!.value != null &&
                                            respAircon.zones!![key]!!.value != 100) ||
                                    (respAircon.zones!![key]!!.type != 0 && respAircon.zones!![key]!!.setTemp != null &&
                                            respAircon.zones!![key]!!.setTemp != 16f)
                                ) {
                                    if (ms == null) {
                                        ms = Aircon(respAircon.info.uid)
                                        ms.update(null, respAircon, null, null)
                                    }
                                    val tz = ms.zones!![key]
                                    if (respAircon.zones!![key]?.type == 0) {
                                        tz?.value = 100
                                    } else {
                                        tz?.setTemp = 16f
                                    }
                                }
                            }
                        }

                        if (ms != null) {
                            ms = mergeAirconStates(ms, respAircon)
                        }
                    }

                } else if (currentTime < LATEST_MINUTE_OF_DAY && currentTime >= QUIET_END_MINUTES) {
                    /* daytime: clear the shown flag again */
                    if (whiteGloveShown) {
                        KoinJavaComponent.get<SharedPreferencesStore>(SharedPreferencesStore::class.java)
                            .setLastAirconFlag(context, respAircon.info.uid!!, false)
                    }
                } else if (!whiteGloveShown) {

                    // Starting needs power on and either cool mode or myauto that is currently
                    // cooling. The settings are backed up in aircons and in SharedPreferencesStore
                    // before vent mode, 16 degrees, type 0 zones at 100 and other zones at 16 are
                    // applied.
                    if (respAircon.info.state != null && respAircon.info.mode != null &&
                        respAircon.info.state == AirconPowerState.on &&
                        (respAircon.info.mode == AirconMode.cool ||
                                (respAircon.info.mode == AirconMode.myauto &&
                                        respAircon.info.myAutoModeCurrentSetMode != null &&
                                        respAircon.info.myAutoModeCurrentSetMode == AirconMode.cool))
                    ) {
                        /* start quiet night mode: back up the current settings first */
                        respAircon.info.quietNightModeIsRunning = true
                        ms = Aircon()
                        ms.updateForAutoModeBackup(respAircon)
                        ms.info.mode = respAircon.info.mode
                        aircons[respAircon.info.uid!!] = ms
                        KoinJavaComponent.get<SharedPreferencesStore>(SharedPreferencesStore::class.java)
                            .saveAirconData(context, respAircon.info.uid!!, ms)
                        ms = Aircon()
                        ms.update(null, respAircon, null, null)
                        /* init commands */
                        ms.info.mode = AirconMode.vent

                        ms.info.setTemp = 16f
                        if (ms.zones!!.size > 0) {
                            /* & init zones */
                            for (key in ms.zones!!.keys) {
                                val zone = ms.zones!![key]
                                if (zone?.type != null) {
                                    if (zone.type == 0) {
                                        zone.value = 100
                                    } else {
                                        zone.setTemp = 16f
                                    }
                                }
                            }
                        }
                    }
                }

                // Any change set sends a JZ10 for each zone that has a value, then the aircon
                // frame from the resolved state. The change set then goes to AirconSender with the
                // uid set.
                if (ms != null) {
                    /* send the zone commands, then the aircon command */
                    if (ms != null && ms.zones!!.size > 0) {
                        for (key in ms.zones!!.keys) {
                            val zone = ms.zones!![key]
                            if (zone != null && zone.value != null) {
                                val zo = CanMessageFactory.getInstance()
                                    .buildJz10(respAircon.info.uid, zone)
                                val notifier = AirconNotifier.getInstance()
                                notifier.sendMessage(context, zo)
                                Timber.d(
                                    "Sending JZ10(2) for UID - ${respAircon.info.uid} - zone ${zone.number}, ${zone.value}% :$zo"
                                )
                            }
                        }
                    }
                    ms = mergeAirconStates(ms, respAircon)!!
                    val updateJson = buildAirconRequest(ms.info)
                    AirconNotifier.getInstance()
                        .sendMessage(context, updateJson)

                    ms.info.uid = respAircon.info.uid
                    AirconSender.getInstance().sendAircon(context, ms)
                }
            }
        }

    }

    /**
     * Runs the scene stop and start times scheduled for the current minute.
     */
    fun checkSceneSchedules(context: Context) {
        val calendar = Calendar.getInstance()
        val currentTime = SnapshotData.getCurrentMinutesOfTheDay(calendar)
        val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)

        synchronized(AirconDataHolder::class.java) {
            val ma = AirconDataHolder.load(context)

            var hasStopTime = false
            var stopScenes = StringBuilder("")
            var firstStop = true
            val fc = KoinJavaComponent.get<FirebaseComms>(FirebaseComms::class.java)

            // The first aircon in key order decides zone10 handling. For such systems, stop times
            // switch nothing off and write no log entry.
            val isZone10aircon: Boolean = ma.aircons.size > 0 &&
                    AirconFunctions.isZone10Aircon(ma.aircons[ma.aircons.firstKey()])

            // If any are a stop time, stop Aircon
            for (sceneId in ma.myScenes.scenesOrder ?: emptyList()) {
                // Stop times are collected first, so every aircon is switched off once however
                // many scenes stop this minute. stopScenes lists them for the log.
                val scene = ma.myScenes.getScene(sceneId)
                val sceneTimerTypeStringResId =
                    LightScene.sceneIsScheduledAtGivenTime(scene, dayOfWeek, currentTime)
                if (sceneTimerTypeStringResId == SnapshotData.ScheduleEvent.stopTimeIsScheduled) {
                    if (firstStop) firstStop = false else stopScenes.append(", ")
                    stopScenes.append(sceneId)
                    hasStopTime = true
                }
            }

            if (hasStopTime && !isZone10aircon) {
                for (ac in ma.aircons.values.filterNotNull()) {
                    var ms2: Aircon? = null
                    // A running quiet night session is ended first and its backup merged, so the
                    // off frame carries the restored settings.
                    if (ac.info.quietNightModeIsRunning == true) {
                        ac.info.quietNightModeIsRunning = false
                        ms2 = updateAircon(ac, null, false)
                    }

                    val rsp = Aircon()
                    rsp.update(null, ac, null, null)
                    if (ms2 != null) {
                        rsp.update(null, ms2, null, null)
                    }
                    rsp.info.state = AirconPowerState.off
                    val merged = mergeAirconStates(rsp, ac)!!
                    val updateJson = buildAirconRequest(merged.info)
                    val notifier = AirconNotifier.getInstance()
                    notifier.sendMessage(context, updateJson)
                    // After a quiet night session, each zone is reset by type to 100% or 16
                    // degrees, and a JZ10 is sent for every zone.
                    if (ms2 != null) {
                        if (rsp.zones!!.size > 0) {
                            for (key in rsp.zones!!.keys) {
                                val zone = rsp.zones!![key]
                                if (zone != null) {
                                    if (zone.type != null) {
                                        if (zone.type == 0) {
                                            zone.value = 100
                                        } else {
                                            zone.setTemp = 16f
                                        }
                                    }
                                    val zo = CanMessageFactory.getInstance()
                                        .buildJz10(ac.info.uid, zone)
                                    notifier.sendMessage(context, zo)
                                    Timber.d(
                                        "Sending JZ10(1) for UID - ${ac.info.uid} - zone ${zone.number}, ${zone.value}% :$zo"
                                    )
                                }
                            }
                        }
                    }

                    // The posted aircon carries the merged settings only when quiet night mode was
                    // ended; otherwise it holds just the uid and off.
                    val postData = Aircon()
                    if (ms2 != null) {
                        postData.update(null, merged, null, null)
                    }
                    postData.info.uid = ac.info.uid
                    postData.info.state = AirconPowerState.off
                    AirconSender.getInstance().sendAircon(context, postData)
                }

                fc.sendLogEntry("Scene stop time processed for sceneId: $stopScenes", "T")
            }

            // Start every scene whose start time is now
            for (sceneId in ma.myScenes.scenesOrder?.filterNotNull() ?: emptyList()) {
                val scene = ma.myScenes.getScene(sceneId)
                val sceneTimerTypeStringResId =
                    LightScene.sceneIsScheduledAtGivenTime(scene, dayOfWeek, currentTime)
                if (sceneTimerTypeStringResId == SnapshotData.ScheduleEvent.startTimeIsScheduled) {
                    // Activate the scene
                    val sr = SceneRunner.getInstance()
                    // Each starting scene is prepared, adjusted and turned into frames by
                    // SceneRunner, and the frames are sent. runSceneSchedule then sends the
                    // scene's first aircon by sorted key, and the log line records which of the
                    // two went out.
                    var sceneR = sr.prepareScene(context, scene, ma)
                    sceneR = sr.adjustScene(context, sceneR, ma)
                    val canMessage = sr.buildSceneCanMessage(context, sceneR)
                    val sc = sr.sendSceneCanMessages(context, canMessage, sceneR, ma)
                    if (sc) Timber.d(
                        "checkAndRunSceneSchedule - sending out scene CAN msgs from Scheduler: $canMessage"
                    )
                    val sentXml = runSceneSchedule(sceneR)
                    val text = StringBuilder()
                    text.append("Scene start, ")
                    if (sceneR?.id != null) {
                        text.append(sceneR.id).append(" - ")
                    } else {
                        text.append("null scene.id - ")
                    }
                    if (sceneR?.name != null) {
                        text.append(sceneR.name)
                    } else {
                        text.append("null scene.name")
                    }
                    if (sc) {
                        text.append(", sent CAN")
                    }
                    if (sentXml) {
                        text.append(", sent XML")
                    }
                    fc.sendLogEntry(text.toString(), "T")
                }
            }
        }
    }

    fun updateAirconInfo(aircon: Aircon?, airconInfo: AirconInfo?): Boolean {
        aircon?.apply {
            // A null aircon returns false, while a null airconInfo with a non-null aircon throws.
            // Saving happens only when update reports a change.
            if (info.update(airconInfo!!, null)) {
                //save amended aircon data
                AirconDataHolder.save(context)
                return true
            }
        }
        return false
    }

    fun processMasterData(masterData: MasterData): Boolean {
        val system = SystemData()
        val updater: VersionCheckThread = VersionCheckThread.getInstance(context)
        // needsUpdate is true only when busy is clear and VersionCheckThread reports an update.
        // The method returns whether that changed the stored system.
        system.needsUpdate =
            !busy.get() && updater.isUpdateAvailable(context)
        return saveSystemData(masterData, system)
    }

    //parses and updates air con data
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun parseStatusMessage(dataAirconInfo: AirconInfo, message: String?): String {
        // Checks every field of a status frame before writing any. It reads the uid at 4, power
        // 0..1 at 11, mode 0..5 at 13, fan up to 5 at 15, set point up to 80 at 17, myZone up to
        // 10 at 19, fresh air up to 2 at 21 and rfSysID up to 16 at 23. An empty result means all
        // fields were applied.
        var errors = ""

        //uid             [4]
        val uid = parseString(message!!, 4)

        //uid
        if (uid == null) {
            errors += "Rejected CB status message - invalid UID\n"
        }

        //State          [11] 0=?, 1=? (device on or off)
        val powerState = parseInteger(message, 11)

        if (powerState == null || powerState > 1 || powerState < 0) {
            errors += "Rejected CB status message - invalid systemON\n"
        }

        //MODE          [13] 0=N/A, 1=cool, 2=heat, 3=vent, 5=dry, 4=auto?
        val mode = parseInteger(message, 13)

        if (mode == null || mode > 5 || mode < 0) {
            errors += "Rejected CB status message - invalid systemMODE\n"
        }


        //FanSpeed          [15]                  0=off, 1=low, 2=med, 3=high, 4=auto, 5=auto AA
        val fan = parseInteger(message, 15)

        if (fan == null || fan > 5) {
            errors += "Rejected CB status message - invalid systemFAN\n"
        }

//Set Point       [17]                  2 * set point. 80 = 40 degrees.
        var setPoint = 0.0f
        val setPointRaw = parseInteger(message, 17)
        if (setPointRaw != null) {
            //note!!! shall we round it hmm??
            setPoint = (setPointRaw.toFloat()) / 2
        }

        if (setPointRaw == null || setPointRaw > 80) {
            errors += "Rejected CB status message - invalid setTemp\n"
        }

//                                        0-grille, 1-dmp1, 2-dmp2, 3-lod1, .4-lod2, 5-autoaa, 6-sp1,
        //                                        7-sp2, 8-sp3, 9-sp4, 10-sp5

        val myZone = parseInteger(message, 19)

        if (myZone == null || myZone > 10) {
            errors += "Rejected CB status message - invalid unitControlTempSet\n"
        }

//                                        0-none, 1-off, 2-on

        val freshAirStatus = parseInteger(message, 21)

        if ((freshAirStatus == null) || (freshAirStatus > 2)) {
            errors += "Rejected CB status message - invalid freshAirStatus\n"
        }

        //RF Sys Internal ID        [23]
        val rfSysID = parseInteger(message, 23)

        if (rfSysID == null || rfSysID > 16) {
            errors += "Rejected CB status message - invalid rfSysID\n"
        }

        if (errors == "") {
            // uid may change for unknown reasons
            if (dataAirconInfo.uid == null || dataAirconInfo.uid != uid) {
                dataAirconInfo.uid = uid
            }

            if (powerState != null && (dataAirconInfo.state == null || dataAirconInfo.state!!.value != powerState)) {
                // Any power value other than off's value maps to on.
                dataAirconInfo.state = when (powerState) {
                    AirconPowerState.off.value -> AirconPowerState.off
                    else -> AirconPowerState.on
                }
            }

            if (mode != null && (dataAirconInfo.mode == null || dataAirconInfo.mode!!.value != mode)) {
                // Modes 0 and 4 both map to auto.
                dataAirconInfo.mode = when (mode) {
                    1 -> AirconMode.cool
                    2 -> AirconMode.heat
                    3 -> AirconMode.vent
                    5 -> AirconMode.dry
                    else -> AirconMode.auto
                }
            }

            if (fan != null && (dataAirconInfo.fan == null || dataAirconInfo.fan!!.value != fan)) {
                // Fan 5 maps to autoAA, as does any value not listed.
                dataAirconInfo.fan = when (fan) {
                    0 -> FanSpeed.off
                    1 -> FanSpeed.low
                    2 -> FanSpeed.medium
                    3 -> FanSpeed.high
                    4 -> FanSpeed.auto
                    else -> FanSpeed.autoAA
                }
            }

            // setTemp is always the raw value halved here, since any parse failure returned above:
            // 45 gives 22.5.
            if (setPoint != dataAirconInfo.setTemp) {
                dataAirconInfo.setTemp = setPoint
            }

            if (dataAirconInfo.myZone == null || dataAirconInfo.myZone != myZone) {
                dataAirconInfo.myZone = myZone
            }

            if (freshAirStatus != null && (dataAirconInfo.freshAirStatus == null || dataAirconInfo.freshAirStatus!!.value != freshAirStatus)) {
                dataAirconInfo.freshAirStatus = when (freshAirStatus) {
                    0 -> Aircon.FreshAirStatus.none
                    1 -> Aircon.FreshAirStatus.off
                    else -> Aircon.FreshAirStatus.on
                }
            }

            if (dataAirconInfo.rfSysID == null || dataAirconInfo.rfSysID != rfSysID) {
                dataAirconInfo.rfSysID = rfSysID
            }
        } else {
            Timber.d(errors)
        }
        return errors
    }

    //runs the aircon plans scheduled for the current time
    fun runScheduledPlans(context: Context) {
        // Checks plans p1 up to SnapshotData.MAX_NO_SNAPSHOTS against the current minute and
        // weekday. The first plan starting now replays its frames, sends its first aircon and
        // returns at once, which skips later plans and any stop in the same minute. A stop
        // switches every aircon off unless the first aircon is unavailable.
        val calendar = Calendar.getInstance()
        val startTime = SnapshotData.getCurrentMinutesOfTheDay(calendar)
        val dayOfTheWeek = calendar[Calendar.DAY_OF_WEEK]

        synchronized(AirconDataHolder::class.java) {
            val masterData: MasterData =
                AirconDataHolder.getMasterData(context)
            var allAirconsUnavailable = false

            val firebaseComms: FirebaseComms =
                KoinJavaComponent.get<FirebaseComms>(FirebaseComms::class.java)
            if (masterData.aircons.isNotEmpty()) {
                allAirconsUnavailable =
                    AirconFunctions.isAirconUnavailable(
                        masterData.aircons[masterData.aircons.firstKey()!!]
                    )
            }
            var stopTimeIsScheduled = false
            for (snapshotIndex in 1..SnapshotData.MAX_NO_SNAPSHOTS) {
                val snapshot: SnapshotData? =
                    masterData.snapshots["p$snapshotIndex"]
                if (snapshot != null) {
                    when (snapshot.snapshotIsScheduledAtGivenTime(dayOfTheWeek, startTime)) {
                        SnapshotData.ScheduleEvent.startTimeIsScheduled -> {
                            Timber.d("DBG DB sending out CAN msgs from Scheduler")

                            // next send out the CANmsgs
                            snapshot.CANmsgs?.let {
                                for (rawMsg in it) {
                                    AirconNotifier.getInstance()
                                        .sendMessage(context, rawMsg)
                                }
                            }

                            // An empty aircons map only logs a warning, after the frames have
                            // already gone out.
                            if (snapshot.aircons!!.isNotEmpty()) {

                                val indoor = snapshot.aircons?.let {
                                    it[it.firstKey()]
                                }

                                indoor?.let {
                                    AirconSender.getInstance()
                                        .sendAircon(context, it)
                                    Timber.d("DBG DB alarm event running snapshot id:" + snapshot.snapshotId)
                                }

                                firebaseComms.sendLogEntry(
                                    "Aircon plan start, " + snapshot.snapshotId + " - " + snapshot.name,
                                    "T"
                                )
                            } else {
                                //snapshot with no aircon states selected
                                firebaseComms.sendLogEntry(
                                    "WARNING! Aircon plan start but aircons size is 0 (XML), " + snapshot.snapshotId + " - " + snapshot.name,
                                    "T"
                                )
                            }
                            return
                        }

                        SnapshotData.ScheduleEvent.stopTimeIsScheduled -> {
                            // When the first aircon is unavailable, a stop writes no log entry and
                            // sends nothing.
                            if (!allAirconsUnavailable) {
                                firebaseComms.sendLogEntry(
                                    "Aircon plan stop, " + snapshot.snapshotId + " - " + snapshot.name,
                                    "T"
                                )
                            }
                            stopTimeIsScheduled = true
                        }

                        else -> {}
                    }
                }
            }

            if (stopTimeIsScheduled) {

                if (!allAirconsUnavailable) {
                    // send all off command to all the airs
                    val items: Collection<Aircon?> = masterData.aircons.values
                    val list: MutableList<Aircon> =
                        ArrayList()
                    for (item in items) {
                        if (item != null) {
                            list.add(item)
                        }
                    }

                    for (aircon in list) {
                        // create string and send it
                        val newAirconProperties = Aircon()
                        newAirconProperties.update(
                            null,
                            aircon,
                            null,
                            null
                        )

                        // changing power state of aircon
                        val info = newAirconProperties.info
                        // The off frame carries the aircon's other stored settings with the power
                        // set to off. AirconSender gets just the uid and off.
                        info.state = AirconPowerState.off

                        //create and send string
                        AirconNotifier.getInstance()
                            .sendMessage(context, buildAirconRequest(info))

                        val aircon2 = Aircon()
                        aircon2.info.uid = aircon.info.uid
                        aircon2.info.state = AirconPowerState.off
                        AirconSender.getInstance()
                            .sendAircon(context, aircon2)
                    }
                }
            }
        }
    }

    /**
     * This parses for the CB and RF firmware versions
     * */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun parseVersionMessage(airconToUpdate: AirconInfo, message: String): String {
        // Reads a version frame: the uid at 4, CB firmware major and minor at 11 and 13, cbType at
        // 15 and RF firmware major at 17, without range checks. Any field that fails to parse
        // rejects the frame before anything is written.
        var errors = ""
        var uid: String?
        //UID
        uid = parseString(message, 4)
        if (uid == null) errors += "Rejected CB status message - invalid UID\n"

//CB FW Rev Major
        val cbFWMajor = parseInteger(message, 11)
        if (cbFWMajor == null) {
            errors += "Rejected CB status message - invalid CB FW Major\n"
        }

        //CB FW Rev Minor
        val cbFWMinor = parseInteger(message, 13)
        if (cbFWMinor == null) {
            errors += "Rejected CB status message - invalid CB FW Minor\n"
        }

        //CB Type
        val cbType = parseInteger(message, 15)
        if (cbType == null) {
            errors += "Rejected CB status message - invalid CB Type\n"
        }

        //RF FW Rev Major
        val rfFWMajor = parseInteger(message, 17)
        if (rfFWMajor == null) {
            errors += "Rejected CB status message - invalid RF FW Major\n"
        }

        if (errors != "") {
            Timber.d(errors)
            return errors
        }
        // uid may change for unknown reasons
        if (airconToUpdate.uid == null || airconToUpdate.uid != uid) {
            airconToUpdate.uid = uid
        }

        if (airconToUpdate.cbFWRevMajor == null || airconToUpdate.cbFWRevMajor != cbFWMajor) {
            airconToUpdate.cbFWRevMajor = cbFWMajor
        }
        if (airconToUpdate.cbFWRevMinor == null || airconToUpdate.cbFWRevMinor != cbFWMinor) {
            airconToUpdate.cbFWRevMinor = cbFWMinor
        }
        if (airconToUpdate.cbType == null || airconToUpdate.cbType != cbType) {
            airconToUpdate.cbType = cbType
        }
        if (airconToUpdate.rfFWRevMajor == null || airconToUpdate.rfFWRevMajor != rfFWMajor) {
            airconToUpdate.rfFWRevMajor = rfFWMajor
        }
        return errors
    }

    /**
     * Check if we have to run sunset scene
     * */
    fun checkSunsetSchedule(context: Context) {
        val calendar = Calendar.getInstance()
        val startTime = SnapshotData.getCurrentMinutesOfTheDay(calendar)
        val dayOfTheWeek = calendar[Calendar.DAY_OF_WEEK]

        synchronized(AirconDataHolder::class.java) {
            val masterData: MasterData =
                AirconDataHolder.getMasterData(context)
            // Nothing runs until updateSunsetTime has filled calendar.
            if (null != this.calendar) {
                val firebaseComms: FirebaseComms =
                    KoinJavaComponent.get<FirebaseComms>(FirebaseComms::class.java)
                //check if we have to run that
                val sceneId = SceneType.SCENE_MY_SUNSET.id

                masterData.myScenes.getScene(sceneId)?.also { scene ->
                    // tests passed, amend data to reflect new schedule time
                    this.calendar!!.also {
                        // Each call sets the sunset scene's start minute from calendar and its
                        // activeDays to 127 on the stored scene, even when the scene does not run
                        // now.
                        scene.startTime = SnapshotData.getCurrentMinutesOfTheDay(it)
                        scene.activeDays = 127

                        if (LightScene.sceneIsScheduledAtGivenTime(
                                scene,
                                dayOfTheWeek,
                                startTime
                            ) === SnapshotData.ScheduleEvent.startTimeIsScheduled
                        ) {
                            // When the schedule matches this minute, the scene runs the same way
                            // checkSceneSchedules runs a starting scene, and the log line records
                            // which parts were sent.
                            var sentCanMsg = false
                            var sentXmlMsg = false

                            SceneRunner.getInstance()
                                .apply {
                                    val sceneToRun = adjustScene(
                                        context,
                                        prepareScene(
                                            context,
                                            scene,
                                            masterData
                                        ),
                                        masterData
                                    )
                                    val canMsg = buildSceneCanMessage(context, sceneToRun)
                                    // check if we can send out CAN msgs
                                    if (sendSceneCanMessages(context, canMsg, sceneToRun, masterData)) {
                                        Timber.d("checkSunsetSchedule - sending out scene CAN msgs from Scheduler: $canMsg")
                                        sentCanMsg = true
                                    }

                                    //send out schedule event to XML associated with this scene
                                    if (runSceneSchedule(sceneToRun)) {
                                        sentXmlMsg = true
                                    }

                                    val message =
                                        StringBuilder("Sunset Scene start")
                                    if (sentCanMsg) {
                                        message.append(", CAN msg sent")
                                    }
                                    if (sentXmlMsg) {
                                        message.append(", XML msg sent")
                                    }
                                    firebaseComms.sendLogEntry(
                                        message.toString(),
                                        "T"
                                    )
                                }
                        }
                    }
                }
            }
        }
    }
}

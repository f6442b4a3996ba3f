/*
 * Turns serial CB lines into aircon and system state, builds the hex request strings sent for
 * aircons and zones, and keeps the shared system record up to date. The companion hands out one
 * instance per process, and that instance keeps the Context it was first created with. Methods
 * that change system data lock on the AirconDataHolder class. They build or copy a SystemData,
 * merge it into the master record through saveSystemData or update, and push a JSON update only
 * when the merge reports a change. The parse methods return the rejection text they collect, which
 * is empty on success.
 */
package com.renrilin.advantage.uart

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.data.AirconInfo
import com.renrilin.advantage.data.LightScene
import com.renrilin.advantage.data.LightsSystem
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.data.SystemData
import com.renrilin.advantage.data.Zone
import com.renrilin.advantage.membership.model.MembershipStatus
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator
import com.luckycatlabs.sunrisesunset.dto.Location
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap
import kotlin.jvm.JvmStatic
import timber.log.Timber

class HandlerAircon private constructor(private val context: Context) : BaseHandler() {

    /**
     * Holds the sunset calendar from the most recent updateSunsetTime call that had coordinates;
     * nothing else in this class reads it.
     */
    private var calendar: Calendar? = null

    /**
     * Parse aircon error code from CB messages
     */
    private fun parseCbStatusMessage(myAc: AirconInfo, line: String): String {
        // Each failed field appends its own line, so one bad message can report several faults; an
        // empty result means every field parsed and the state was applied.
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
        if (errMsg == "") {
            if (errChar0 == null || errChar1 == null || errChar2 == null || errChar3 == null || errChar4 == null) {
                errMsg = "Rejected CB status message - Invalid aircon error code\n"
            } else {
                // The uid is written only when it differs, so a message from the same unit leaves
                // it untouched.
                if (myAc.uid == null || myAc.uid != uid) {
                    myAc.uid = uid
                }
                val msg = errChar0.toChar().toString() + errChar1.toChar() + errChar2.toChar() + errChar3.toChar() + errChar4.toChar()

                //1. trim off blank spaces from both ends.
                //2. compare message to existing error code and update it only if changed
                val errorCode = msg.trim { it <= ' ' }
                // A code of AA2 is dropped for MyAir5 and Ezone builds without changing the stored
                // code, and the method still returns an empty string.
                if (errorCode == "AA2" && (AppUtils.isMyAir5() || AppUtils.isEzoneApp())) {
                    return errMsg
                }
                // Returns early when the trimmed code equals the stored one, leaving the stored
                // code as it is.
                if (myAc.airconErrorCode != null && myAc.airconErrorCode == errorCode) {
                    return errMsg
                }

                // Anywair builds rewrite the prefix: AA12 becomes FG12, EE3 becomes ER3, 5 becomes
                // ER5, and an all-blank code stays empty. Other builds store the trimmed code
                // unchanged.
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
            // Only rejected messages are logged, and nothing on myAc changes in that case.
            Timber.d(errMsg)
        }
        return errMsg
    }

    /**
     * Reads the UID at offset 4 and stores it as systemData.mid. On a bad UID the data is left
     * alone and the rejection text is logged and returned.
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
     * Produces a flat list in which each non-null aircon's request is followed by one zone request
     * per non-null zone, in map iteration order. Both aircons and each aircon's zones must be
     * non-null, or the !! throws.
     */
    fun collectCanMessages(aircons: TreeMap<String, Aircon>?): ArrayList<String> {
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
            // Counts every non-null aircon, which is the number the second log line reports.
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
                val zoneRequest = CanMessageFactory.getInstance().buildZoneRequest(aircon.info.uid, zone)
                canMng.add(zoneRequest)
            }
        }
        Timber.d("DBG DB no of active aircons while collecting CAN:$airconCount")
        return canMng
    }

    /**
     * Refreshes a token only for a tablet uid already registered in deviceIdsV2. Unknown uids and
     * a missing or empty uid or token are ignored, while a missing notificationVersion is stored
     * as null.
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
            // Works on a copy of the current system, so the master record changes only through
            // saveSystemData.
            systemData.update(masterData.system)

            //check whether device is in the system
            val deviceIds = systemData.deviceIdsV2!!

            //checking if device with same uid is available
            if (deviceIds.containsKey(tabletUid)) {
                systemData.deviceIdsV2!![tabletUid] = fcmToken
                systemData.deviceNotificationVersion!!.put(tabletUid, notificationVersion)

                // The push happens only when the merge reported a change, so resending the same
                // token pushes nothing.
                if (saveSystemData(masterData, systemData)) {
                    JsonMessageHandler.getInstance(context).pushUpdate(masterData, "updateFcmToken")
                }
            }
        }
    }

    /**
     * Stores the status as its toString text on a copy of the system record, then saves and pushes
     * on change the same way updateFcmToken does.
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
                // Sorting is by string order, so uid 10 sorts before 9. The scene's own map is not
                // reordered because the keys were copied first.
                Collections.sort(uids)
            }
            val aircon: Aircon? = aircons[uids[0]] //first aircon

            //checking whether aircon is available
            if (aircon != null) {
                val handler: AirconSender = AirconSender.getInstance()
                // isRunning only reflects that sendAircon was called for an aircon that was found.
                handler.sendAircon(context, aircon)
                Timber.d("checkAndRunSceneSchedule - running scene id:" + scene!!.id)
                isRunning = true
            }
        }
        return isRunning
    }

    /**
     * Returns a fixed request string that differs from generateRfAirconRequest only in its leading
     * 07 instead of 08.
     */
    fun generateCanAirconRequest(): String {
        Timber.d("generateCanAirconRequest JZ16")
        return "0701000000600000000000000"
    }

    fun buildAirconRequest(airconSource: AirconInfo): String {
        // A missing state, mode or fan value makes the whole request empty, while a missing set
        // temperature, myZone or fresh air value defaults to 0.
        val state = airconSource.state?.value ?: return ""
        val mode = airconSource.mode?.value ?: return ""
        val fanSpeed = airconSource.fan?.value ?: return ""
        // Temperature is sent in half-degree steps: 22.5 becomes 45, written as 2D. A value such
        // as 22.7 gives 45.4, which toInt truncates to 45.
        val setTemp = ((airconSource.setTemp ?: 0.0f) * 2.0f).toInt()
        val zone = airconSource.myZone ?: 0
        val fresh = airconSource.freshAirStatus?.value ?: 0

        // Each field is expected to lie in 0 to 255 so it prints as exactly two uppercase hex
        // digits, for example state 1 as 01.
        val stateHex = String.format(Locale.ENGLISH, "%02X", state)
        val modeHex = String.format(Locale.ENGLISH, "%02X", mode)
        val fanSpeedHex = String.format(Locale.ENGLISH, "%02X", fanSpeed)
        val setTempHex = String.format(Locale.ENGLISH, "%02X", setTemp)
        val zoneHex = String.format(Locale.ENGLISH, "%02X", zone)
        val freshHex = String.format(Locale.ENGLISH, "%02X", fresh)

        // version 08 when the uid has a type 4 CB, else 07
        val version = if (hasCbType4(airconSource.uid)) "08" else "07"
        // The layout is version, request type 01, uid, 05, the six field bytes, then a trailing
        // 00.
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

    /**
     * Returns true only when a non-null systemData changed the master system. In that case the
     * whole master system is persisted; otherwise nothing is written.
     */
    fun saveSystemData(masterData: MasterData, systemData: SystemData?): Boolean {
        var isUpdated = false
        if (systemData != null && masterData.system.update(systemData)) {
            isUpdated = true
            MasterDataStore.getInstance(context).save(context, masterData.system)
        }
        return isUpdated
    }

    /**
     * Builds the fixed set request for one aircon, putting 0801 or 0701 before the uid depending
     * on isAircon8; a null uid yields null.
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
        // A fresh SystemData carrying only rid is merged into the master system, and a JSON update
        // is pushed only when saveSystemData reports a change. The context parameter, not the
        // field, is used for the lookups.
        val systemData = SystemData()
        systemData.rid = rid
        synchronized(AirconDataHolder::class.java) {
            val masterData = AirconDataHolder.getData(context)
            if (saveSystemData(masterData, systemData)) {
                JsonMessageHandler.getInstance(context).pushUpdate(masterData, "updateStoreAndSendSystemRid")
            }
        }
    }

    fun updateSunsetTime(masterData: MasterData) {
        var location: Location? = null
        var sunset = ""
        // With both coordinates set, today's official sunset in the device's default time zone is
        // formatted in 12-hour US style, such as 06:42 PM. Otherwise sunset stays empty.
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
        // The empty string is still merged when coordinates are missing, and a push follows only
        // when the lights system reports a change.
        if (masterData.myLights.system!!.update(lightsSystem)) {
            JsonMessageHandler.getInstance(context).pushUpdate(masterData, "lightSystemUpdate")
        }
    }

    /**
     * A null tspIp is ignored. Otherwise the value is merged under the shared lock directly
     * through update rather than saveSystemData, and a push follows on change.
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

    /**
     * A fixed RF request that matches generateCanAirconRequest except for the 08 version prefix.
     */
    fun generateRfAirconRequest(): String {
        Timber.d("generateRFAirconRequest JZ16")
        return "0801000000600000000000000"
    }

    companion object {
        /**
         * Creation is guarded by the class lock, so concurrent first calls share one instance. The
         * context of the first call is kept, and later contexts are ignored.
         */
        fun getInstance(context: Context): HandlerAircon {
            synchronized(HandlerAircon::class.java) {
                if (instance == null) {
                    instance = HandlerAircon(context)
                }
                return instance!!
            }
        }

        /**
         * Clears the UI listener before dropping the instance, so the old handler holds no
         * listener; the next getInstance builds a new one.
         */
        fun resetInstance() {
            // caution: remove all references to handler
            synchronized(HandlerAircon::class.java) {
                if (instance != null) {
                    instance!!.setUiListener(null)
                    instance = null
                    Timber.d("HandlerAircon: cache cleared")
                }
            }
        }

        /**
         * Exposed as a static method for Java callers, and it only delegates to resetInstance.
         */
        @JvmStatic
        fun clearCache() {
            resetInstance()
        }
    }
}

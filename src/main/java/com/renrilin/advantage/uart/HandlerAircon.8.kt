/*
 * Fills in and refreshes the system section of a MasterData object, and computes a spare
 * "constants" percentage for an aircon. fillDefaults first merges stored system data in, then
 * overwrites some device and build fields on every call and sets other fields only when they are
 * null. It migrates the device id list into per-device maps, saves the result, and only then
 * updates the sunset time. calcConstantsOverwrite works out each zone's demand, lets following
 * zones copy their master's demand, and subtracts the total from the constants capacity.
 * hasCbType4 reads the shared DataStore while holding a lock on the DataStore class.
 */
package com.renrilin.advantage.uart

import android.content.Context
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.MyApp
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.data.TspErrorCode
import com.renrilin.advantage.data.Zone
import com.renrilin.advantage.libraryairconlightjson.AirconMode
import com.renrilin.advantage.libraryairconlightjson.ErrorLogger
import com.renrilin.advantage.libraryairconlightjson.SystemType
import com.renrilin.advantage.libraryairconlightjson.ZoneState
import com.renrilin.advantage.notification.NotificationVersion
import java.util.HashMap
import java.util.UUID

/**
 * Holds two parsers, both created once per handler instance.
 */
class HandlerAircon(private val context: Context) : BaseHandler() {

    @kotlin.jvm.JvmField
    val dataStore = ResponseParser(context)

    @kotlin.jvm.JvmField
    val dataStore2 = StatusParser()



    /**
     * Fields written here every call include myAppRev, sysType, tspErrorCode, both tab flags,
     * tspModel, aaServiceRev, tspIp and mid, and versions is emptied. The other fields are filled
     * only when null or empty, so values a user already set survive the call.
     */
    fun fillDefaults(masterData: MasterData) {
        val settingsStore = SettingsStore.getInstance(context)
        masterData.system.update(settingsStore.getSystemData(context), null)
        if (masterData.system.name.isNullOrEmpty()) {
            // The flavor checks run in order and the first match wins, so a flavor containing both
            // "myair5" and "ezone" gets "MyPlace".
            masterData.system.name = when {
                ActivityMain.getAppFlavor()?.contains("myair5") ?: false -> "MyPlace"
                ActivityMain.getAppFlavor()?.contains("ezone") ?: false -> "e-zone"
                ActivityMain.getAppFlavor()?.contains("myair4") ?: false -> "MyAir4"
                ActivityMain.getAppFlavor()?.contains("zone10") ?: false -> "zone10e"
                else -> "Aircon"
            }
        }

        masterData.system.myAppRev = "15.1476"

        // An e-zone system becomes "anywAiR" or "e-zone" depending on AppUtils.isAnywair(); if no
        // system type matches, sysType is set to an empty string.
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
            drawLightsTab = false
            drawThingsTab = false
            // An existing map is cleared in place rather than replaced, so any other holder of the
            // same map also sees it empty.
            if (versions == null) {
                versions = HashMap()
            } else {
                versions!!.clear()
            }

            if (lockDoorReminderWaitTime == null) lockDoorReminderWaitTime = 2
            if (garageDoorReminderWaitTime == null) garageDoorReminderWaitTime = 2

            if (garageDoorSecurityPinEnabled == null) garageDoorSecurityPinEnabled = true
            if (remoteAccessPairingEnabled == null) remoteAccessPairingEnabled = true

            // A backup id is generated only once and is kept on later calls because it is no
            // longer empty.
            if (backupId.isNullOrEmpty()) masterData.system.backupId =
                UUID.randomUUID().toString()

            masterData.system.tspModel = android.os.Build.MODEL

            val e = ErrorLogger()
            if (AppUtils.isAnywair()) {
                masterData.system.aaServiceRev = e.getAppVersion(context, "com.dair.fgassist")
            } else {
                masterData.system.aaServiceRev = e.getAppVersion(context, "com.renrilin.advantage.aaservice2")
                // Fall back to the older service package when the newer one is not installed.
                if (masterData.system.aaServiceRev.isNullOrEmpty())
                    masterData.system.aaServiceRev = e.getAppVersion(context, "com.renrilin.advantage.aaservice")
            }

            masterData.system.tspIp = AppUtils.getIpAddress(true)

            // Runs only when deviceIdsV2 is still null, and maps each id to an empty string, so
            // deviceIds [a, b] gives {a="", b=""}. An existing deviceIdsV2 map is left as it is,
            // even if it lacks some ids.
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
            // Comes after the deviceIdsV2 migration above, so ids migrated in this same call are
            // also given notification version V2.
            if (masterData.system.deviceIdsV2?.size ?: 0 > 0) {
                if (masterData.system.deviceNotificationVersion == null) {
                    masterData.system.deviceNotificationVersion = HashMap()
                    masterData.system.deviceIdsV2?.keys?.forEach { deviceId ->
                        masterData.system.deviceNotificationVersion!![deviceId] = NotificationVersion.V2.getString()
                    }
                }
            }
            masterData.system.mid = null
            ensureShowMeasuredTemp(masterData)
        }

        // Saving only after every default is applied means the stored copy holds the filled
        // values.
        settingsStore.saveMasterData(context, masterData)
        updateSunsetTime(masterData)
    }

    /**
     * Returns false when no aircon has the uid or its cbType is null.
     */
    fun hasCbType4(uid: String?): Boolean {
        synchronized(DataStore::class.java) {
            val mMasterData = DataStore.getInstance(MyApp.getContext())
            val aircon = mMasterData.getAirconByUid(uid)
            return aircon != null && aircon.info.cbType != null && aircon.info.cbType == 4
        }
    }


    /**
     * Returns the percentage of capacity left over after zone demand. It returns 0 in vent mode on
     * firmware above 9.40, when there are no zones, when noOfConstants is 0, when demand exceeds
     * capacity, or when any exception is thrown.
     */
    fun calcConstantsOverwrite(aircon: Aircon): Int {
        try {
            // True for control box firmware newer than 9.40.
            val ninetyPercentStartingForFwRev9v40 = (aircon.info.cbFWRevMajor!! > 9
                    || (aircon.info.cbFWRevMajor == 9
                    && aircon.info.cbFWRevMinor!! > 40
                    ))
            // Vent mode on firmware above 9.40 always yields 0.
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
                        // Slots are indexed by zone.number - 1, so only zones numbered 1 to 10
                        // fit. Any other number throws, and the result becomes 0.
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
                        // This pass runs after every master's demand is stored, so map order does
                        // not matter for followers of masters. For example, zone 3 following zone
                        // 1, whose demand is 60, gets 60.
                        it.keys.forEach { key: String ->
                            it[key]?.let { zone: Zone ->
                                if (zone.following != null && zone.following != 0) {
                                    demand[zone.number!! - 1] =
                                        demand[zone.following!! - 1]
                                }
                            }
                        }
                        var totalDemandExceptSensors = 0
                        // With noOfConstants 2 the capacity is 200; counted demands of 50 and 60
                        // total 110, so 90 is returned, while a total of 220 returns 0.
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
            // Any exception is logged as fatal and the calculation falls back to 0.
            AppUtils.logFatalErrorMessage(e, "Error in needToOverwriteConstants calculation")
            return 0
        }
    }

    companion object {

    }
}

/*
 * Manages aircon data for a handler: it shifts power toward the zones that follow "constant"
 * zones, and it merges synced aircon data into the stored copy. tryConstantAdjustment builds a
 * working copy from the incoming and local aircon, closes the zones listed in masterZoneKeys, and
 * asks calcConstantsOverwrite how much extra demand is needed. It then raises the follower values
 * of constant1, and passes to constant2 and then constant3 when the earlier constant lacks
 * headroom. The adjusted followers, and the fan setting when it applies, are written back into the
 * local aircon. The cascade is tracked in three companion flags, which every instance shares and
 * each call resets. mergeAirconData and updateSnapshotCount save and broadcast master data only
 * when something actually changed.
 */
package com.renrilin.advantage.uart

import android.content.Context
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.data.SystemData
import com.renrilin.advantage.data.Zone
import com.renrilin.advantage.libraryairconlightjson.ErrorLogger
import com.renrilin.advantage.libraryairconlightjson.FanSpeed
import com.renrilin.advantage.libraryairconlightjson.ZoneState
import timber.log.Timber
import java.util.ArrayList

/**
 * Holds the Android context so it can reach the MasterDataStore and DeviceEntityUpdater singletons
 * when saving and broadcasting.
 */
class HandlerAircon(private val context: Context) : BaseHandler() {

    /**
     * Zone keys that are forced to closed in the working copy before the required contribution is
     * computed; keys with no matching zone are skipped.
     */
    private val masterZoneKeys: ArrayList<String> = ArrayList()

    /**
     * Returns true only when some zone follows a constant and calcConstantsOverwrite reports a
     * positive contribution; in that case localAircon has been updated, otherwise it is left
     * untouched.
     */
    private fun tryConstantAdjustment(dataAircon: Aircon, localAircon: Aircon): Boolean {
        // Working copy filled from dataAircon first and then from localAircon, so local values are
        // applied on top; the cascade below edits zones read from this copy.
        val parsed = Aircon()
        parsed.update(dataAircon.info.uid, dataAircon, null, null)
        parsed.update(dataAircon.info.uid, localAircon, null, null)

        // A following value of null or 0 means the zone follows nothing, so only a non-zero match
        // with constant1, constant2 or constant3 counts, and only when hasAnyConstants is true.
        val thereIsAZoneFollowingConstant =
            parsed.hasAnyConstants() && parsed.zones!!.values.any { zone ->
                zone != null && zone.following != null && zone.following != 0 &&
                    (zone.following == parsed.info.constant1 || zone.following == parsed.info.constant2 || zone.following == parsed.info.constant3)
            }

        if (thereIsAZoneFollowingConstant) {
            Timber.d("Constant: thereIsAZoneFollowingConstant")

            // The flags are reset on every call, so no earlier adjustment carries over into this
            // one.
            connected = false
            adjustConst2 = false
            adjustConst3 = false

            // Zone 1 is only read for logging and takes no part in the calculation.
            val zone1 = parsed.zones!![Zone.getZoneKey(1)]
            if (zone1 != null) {
                val z1state = zone1.state
                val z1value = zone1.value
                Timber.d("Constant: zone 1 state is $z1state, value is: $z1value")
            }

            // Close the zones listed in masterZoneKeys
            for (key in masterZoneKeys) {
                val zone = parsed.zones!![key] ?: continue
                zone.state = ZoneState.close
            }

            // Declared var only because of the no-op updates further down; a result of 0 or less
            // skips the whole block and the method returns false.
            var constantRequiredPowerContribution = calcConstantsOverwrite(parsed)

            if (constantRequiredPowerContribution > 0) {
                connected = true
                Timber.d("Constant: extraPercentRequired = $constantRequiredPowerContribution")

                var dataZoneConst1: Zone? = null
                var dataZoneConst2: Zone? = null
                var dataZoneConst3: Zone? = null
                // Constant1 is used only when it is set, is non-zero, has a zone, and that zone
                // has a followers list; otherwise adjustConst2 stays false and constant2 and
                // constant3 are never reached.
                if (parsed.info.constant1 != null && parsed.info.constant1 != 0) {
                    // adjust constant1
                    dataZoneConst1 = parsed.zones!![Zone.getZoneKey(parsed.info.constant1)]
                    if (dataZoneConst1 != null && dataZoneConst1.followers != null) {

                        val percentValueConst1 = calculateZoneDemand(parsed, dataZoneConst1)

                        Timber.d("Constant: percentValueConst1 = $percentValueConst1")
                        // Above 95 percent, constant1 has almost no headroom, so its followers are
                        // left as they are and the work moves to constant2.
                        if (percentValueConst1 > 95) {
                            adjustConst2 = true
                        } else {
                            // Do we need to adjust all of: constant1 and its followers?
                            val maxExtraPercentFromConst1AndItsFollowers =
                                (100 - percentValueConst1) * (dataZoneConst1.followers!!.size + 1)
                            Timber.d("Constant: max extraPercentFromConst1AndItsFollowers = $maxExtraPercentFromConst1AndItsFollowers")
                            // Continuing the example, a required contribution of 90 fits within
                            // 120, so constant1's group covers it alone.
                            if (maxExtraPercentFromConst1AndItsFollowers >= constantRequiredPowerContribution) {
                                // ONLY ADJUST CONST1 AND ITS FOLLOWERS
                                Timber.d("Constant: Dont need const2 or 3")
                                adjustConst2 = false

                                val individualValuePercentRequired =
                                    roundUpToFiveFor(constantRequiredPowerContribution / (dataZoneConst1.followers!!.size + 1))
                                Timber.d("Constant: individualValuePercentRequired =$individualValuePercentRequired")
                                dataZoneConst1.followers?.forEach {
                                    val follower =
                                        parsed.zones!![it] ?: return@forEach
                                    follower.value =
                                        percentValueConst1 + individualValuePercentRequired
                                    // The sum can pass 100 (for example 60 plus a share of 45), so
                                    // the value is capped at 100 percent.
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
                                // Constant1's group cannot cover the need, so every follower is
                                // set to full 100 before the work moves to constant2.
                                dataZoneConst1.followers?.forEach {
                                    val follower =
                                        parsed.zones!![it] ?: return@forEach
                                    follower.value = 100
                                }
                            }
                        }
                    }
                }
                if (adjustConst2) {
                    Timber.d("Constant: adjusting const2")
                    if (parsed.info.constant2 != null && parsed.info.constant2 != 0) {
                        // adjust constant2
                        dataZoneConst2 = parsed.zones!![Zone.getZoneKey(parsed.info.constant2)]
                        if (dataZoneConst2 != null && dataZoneConst2.followers != null) {
                            val percentValueConst2 =
                                calculateZoneDemand(parsed, dataZoneConst2)
                            Timber.d("Constant: percentValueConst2 = $percentValueConst2")
                            // Adding 0 leaves the requirement unchanged, so constant2's headroom
                            // is compared against the full contribution and not against a
                            // remainder.
                            constantRequiredPowerContribution += 0

                            // Same headroom rule as for constant1: above 95 percent, the work
                            // moves straight on to constant3.
                            if (percentValueConst2 > 95) {
                                adjustConst3 = true
                            } else {
                                Timber.d("Constant: Dont need const3")
                                // Do we need to adjust all of: constant2 and its followers?
                                val maxExtraPercentFromConst2AndItsFollowers =
                                    (100 - percentValueConst2) * (dataZoneConst2.followers!!.size + 1)
                                Timber.d("Constant: max extraPercentFromConst2AndItsFollowers = $maxExtraPercentFromConst2AndItsFollowers")
                                // If constant2 and its followers can cover the requirement,
                                // constant3 stays off and only constant2's followers get the even
                                // share, capped at 100.
                                if (maxExtraPercentFromConst2AndItsFollowers >= constantRequiredPowerContribution) {
                                    // ONLY ADJUST CONST2 AND ITS FOLLOWERS
                                    adjustConst3 = false
                                    Timber.d("Constant: dont need const3")
                                    val individualValuePercentRequired =
                                        roundUpToFiveFor(constantRequiredPowerContribution / (dataZoneConst2.followers!!.size + 1))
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
                                    // Constant2's group saturates at 100 and the cascade moves on
                                    // to constant3.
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
                if (adjustConst3) {
                    Timber.d("Constant: adjusting const3")
                    if (parsed.info.constant3 != null && parsed.info.constant3 != 0) {

                        dataZoneConst3 =
                            parsed.zones!![Zone.getZoneKey(parsed.info.constant3)]
                        if (dataZoneConst3 != null && dataZoneConst3.followers != null) {
                            val percentValueConst3 = calculateZoneDemand(parsed, dataZoneConst3)
                            Timber.d("Constant: percentValueConst3 = $percentValueConst3")

                            // Subtracting 0 leaves the requirement unchanged for the constant3
                            // check.
                            constantRequiredPowerContribution -= 0

                            // Constant3 is the last stage, so when it lacks headroom the case is
                            // only logged and nothing more is adjusted.
                            if (percentValueConst3 > 95) {
                                Timber.d("Constant: IMPOSSIBLE!!!!!!!!!!!!!!!!!!!")
                            } else {
                                // Do we need to adjust all of: constant3 and its followers?
                                val maxExtraPercentFromConst3AndItsFollowers =
                                    (100 - percentValueConst3) * (dataZoneConst3.followers!!.size + 1)
                                // Constant3's followers get the even share when the group can
                                // cover the requirement; otherwise the case is only logged.
                                if (maxExtraPercentFromConst3AndItsFollowers >= constantRequiredPowerContribution) {

                                    val individualValuePercentRequired =
                                        roundUpToFiveFor(constantRequiredPowerContribution / (dataZoneConst3.followers!!.size + 1))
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
                    val targetZone = localAircon.getOrMakeDataZone(dataZone.getZoneKey())
                    // Zones following constant1 are written back whenever constant1's zone was
                    // found, even if its followers were not raised; zones following constant2 and
                    // constant3 are written back only when their flags are set. Missing local
                    // zones are created, and each written zone is forced open.
                    targetZone.value = dataZone.value
                    targetZone.state = ZoneState.open
                    Timber.d("Constant: updating dataZoneJson z${targetZone.number} value = ${dataZone.value}, state is ${targetZone.state}")
                }
                // calculate fan speed if the fan is autoAA and AA auto fan mode is enabled
                if (dataAircon.info.fan == FanSpeed.autoAA && dataAircon.info.aaAutoFanModeEnabled == true) {
                    // Runs only when the incoming fan is autoAA and aaAutoFanModeEnabled is
                    // exactly true; a null result from getFanSpeed leaves the local fan setting
                    // unchanged.
                    getFanSpeed(parsed)?.let { xx ->
                        localAircon.info.fan = xx
                        Timber.d("Constant: adjusting fan mode value of myFan")
                    }
                }
                return true
            }
        }
        // Reached when no zone follows a constant or when the required contribution is 0 or less.
        Timber.d("Constant: No need to trick CB")
        return false
    }

    /** Whether the aircon data is missing or has expired */
    private fun needsRefresh(aircon: Aircon?): Boolean {
        // True when the uid is null or empty, when expireTime is null, or when expireTime is
        // strictly earlier than ErrorLogger.currentTime().
        return aircon?.info?.uid.isNullOrEmpty() || aircon?.info?.expireTime == null || aircon.info.expireTime!! < ErrorLogger.currentTime()
    }

    /** Does the aircon have following zones? */
    private fun hasFollowingZone(aircon: Aircon?): Boolean {
        // Unlike the check in tryConstantAdjustment, a following value of 0 counts here, because
        // only null is excluded; a null aircon or null zone map gives false.
        return aircon?.zones?.values?.any { it != null && it.following != null } == true
    }

    /** Merge the sync data into the aircon data, then save and send it if anything changed */
    private fun mergeAirconData(
        masterData: MasterData,
        aircon: Aircon,
        syncAircon: Aircon?,
    ) {
        // Combines the info and zone change flags, so a single change anywhere triggers one save
        // and one broadcast.
        var isModified = false
        // update aircon info
        val isInfoModified = aircon.info.update(syncAircon!!.info, null)
        if (isInfoModified) {
            isModified = true
        }
        // update all zones
        syncAircon.zones!!.keys.forEach {
            // A null entry in the sync map is passed to update as it stands, while the local zone
            // is still created for that key.
            val zoneSync: Zone? = syncAircon.zones!![it]
            // create if it does not exist
            val localDataZone = aircon.getOrMakeDataZone(it)
            val isZoneModified = localDataZone.update(zoneSync, null)
            if (isZoneModified) {
                isModified = true
            }
        }
        // The aircon is saved under its uid before the master data is broadcast, so what is sent
        // matches what was stored.
        if (isModified) {
            MasterDataStore.getInstance(context)
                .saveAircon(context, aircon.info.uid, aircon)

            DeviceEntityUpdater.getInstance(context)
                .sendMasterData(masterData, "updateAirconDataSaveToDbAndSend")
        }
    }

    /**
     * Builds a SystemData that carries only the snapshot count, taken from the size of
     * masterData.snapshots.
     */
    private fun updateSnapshotCount(masterData: MasterData) {
        val systemData = SystemData().also {
            it.noOfSnapshots = masterData.snapshots.size
        }
        // The broadcast happens only when saveSystemData reports true.
        if (saveSystemData(masterData, systemData)) {
            DeviceEntityUpdater.getInstance(context)
                .sendMasterData(masterData, "updateAndBroadcastNumberOfSnapshots")
        }
    }

    /**
     * These flags live in the companion, so every HandlerAircon instance in the process reads and
     * writes the same values.
     */
    companion object {

        // set while a constant zone power adjustment is in effect
        private var connected = false
        /**
         * Set when constant1 cannot supply the required contribution, which lets the constant2
         * stage run and its followers be written back.
         */
        private var adjustConst2 = false
        /**
         * Set when constant2 cannot supply the contribution, which lets the constant3 stage run
         * and its followers be written back.
         */
        private var adjustConst3 = false
    }
}

/*
 * HandlerAircon runs aircon control logic against the shared master data from DataStore. The
 * climate-control pass picks the open zone with the largest temperature gap as MyZone. The MyAuto
 * pass counts zones outside the cool and heat targets, then picks a mode, a target temperature and
 * a MyZone. The sunset method stores sunset time and location. sendAirconChanges merges in-memory
 * edits with the stored aircon, sends a request and queues the differing fields. Every method
 * except resetMasterData holds the DataStore class lock while it reads or changes master data, and
 * the first two pass their results to collectChanges instead of writing them directly.
 */
package com.renrilin.advantage.uart

import android.content.Context
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.data.LightsSystem
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.data.SystemData
import com.renrilin.advantage.data.Zone
import com.renrilin.advantage.libraryairconlightjson.AirconMode
import com.renrilin.advantage.libraryairconlightjson.ZoneState
import timber.log.Timber

class HandlerAircon(@JvmField val dataStore: ResponseParser) : BaseHandler() {

    /**
     * Clears the given master data, turns off both single-aircon flags, puts a fixed mid on the
     * system and raises busy. It takes no DataStore lock, so a caller passing the shared instance
     * must hold that lock itself.
     */
    fun resetMasterData(masterData: MasterData) {
        // The clear runs first so that the flag and mid values set afterwards are the ones left in
        // place.
        masterData.clear()
        masterData.oneAirconOnly = false
        masterData.multipleAirconDetectedOnOneAirconOnlySystem = false
        masterData.system.mid = "11111"
        busy.set(true)
    }

    /**
     * For each aircon, this records whether climate control is active. When it is, it moves MyZone
     * to the open zone furthest from its own set temperature in the direction the current mode
     * corrects.
     */
    fun runClimateControl(context: Context?) {
        // This is the same monitor used by the other methods here, so a zone scan and its
        // collectChanges call never interleave with MyAuto, sunset saving or sending.
        synchronized(DataStore::class.java) {
            // get system data
            val masterData = DataStore.getMasterData(context)

            // iterate aircons
            for (key in masterData.aircons.keys) {
                val aircon = masterData.aircons[key]
                // A key mapped to a null aircon is skipped without touching any flags.
                if (aircon == null) {
                    continue
                }

                // all conditions met ?
                val isClimateActive = isClimateActive(aircon)

                // store result
                aircon.info.climateControlModeIsRunning = isClimateActive
                // When climate control is inactive, only the running flag is stored and no change
                // set is produced.
                if (isClimateActive) {
                    // only if valid (all below not null)
                    var largestDelta = 0f
                    // Zero means no candidate was found. Because largestDelta starts at 0 and the
                    // test below is strict, only zones with a positive gap can win.
                    var highestDeltaZoneNumber = 0
                    // The aircon set temperature is only checked for null here and is not used in
                    // the loop.
                    if (aircon.info.setTemp != null) {
                        if (aircon.zones != null) {
                            if (aircon.zones!!.isNotEmpty()) {
                                for (zoneKey in aircon.zones!!.keys) {
                                    val adjacentZone = aircon.zones!![zoneKey]
                                    if (adjacentZone != null) {
                                        // A zone missing any of these values, or an aircon with no
                                        // mode, is left out of the comparison.
                                        if (adjacentZone.type != null && adjacentZone.state != null && adjacentZone.setTemp != null && adjacentZone.measuredTemp != null && adjacentZone.number != null && aircon.info.mode != null) {
                                            val zoneType = adjacentZone.type!!
                                            val zoneState = adjacentZone.state
                                            val zoneTemp = adjacentZone.measuredTemp ?: 0f
                                            // Zones of type 0 and zones that are not open never
                                            // become candidates.
                                            if (zoneType != 0 && zoneState == ZoneState.open) {

                                                // heat: set temp above measured, otherwise measured above set temp
                                                val tempDelta: Float
                                                val externalZoneTemp: Float
                                                // Heat gives delta = set − measured, so a zone that
                                                // is too cold scores high. Any other mode gives
                                                // measured − set. For example, heat with set 22 and
                                                // measured 19 gives 3, while measured 23 gives −1
                                                // and is ignored.
                                                if (aircon.info.mode == AirconMode.heat) {
                                                    tempDelta = adjacentZone.setTemp ?: 0f
                                                    externalZoneTemp = zoneTemp
                                                } else {
                                                    tempDelta = zoneTemp
                                                    externalZoneTemp = adjacentZone.setTemp ?: 0f
                                                }
                                                val delta = tempDelta - externalZoneTemp
                                                // The comparison is strict, so on a tie the zone met
                                                // first in key iteration order keeps the win.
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
                        // The change set carries only the new MyZone. It is raised only when a
                        // positive-gap zone exists and differs from the current MyZone.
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
     * Saves the sunset time into the lights system and saves the location into system data. It
     * persists master data only when either update reports a change.
     */
    fun saveSunsetAndLocation(
        context: Context?,
        postCode: String?,
        country: String?,
        latitude: Double?,
        longitude: Double?,
        sunsetTime: String?
    ) {
        // A null or empty sunset time skips the location fields too, so they are not saved.
        if (sunsetTime.isNullOrEmpty()) return

        // The change objects are built before the lock is taken, so only the merge itself runs
        // under it.
        val change = LightsSystem()
        change.sunsetTime = sunsetTime
        val systemData = SystemData()
        systemData.country = country
        systemData.postCode = postCode
        systemData.latitude = latitude
        systemData.longitude = longitude

        Timber.d("DBG location sunset time: $sunsetTime")
        // The non-short-circuit `or` makes both updates run even if the first one already reported
        // a change.
        var hashChanged = false
        synchronized(DataStore::class.java) {

            // get system data
            val masterData = DataStore.getMasterData(context)

            // update
            hashChanged = hashChanged or
                    // The `!!` throws if myLights has no system object.
                    masterData.myLights.system!!.update(change, null)
            hashChanged = hashChanged or
                    saveSystemData(masterData, systemData)

            // only when we have changes - so we dont create data and sync
            if (hashChanged) {
                // This is reached only when an update reported a change, so an unchanged call
                // triggers no store or sync.
                DeviceSync.getSync(context).storeMasterData(masterData, "storeSunsetTime")
            }
        }
    }

    /**
     * For each aircon, this decides whether MyAuto is running. When it is, it chooses cool or heat
     * from how many open zones lie outside the targets, then issues a change set with the mode,
     * target temperature, MyZone and per-zone set temperatures.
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

                    // When MyAuto is not running, the else branch copies the aircon's actual mode
                    // into the current set mode.
                    when {
                        isMyAuto -> {
                            // only if valid (all below not null)
                            var coolZoneCount = 0
                            var heatZoneCount = 0
                            var largestCoolDelta = 0f
                            var largestHeatDelta = 0f

                            // aircon temp not in valid range ? fix it first
                            if (!Aircon.isMyAutoRangeValid(aircon.info.myAutoCoolTargetTemp, aircon.info.myAutoHeatTargetTemp)) {
                                // An invalid target pair is overwritten with 24 cool and 20 heat
                                // directly on the stored aircon, not through the change set.
                                aircon.info.myAutoCoolTargetTemp = 24
                                aircon.info.myAutoHeatTargetTemp = 20
                            }

                            // Both winners start as the current MyZone, so MyZone stays put when
                            // no zone beats a zero delta. The `!!` throws if myZone is null.
                            var largestCoolDeltaZoneNumber = aircon.info.myZone!!
                            var largestHeatDeltaZoneNumber = aircon.info.myZone!!

                            // The `!!` throws on null zones. An empty zone map produces no change
                            // set at all.
                            if (aircon.zones!!.isNotEmpty()) {
                                for (zoneKey in aircon.zones!!.keys) {
                                    val adjacentZone = aircon.zones!![zoneKey]
                                    if (adjacentZone != null) {
                                        if (adjacentZone.type != null && adjacentZone.state != null && adjacentZone.measuredTemp != null && adjacentZone.number != null) {
                                            if (adjacentZone.type != 0) {
                                                if (adjacentZone.state == ZoneState.open) {

                                                    // --- COOL MODE ---
                                                    if (adjacentZone.measuredTemp!! >= (aircon.info.myAutoCoolTargetTemp!! + 0.5f)) {
                                                        // A zone counts as too warm at or above the cool
                                                        // target + 0.5. With a target of 24, a zone at 24.5
                                                        // counts but has delta 0 and cannot become largest.
                                                        // A zone at 26 has delta 1.5.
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
                                                        // With a heat target of 20, a zone at 18.5 gives a
                                                        // heat delta of 1.5. Zones from 20 up to below the
                                                        // cool target + 0.5 count for neither mode.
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
                                // The change set starts as a snapshot of the aircon, so it holds
                                // zone entries under the same keys that are filled in below.
                                changeSet.updateForSnapshot(aircon)

                                // no major zone delta ?
                                if (coolZoneCount <= 0 && heatZoneCount <= 0) {
                                    // With no zone out of range, heat is kept only if heat was the
                                    // last set mode. Otherwise cool is chosen.
                                    if (aircon.info.myAutoModeCurrentSetMode != null
                                        && aircon.info.myAutoModeCurrentSetMode == AirconMode.heat
                                    ) {
                                        // No heat zone was counted here, so this number is still
                                        // the current MyZone.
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
                                        // The mode with more out-of-range zones wins. For example,
                                        // 2 heat against 1 cool gives heat, while 1 against 1
                                        // falls to cool.
                                        changeSet.info.myZone = largestHeatDeltaZoneNumber
                                        changeSet.info.setTemp =
                                            aircon.info.myAutoHeatTargetTemp!!.toFloat() // use current stored values.
                                    } else {
                                        // cool mode, this is also winner in equal number situations
                                        changeSet.info.myAutoModeCurrentSetMode = AirconMode.cool
                                        // The cool branch also takes equal counts, and that
                                        // includes the case of zero heat zones.
                                        changeSet.info.myZone = largestCoolDeltaZoneNumber
                                        changeSet.info.setTemp =
                                            aircon.info.myAutoCoolTargetTemp!!.toFloat() // use current stored values.
                                    }
                                }

                                // update change set for all zones
                                for (zoneKey in aircon.zones!!.keys) {
                                    val adjacentZone = aircon.zones!![zoneKey]
                                    if (adjacentZone != null) {
                                        // Every zone with a non-zero type gets the chosen target
                                        // temperature, but only if the change set has an entry
                                        // under the same key.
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
                                    // A 0 can only come from the `number ?: 0` fallback. Null
                                    // leaves MyZone out of the change.
                                    changeSet.info.myZone = null
                                }

                                // activate change
                                collectChanges(masterData, changeSet, key, false)
                            }
                        }
                        else -> {
                            // store
                            aircon.info.myAutoModeIsRunning = false
                            // Keeping the current set mode equal to the live mode means a later
                            // MyAuto pass starts from what the unit is actually doing.
                            aircon.info.myAutoModeCurrentSetMode =
                                aircon.info.mode
                        }
                    }
                }
            }
        }
    }

    /**
     * Merges the in-memory aircon with a copy of the stored one found by uid, and sends a request
     * built from the merged info. It then strips everything the in-memory copy already holds, plus
     * fixed zone details, and queues what remains with the uid.
     */
    fun sendAirconChanges(
        context: Context,
        airconInMemory: Aircon
    ) {
        synchronized(DataStore::class.java) {

            // merge temp values into changeset
            val aircon = HandlerAircon.getInstance()
            // The stored aircon is copied into a fresh object before merging. A null uid passes
            // null to update instead of a lookup.
            val airconInStore = Aircon()
            airconInStore.update(null, airconInMemory.info.uid?.let { findAircon(DataStore.getMasterData(context), it) }, null, null)
            // A null merge result, or one without state or mode, sends and queues nothing.
            val airconToSend = aircon.mergeAirconStates(airconInStore, airconInMemory)

            // send change set
            if (airconToSend != null && airconToSend.info.state != null && airconToSend.info.mode != null) {

                // schedule queue processing
                val messageStr = aircon.buildAirconRequest(airconToSend.info)
                // The request is built before any field is nulled below, so the sent message
                // carries the full merged state and mode.
                AirconNotifier.getInstance()?.sendMessage(context, messageStr)

                // remove values from inflight where they are same
                if (airconToSend.info.state != null && airconInMemory.info.state != null) {
                    // Each field equal on both sides is nulled, so the queued aircon keeps only
                    // values that differ from memory or that memory lacks.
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
                airconToSend.info.noOfConstants = null
                airconToSend.info.constant1 = null
                airconToSend.info.constant2 = null
                airconToSend.info.constant3 = null

                // remove all other zone attributes
                run {
                    // The zone values are copied into a list before the loop. The `!!` throws if
                    // the merged aircon has no zone map.
                    val zones: ArrayList<Zone?> =
                        ArrayList(
                            airconToSend.zones!!.values
                        )
                    // Each zone's damper limits, motion config, state, set temperature and value
                    // are cleared, so only its other attributes are queued.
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
}

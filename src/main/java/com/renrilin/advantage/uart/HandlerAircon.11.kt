/*
 * Edits the aircon master data held by AirconDataHolder in three ways: it drops a device from the
 * system lists and records when it was removed, merges incoming aircon and zone settings into the
 * stored data, and prepares an aircon copy for an update. Removal and merge both run while holding
 * the AirconDataHolder class lock. Each reads the current MasterData, changes it and passes it to
 * saveSystemData, so other code locking the same class sees each edit whole. A removal broadcasts
 * the master data only when the save reports success. updateAircon works on a copy from
 * cloneForAutoMode and writes per-aircon values to a SharedPreferencesStore obtained through Koin.
 */
package com.renrilin.advantage.uart

import android.content.Context
import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.aircon.AirconFunctions
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.data.SystemData
import com.renrilin.advantage.data.Zone
import com.renrilin.advantage.libraryairconlightjson.AirconMode
import java.util.Calendar
import java.util.concurrent.atomic.AtomicReference
import org.koin.java.KoinJavaComponent
import timber.log.Timber

class HandlerAircon(private val mContext: Context) : BaseHandler() {

    companion object {
        private val TAG = HandlerAircon::class.java.simpleName

        const val defaultTemp = 24.0f

        private var instance: HandlerAircon? = null

        private val sharedValue = AtomicReference("")
    }

    /**
     * Removes a device id from the system lists and records its deletion time, keeping the deleted
     * list to at most ten entries once it reaches that size. Params must carry a non-empty "id",
     * or nothing changes. When the id is not in deviceIds, nothing is saved or sent.
     */
    fun removeDevice(params: Map<String, String>) {
        val id = params["id"]
        if (id.isNullOrEmpty()) return
        Timber.d("removeDevice received, id: $id")
        synchronized(AirconDataHolder::class.java) {
            val masterData = AirconDataHolder.getMasterData(mContext)
            // Copies masterData.system into a fresh SystemData so the edits land on the copy,
            // which is then handed to saveSystemData together with the master data.
            val systemData = SystemData()
            systemData.update(masterData.system)
            if (systemData.deviceIds!!.contains(id)) {
                systemData.deviceIds!!.remove(id)
                systemData.deviceIdsV2!!.remove(id)
                systemData.deviceNames!!.remove(id)
                // Holds the smallest timestamp found while searching for the oldest deletion; 0
                // means none has been picked yet.
                var currentTs: Long? = 0L
                // nothing more to record if the id is already in the deleted list
                if (systemData.deletedDevices?.containsKey(id) != true) {
                    if (systemData.deletedDevices != null) {
                        // Below ten entries the map is rebuilt: a new HashMap gets this id at the
                        // current time, then every other entry from
                        // masterData.system.deletedDevices is copied in, so 3 recorded ids become
                        // 4.
                        if (systemData.deletedDevices!!.size < 10) {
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
                            // At ten or more entries, the entry with the smallest timestamp is
                            // found and removed, then this id is added, so the map keeps its size.
                            // Example: with timestamps 500, 200 and 900 among the keys, the key
                            // holding 200 is removed.
                            var oldKey = ""
                            for (k in systemData.deletedDevices!!.keys) {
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
                        // With no deleted list yet, a new one starts with just this id.
                        val deletedDevices = HashMap<String, Long>()
                        systemData.deletedDevices = deletedDevices
                        deletedDevices[id] = Calendar.getInstance().timeInMillis
                    }
                }
                // Save and broadcast still happen when the id was already in the deleted list,
                // because the device lists above were changed.
                val saveSuccess = saveSystemData(masterData, systemData)
                if (saveSuccess)
                    JsonMessageHandler.getInstance(mContext).sendMasterData(masterData, "updateDeviceList")

            }

        }
    }

    /**
     * Merges aircon and zone data from sourceMasterData into the stored master data, under the
     * same lock as removeDevice. Only aircons whose key already exists in the stored data are
     * merged; other aircons in the source are skipped. The source's system data is saved after the
     * loop in every case.
     */
    fun mergeMasterData(sourceMasterData: MasterData) {
        synchronized(AirconDataHolder::class.java) {
            val newMasterData = AirconDataHolder.getMasterData(mContext)
            for (key in sourceMasterData.aircons.keys) {
                val newAircon = sourceMasterData.aircons[key]
                val aircon = newMasterData.aircons[key]
                if (aircon != null) {
                    // The merged aircon keeps the stored uid rather than the one sent in.
                    newAircon!!.info.uid = null // use existing
                    // When the stored aircon does not support zone following, every incoming zone
                    // gets following 0 and an empty followers list.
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

                                    // A following zone is made independent (following 0) in three
                                    // cases: its number matches any of constant1 to constant3, the
                                    // stored zone has a sensor, or the stored zone has no sensor
                                    // but a non-zero type. Example: with constant2 = 3, zone
                                    // number 3 following zone 1 ends with following 0.
                                    if (zone.following != null && zone.following != 0) {
                                        // A missing zone number is taken from the zone key so the
                                        // constant checks have something to compare.
                                        if (zone.number == null)
                                            zone.number = Zone.getZoneNumberFromKey(zoneKey)
                                        // constant zones do not follow
                                        if (aircon.info.constant1 != null && aircon.info.constant1 == zone.number) {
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
                                    // Normalises a null following to 0.
                                    if (zone.following == null || zone.following == 0) {
                                        zone.following = 0
                                    }
                                }
                            }
                        }
                        // Every zone's followers list is cleared first, so the next pass rebuilds
                        // the lists only from the following values that survived the checks above.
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
                                    // Adds this zone's key once to the followers of the zone it
                                    // follows. Nothing is added if the followed zone is absent.
                                    // E.g. zone 2 following 1 puts zone 2's key into zone 1's
                                    // followers.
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
                    // The cleaned incoming aircon is merged into the stored data, then all aircons
                    // are refreshed, once per merged aircon.
                    mergeAirconData(newMasterData, aircon, newAircon)
                    refreshAllAircons(mContext)
                }

            }
            // Saves the stored master data with the source's system data, even when no aircon key
            // matched.
            saveSystemData(newMasterData, sourceMasterData.system)
        }
    }

    /**
     * Builds an update copy of the aircon through cloneForAutoMode and returns it, or null when
     * the clone is null. aircon must be non-null, and quietNightModeCancelled must be non-null
     * whenever a copy is made, or the !! assertions throw.
     */
    fun updateAircon(aircon: Aircon?, mode: AirconMode?, quietNightModeCancelled: Boolean?): Aircon? {
        val acUpdate = cloneForAutoMode(aircon!!.info.uid, aircon)
        if (acUpdate != null) {
            // An explicit mode wins. Without one, a copy left in myauto stays in myauto only when
            // myAutoModeEnabled is true on the passed aircon; it is then marked running with cool
            // as its current set mode. A false or null flag switches the copy to cool.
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
            // E.g. myZone 2 clears setTemp, while 0 or null keeps it.
            if (acUpdate.info.myZone != null) {
                // a selected MyZone replaces the setTemp
                if (acUpdate.info.myZone!! > 0)
                    acUpdate.info.setTemp = null
            }

            // Clears the stored aircon data for this uid and records the quiet night mode flag;
            // both calls need a non-null uid.
            KoinJavaComponent.get(SharedPreferencesStore::class.java).setAirconData(mContext, aircon.info.uid!!, null)
            KoinJavaComponent.get(SharedPreferencesStore::class.java).setQuietNightModeCancelled(mContext, aircon.info.uid!!, quietNightModeCancelled!!)

        }
        return acUpdate
    }
}

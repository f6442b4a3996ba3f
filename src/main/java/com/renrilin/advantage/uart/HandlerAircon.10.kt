/*
 * Applies incoming JSON messages to the shared DataStore, keeping aircon data, system data, zone
 * grouping, sensor pairing and saved snapshots up to date. Each process method parses its message
 * with Gson, then works on the store inside a lock on the DataStore class, and calls
 * JsonMessageHandler.notifyDataChanged when the stored data changed. Data messages apply any zone
 * grouping first and then collect changes through collectChanges, with the zone grouping and the
 * collection each taking its own lock. Snapshot messages create, delete, run or update snapshots
 * and save them to SnapshotStore. mergeAirconStates uses neither the store nor the lock; it
 * combines two aircons into one for display.
 */
package com.renrilin.advantage.uart

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.ErrorLogger
import com.renrilin.advantage.aircon.AirconFunctions
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.data.AirconDataMessage
import com.renrilin.advantage.data.SnapshotData
import com.renrilin.advantage.data.SystemData
import com.renrilin.advantage.data.Zone
import com.renrilin.advantage.libraryairconlightjson.AirconMode
import com.renrilin.advantage.libraryairconlightjson.FanSpeed
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.gson.JsonSyntaxException
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.Calendar
import java.util.TreeMap
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

/**
 * Every method here that reads or writes the DataStore does so inside
 * synchronized(DataStore::class.java), so other code that locks the same class sees whole updates.
 */
class HandlerAircon(
    private val context: Context,
    private val gson: Gson,
    private val masterZoneKeys: ArrayList<String>
) : BaseHandler() {
    private var calendar: Calendar? = null

    /**
     * Returns the result of collectChanges, or throws DataException when the JSON cannot be parsed
     * or the parsed aircon gives update nothing to apply. Null or empty JSON gives no map or an
     * empty map, so serial and aircon stay null and collectChanges is called with nulls.
     */
    @Throws(DataException::class)
    fun processDataMessageFromJSON(json: String?, uiNotifiers: Boolean): ArrayList<String>? {
        // A scratch aircon used only to test whether the incoming aircon carries anything update
        // will accept; its contents are then discarded.
        var acson = Aircon("dummy")
        // A TypeToken keeps the generic map type at runtime, because the message is a JSON object
        // keyed by serial.
        val deviceAcHashType: Type = object : TypeToken<TreeMap<String, AirconDataMessage>>() {}.type
        val listOfSerials: TreeMap<String, AirconDataMessage>?
        var serial: String? = null
        var aircon: Aircon? = null
        try {
            listOfSerials = gson.fromJson(json, deviceAcHashType)
            if (listOfSerials != null && listOfSerials.size > 0) {
                // Only the lowest serial in key order is used; any other entries in the message
                // are ignored.
                serial = listOfSerials.firstKey()
                if (serial != null) {
                    aircon = listOfSerials[serial]?.dataAircon

                    if (hasFollowingZone(aircon)) {
                        synchronized(DataStore::class.java) {
                            val use = DataStore.getInstance(context)
                            val localUnit = use.aircons[serial]
                            // A fresh aircon with only the saved uid, so that what reaches
                            // updateAirconByUid is that uid plus the grouping copied from the
                            // incoming zones.
                            val copyOfSavedAircon = localUnit?.let{ Aircon(it.info.uid) }
                            if (localUnit != null && copyOfSavedAircon != null) {
                                // Copy only the zone grouping of the incoming zones onto a fresh aircon with the saved uid
                                val incomingZones = aircon?.zones?.values?.filterNotNull().orEmpty()
                                val zoneList = incomingZones.toCollection( ArrayList() )

                                zoneList.forEach { zoneFromINFO107 ->
                                    val zoneCopy = Zone(Zone.getZoneKey(zoneFromINFO107.number))
                                    zoneCopy.updateZoneGroupingOnly(zoneFromINFO107)
                                    // If the new aircon's zones map is null, the safe call skips
                                    // the put and no zone is copied.
                                    copyOfSavedAircon.zones?.put(
                                        zoneCopy.getZoneKey(),
                                        zoneCopy
                                    )

                                }

                                val dataChanged = updateAirconByUid(use, copyOfSavedAircon)
                                if (dataChanged) {
                                    val h =
                                        JsonMessageHandler.getInstance(context)
                                    h.notifyDataChanged(
                                        use,
                                        "processDataZoneGroupMessageFromJSON"
                                    )
                                }

                            }
                        }


                    }

                    // This runs after the zone grouping step, so a message that fails here may
                    // already have changed the store and sent a notification.
                    val groupParent = acson.update(
                        null,
                        aircon,  //may be null
                        null, null
                    )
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

        // This is a second, separate lock, so another thread can change the store between the
        // grouping step and collectChanges.
        synchronized(DataStore::class.java) {
            val use =
                DataStore.getInstance(context)
            return collectChanges(use, aircon, serial, uiNotifiers)
        }
    }

    /**
     * Unlike the data message, a parse failure here is logged and the message is dropped without
     * throwing. sanitiseData runs only when uiNotifiers is true.
     */
    fun processSystemMessageFromJSON(json: String?, uiNotifiers: Boolean) {
        val systemData: SystemData
        try {
            systemData = gson.fromJson(json, SystemData::class.java)
        } catch (e: JsonSyntaxException) {
            ErrorLogger.log(e)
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
                h.notifyDataChanged(use, "processDataSystemMessageFromJSON")
            }
        }

    }

    /**
     * Returns null if either aircon is null or if an autoAA fan speed cannot be resolved.
     * Otherwise the result is a copy of oldAircon whose fan and mode may be replaced with the
     * values to display, plus the zone grouping from processZoneGrouping.
     */
    fun mergeAirconStates(oldAircon: Aircon?, newAircon: Aircon?): Aircon? {
        if (oldAircon == null || newAircon == null) return null
        val returnThisAircon = Aircon(oldAircon.info.uid)
        returnThisAircon.update(null, oldAircon, null, null)
        // The snapshot takes newAircon's state and sets myFanSpeedIsRunning to true only when the
        // old fan is autoAA. It is then passed to updateAirconInfo together with newAircon before
        // the merge below.
        if (oldAircon.info.fan != null) {
            val newAirconSnapshot = Aircon()
            newAirconSnapshot.update(null, newAircon, null, null)
            newAirconSnapshot.info.myFanSpeedIsRunning = (oldAircon.info.fan == FanSpeed.autoAA)
            updateAirconInfo(newAircon, newAirconSnapshot.info)
        }

        // newAircon overlaid with oldAircon
        val calculatedAirconState = Aircon(newAircon.info.uid)
        // Order matters: oldAircon is applied second, so the fields it sets win over newAircon's.
        calculatedAirconState.update(null, newAircon, null, null)
        calculatedAirconState.update(null, oldAircon, null, null)
        // autoAA is shown as the resolved speed, or as auto/high when the AA auto fan mode is off
        if (calculatedAirconState.info.fan == FanSpeed.autoAA) {
            if (calculatedAirconState.info.aaAutoFanModeEnabled == true) {
                returnThisAircon.info.fan = resolveAutoFanSpeed(calculatedAirconState)
                // If the resolved speed is null, the whole merge returns null instead of an aircon
                // with no fan.
                if (returnThisAircon.info.fan == null) return null
            } else {
                // For example, with autoAA and the AA auto fan mode off, the result is auto when
                // the unit offers auto fan and high when it does not.
                if (calculatedAirconState.isAutoFanAvailable) {
                    returnThisAircon.info.fan = FanSpeed.auto
                } else returnThisAircon.info.fan = FanSpeed.high
            }
        }

        // myauto is shown as the mode it currently runs, falling back to cool
        if (calculatedAirconState.info.mode == AirconMode.myauto) {
            // Example: running with current set mode heat gives heat. Running with a null current
            // mode, or with myauto itself, gives cool, and so does myauto when it is not running.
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
        // The grouping is taken from oldAircon and written onto the returned copy.
        processZoneGrouping(oldAircon, returnThisAircon)
        return returnThisAircon
    }

    /**
     * Parse failures become DataException. The parsed aircon is then passed to
     * processSensorPairing under the store lock, and no change notification is sent from here.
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
     * Returns null when the message parses to nothing or has no snapshotId, and an empty list
     * after a delete. Otherwise it returns the stored snapshot's CAN messages, which may be null.
     * The Gson call is not wrapped, so a JsonSyntaxException reaches the caller.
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
            // With uiNotifiers set, any aircons or CAN messages sent in the message are dropped,
            // so a new snapshot is always built from the current store aircons.
            incomingsnap.CANmsgs = null
            incomingsnap.aircons = null
        }
        // The incoming summary is cleared so that only a summary generated below, for a new
        // snapshot, is carried into update.
        incomingsnap.summary = null
        synchronized(DataStore::class.java) {
            val use =
                DataStore.getInstance(context)
            var thatsnap: SnapshotData? =
                use.snapshots[incomingsnap.snapshotId]
            if (thatsnap == null) {
                // Deleting an unknown id stores nothing and returns an empty list.
                if (incomingsnap.delete != null && incomingsnap.delete!!) {
                    Timber.d("DBG DB snapshot doesn't exist anyway, no need to delete anymore")
                    return ArrayList()
                }
                Timber.d("DBG DB create a new snapshot and add to memory")
                thatsnap = SnapshotData()
                // The new snapshot is put in the map before it is filled; the later changes are
                // made to this same object.
                use.snapshots[incomingsnap.snapshotId] = thatsnap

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
                        // Calling firstKey on an empty map would throw, so the empty check comes
                        // first.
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
                val diskstore = SnapshotStore.getInstance(context)
                diskstore.deleteSnapshot(context, incomingsnap.snapshotId)
                val h = JsonMessageHandler.getInstance(context)
                h.notifyDataChanged(use, "snapshotDelete")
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

                val firstAC = thatsnap.aircons?.let { if (it.isNotEmpty()) it[it.firstKey()] else null }
                if (firstAC != null) {
                    AirconSender.getInstance().sendAircon(context, firstAC)
                    Timber.d("DBG DB (runNow) alarm event running snapshot id:" + thatsnap.snapshotId)
                }
            }
            // New, run and plain update messages all reach this point. Only when update reports a
            // change is the snapshot saved to disk, listeners notified and the count updated.
            if (thatsnap.update(incomingsnap, null)) {
                Timber.d("DBG DB do broadcast in processSnapshotMessageFromJSON")
                val diskstore = SnapshotStore.getInstance(context)
                diskstore.saveSnapshot(context, thatsnap.snapshotId, thatsnap)
                val h = JsonMessageHandler.getInstance(context)
                h.notifyDataChanged(use, "snapShotUpdate")
                updateSnapshotCount(use)
            }
            return thatsnap.CANmsgs
        }
    }

    /**
     * Parse failures become DataException. When updateAirconByUid reports a change, listeners are
     * notified and a local zone grouping broadcast is sent.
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
                h.notifyDataChanged(use, "processDataZoneGroupMessageFromJSON")

                // Let the UI know the zone grouping changed
                val intent = Intent("com.renrilin.advantage.zoneGroupingUpdate")
                // LocalBroadcastManager delivers the intent only to receivers registered in this
                // app's process.
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            }
        }
    }

    companion object {
        /**
         * Minutes since midnight: 6 * 60 = 360 is 06:00, and 22 * 60 = 1320 on the next line is
         * 22:00.
         */
        const val QUIET_END_MINUTES: Int = 6 * 60
        const val LATEST_MINUTE_OF_DAY = 22 * 60

        const val DEFAULT_SETPOINT = 20.0f

        @JvmField
        val busy = AtomicBoolean(false)

        private var adjustConst3 = false
    }
}

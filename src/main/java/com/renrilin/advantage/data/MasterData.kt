package com.renrilin.advantage.data

import java.util.TreeMap

/**
 * The whole system as the JSON document carries it ("getSystemData"). Every section is present
 * even when a document leaves it out, so the readers never meet a missing section.
 */
open class MasterData {
    @JvmField var aircons: TreeMap<String, Aircon?> = TreeMap()
    @JvmField var system = SystemData()
    @JvmField var snapshots: TreeMap<String, SnapshotData?> = TreeMap()
    @JvmField var myLights = MyLightsData()
    @JvmField var myThings = MyThingsData()
    @JvmField var myScenes = MyScenesData()
    @JvmField var myMonitors = MyMonitorsData()
    @JvmField var mySensors = MySensorsData()
    @JvmField var myAddOns = MyAddOnsData()
    @JvmField var myView: MyViewData? = null
    @JvmField var myGarageRFControllers = MyGarageRFControllers()

    /** The address the document came from, when the sender adds it. */
    @JvmField var wifiIpAddress: String? = null

    /** Tablet only: the system drives a single aircon, and whether the board reports another. */
    @Transient @JvmField var oneAirconOnly = false
    @Transient @JvmField var multipleAirconDetectedOnOneAirconOnlySystem = false

    /** A split (RF or cbType 4/5) aircon is among the aircons. */
    fun containsSplitAircon(): Boolean = aircons.values.any { it?.info?.cbType == 4 || it?.info?.cbType == 5 }

    fun getAirconByUid(uid: String?): Aircon? =
        if (uid == null) null else aircons.values.firstOrNull { it?.info?.uid == uid }

    /**
     * Merges a newer document into this one; true when anything changed. The batch gets the
     * broadcasts the views need (systemDataUpdate for the system and each aircon's info,
     * zoneDataUpdate per zone, scheduleDataUpdate per plan) and every changed value under its path.
     * With checkOnly this object stays as it is and only the batch and the result tell the
     * differences.
     */
    @JvmOverloads
    fun update(newData: MasterData?, batch: UpdateBatch?, checkOnly: Boolean = false): Boolean {
        if (newData == null) return false
        val target = if (checkOnly) copy() else this
        var changed = false
        if (target.system.update(newData.system, batch)) {
            batch?.addBroadcast(UpdateBatch.BroadcastInfo(Aircon.SYSTEM_DATA_UPDATE))
            changed = true
        }
        for ((key, aircon) in newData.aircons) {
            if (aircon == null) continue
            val existing = target.aircons[key]
            if (existing == null) {
                target.aircons[key] = aircon.copy()
                batch?.addChild("aircons/$key", target.aircons[key])
                batch?.addBroadcast(UpdateBatch.BroadcastInfo(Aircon.SYSTEM_DATA_UPDATE, key))
                changed = true
            } else if (existing.update(key, aircon, batch, "aircons/$key/")) {
                changed = true
            }
        }
        for ((id, snapshot) in newData.snapshots) {
            if (snapshot == null) continue
            val existing = target.snapshots[id]
            val snapshotChanged = if (existing == null) {
                target.snapshots[id] = DataMerge.copy(snapshot)
                batch?.addChild("snapshots/$id", target.snapshots[id])
                true
            } else existing.update(snapshot, batch, "snapshots/$id/")
            if (snapshotChanged) {
                batch?.addBroadcast(UpdateBatch.BroadcastInfo(SCHEDULE_DATA_UPDATE, snapshotId = id))
                changed = true
            }
        }
        if (DataMerge.merge(target.myLights, newData.myLights, batch, "myLights/")) changed = true
        if (DataMerge.merge(target.myThings, newData.myThings, batch, "myThings/")) changed = true
        if (DataMerge.merge(target.myScenes, newData.myScenes, batch, "myScenes/")) changed = true
        if (DataMerge.merge(target.myMonitors, newData.myMonitors, batch, "myMonitors/")) changed = true
        if (DataMerge.merge(target.mySensors, newData.mySensors, batch, "mySensors/")) changed = true
        if (DataMerge.merge(target.myAddOns, newData.myAddOns, batch, "myAddOns/")) changed = true
        if (DataMerge.merge(target.myGarageRFControllers, newData.myGarageRFControllers, batch, "myGarageRFControllers/"))
            changed = true
        newData.myView?.let { view ->
            val old = target.myView
            if (old == null) {
                target.myView = DataMerge.copy(view)
                batch?.addChild("myView", target.myView)
                changed = true
            } else if (DataMerge.merge(old, view, batch, "myView/")) changed = true
        }
        return changed
    }

    /** Back to an empty document. */
    fun clear() {
        aircons.clear()
        system.clear()
        snapshots.clear()
        myLights = MyLightsData()
        myThings = MyThingsData()
        myScenes = MyScenesData()
        myMonitors = MyMonitorsData()
        mySensors = MySensorsData()
        myAddOns = MyAddOnsData()
        myView = null
        myGarageRFControllers = MyGarageRFControllers()
    }

    fun copy(): MasterData = DataMerge.copy(this)

    /**
     * Leaves what a backup keeps: the configuration, without the values that change by the
     * minute (measured temperatures, sensor readings, the device registry, error codes).
     */
    fun clearDataForBackup() {
        for (aircon in aircons.values) {
            aircon?.zones?.values?.forEach { zone ->
                zone?.measuredTemp = null
                zone?.rssi = null
                zone?.error = null
            }
            aircon?.info?.countDownToOn = null
            aircon?.info?.countDownToOff = null
            aircon?.info?.airconErrorCode = null
        }
        system.deviceIds = null
        system.deviceIdsV2 = null
        system.deviceNames = null
        system.deviceNotificationVersion = null
        system.deletedDevices = null
        system.tspErrorCode = null
        system.allTspErrorCodes = null
        system.suburbTemp = null
        system.needsUpdate = null
        mySensors = MySensorsData()
        myLights.system = LightsSystem()
        myThings.system = ThingsSystem()
    }

    fun generateJSONStringForExport(): String = DataMerge.gson.toJson(this)

    /** Keys the aircons "ac1".."acN" again: the master aircon (uid = system.mid) first, then by uid. */
    fun sortAircons(reverse: Boolean) {
        val sorted = aircons.values.filterNotNull()
            .sortedWith(compareBy({ it.info.uid != system.mid }, { it.info.uid ?: "" }))
            .let { if (reverse) it.reversed() else it }
        aircons.clear()
        sorted.forEachIndexed { index, aircon -> aircons["ac${index + 1}"] = aircon }
    }

    companion object {
        const val SCHEDULE_DATA_UPDATE = "com.renrilin.advantage.scheduleDataUpdate"
    }
}

class MyLightsData {
    @JvmField var lights: TreeMap<String, Light?> = TreeMap()
    @JvmField var groups: TreeMap<String, LightGroup?> = TreeMap()
    @JvmField var groupsOrder: ArrayList<String> = ArrayList()
    @JvmField var scenes: TreeMap<String, LightScene?> = TreeMap()
    @JvmField var scenesOrder: ArrayList<String> = ArrayList()
    @JvmField var alarms: TreeMap<String, LightAlarm?> = TreeMap()
    @JvmField var alarmsOrder: ArrayList<String> = ArrayList()
    @JvmField var system: LightsSystem = LightsSystem()

    fun getAlarm(id: String?): LightAlarm? = alarms?.get(id)
}

class MyThingsData {
    @JvmField var things: TreeMap<String, DataThing?> = TreeMap()
    @JvmField var groups: TreeMap<String, DataGroupThing?> = TreeMap()
    @JvmField var groupsOrder: ArrayList<String> = ArrayList()
    @JvmField var system: ThingsSystem = ThingsSystem()

    /**
     * Each group's state from its things: on when all are up/on (value > 0), off when all are
     * down/off, mixed otherwise; an empty group is off.
     */
    fun updateGroupStates() {
        groups?.values?.filterNotNull()?.forEach { group ->
            val values = group.thingsOrder.orEmpty().mapNotNull { things?.get(it)?.value }
            group.state = when {
                values.isEmpty() || values.all { it == 0 } -> OperationMode.off
                values.all { it > 0 } -> OperationMode.on
                else -> OperationMode.mixed
            }
        }
    }
}

class ThingsSystem {
    @JvmField var lastUsedThingId: String? = null
    @JvmField var numberClicks: Long? = null
}

class MyScenesData {
    @JvmField var scenes: TreeMap<String, LightScene?> = TreeMap()
    @JvmField var scenesOrder: ArrayList<String> = ArrayList()

    fun getScene(id: String?): LightScene? = scenes?.get(id)
}

class MyMonitorsData {
    @JvmField var monitors: TreeMap<String, Monitor?> = TreeMap()
    @JvmField var monitorsOrder: ArrayList<String> = ArrayList()

    fun getMonitor(id: String?): Monitor? = monitors?.get(id)
}

class MySensorsData {
    @JvmField var sensors: TreeMap<String, DataSensor?> = TreeMap()
    @JvmField var sensorsOrder: ArrayList<String> = ArrayList()
}

class MyAddOnsData {
    @JvmField var hueBridges: TreeMap<String, HueBridge?>? = null
    @JvmField var hueBridgesOrder: ArrayList<String>? = null

    class HueBridge {
        @JvmField var ipAddress: String? = null
        @JvmField var modelNumber: String? = null
    }
}

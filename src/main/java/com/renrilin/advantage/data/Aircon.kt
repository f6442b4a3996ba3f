package com.renrilin.advantage.data

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.renrilin.advantage.libraryairconlightjson.AirconMode
import com.renrilin.advantage.libraryairconlightjson.AirconPowerState
import com.renrilin.advantage.libraryairconlightjson.FanSpeed
import java.util.TreeMap

/** One aircon of the system as its JSON carries it: "info" and the "zones" keyed "z01".."z10". */
class Aircon() {
    @JvmField
    var info = AirconInfo()

    @JvmField
    var zones: TreeMap<String, Zone?>? = TreeMap()

    constructor(uid: String?) : this() {
        info.uid = uid
    }

    /** value: the control board's code (0 none, 1 off, 2 on). */
    enum class FreshAirStatus(val value: Int) { none(0), on(2), off(1) }

    /** The unit's activation lock, in rising order of severity. */
    enum class ActivationCodeStatus(val value: Int) { noCode(0), codeEnabled(1), expired(2) }

    /** value: the code of the activation frame (JZ23). */
    enum class ActivationCodeType(val value: Int) { setNewCode(1), unlock(2) }

    /** A unit that reports its type is driven through its own interface, which offers auto fan. */
    @get:JvmName("autoFanAvailable")
    val isAutoFanAvailable: Boolean
        get() = (info.unitType ?: 0) != 0

    fun isAutoFanAvailable(): Boolean = isAutoFanAvailable

    /** The control board's own auto fan (FanSpeed.autoAA) needs board firmware 10 or later. */
    val isAutoFanAvailableAAVersion: Boolean
        get() = (info.cbFWRevMajor ?: 0) >= 10

    @get:JvmName("dryModeAvailable")
    val isDryModeAvailable: Boolean
        get() = (info.unitType ?: 0) != 0

    fun isDryModeAvailable(): Boolean = isDryModeAvailable

    /** Unit type 38 runs dry mode with auto fan only and no set temperature. */
    val isAutoFanOnlyInDryMode: Boolean
        get() = info.unitType == 38

    val isTemperatureControlInDryAvailable: Boolean
        get() = info.unitType != 38

    /** The MyZone zone, when one (1..10) is chosen and present. */
    private val myZoneZone: Zone?
        get() = info.myZone?.takeIf { it in 1..10 }?.let { zones?.get(Zone.getZoneKey(it)) }

    /** The temperature the unit aims at: the MyZone zone's set temperature, else the aircon's. */
    val targetTemperature: Float?
        get() = myZoneZone?.setTemp ?: info.setTemp

    val myZoneZoneName: String?
        get() = myZoneZone?.name

    /** True when the zone is one of the aircon's constant zones. */
    fun isZoneConstant(zoneNumber: Int): Boolean {
        val count = info.noOfConstants ?: 0
        return listOf(info.constant1, info.constant2, info.constant3).take(count).contains(zoneNumber)
    }

    /** The zone under the key, created (numbered from the key) when absent. */
    fun getOrMakeDataZone(zoneKey: String): Zone {
        val map = zones ?: TreeMap<String, Zone?>().also { zones = it }
        return map[zoneKey] ?: Zone().also { it.setNumberFromKey(zoneKey); map[zoneKey] = it }
    }

    /**
     * Merges the values newAircon carries into this one; true when anything changed. With a
     * batch, the info change is announced as systemDataUpdate and each changed zone as
     * zoneDataUpdate for airconKey, and the values are recorded under path.
     */
    fun update(airconKey: String?, newAircon: Aircon?, batch: UpdateBatch?, path: String?): Boolean {
        if (newAircon == null) return false
        val infoChanged = info.update(newAircon.info, batch, path?.let { it + "info/" })
        if (infoChanged)
            batch?.addBroadcast(UpdateBatch.BroadcastInfo(SYSTEM_DATA_UPDATE, airconKey))
        var changed = infoChanged
        newAircon.zones?.forEach { (key, zone) ->
            if (zone == null) return@forEach
            val map = zones ?: TreeMap<String, Zone?>().also { zones = it }
            val existing = map[key]
            val zoneChanged = if (existing == null) {
                map[key] = zone.copy()
                batch?.addChild(path?.let { "${it}zones/$key" }, map[key])
                true
            } else existing.update(zone, batch, path?.let { "${it}zones/$key/" })
            if (zoneChanged) {
                batch?.addBroadcast(UpdateBatch.BroadcastInfo(ZONE_DATA_UPDATE, airconKey, key))
                changed = true
            }
        }
        return changed
    }

    fun copy(): Aircon = DataMerge.copy(this)

    /**
     * Drops what only the control board reports (its type, firmware, unit type, errors,
     * activation state, and each zone's readings), so a request from a phone cannot overwrite it.
     */
    fun sanitiseData() {
        info.cbType = null
        info.cbFWRevMajor = null
        info.cbFWRevMinor = null
        info.rfFWRevMajor = null
        info.dbFWRevMajor = null
        info.dbFWRevMinor = null
        info.rfSysID = null
        info.unitType = null
        info.airconErrorCode = null
        info.activationCodeStatus = null
        info.expireTime = null
        info.enabled = null
        zones?.values?.forEach { zone ->
            zone?.measuredTemp = null
            zone?.rssi = null
            zone?.error = null
            zone?.type = null
        }
    }

    fun hasAnyConstants(): Boolean = (info.noOfConstants ?: 0) > 0

    /** The power, mode, fan, temperature and fresh air the board's aircon request (JZ14) carries differ. */
    fun hasJZ14UpdateToSend(incoming: Aircon): Boolean = with(incoming.info) {
        differs(state, info.state) || differs(mode, info.mode) || differs(fan, info.fan) ||
                differs(setTemp, info.setTemp) || differs(myZone, info.myZone) ||
                differs(freshAirStatus, info.freshAirStatus)
    }

    /** The zone counts, constants or filter status the board's system frame (JZ6) carries differ. */
    fun hasJZ6UpdateToSend(incoming: Aircon): Boolean = with(incoming.info) {
        differs(noOfZones, info.noOfZones) || differs(noOfConstants, info.noOfConstants) ||
                differs(constant1, info.constant1) || differs(constant2, info.constant2) ||
                differs(constant3, info.constant3) || differs(filterCleanStatus, info.filterCleanStatus)
    }

    /**
     * Takes what a plan or a scene restores: the aircon's power, mode, fan, temperature, MyZone
     * and fresh air, and each zone's state, value, temperature and motion setting.
     */
    fun updateForSnapshot(source: Aircon) {
        val from = source.info
        info.uid = from.uid
        info.name = from.name
        info.state = from.state
        info.mode = from.mode
        info.fan = from.fan
        info.setTemp = from.setTemp
        info.myZone = from.myZone
        info.freshAirStatus = from.freshAirStatus
        source.zones?.forEach { (key, zone) ->
            if (zone == null) return@forEach
            val copy = getOrMakeDataZone(key)
            copy.number = zone.number
            copy.state = zone.state
            copy.value = zone.value
            copy.setTemp = zone.setTemp
            copy.motionConfig = zone.motionConfig
        }
    }

    /** The settings quiet night and MyAuto change, kept to be put back later. */
    fun updateForAutoModeBackup(source: Aircon) = updateForSnapshot(source)

    /** The Gson for commands sent to the system: only the values set are written. */
    val gsonForSendingExternally: Gson
        get() = GsonBuilder().create()

    companion object {
        /** A value the update carries that differs from the current one. */
        internal fun differs(new: Any?, old: Any?) = new != null && new != old

        const val SYSTEM_DATA_UPDATE = "com.renrilin.advantage.systemDataUpdate"
        const val ZONE_DATA_UPDATE = "com.renrilin.advantage.zoneDataUpdate"

        @JvmField
        val DEFAULT_MODE = AirconMode.cool

        @JvmField
        val DEFAULT_FAN = FanSpeed.low

        @JvmField
        val DEFAULT_STATE = AirconPowerState.off

        /** MyAuto needs both targets, with cooling at least 2 degrees above heating. */
        @JvmStatic
        fun isMyAutoRangeValid(coolTarget: Int?, heatTarget: Int?): Boolean =
            coolTarget != null && heatTarget != null && coolTarget - heatTarget >= 2
    }
}

/** One aircon of a setAircon request: {"info": …, "zones": …}. */
class AirconDataMessage {
    @JvmField var info: AirconInfo? = null
    @JvmField var zones: TreeMap<String, Zone?>? = null

    val dataAircon: Aircon
        get() = Aircon().also { aircon ->
            info?.let { aircon.info = it }
            aircon.zones = zones ?: TreeMap()
        }
}

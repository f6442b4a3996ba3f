package com.renrilin.advantage.data

import com.renrilin.advantage.libraryairconlightjson.ZoneState
import java.util.Locale

/** One zone of an aircon. error is a bit mask: 0x01 sensor clash, 0x02 low battery, 0x04 damper. */
class Zone() {
    @JvmField var number: Int? = null
    @JvmField var name: String? = null
    @JvmField var state: ZoneState? = null
    @JvmField var value: Int? = null
    @JvmField var setTemp: Float? = null
    @JvmField var measuredTemp: Float? = null
    @JvmField var type: Int? = null
    @JvmField var error: Int? = null
    @JvmField var maxDamper: Int? = null
    @JvmField var minDamper: Int? = null
    @JvmField var motion: Int? = null
    @JvmField var motionConfig: Int? = null
    @JvmField var rssi: Int? = null
    @JvmField var sensorUid: String? = null
    @JvmField var sensorMajorRev: Int? = null
    @JvmField var tempSensorClash: Boolean? = null
    @JvmField var following: Int? = null
    @JvmField var followers: ArrayList<String>? = null

    constructor(number: Int) : this() {
        this.number = number
    }

    /** The zone under its key ("z03"). */
    constructor(zoneKey: String) : this() {
        setNumberFromKey(zoneKey)
    }

    fun getZoneKey(): String = getZoneKey(number)

    @get:JvmName("zoneKeyValue")
    val zoneKey: String
        get() = getZoneKey(number)

    fun defaultZoneName(): String = "Zone " + (number ?: 0)

    /** Forgets the wireless sensor paired to the zone. */
    fun clearSensorData() {
        sensorUid = null
        sensorMajorRev = null
        rssi = null
    }

    /** The state, value or temperature the board's zone frame (JZ10) carries differ (or are set, with all). */
    fun hasJZ10UpdateToSend(changed: Zone, all: Boolean): Boolean =
        changes(changed.state, state, all) || changes(changed.value, value, all) || changes(changed.setTemp, setTemp, all)

    /** The damper limits or motion setting the board's zone set-up frame (JZ12) carries differ. */
    fun hasJZ12UpdateToSend(changed: Zone, all: Boolean): Boolean =
        changes(changed.minDamper, minDamper, all) || changes(changed.maxDamper, maxDamper, all) ||
                changes(changed.motionConfig, motionConfig, all)

    private fun changes(new: Any?, old: Any?, all: Boolean) = new != null && (all || new != old)

    /** Fills what is still unset, so a frame can be built from the zone. */
    fun completeZoneData() {
        if (state == null) state = ZoneState.close
        if (value == null) value = 100
        if (setTemp == null) setTemp = 24f
        if (minDamper == null) minDamper = 0
        if (maxDamper == null) maxDamper = 100
        if (motionConfig == null) motionConfig = 1
    }

    /** Takes only which zone this one follows and which follow it. */
    fun updateZoneGroupingOnly(other: Zone) {
        following = other.following
        followers = other.followers?.let { ArrayList(it) }
    }

    /** Sets the number from a key such as "z07". */
    fun setNumberFromKey(zoneKey: String) {
        number = zoneKey.removePrefix("z").toIntOrNull()
    }

    @JvmOverloads
    fun update(other: Zone?, batch: UpdateBatch?, path: String? = null): Boolean =
        DataMerge.merge(this, other, batch, path)

    fun copy(): Zone = DataMerge.copy(this)

    companion object {
        /** "z" and the number in two digits: 3 gives "z03". */
        @JvmStatic
        fun getZoneKey(number: Int?): String = "z" + String.format(Locale.US, "%02d", number ?: 0)

        @JvmStatic
        fun getZoneNumberFromKey(zoneKey: String?): Int? = zoneKey?.removePrefix("z")?.toIntOrNull()
    }
}

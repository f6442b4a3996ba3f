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

    fun getZoneKey(): String = getZoneKey(number)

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
    }
}

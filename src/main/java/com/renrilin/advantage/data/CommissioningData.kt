/*
 * Carries the technician set-up values between screens as a Parcelable. writeToParcel flattens
 * every field in one fixed order. The private Parcel constructor reads them back in that same
 * order, and CREATOR calls it when the extra is unpacked. Enums travel as their names, booleans as
 * 1 or 0, and null strings stay null, while rfStrength's null entries become 0. A new field must
 * be written and read at the same place in both methods.
 */
package com.renrilin.advantage.data

import android.os.Parcel
import android.os.Parcelable

/**
 * What the technician set-up screens collect and hand from screen to screen (as the intent extra
 * IntentActions.COMMISSIONING_DATA_ACTION) before the sender screen sends it. Zone arrays are
 * indexed by zone number 1..10; constantZones by constant 1..3.
 */
class CommissioningData() : Parcelable {
    enum class OperationType { TS_WIZARD, TS_ZONE_BALANCING, TS_ACTIVATION, TS_FRESHAIR_STATE, TS_ACTUAL_TEMPERATURE_STATE }

    @JvmField var operationType: OperationType? = null
    @JvmField var devMode = false
    @JvmField var demoMode = false
    @JvmField var systemType: String = ""
    @JvmField var systemRFID: Int = 0
    @JvmField var freshAirState: Aircon.FreshAirStatus? = null
    @JvmField var numZonesWanted = 0
    @JvmField var numConstantZonesWanted = 0
    /**
     * Four entries: index 0 is left unused and 1..3 hold the constant zones. Its length travels
     * with the parcel, so a resized array still reads back.
     */
    @JvmField var constantZones = Array(4) { 0 }
    @JvmField var zoneNames = Array(ZONES) { "" }
    @JvmField var zoneFollowing = Array(ZONES) { 0 }
    @JvmField var zoneSensorType = IntArray(ZONES)
    @JvmField var zoneSensorWarning = Array(ZONES) { "" }
    @JvmField var rfStrength = Array<Int?>(ZONES) { 0 }
    @JvmField var zoneMinDamper = IntArray(ZONES)
    /**
     * Each zone's damper range defaults to 0..100 until set.
     */
    @JvmField var zoneMaxDamper = IntArray(ZONES) { 100 }
    @JvmField var zoneNamesLowestFirst = false
    @JvmField var constantZonesLowestFirst = false
    @JvmField var dealerLogoNumber: String? = null
    @JvmField var dealerPhoneNumber: String? = null
    @JvmField var myZoneNumber = 0
    @JvmField var activationCode1: String? = null
    @JvmField var activationCode2: String? = null
    @JvmField var activationCodeStatus: Aircon.ActivationCodeStatus? = null
    @JvmField var showMeasuredTemp = false
    @JvmField var dateYear = 0
    @JvmField var dateMonth = 0
    @JvmField var dateDay = 0
    @JvmField var dateDOW = 0
    @JvmField var hours = 0
    @JvmField var minutes = 0

    /**
     * Every read must match its write in writeToParcel one for one. A skipped or reordered read
     * shifts all later values into the wrong fields without any error.
     */
    private constructor(p: Parcel) : this() {
        // A name unknown to this enum makes valueOf throw IllegalArgumentException; a null written
        // name gives null.
        operationType = p.readString()?.let { OperationType.valueOf(it) }
        devMode = p.readInt() != 0
        demoMode = p.readInt() != 0
        systemType = p.readString() ?: ""
        systemRFID = p.readInt()
        freshAirState = p.readString()?.let { Aircon.FreshAirStatus.valueOf(it) }
        numZonesWanted = p.readInt()
        numConstantZonesWanted = p.readInt()
        constantZones = p.createIntArray()!!.toTypedArray()
        // readStringArray and readIntArray fill the existing 11-entry arrays and throw if the
        // parcel holds another length, so these arrays must keep ZONES entries when written.
        p.readStringArray(zoneNames)
        zoneFollowing = p.createIntArray()!!.toTypedArray()
        p.readIntArray(zoneSensorType)
        p.readStringArray(zoneSensorWarning)
        // Written as exactly ZONES ints with nulls as 0, so a null strength comes back as 0.
        for (i in 0 until ZONES) rfStrength[i] = p.readInt()
        p.readIntArray(zoneMinDamper)
        p.readIntArray(zoneMaxDamper)
        zoneNamesLowestFirst = p.readInt() != 0
        constantZonesLowestFirst = p.readInt() != 0
        dealerLogoNumber = p.readString()
        dealerPhoneNumber = p.readString()
        myZoneNumber = p.readInt()
        activationCode1 = p.readString()
        activationCode2 = p.readString()
        activationCodeStatus = p.readString()?.let { Aircon.ActivationCodeStatus.valueOf(it) }
        showMeasuredTemp = p.readInt() != 0
        dateYear = p.readInt()
        dateMonth = p.readInt()
        dateDay = p.readInt()
        dateDOW = p.readInt()
        hours = p.readInt()
        minutes = p.readInt()
    }

    override fun writeToParcel(p: Parcel, flags: Int) {
        p.writeString(operationType?.name)
        p.writeInt(if (devMode) 1 else 0)
        p.writeInt(if (demoMode) 1 else 0)
        p.writeString(systemType)
        p.writeInt(systemRFID)
        p.writeString(freshAirState?.name)
        p.writeInt(numZonesWanted)
        p.writeInt(numConstantZonesWanted)
        p.writeIntArray(constantZones.toIntArray())
        p.writeStringArray(zoneNames)
        p.writeIntArray(zoneFollowing.toIntArray())
        p.writeIntArray(zoneSensorType)
        p.writeStringArray(zoneSensorWarning)
        for (i in 0 until ZONES) p.writeInt(rfStrength[i] ?: 0)
        p.writeIntArray(zoneMinDamper)
        p.writeIntArray(zoneMaxDamper)
        p.writeInt(if (zoneNamesLowestFirst) 1 else 0)
        p.writeInt(if (constantZonesLowestFirst) 1 else 0)
        p.writeString(dealerLogoNumber)
        p.writeString(dealerPhoneNumber)
        p.writeInt(myZoneNumber)
        p.writeString(activationCode1)
        p.writeString(activationCode2)
        p.writeString(activationCodeStatus?.name)
        p.writeInt(if (showMeasuredTemp) 1 else 0)
        p.writeInt(dateYear)
        p.writeInt(dateMonth)
        p.writeInt(dateDay)
        p.writeInt(dateDOW)
        p.writeInt(hours)
        p.writeInt(minutes)
    }

    override fun describeContents() = 0

    companion object {
        /** Zone arrays hold index 0 unused plus zones 1..10. */
        private const val ZONES = 11

        /**
         * Android rebuilds the object from the intent extra through this creator, which hands the
         * parcel to the private constructor.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<CommissioningData> {
            override fun createFromParcel(p: Parcel) = CommissioningData(p)
            override fun newArray(size: Int) = arrayOfNulls<CommissioningData>(size)
        }
    }
}

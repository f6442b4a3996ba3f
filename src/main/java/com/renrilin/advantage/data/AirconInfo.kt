/*
 * Holds an aircon's info fields as nullable values, so one instance can be a full record or a
 * sparse set of changes. update() merges another instance in through DataMerge and reports whether
 * anything differed. completeAirconData() fills gaps with defaults before a frame is built.
 * updateForCBZL() copies only identity, firmware and zone set-up, and getAirconName() gives a
 * display name that is never empty.
 */
package com.renrilin.advantage.data

import com.renrilin.advantage.libraryairconlightjson.AirconMode
import com.renrilin.advantage.libraryairconlightjson.AirconPowerState
import com.renrilin.advantage.libraryairconlightjson.FanSpeed

/** An aircon's "info" object. Every value is optional, so a sparse copy carries only changes. */
class AirconInfo {
    @JvmField var uid: String? = null
    @JvmField var name: String? = null
    @JvmField var state: AirconPowerState? = null
    @JvmField var mode: AirconMode? = null
    @JvmField var fan: FanSpeed? = null
    @JvmField var setTemp: Float? = null
    /**
     * myZone 0 means no MyZone: Aircon.myZoneZone only looks up values 1 to 10.
     */
    @JvmField var myZone: Int? = null
    @JvmField var myZoneName: String? = null
    @JvmField var myAirTargetTemperature: Float? = null
    @JvmField var noOfZones: Int? = null
    @JvmField var noOfConstants: Int? = null
    @JvmField var constant1: Int? = null
    @JvmField var constant2: Int? = null
    @JvmField var constant3: Int? = null
    @JvmField var countDownToOn: Int? = null
    @JvmField var countDownToOff: Int? = null
    @JvmField var freshAirStatus: Aircon.FreshAirStatus? = null
    @JvmField var myAutoModeEnabled: Boolean? = null
    @JvmField var myAutoModeIsRunning: Boolean? = null
    @JvmField var myAutoModeCurrentSetMode: AirconMode? = null
    /**
     * The cool and heat targets are whole degrees and are checked as a pair by
     * Aircon.isMyAutoRangeValid, which needs both set and cool at least 2 above heat.
     */
    @JvmField var myAutoCoolTargetTemp: Int? = null
    @JvmField var myAutoHeatTargetTemp: Int? = null
    @JvmField var myFanSpeedIsRunning: Boolean? = null
    @JvmField var aaAutoFanModeEnabled: Boolean? = null
    @JvmField var quietNightModeEnabled: Boolean? = null
    @JvmField var quietNightModeIsRunning: Boolean? = null
    @JvmField var climateControlModeEnabled: Boolean? = null
    @JvmField var climateControlModeIsRunning: Boolean? = null
    @JvmField var airconErrorCode: String? = null
    @JvmField var filterCleanStatus: Int? = null
    @JvmField var activationCodeStatus: Aircon.ActivationCodeStatus? = null
    @JvmField var setActivationCode: Aircon.ActivationCodeType? = null
    @JvmField var unlockCode: String? = null
    @JvmField var setActivationTime: Int? = null
    @JvmField var cbType: Int? = null
    @JvmField var cbFWRevMajor: Int? = null
    @JvmField var cbFWRevMinor: Int? = null
    @JvmField var rfFWRevMajor: Int? = null
    @JvmField var dbFWRevMajor: Int? = null
    @JvmField var dbFWRevMinor: Int? = null
    @JvmField var rfSysID: Int? = null
    @JvmField var unitType: Int? = null
    @JvmField var expireTime: Long? = null
    @JvmField var enabled: Boolean? = null

    /** The name to show: the aircon's own, or "Aircon" while it has none. */
    fun getAirconName(): String = name?.takeIf { it.isNotEmpty() } ?: "Aircon"

    /** Fills what is still unset with the board's defaults, so a frame can be built from it. */
    fun completeAirconData() {
        // Only null fields are filled and values already set, including zeros, are kept, so a
        // second call changes nothing.
        if (state == null) state = AirconPowerState.off
        if (mode == null) mode = Aircon.DEFAULT_MODE
        if (fan == null) fan = Aircon.DEFAULT_FAN
        // 24 degrees is taken as the set temperature when none is known.
        if (setTemp == null) setTemp = 24f
        // 0 here means no MyZone is chosen, so Aircon.targetTemperature falls back to the aircon's
        // own set temperature.
        if (myZone == null) myZone = 0
        if (freshAirStatus == null) freshAirStatus = Aircon.FreshAirStatus.none
        if (noOfZones == null) noOfZones = 0
        if (noOfConstants == null) noOfConstants = 0
        if (constant1 == null) constant1 = 0
        if (constant2 == null) constant2 = 0
        if (constant3 == null) constant3 = 0
        if (filterCleanStatus == null) filterCleanStatus = 0
    }

    /**
     * Takes only the board's identity and zone set-up, for a board that runs zones without an
     * aircon of its own.
     */
    fun updateForCBZL(other: AirconInfo) {
        // Each field keeps its current value when other's is null, so a sparse source never clears
        // anything. State, mode, fan, temperatures, the other firmware fields and the unit type
        // are never touched here.
        uid = other.uid ?: uid
        name = other.name ?: name
        cbType = other.cbType ?: cbType
        cbFWRevMajor = other.cbFWRevMajor ?: cbFWRevMajor
        cbFWRevMinor = other.cbFWRevMinor ?: cbFWRevMinor
        rfFWRevMajor = other.rfFWRevMajor ?: rfFWRevMajor
        rfSysID = other.rfSysID ?: rfSysID
        expireTime = other.expireTime ?: expireTime
        enabled = other.enabled ?: enabled
        // The zone count and constants are copied because such a board still runs zones.
        noOfZones = other.noOfZones ?: noOfZones
        noOfConstants = other.noOfConstants ?: noOfConstants
        constant1 = other.constant1 ?: constant1
        constant2 = other.constant2 ?: constant2
        constant3 = other.constant3 ?: constant3
    }

    /** Takes each value other carries; true when any differed. */
    @JvmOverloads
    fun update(other: AirconInfo?, batch: UpdateBatch?, path: String? = null): Boolean =
        DataMerge.merge(this, other, batch, path)
}

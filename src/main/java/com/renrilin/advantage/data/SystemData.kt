package com.renrilin.advantage.data

/**
 * The "system" section: the system's identity, dealer branding, what it has, the remote devices
 * allowed in and the tablet's state. Every value is optional, so a sparse copy carries only
 * changes and an empty one ("{}") means nothing to send.
 */
class SystemData {
    @JvmField var mid: String? = null
    @JvmField var rid: String? = null
    @JvmField var name: String? = null
    @JvmField var sysType: String? = null
    @JvmField var myAppRev: String? = null
    @JvmField var aaServiceRev: String? = null
    @JvmField var backupId: String? = null
    @JvmField var tspIp: String? = null
    @JvmField var tspModel: String? = null
    @JvmField var tspErrorCode: TspErrorCode? = null
    @JvmField var allTspErrorCodes: HashMap<String, String>? = null
    @JvmField var noOfAircons: Int? = null
    @JvmField var noOfSnapshots: Int? = null
    @JvmField var hasAircons: Boolean? = null
    @JvmField var hasLights: Boolean? = null
    @JvmField var hasThings: Boolean? = null
    @JvmField var hasThingsBOG: Boolean? = null
    @JvmField var hasThingsLight: Boolean? = null
    @JvmField var hasSensors: Boolean? = null
    @JvmField var hasLocks: Boolean? = null
    @JvmField var drawLightsTab: Boolean? = null
    @JvmField var drawThingsTab: Boolean? = null
    @JvmField var splitTypeSystem: Boolean? = null
    @JvmField var needsUpdate: Boolean? = null
    @JvmField var showMeasuredTemp: Boolean? = null
    @JvmField var dealerPhoneNumber: String? = null
    @JvmField var logoPIN: String? = null
    @JvmField var myLightsDealerPhoneNumber: String? = null
    @JvmField var myLightsLogoPIN: String? = null
    @JvmField var myPlaceDealerPhoneNumber: String? = null
    @JvmField var myPlaceLogoPIN: String? = null
    @JvmField var postCode: String? = null
    @JvmField var country: String? = null
    @JvmField var latitude: Double? = null
    @JvmField var longitude: Double? = null
    @JvmField var suburbTemp: Float? = null
    @JvmField var isValidSuburbTemp: Boolean? = null
    @JvmField var garageDoorReminderWaitTime: Int? = null
    @JvmField var lockDoorReminderWaitTime: Int? = null
    @JvmField var garageDoorSecurityPin: String? = null
    @JvmField var garageDoorSecurityPinEnabled: Boolean? = null
    @JvmField var remoteAccessPairingEnabled: Boolean? = null
    @JvmField var membershipStatus: String? = null
    @JvmField var deviceIds: ArrayList<String>? = null
    @JvmField var deviceIdsV2: HashMap<String, String?>? = null
    @JvmField var deviceNames: HashMap<String, String?>? = null
    @JvmField var deviceNotificationVersion: HashMap<String, String?>? = null
    @JvmField var deletedDevices: HashMap<String, Long>? = null
    @JvmField var versions: HashMap<String, ModuleVersion?>? = null

    /** A connected module and its firmware. */
    class ModuleVersion {
        @JvmField var moduleType: String? = null
        @JvmField var firmwareVersion: String? = null
    }

    /** Takes each value other carries; true when any differed. */
    @JvmOverloads
    fun update(other: SystemData?, batch: UpdateBatch? = null): Boolean =
        DataMerge.merge(this, other, batch, "system/")

    /** Every value back to unset. */
    fun clear() {
        for (f in SystemData::class.java.declaredFields)
            if (!java.lang.reflect.Modifier.isStatic(f.modifiers)) f.set(this, null)
    }

    /**
     * Drops what only the tablet keeps, the list of remote devices allowed in, so a phone's
     * setMySystem cannot overwrite it.
     */
    fun sanitiseData() {
        deviceIds = null
        deviceIdsV2 = null
        deviceNames = null
        deviceNotificationVersion = null
        deletedDevices = null
    }

    fun copy(): SystemData = DataMerge.copy(this)

    fun generateJSONString(): String = DataMerge.gson.toJson(this)
}

/** The system section under the name part of the callers use. */
typealias System = SystemData

/** The tablet's error state; noError when all is well. */
enum class TspErrorCode {
    noError, AA98, AA101, AA104, AA107, AA121, AA122, AA123, AA124, AA125, AA126, AA127, AA128,
    AA129, AA132, AA133, AA134, AA135
}

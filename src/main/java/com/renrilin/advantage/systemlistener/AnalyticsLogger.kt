/*
 * Turns the zone error masks in each master-data update into analytics events for when a
 * low-battery flag appears and when it clears. The constructor acts only when the app state
 * reports the service as found. It then loads the stored event strings into eventsSubject and
 * subscribes to the listener's master data, and each update walks every aircon and zone. An
 * in-memory list of BatteryLowEvent records, one per aircon-and-zone id, holds when each flag was
 * first seen. A set event therefore fires once, and the matching gone event reports how long the
 * flag stayed set.
 */
package com.renrilin.advantage.systemlistener

import com.renrilin.advantage.AppState
import com.renrilin.advantage.DeviceSync
import com.renrilin.advantage.aircon.ZoneHelper
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.di.subscribeObservableIo
import com.renrilin.advantage.systemlistener.model.BatteryLowEvent
import io.reactivex.subjects.BehaviorSubject

class AnalyticsLogger(
    systemListener: SystemListener,
    hardwareDetector: AppState,
    private val fireAnalytics: com.renrilin.advantage.firebase.AnalyticsLogger,
    private val analyticsStore : AnalyticsStore = AnalyticsStore()
) {

    /**
     * Open low-battery flags, each keyed by compound id with the time it was first seen; the list
     * is replaced rather than mutated, and only inside the class-level lock.
     */
    private var batteryLowEvents = listOf<BatteryLowEvent>()
    /**
     * A BehaviorSubject, so subscribers at once receive the list loaded from the store.
     */
    val eventsSubject = BehaviorSubject.create<List<String>>()

    init {
        if (hardwareDetector.isAaServiceFound) {
            analyticsStore.load()
            eventsSubject.onNext(analyticsStore.events)

            systemListener.masterDataSubject.subscribeObservableIo { masterData ->
                val mid = masterData.system.mid
                updateBatteryLowEvents(masterData.aircons, mid)
            }
        }
    }

    /**
     * Aircons lacking info, uid or a zone map are skipped. The firmware string uses 0 for each
     * missing part, so major null and minor 5 give "0.5".
     */
    private fun updateBatteryLowEvents(map: Map<String, Aircon?>, mid: String?) {
        for ((key, value) in map) {
            if (key == null || value == null) continue
            val info = value.info ?: continue
            val uid = info.uid ?: continue
            val zones = value.zones ?: continue
            val versionString = "${info.cbFWRevMajor ?: 0}.${info.cbFWRevMinor ?: 0}"
            for ((key1, value1) in zones) {
                val now = System.currentTimeMillis()
                // zones are only processed after this fixed point in time
                if (now < 1704114000000L || key1 == null || value1 == null) continue
                // Aircon key and zone key are joined with no separator: "ac1" and "z01" give
                // "ac1z01".
                val compoundID = "$key$key1"
                val zoneErrorUidString = value1.sensorUid
                val errorMask = value1.error ?: 0
                val majorRevString = value1.sensorMajorRev?.toString()
                // The mask is ANDed first and the result compared to zero, so an error of 0 never
                // counts as set.
                val lowBatteryFlagSet = errorMask and ZoneHelper.getErrorMaskB() != 0

                // Locks on the class object, so the check-then-update of the list is serialised
                // across every instance and subscriber thread.
                synchronized(AnalyticsLogger::class.java) {
                    val existingEvent = findBatteryLowEvent(batteryLowEvents, compoundID)
                    if (lowBatteryFlagSet && existingEvent == null) {
                        // First time we've seen a low battery flag
                        batteryLowEvents =
                            batteryLowEvents + BatteryLowEvent(compoundID, now)
                        logBatteryEvent(key1, "aa86_set", versionString, uid, zoneErrorUidString, null, majorRevString, mid, null)
                    } else if (!lowBatteryFlagSet && existingEvent != null) {
                        // Low battery flag now seen to have been reset
                        val duration = now - existingEvent.timestamp
                        batteryLowEvents = removeBatteryLowEvent(batteryLowEvents, compoundID)
                        // The duration is in milliseconds; the raw value passed on is truncated to
                        // whole seconds, so 90,500 ms gives 90.
                        logBatteryEvent(key1, "aa86_gone", versionString, uid, zoneErrorUidString, DeviceSync.formatDuration(duration), majorRevString, mid, duration/1000L)
                    }
                }
            }
        }
    }

    private fun findBatteryLowEvent(
        list: List<BatteryLowEvent>,
        compoundID: String?
    ): BatteryLowEvent? {
        for (e in list) {
            if (e.id == compoundID) {
                return e
            }
        }
        return null
    }

    /**
     * Every battery event goes out under the RF transport category, with the event name as the
     * error code and the zone id in the description.
     */
    private fun logBatteryEvent(
        zoneId: String?,
        event: String,
        firmware: String,
        myUID: String,
        zoneErrorUidString: String?,
        duration: String?,
        majorRevString: String?,
        mid: String?,
        durationSeconds: Long?,
    ) {
        fireAnalytics.logEvent(
            category = com.renrilin.advantage.firebase.AnalyticsLogger.Transport.RF,
            errorCode = event,
            eventDescription = "zoneId - $zoneId",
            cbMid = mid,
            cbUid = myUID,
            deviceId = zoneErrorUidString,
            timeTaken = duration,
            cbFirmware = firmware,
            deviceFw = majorRevString,
            timeTakenRaw = durationSeconds
        )
    }

    /**
     * Builds a new list without the entries matching the id and leaves the input list untouched.
     */
    private fun removeBatteryLowEvent(
        list: List<BatteryLowEvent>,
        zoneUID: String?
    ): List<BatteryLowEvent> {
        val newList = ArrayList<BatteryLowEvent>()
        for (e in list) {
            if (e.id != zoneUID) {
                newList.add(e)
            }
        }
        return newList
    }
}

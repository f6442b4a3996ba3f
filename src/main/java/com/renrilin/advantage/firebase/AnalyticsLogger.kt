/*
 * Builds and sends Firebase Analytics events. logEvent picks a transport letter from the hardware
 * detector and fills a Bundle with the description, the status code, identity fields taken from
 * the auth state or stored preferences, any optional device details, a timestamp and the stored
 * system count. It then logs the Bundle under a name built from those parts. sendEvent passes a
 * caller-built name and Bundle straight through.
 */
package com.renrilin.advantage.firebase

import android.os.Bundle
import com.renrilin.advantage.HardwareDetector
import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.StoredSystems
import com.google.firebase.analytics.FirebaseAnalytics

// ---------------------------------------------------------------------
// Analytics
// ---------------------------------------------------------------------
class AnalyticsLogger(
    private val firebaseAnalytics: FirebaseAnalytics,
    private val hardwareDetector: HardwareDetector,
    private val storedSystems: StoredSystems,
    private val fireAuthManager: FireAuthManager,
    private val sharedPreferencesStore: SharedPreferencesStore
) {

    // The string is used as the prefix of the logged event name.
    enum class Transport(val string: String) {
        Connection("connect"),
        RF("rf")
    }

    /**
     * Sends an analytics event to Firebase Analytics. The event name is built from the
     * category, the app type and the lower-cased error code.
     *
     * @param category         Category of the event, used as the event name prefix.
     * @param errorCode        Status code of the event.
     * @param eventDescription Short human-readable description.
     */
    fun logEvent(
        category: Transport,
        errorCode: String,
        eventDescription: String,
        cbMid: String? = null,
        cbUid: String? = null,
        deviceId: String? = null,
        timeTaken: String? = null,
        cbFirmware: String? = null,
        deviceFw: String? = null,
        timeTakenRaw: Long? = null,
    ) {
        // The service check is tested first, so if both flags are true the letter is "t"; if
        // neither is true it is "p".
        val transport = when {
            hardwareDetector.isAaServiceFound  -> "t"
            hardwareDetector.isAaConfigFound   -> "m"
            else                            -> "p"
        }

        val bundle = Bundle().apply {
            putString("event_desc", eventDescription)

            putString("app_version", "15.1476")
            putString("status_code", errorCode.lowercase())

            // No identity fields are added when the auth state value is null. A Synced state
            // supplies both ids; any other state sets only tsp_id, taken from the stored Firebase
            // id, or from cbMid if no id is stored.
            fireAuthManager.authStateSubject.value?.let { state ->
                if (state is SyncState.Synced) {
                    putString("user_id", state.userId)
                    putString("tsp_id", state.remoteId)
                } else {
                    val lastKnown = sharedPreferencesStore.getLastKnownFirebaseId()

                    if (lastKnown != null) {
                        putString("tsp_id", lastKnown)
                    } else if (cbMid != null) {
                        putString("tsp_id", cbMid)
                    }
                }
            }
            // Optional values that are null are left out of the bundle instead of being stored as
            // null.
            cbMid?.let { putString("cb_mid", it) }
            cbUid?.let { putString("cb_uid", it) }
            deviceId?.let { putString("device_id", it) }
            timeTaken?.let { putString("time_taken", it) }
            cbFirmware?.let { putString("cb_firmware", it) }
            deviceFw?.let { putString("device_fw", it) }
            timeTakenRaw?.let { putLong("timeTakenRaw", it) }

            // The timestamp is taken at send time in epoch milliseconds, and the system count is
            // sent as a string.
            putLong("timestamp", System.currentTimeMillis())
            putString("num_system_stored", storedSystems.getSystemCount().toString())

        }

        // For example, Transport.RF with only the config flag set and errorCode "E42" gives
        // "rf_m_e42", matching the lower-cased status_code.
        val eventName = category.string + "_" + transport + "_" + errorCode.lowercase()
        firebaseAnalytics.logEvent(eventName, bundle)
    }

    /**
     * Adds none of the standard fields that logEvent puts in the bundle.
     */
    fun sendEvent(eventName: String, bundle: Bundle) {
        firebaseAnalytics.logEvent(eventName, bundle)
    }

}

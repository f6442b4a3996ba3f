/*
 * Holds one lock record as read from a Firestore document, with every field nullable and
 * defaulting to null so that kotlinx.serialization can decode partial documents. toLockData turns
 * the record into a Lock model, returning null when bleMac is absent and filling other gaps with
 * fixed defaults.
 */
package com.renrilin.advantage.locks.firestoremodel

import com.renrilin.advantage.locks.model.Lock
import com.renrilin.advantage.locks.model.LockState
import kotlinx.serialization.Serializable

/**
 * Data class representing Firestore lock document structure
 */
@Serializable
data class FirestoreLockDataImport(
    var bleMac: String? = null,
    var serial: String? = null,
    var displayName: String? = null,
    var reportedState: LockState? = null,
    var desiredState: LockState? = null,
    var batteryLow: Boolean? = null,
    var batteryPercent: Int? = null,
    var doorClosed: Boolean? = null,
    var updatedTimestamp: Long? = null,
    var propertyName: String? = null,
    val propertyId: String? = null
) {
    /**
     * Convert this FirestoreLockDataImport to a Lock model object
     */
    fun toLockData(): Lock? {
        // bleMac is required field
        val mac = bleMac ?: return null
        
        // A missing serial, displayName, propertyName or propertyId becomes an empty string. A
        // missing batteryLow becomes false, batteryPercent becomes 100 and updatedTimestamp
        // becomes 0. reportedState, desiredState and doorClosed stay null. For example, a document
        // holding only bleMac yields a Lock reporting 100 percent battery and timestamp 0.
        return Lock(
            bleMac = mac,
            serial = serial ?: "",
            displayName = displayName ?: "",
            reportedState = reportedState,
            desiredState = desiredState,
            batteryLow = batteryLow ?: false,
            batteryPercent = batteryPercent ?: 100,
            doorClosed = doorClosed,
            updatedTimestamp = updatedTimestamp ?: 0L,
            propertyName = propertyName ?: "",
            propertyId = propertyId ?: ""
        )
    }
}

package com.renrilin.advantage.locks.model

/** Whether lock data has come from the cloud for this account yet. */
enum class AccountStatus { OFFLINE, REGISTERED }

/** One lock as its Firestore document describes it (FirestoreLockDataImport.toLockData). */
data class Lock(
    val bleMac: String,
    val serial: String,
    val displayName: String,
    val reportedState: LockState?,
    val desiredState: LockState?,
    val batteryLow: Boolean,
    val batteryPercent: Int,
    val doorClosed: Boolean?,
    val updatedTimestamp: Long,
    val propertyName: String,
    val propertyId: String
)

/** The locks received so far and whether the account has been heard from. */
data class LockData(val accountStatus: AccountStatus, val locks: List<Lock>)

/** One row of the locks screen. */
data class LockModel(
    val name: String,
    val deviceId: String,
    val desiredState: LockState?,
    val actualState: LockState,
    val timeStampText: String,
    val lowBattery: Boolean
)

/** A lock command for the camera/lock backend. */
data class SetLock(val tspId: String, val bleMac: String, val propertyId: String, val state: LockState, val deviceName: String)

/*
 * Builds the LockModel rows for the UI from Firestore lock data, and does so only when the locks
 * feature is enabled. lockDetailsSubject, which is only read here, names the locks to show.
 * Together with the auth sync state, it decides whether Firestore listeners run. Each incoming
 * LockDataImport is merged into locksData and pushed through locksDataSubject, and each minute
 * toggle rebuilds the models so state and "time ago" text stay current. setLockState uses the
 * cached locksData and the synced remote id to send a SetLock through the backend.
 */
package com.renrilin.advantage.locks

import doorbell.backend.CameraBackendApi
import com.renrilin.advantage.data.MasterStore
import com.renrilin.advantage.di.AppFeature
import com.renrilin.advantage.di.TaggedLogger
import com.renrilin.advantage.di.subscribeMaybeIo
import com.renrilin.advantage.di.subscribeObservableComputation
import com.renrilin.advantage.firebase.FireAuthManager
import com.renrilin.advantage.firebase.SyncState
import com.renrilin.advantage.locks.firestoremodel.LockDataImport
import com.renrilin.advantage.locks.model.AccountStatus
import com.renrilin.advantage.locks.model.Lock
import com.renrilin.advantage.locks.model.LockData
import com.renrilin.advantage.locks.model.LockDetail
import com.renrilin.advantage.locks.model.LockModel
import com.renrilin.advantage.locks.model.LockState
import com.renrilin.advantage.locks.model.SetLock
import com.renrilin.advantage.systemlistener.SystemListener
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Returned by formatTimeAgo for a zero timestamp.
 */
const val UNKNOWN_TIME = "-"

abstract class LocksRepository(
    appFeature: AppFeature,
    fireStoreService: FireStoreService,
    masterStore: MasterStore,
    private val fireAuthManager: FireAuthManager,
    private val systemListener: SystemListener,
    private val backendComms: CameraBackendApi
) : LocksManager {

    /**
     * Starts false and is exposed through locksAvailable; nothing in this class emits to it.
     */
    val enabledSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    override fun locksAvailable() = enabledSubject
    val locksModelSubject: BehaviorSubject<List<LockModel>> = BehaviorSubject.createDefault(emptyList())
    /**
     * Has no default value, so the combineLatest below emits no models until
     * processReceivedLockData has stored data at least once.
     */
    private val locksDataSubject: BehaviorSubject<LockData> = BehaviorSubject.create()
    val lockDetailsSubject: BehaviorSubject<List<LockDetail>> = BehaviorSubject.createDefault(emptyList())
    /**
     * Cached copy of the last value sent on locksDataSubject; processReceivedLockData merges into
     * it and setLockState looks locks up in it.
     */
    private var locksData: LockData = LockData(AccountStatus.OFFLINE, emptyList())
    val lockMessage: Observable<String> = masterStore.dataMyViewBehaviorSubject.map { it.lockMessage }

    init {
        // When the feature is off none of the streams are wired, so locksModelSubject stays an
        // empty list and no Firestore listeners are added.
        if (appFeature.isLocksEnabled()) {
            log("init")
            // Process data change
            val locksDataDistinct = locksDataSubject
                .distinctUntilChanged()
            // Process minute update to update state & time stamp every minute
            val lockModelsObservable = Observable.combineLatest(
                systemListener.minuteToggle,
                locksDataDistinct
            ) { _, lockData ->
                lockData.locks.map {
                    // An OFFLINE account shows every lock as LOADING whatever it reported, and
                    // otherwise a missing reportedState also maps to LOADING.
                    val reportedState = when (lockData.accountStatus) {
                        AccountStatus.OFFLINE -> LockState.LOADING
                        else -> it.reportedState ?: LockState.LOADING
                    }

                    LockModel(
                        it.displayName,
                        it.bleMac,
                        it.desiredState,
                        reportedState,
                        formatTimeAgo(it.updatedTimestamp),
                        it.batteryLow
                    )
                }
            }

            subscribeObservableComputation(lockModelsObservable) { locksModel ->
                log("locksModel updated to $locksModel")
                locksModelSubject.onNext(locksModel)
            }
            // Subscribe to Firestore only when we are registered and have a list of locks to display
            val firebaseLocksObservableDistinct = Observable.combineLatest(
                fireAuthManager.authStateSubject,
                lockDetailsSubject
            ) { fireRemoteData, lockDetails ->
                log("fireRemoteData $fireRemoteData, lockDetails $lockDetails")
                Pair(fireRemoteData, lockDetails)
            }
                .distinctUntilChanged()

            // Because the pair passes distinctUntilChanged, listeners are added or removed only
            // when the sync state or the details list changes, not on repeated equal emissions.
            subscribeObservableComputation(firebaseLocksObservableDistinct) {
                // Start listening to lock changes when synced & have lock details
                val (fireRemoteData, lockDetails) = it
                if (fireRemoteData !is SyncState.Synced || lockDetails.isEmpty()) {
                    // Stop Firebase subscriptions if not registered or no locks to get data for
                    log("Stopping listening to locks")
                    fireStoreService.removeLockListeners()
                    // Clear any previously received locks data
                    val newLocks = lockDetails.map {
                        // Placeholder rows keep each known lock visible with its name and id, no
                        // desired state, LOADING and "Offline" text. They are not written to
                        // locksData, so a later emission of the minute stream rebuilds models from
                        // whatever locksData still holds.
                        LockModel(it.name, it.id, null, LockState.LOADING, "Offline", false)
                    }
                    locksModelSubject.onNext(newLocks)
                } else {

                    log("Starting listening to locks")
                    fireStoreService.addLockListeners(fireRemoteData.remoteId, lockDetails)
                }
            }

            // Process received lock data
            val firebaseDataObservable = Observable.combineLatest(
                fireStoreService.lockDataSubject,
                lockDetailsSubject
            ) { lockDataImport, lockDetails ->
                Pair(lockDataImport, lockDetails)
            }

            // Each new import or details list reprocesses the latest import against the latest
            // details, so a details change also re-filters the stored locks.
            subscribeObservableComputation(firebaseDataObservable.distinctUntilChanged()) {
                val (cldi, lockDetails) = it
                processReceivedLockData(cldi, lockDetails)
            }
        }
    }

    /**
     * Turns an epoch-millisecond timestamp into coarse text using whole minutes from integer
     * division. For example, 45 s ago gives 0 minutes and "Less than a minute ago", while 90 min
     * falls in the 60..119 band and gives "1 hour ago". 150 min gives 150/60 = 2, "2 hours ago",
     * and 1440 min or more gives "More than a day". A future timestamp makes minutes negative and
     * also lands in the first case.
     */
    private fun formatTimeAgo(timestamp: Long): String {
        if (timestamp != 0L) {
            val millis = System.currentTimeMillis() - timestamp
            val minutes = millis / 60000
            when {
                minutes <= 0 -> return "Less than a minute ago"
                minutes == 1L -> return "1 minute ago"
                minutes < 60 -> return "$minutes minutes ago"
                minutes < 120 -> return "1 hour ago"
                minutes < 24 * 60 -> return "${minutes / 60} hours ago"
                else -> return "More than a day"
            }
        }

        return UNKNOWN_TIME
    }

    private fun log(entry: String) {
        TaggedLogger("LocksRepository").logInfo(entry)
    }

    private fun processReceivedLockData(
        lockDataImport: LockDataImport,
        lockDetails: List<LockDetail>
    ) {
        log("processReceivedLockData called")
        val lock = lockDataImport.let {
            // Process data into locks data model
            it.toLockData()
        }

        // When toLockData returns null, the import is dropped and locksData and the models stay
        // unchanged.
        if (lock == null) {
            log("Corrupt camera data received")
            return
        }

        // Add/update lock data
        val existingLocksData = locksData
        val index = existingLocksData.locks.indexOfFirst {
            it.bleMac == lock.bleMac
        }

        val detailsIndex = lockDetails.indexOfFirst {
            // Details model is lock details from API
            it.id == lock.bleMac
        }

        val updatedLocks: MutableList<Lock> = existingLocksData.locks.toMutableList()
        // A lock is merged only if its bleMac matches a LockDetail id; a known lock is replaced in
        // place and a new one is appended.
        if (detailsIndex != -1) {
            // Make sure it is in device list before adding/processing
            if (index != -1) {
                log("Updating existing data")
                updatedLocks[index] = lock
            } else {
                log("Adding new lock")
                updatedLocks.add(lock)
            }
        }

        // Filter out any lock data that is not in the details list
        val updatedLocksFiltered = mutableListOf<Lock>()
        // Rebuilds the list in lockDetails order and drops stored locks whose id is no longer
        // listed. For example, stored [A, B], details [B, C] and incoming C give [A, B, C] and
        // then [B, C].
        lockDetails.forEach { details ->
            // Details model is lock details from API
            val lockData = updatedLocks.find {
                it.bleMac == details.id
            }

            if (lockData != null) {
                updatedLocksFiltered.add(lockData)
            }
        }

        // We have received lock data from Firebase so all good
        updateLocksData(
            existingLocksData.copy(
                accountStatus = AccountStatus.REGISTERED,
                locks = updatedLocksFiltered
            )
        )
    }

    /**
     * Keeps the cache and the subject in step; the distinctUntilChanged downstream skips
     * rebuilding models when the merged data equals the previous value.
     */
    private fun updateLocksData(newData: LockData) {
        locksData = newData
        locksDataSubject.onNext(newData)
    }

    fun setLockState(lockId: String, state: LockState) {
        // Commands are sent only while the auth state is Synced with a non-empty remote id, and
        // only for a lock already present in locksData.
        val tspId = (fireAuthManager.authStateSubject.value as? SyncState.Synced)?.remoteId
        if (tspId.isNullOrEmpty()) {
            log("Warning tspId is null not sending setLock command")
            return
        }
        val lock = locksData.locks.find { it.bleMac == lockId }
        if (lock != null) {
            log("setLock $lockId to $state")
            // The SetLock carries the remote id, the lock's bleMac and propertyId, the requested
            // state and the device name from systemListener; only success is logged here.
            val setLock = SetLock(tspId, lock.bleMac, lock.propertyId, state, systemListener.deviceName)
            val subscription = backendComms.removeListener(setLock)
            subscribeMaybeIo(subscription) {
                log("setLock success")
            }
        } else {
            log("setLocks empty ${locksDataSubject.value}")
        }
    }
}

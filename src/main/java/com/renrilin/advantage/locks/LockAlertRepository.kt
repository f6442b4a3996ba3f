/*
 * Watches lock state in an app with locks enabled and raises lock door notifications from it. The
 * init block wires four subscriptions. Firestore lock lists feed the base class's lock detail and
 * enabled subjects. Membership and auth state start or stop the Firestore lock listener. Each new
 * lock model list is diffed against the previous one in handleLockUpdates, and each minuteToggle
 * emission runs checkOpenDoors. The shared state is lastLocks: handleLockUpdates writes it after
 * diffing, and checkOpenDoors reads it to count how long each door has stayed open, in openCycles
 * and alertCycles. Both paths end in sendAlert, which builds one Notification per lock.
 */
package com.renrilin.advantage.locks

import com.renrilin.advantage.data.MasterStore
import com.renrilin.advantage.di.AppFeature
import com.renrilin.advantage.di.TaggedLogger
import com.renrilin.advantage.di.subscribeObservableIo
import com.renrilin.advantage.firebase.FireAuthManager
import com.renrilin.advantage.firebase.SyncState
import com.renrilin.advantage.locks.model.LockDetail
import com.renrilin.advantage.locks.model.LockModel
import com.renrilin.advantage.locks.model.LockState
import com.renrilin.advantage.locks.model.getFormattedString
import com.renrilin.advantage.membership.MembershipRepository
import com.renrilin.advantage.membership.model.MembershipStatus
import com.renrilin.advantage.notification.Notification
import com.renrilin.advantage.notification.NotificationService
import com.renrilin.advantage.notification.NotificationType
import com.renrilin.advantage.systemlistener.SystemListener
import doorbell.backend.CameraBackendApi
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class LockAlertRepository(
    membershipRepository: MembershipRepository,
    appFeature: AppFeature,
    fireAuthManager: FireAuthManager,
    backendComms: CameraBackendApi,
    masterStore: MasterStore,
    systemListener: SystemListener,
    fireStoreService: FireStoreService,
    notificationService: NotificationService
) : LocksRepository(
    appFeature,
    fireStoreService,
    masterStore,
    fireAuthManager,
    systemListener,
    backendComms
) {

    /**
     * Written only at the end of handleLockUpdates, so during a diff it still holds the previous
     * list; while it is null, checkOpenDoors drops every counter and counts nothing.
     */
    private var lastLocks: List<LockModel>? = null  // keep a copy of lock details since last update
    private val systemListener = systemListener
    private val fireStoreService = fireStoreService
    private val notificationService = notificationService

    /**
     * Counts minute ticks since a lock was first seen with DOOR_OPEN; a key exists only while that
     * lock keeps reading DOOR_OPEN.
     */
    private val openCycles: ConcurrentHashMap<String, Int> =
        ConcurrentHashMap()       // deviceID, cycle count
    /**
     * A key exists only after the first open alert for a lock; it counts ticks since the last
     * alert and is reset to 0 whenever one is sent.
     */
    private val alertCycles: ConcurrentHashMap<String, Int> =
        ConcurrentHashMap()       // deviceID, alert cycle count

    init {
        log("init")
        // With locks disabled no subscription is made, so this class never feeds the base class's
        // subjects.
        if (appFeature.isLocksEnabled()) {
            log("Lock feature enabled")

            // check for new locks
            val tapLockDetailsToMainUI: Observable<List<LockDetail>> =
                fireStoreService.allLocksSubject.distinctUntilChanged()
            // An empty Firestore list marks locks as not enabled; enabledSubject is pushed before
            // lockDetailsSubject for each list.
            subscribeObservableIo(tapLockDetailsToMainUI) { updatedDetails ->
                log("Updating lockDetailsSubject")
                enabledSubject.onNext(updatedDetails.isNotEmpty())
                lockDetailsSubject.onNext(updatedDetails)
            }

            // only listen for locks from Firebase while an active member is synced
            val tapFirEnforceMembershipForControl: Observable<SyncState> =
                Observable.combineLatest(
                    membershipRepository.statusSubject.distinctUntilChanged(),
                    fireAuthManager.authStateSubject.distinctUntilChanged(),
                    BiFunction<MembershipStatus, SyncState, SyncState> { memberStatus, fireRemoteData ->
                        log("memberStatus $memberStatus, fireRemoteData $fireRemoteData")
                        // Only an active member who is Synced passes the auth state through; every
                        // other pair collapses to Idle, so the trailing distinctUntilChanged drops
                        // repeated Idle values caused by unrelated membership or auth changes.
                        if (memberStatus == MembershipStatus.ActiveMember && fireRemoteData is SyncState.Synced) {
                            return@BiFunction fireRemoteData as SyncState
                        } else {
                            return@BiFunction SyncState.Idle
                        }
                    }).distinctUntilChanged()
            // Synced starts the Firestore lock listener for that user's id; Idle removes it.
            subscribeObservableIo(tapFirEnforceMembershipForControl) { fireRemoteData ->
                Timber.d("fireRemoteData changed to $fireRemoteData")
                if (fireRemoteData is SyncState.Synced) {
                    fireStoreService.getAllLocks(fireRemoteData.userId)
                } else {
                    fireStoreService.removeAllLocksListener()
                }
            }

            // check for updated locks event to look for changes
            val tapIsLockAlertChangedInBLE: Observable<List<LockModel>> =
                locksModelSubject.distinctUntilChanged()
            // Only distinct lock model lists reach the diff, so an identical re-emission sends no
            // notification.
            subscribeObservableIo(tapIsLockAlertChangedInBLE) { updatedDetails ->
                handleLockUpdates(updatedDetails)
            }

            // check if a clock tick event since we perform every minute
            subscribeObservableIo(systemListener.minuteToggle) {
                log("clockTickSubject")
                // Each minuteToggle emission counts as one cycle, so the reminder time and the
                // 30-cycle follow-up are both measured in these ticks.
                checkOpenDoors()
            }

        } else {
            log("Locks not enabled for this type of app.")
        }
    }

    private fun checkOpenDoors() {

        val updatedOpenAlerts =
            HashMap<String, String>()    // deviceID and name of locks for lock open long alert
        val updatedForcedAlerts =
            HashMap<String, String>()    // deviceID and name of locks for lock open subsequent alert
        val latestLockModels = lastLocks

        // A reminder time of -1 turns the feature off and forgets all counters, so turning it back
        // on starts every lock from zero.
        if (systemListener.lockDoorReminderTime == -1) {
            log("timer disabled - removing all")
            updatedOpenAlerts.clear()
            updatedForcedAlerts.clear()
            openCycles.clear()
            alertCycles.clear()
            return
        }

        // remove any locks from cycles that no longer exist
        for (lockToDelete in openCycles.keys) {
            // ConcurrentHashMap key views allow removal during iteration; a lock missing from
            // lastLocks, or every lock when lastLocks is null, loses both counters.
            val lock = latestLockModels?.find { it.deviceId == lockToDelete }
            if (lock == null) {
                log("Lock no longer present - removing")
                openCycles.remove(lockToDelete)
                alertCycles.remove(lockToDelete)
                continue
            }
        }

        // Longer is every 30 cycles

        latestLockModels?.forEach { model ->
            val actualState = model.actualState
            val deviceId = model.deviceId
            val name = model.name
            // Example with reminder time 5: the first tick that sees DOOR_OPEN stores 0, ticks two
            // to six raise it to 1 through 5, and the sixth sends the first alert and starts
            // alertCycles at 0. After that, every 30th tick sends a follow-up.
            if (actualState == LockState.DOOR_OPEN) {
                if (openCycles.containsKey(deviceId)) {
                    // openCycles keeps growing while the door stays open; after the first alert
                    // only alertCycles decides when to send again.
                    var active = openCycles[deviceId] ?: 0
                    active++
                    openCycles[deviceId] = active

                    if (alertCycles.containsKey(deviceId)) {
                        // we have already sent first notification so now send followup
                        var alerts = alertCycles[deviceId] ?: 0
                        alerts++
                        alertCycles[deviceId] = alerts
                        // Follow-ups repeat every 30 ticks for as long as the door stays open,
                        // since the counter is reset to 0 after each one.
                        if (alerts >= 30) {
                            log("$name is still open - sending subsequent lock open notification")
                            updatedForcedAlerts[deviceId] = name
                            alertCycles[deviceId] = 0
                        }

                    } else {
                        // we have not yet sent a notification for this lock
                        if (active >= systemListener.lockDoorReminderTime) {
                            log("$name is still open - sending first lock open notification")
                            updatedOpenAlerts[deviceId] = name
                            alertCycles[deviceId] = 0
                        }
                    }
                } else {
                    // this is first time it has been open - add it to the list to reset cycles
                    log("$name is open first time")
                    // The first open sighting only starts the count at 0, so even a reminder time
                    // of 0 sends its first alert one tick later.
                    openCycles[deviceId] = 0
                    alertCycles.remove(deviceId)
                }
            } else
                if (actualState != LockState.DOOR_OPEN) {
                    // we need to reset the cycle counts
                    openCycles.remove(deviceId)
                    // Any other state, including LOADING, clears both counters, so a door that
                    // briefly reads something other than DOOR_OPEN starts its reminder over.
                    alertCycles.remove(deviceId)
                }
        }

        // The system name, when known, prefixes the one title shared by every alert of this pass.
        val systemName =
            systemListener.modelSubject.value?.systemName
        val title =
            if (systemName != null) {
                "$systemName Lock Door Alert!"
            } else {
                "Lock Door Alert!"
            }

        // One timestamp, formatted like 3:05 PM, is taken per pass and shared by all its alerts.
        val sdf = SimpleDateFormat("h:mm a", Locale.US)
        val time = sdf.format(Date())

        updatedOpenAlerts.forEach {
            val text = "${it.value} was still open at $time"
            sendAlert(it.key, title, text, true)
        }
        // First and follow-up alerts use the same title, text and replace flag; they differ only
        // in when they fire.
        updatedForcedAlerts.forEach {
            val text = "${it.value} was still open at $time"
            sendAlert(it.key, title, text, true)
        }
    }

    /**
     * The lock's deviceId becomes the notification tag and isAlert its replace flag, so all
     * notifications for one lock share a tag.
     */
    private fun sendAlert(deviceId: String, title: String, text: String, isAlert: Boolean) {

        val notification = Notification(
            type = NotificationType.LOCK_DOOR,
            tag = deviceId,
            title = title,
            message = text,
            replace = isAlert
        )

        // Every notification goes first to sendToTokens and then to postNotification.
        notificationService.sendToTokens(notification)
        notificationService.postNotification(notification)
    }

    /**
     * Compares each new lock with the entry for the same deviceId in the previous list and
     * notifies on a state change; locks that vanished from the list are not reported.
     */
    private fun handleLockUpdates(updatedDetails: List<LockModel>) {
        val lastStoredDetails = lastLocks

        // check for changes
        updatedDetails.forEach { newLockDetails ->

            // is there are matching entry
            val lastStoredDetailsItem =
                lastStoredDetails?.find { it.deviceId == newLockDetails.deviceId }
            // A lock with no previous entry, which includes every lock on the first list while
            // lastLocks is null, is reported only if it arrives as ERROR_FORCED.
            if (lastStoredDetailsItem == null) {

                // special case where door hardware is triggered externally.
                if (newLockDetails.actualState == LockState.ERROR_FORCED) {
                    log("Special case where lock is forced - this might be a duplicate notification")
                    notifyLockStateChange(newLockDetails)
                } else {
                    log("no old data to compare with so doing nothing")
                }
                return@forEach
            }

            // LOADING on either side is skipped, so a move into or out of LOADING never notifies.
            if (newLockDetails.actualState != LockState.LOADING
                && lastStoredDetailsItem.actualState != LockState.LOADING
            ) {

                if (newLockDetails.actualState != lastStoredDetailsItem.actualState) {
                    log("We need to send notification because the lock state changed: ${newLockDetails.name} state is: ${newLockDetails.actualState}")
                    notifyLockStateChange(newLockDetails)
                    return@forEach
                }
            } else {
                log("Ignoring as old or new state is LOADING")
            }
        }
        // Stored only after the loop, so each lock is compared against the whole previous list,
        // never a partly updated one.
        lastLocks = updatedDetails
    }

    private fun notifyLockStateChange(newLockDetails: LockModel) {
        log("SHDD sendNotificationForLockStateChanges called")
        // The flag is the notification's replace: a change to ERROR_FORCED or ERROR_JAMMED always
        // posts a new notification (with sound), any other change replaces the lock's last one
        // when that is under 5 minutes old.
        val isAlert =
            newLockDetails.actualState != LockState.ERROR_FORCED && newLockDetails.actualState != LockState.ERROR_JAMMED
        val text =
            "\"${newLockDetails.name}\" was ${getFormattedString(newLockDetails.actualState)}"
        sendAlert(newLockDetails.deviceId, "Lock Status", text, isAlert)
    }

    /**
     * Builds a new TaggedLogger with a fixed tag on each call.
     */
    private fun log(s: String) = TaggedLogger("LocksRepositoryTSP").logInfo(s)
}

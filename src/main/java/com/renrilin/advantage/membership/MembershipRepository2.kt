/*
 * Keeps membership status in sync across Firebase auth, Firestore, the camera backend and the
 * air-con handler, and answers requests gated on membership. When the feature is enabled, the
 * constructor sets up three subscriptions. Auth changes repoint the Firestore membership listener.
 * Auth, FCM token and allowed-device changes together push an allowed-device list to the backend.
 * Firestore registration updates feed statusSubject, preferences and the handler. It then seeds
 * the handler and statusSubject from the stored status, which fetchHueBridgeSerialNumber later
 * reads.
 */
package com.renrilin.advantage.membership

import doorbell.backend.CameraBackendApi
import doorbell.backend.MembershipApi
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.FirebaseComms
import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.di.AppFeature
import com.renrilin.advantage.di.TaggedLogger
import com.renrilin.advantage.di.subscribeMaybeIo
import com.renrilin.advantage.di.subscribeObservableIo
import com.renrilin.advantage.firebase.FireAuthManager
import com.renrilin.advantage.firebase.FirebasePairingClient
import com.renrilin.advantage.firebase.SyncState
import com.renrilin.advantage.locks.FireStoreService
import com.renrilin.advantage.locks.model.Allowed
import com.renrilin.advantage.locks.model.AllowedDevice
import com.renrilin.advantage.membership.model.HueBridgeSerialNumberStatus
import com.renrilin.advantage.membership.model.MembershipStatus
import com.renrilin.advantage.systemlistener.SystemListener
import com.renrilin.advantage.uart.HandlerAircon
import io.reactivex.Single
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

class MembershipRepository2(
    private val fireRemoteId: FireAuthManager,
    private val fireStoreService: FireStoreService,
    private val firebaseFunctions: FirebasePairingClient,
    private val backendComms: CameraBackendApi,
    private val membershipComms: MembershipApi,
    systemListener: SystemListener,
    sharedPreferencesStore: SharedPreferencesStore,
    appFeature: AppFeature,
    handlerAircon: HandlerAircon,
    firebaseComms: FirebaseComms,
) : MembershipRepository() {
    init {
        // When the feature is disabled, nothing is subscribed and statusSubject is not seeded
        // here.
        if (appFeature.isEnabled()) {
            log("init")
            subscribeObservableIo(fireRemoteId.authStateSubject.distinctUntilChanged()) { status ->
                log("fireRemoteIdSubject changed to $status")
                if (status is SyncState.Synced)
                    // Any state other than Synced passes an empty id to the listener instead of a
                    // remote id.
                    fireStoreService.updateMembershipListener(status.remoteId)
                else fireStoreService.updateMembershipListener("")
            }

            // Combines remote id, FCM token and allowed devices into the list sent to the backend
            subscribeObservableIo(
                Observable.combineLatest(
                    fireRemoteId.authStateSubject.distinctUntilChanged(),
                    firebaseComms.getFcmTokenSubject().distinctUntilChanged(),
                    systemListener.modelSubject.map { it.allowedDevice }
                        .distinctUntilChanged(),
                ) { remoteId, fcmToken, allowedDevices ->
                    log("Changes - remoteId - $remoteId fcmToken - $fcmToken, devices $allowedDevices")
                    // Both conditions are needed before this device is added. Two allowed devices
                    // plus a synced id and token "t" give three entries, the last built from
                    // userId and "t". A synced id with an empty token gives an empty list.
                    if (remoteId is SyncState.Synced && fcmToken.isNotEmpty()) {
                        remoteId to allowedDevices.toMutableList()
                            .apply { add(AllowedDevice(remoteId.userId, fcmToken)) }
                            .toList()
                    } else remoteId to listOf()
                }.distinctUntilChanged()
                    .switchMapSingle {
                        val (remoteId, allowedDevices) = it
                        // switchMapSingle drops an in-flight setAllowed when a newer pair arrives.
                        // A synced id with an empty token still calls setAllowed, with an empty
                        // list.
                        if (remoteId is SyncState.Synced) {
                            log("setAllowed called with $allowedDevices")
                            setAllowed(allowedDevices).subscribeOn(Schedulers.io())
                        } else Single.just(MembershipStatus.NotAMember)
                    },
            ) {
                log("setAllowed finished")
            }

            subscribeObservableIo(
                fireStoreService.registrationSubject,
            ) {
                log(it.toString())
                val s: MembershipStatus = it.status
                log("Updating RegistrationState to $s")
                setStatus(s)
                // Offline is shown and forwarded but never persisted, so the stored value keeps
                // the last non-Offline status for the next start.
                if (s != MembershipStatus.Offline)
                    sharedPreferencesStore.saveMembershipStatus(s)
                handlerAircon.updateMembershipStatus(s)
            }

            // Restores the last persisted status so the handler and subscribers have a value
            // before Firestore reports.
            handlerAircon.updateMembershipStatus(sharedPreferencesStore.storedMembershipStatus)
            statusSubject.onNext(sharedPreferencesStore.storedMembershipStatus)
        }
    }

    override fun fetchHueBridgeSerialNumber(hueBridgeId: String): Single<HueBridgeSerialNumberStatus> {
        // The result arrives through the emitter, from whichever of the two branches below
        // applies.
        return Single.create { emitter ->
            if (AppUtils.isFeatureEnabled(AppUtils.Feature.MY_MEMBERSHIP)) {
                // firstOrError takes only the first status from statusSubject, so this relies on
                // the seed emitted in init.
                subscribeMaybeIo(
                    statusSubject.firstOrError()
                        .flatMap { memStatus: MembershipStatus ->
                            if (memStatus == MembershipStatus.ActiveMember)
                                // An active member skips the remote serial-number check entirely.
                                Single.just(HueBridgeSerialNumberStatus.SerialNumberValid)
                            else
                                firebaseFunctions.validateSerialNumber(hueBridgeId)
                        },
                ) { emitter.onSuccess(it) }
            } else {
                subscribeMaybeIo(
                    firebaseFunctions.validateSerialNumber(hueBridgeId),
                ) { emitter.onSuccess(it) }
            }
        }
    }

    override fun requestCode(code: String): Single<String> {
        return run {
            // Reads the current auth state once. If it is not Synced, no pairing call is made and
            // a fixed error message is returned.
            when (val remoteId = fireRemoteId.authStateSubject.value) {
                is SyncState.Synced ->
                    membershipComms.pairTspWithCode(remoteId.remoteId, code)
                        .doOnSuccess {
                            // Only the exact string "Success" raises flagSubject. Any other reply
                            // passes through to the caller unchanged.
                            if (it == "Success")
                                flagSubject.onNext(true)
                        }
                else -> Single.just("There was an error, please try again in a few minutes")
            }
        }
    }

    fun setAllowed(allowedList: List<AllowedDevice>): Single<String> {
        log("Calling setAllowed")
        // Wraps the list in Allowed and returns the backend call unsubscribed, so the caller
        // chooses the scheduler, as init does with Schedulers.io().
        return backendComms.setAllowed(
            Allowed(
                allowedList,
            ),
        )
    }

    private fun setStatus(status: MembershipStatus) {
        log("setting $status")
        statusSubject.apply { onNext(status) }
    }

    private fun log(message: Any) {
        // A new TaggedLogger with the same tag is built for every message.
        TaggedLogger("MembershipRepositoryTSP").logInfo(message.toString())
    }
}

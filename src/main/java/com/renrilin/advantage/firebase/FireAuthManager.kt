/*
 * Derives one sync state from the sign-in state and a remote id, and publishes it on
 * authStateSubject. It combines sign-in changes with remote id changes. When hardwareDetector
 * reports isAaServiceFound, the user id also serves as the remote id. Otherwise the remote id
 * follows the model's rid and is cleared while the app sleeps. All wiring happens in the
 * constructor, so the subject is live as soon as the object exists.
 */
package com.renrilin.advantage.firebase

import com.renrilin.advantage.HardwareDetector
import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.di.TaggedLogger
import com.renrilin.advantage.di.subscribeObservableIo
import com.renrilin.advantage.services.AppLifeCycle
import com.renrilin.advantage.systemlistener.SystemListener
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import lifecycle.AppState

class FireAuthManager (
    appLifeCycle: AppLifeCycle,
    fireAuth: FireAuth,
    systemListener: SystemListener,
    sharedPreferencesStore: SharedPreferencesStore,
    private val hardwareDetector : HardwareDetector
) {

    /**
     * Seeded with Idle and replaying its latest value, so a new reader gets a state at once
     * instead of waiting for the first combination.
     */
    val authStateSubject: BehaviorSubject<SyncState> =
        BehaviorSubject.create<SyncState>()
    private val remoteIdSubject: BehaviorSubject<String> =
        BehaviorSubject.create<String>()

    init {
        authStateSubject.onNext(SyncState.Idle)

        val authStateObs = fireAuth.userSubject.distinctUntilChanged()
        val rIdObs = remoteIdSubject.distinctUntilChanged()

        // combineLatest emits only after both sources have emitted once. Example: LoggedIn("u1")
        // with remote id "r9" gives Synced("u1", "r9"), and with "" it gives Idle. When
        // isAaServiceFound is true it gives Synced("u1", "u1") whatever the remote id is.
        Observable.combineLatest(authStateObs, rIdObs) { authState, remoteId ->
            logRemoteId("FireAuthState change to $authState remoteId change to $remoteId")
            return@combineLatest if (authState is AuthState.LoggedIn && hardwareDetector.isAaServiceFound) {
                sharedPreferencesStore.saveLastKnownFirebaseId(authState.userId)
                SyncState.Synced(authState.userId, authState.userId)
            } else if (authState is AuthState.LoggedIn && remoteId.isNotEmpty()) {
                sharedPreferencesStore.saveLastKnownFirebaseId(authState.userId)
                SyncState.Synced(authState.userId, remoteId)
            } else {
                SyncState.Idle
            }
        }.distinctUntilChanged().subscribeObservableIo {
            logRemoteId("Sending $it")
            authStateSubject.onNext(it)
        }

        val appState =  appLifeCycle.appStateChanges().distinctUntilChanged()

        // Clearing the remote id on sleep makes the combination give Idle, unless isAaServiceFound
        // is true.
        appState.subscribeObservableIo { ast ->
            if (ast == AppState.ASLEEP) {
                setRemoteId("")
            } else if (!hardwareDetector.isAaServiceFound) {
                // On waking, the model's last rid is the remote id again.
                systemListener.modelSubject.value?.let { setRemoteId(it.rid) }
            }
        }
        // Without the service, each distinct rid from the model becomes the remote id.
        if (!hardwareDetector.isAaServiceFound) {
            systemListener.modelSubject.map {
                it.rid
            }.distinctUntilChanged()
                .subscribeObservableIo { remoteId ->
                    setRemoteId(remoteId)
                }
        } else {
            // The tablet's own user id is its remote id; the combination above still needs a
            // first remote id before it emits.
            setRemoteId("")
        }
    }

    private fun logRemoteId(message: String) {
        TaggedLogger("FireRemoteId").logInfo(message)
    }

    /**
     * Because rIdObs applies distinctUntilChanged, pushing the same id twice in a row causes no
     * new combination.
     */
    fun setRemoteId(rId: String) {
        remoteIdSubject.onNext(rId)
    }
}

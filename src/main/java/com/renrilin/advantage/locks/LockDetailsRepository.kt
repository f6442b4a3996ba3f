/*
 * Supplies lock details from the master store's my-view data instead of Firestore. Each my-view
 * emission is mapped to its lock list, and repeated lists are dropped. What remains is pushed to
 * the base class's enabled and lock detail subjects.
 */
package com.renrilin.advantage.locks

import com.renrilin.advantage.data.MasterStore
import com.renrilin.advantage.data.MyViewData
import com.renrilin.advantage.di.AppFeature
import com.renrilin.advantage.di.TaggedLogger
import com.renrilin.advantage.di.subscribeObservableIo
import com.renrilin.advantage.firebase.FireAuthManager
import com.renrilin.advantage.locks.model.LockDetail
import com.renrilin.advantage.systemlistener.SystemListener
import doorbell.backend.CameraBackendApi
import io.reactivex.Observable

class LockDetailsRepository(
    fireStoreService: FireStoreService,
    systemListener: SystemListener,
    appFeature: AppFeature,
    fireAuthManager: FireAuthManager,
    backendComms: CameraBackendApi,
    masterStore: MasterStore,
) : LocksRepository(
    appFeature,
    fireStoreService,
    masterStore,
    fireAuthManager,
    systemListener,
    backendComms
) {

    // look for changes in updated doors
    private val myViewLockData: Observable<List<LockDetail>> =
        masterStore.dataMyViewBehaviorSubject
            .map(LockListExtractor)
            .distinctUntilChanged()

    init {
        if (appFeature.isLocksEnabled()) {
            log("init")

            // enabledSubject is updated before lockDetailsSubject for each new list.
            subscribeObservableIo(myViewLockData) { updatedDetails ->
                enabledSubject.onNext(updatedDetails.isNotEmpty())
                log("Lock details updated to $updatedDetails")
                lockDetailsSubject.onNext(updatedDetails)
            }
        }
    }

    /**
     * A null lock list maps to an empty one, which reports locks as not enabled instead of sending
     * null downstream.
     */
    private object LockListExtractor : (MyViewData) -> List<LockDetail> {
        override fun invoke(myViewData: MyViewData): List<LockDetail> {
            return myViewData.locks ?: emptyList()
        }
    }

    private fun log(s: String) = TaggedLogger("LocksRepositoryPhone").logInfo(s)
}

/*
 * Merges FireAuth's error codes and FirebaseComms' status strings into one stream, drops
 * consecutive duplicates, and relays the result through subscribeObservableMain into a
 * PublishSubject.
 */
package com.renrilin.advantage.connectivity

import com.renrilin.advantage.FirebaseComms
import com.renrilin.advantage.di.TaggedLogger
import com.renrilin.advantage.di.subscribeObservableMain
import com.renrilin.advantage.firebase.FireAuth
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class RemoteAccessStatusMonitor(fireAuth: FireAuth,
                                firebaseComms: FirebaseComms) {
    private val statusSubject = PublishSubject.create<String>()

    init {
        val accessStatus = Observable.merge(
            fireAuth.errorCodeSubject,
            firebaseComms.statusSubject
        ).distinctUntilChanged()

        subscribeObservableMain(accessStatus) {
            statusSubject.onNext(it)
        }
    }

    private fun logStatus(s: String) {
        TaggedLogger("RemoteAccessStatusCode").logInfo(s)
    }

    /**
     * A PublishSubject replays nothing, so callers receive only the codes emitted after they
     * subscribe.
     */
    fun getStatus(): PublishSubject<String> {
        return statusSubject
    }
}

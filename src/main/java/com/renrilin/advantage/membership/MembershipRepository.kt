/*
 * Shares the membership status through one BehaviorSubject, reachable under several names, so a
 * new subscriber gets the latest status at once. Each status pushed in is logged. Two
 * phone-unsupported calls return a failing Single unless a subclass overrides them.
 */
package com.renrilin.advantage.membership

import com.renrilin.advantage.di.subscribeObservableIo
import com.renrilin.advantage.membership.model.HueBridgeSerialNumberStatus
import com.renrilin.advantage.membership.model.MembershipStatus
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import timber.log.Timber

abstract class MembershipRepository {

    /**
     * Created with no initial value, so subscribers receive nothing until the first onNext.
     */
    val membershipStatusSubject = BehaviorSubject.create<MembershipStatus>()

    /** The same subject under the names its readers use. */
    val statusSubject: BehaviorSubject<MembershipStatus> get() = membershipStatusSubject
    val membershipStatus: BehaviorSubject<MembershipStatus> get() = membershipStatusSubject

    @JvmName("statusSubjectOf")
    fun getStatusSubject(): BehaviorSubject<MembershipStatus> = membershipStatusSubject

    /**
     * Unlike the status subject, subscribers see only values emitted after they subscribe.
     */
    val flagSubject: PublishSubject<Boolean> = PublishSubject.create()

    init {
        membershipStatusSubject.subscribeObservableIo {
            Timber.d("membershipStatusSubject updated to $it")
        }
    }

    // The phone build has no implementation for these calls
    open fun requestCode(code: String): Single<String> =
        Single.error(Throwable("This should never run on a phone"))

    /**
     * The failure reaches the subscriber as an error signal rather than being thrown at call time.
     */
    open fun fetchHueBridgeSerialNumber(
        hueBridgeId: String
    ): Single<HueBridgeSerialNumberStatus> =
        Single.error(Throwable("This should never run on a phone"))

}

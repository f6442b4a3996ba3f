/*
 * Feeds the inherited status subject from the system listener's model stream, but only when the
 * MY_MEMBERSHIP feature is enabled. Otherwise the subject never gets a value.
 */
package com.renrilin.advantage.membership

import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.di.TaggedLogger
import com.renrilin.advantage.di.subscribeObservableIo
import com.renrilin.advantage.systemlistener.SystemListener

/*
 * On the phone the membership status is taken from the system listener model.
 */

class MembershipRepositoryPhone(systemListener: SystemListener) : MembershipRepository() {
    init {
        log("init")
        if (AppUtils.isFeatureEnabled(AppUtils.Feature.MY_MEMBERSHIP)) {
            // distinctUntilChanged turns statuses A, A, B into A, B, so model updates that leave
            // membership unchanged don't re-emit.
            val membershipSubject = systemListener.modelSubject
                .map { it.membershipStatus }
                .distinctUntilChanged()

            membershipSubject.subscribeObservableIo { membershipStatusSubject.onNext(it) }
        }
    }

    private fun log(s: Any) {
        TaggedLogger("MembershipRepositoryPhone").logInfo(s.toString())
    }
}

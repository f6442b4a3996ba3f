package com.renrilin.advantage.locks.firestoremodel

import com.renrilin.advantage.membership.model.MembershipStatus
import w4.c_2

/**
 * A status that is not supplied defaults to NotAMember.
 */
data class FireStoreRegistrationImport(
    @c_2("status")
    var status: MembershipStatus = MembershipStatus.NotAMember
) {
    fun data(): Registration {
        return Registration(
            status = status
        )
    }
}

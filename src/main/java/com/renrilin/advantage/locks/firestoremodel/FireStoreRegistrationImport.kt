/*
 * Holds a registration's membership status as Gson reads it, with NotAMember when the field is
 * absent, and turns it into a Registration.
 */
package com.renrilin.advantage.locks.firestoremodel

import com.renrilin.advantage.membership.model.MembershipStatus
import com.google.gson.annotations.SerializedName

data class FireStoreRegistrationImport(
    @SerializedName("status")
    var status: MembershipStatus = MembershipStatus.NotAMember
) {
    fun data(): Registration {
        return Registration(
            status = status
        )
    }
}

package com.renrilin.advantage.locks.firestoremodel

import com.renrilin.advantage.membership.model.MembershipStatus

/** The system's entry in allowedAccessList: its membership status. */
data class Registration(val status: MembershipStatus)

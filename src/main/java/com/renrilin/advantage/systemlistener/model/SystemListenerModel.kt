package com.renrilin.advantage.systemlistener.model

import com.renrilin.advantage.locks.model.AllowedDevice
import com.renrilin.advantage.membership.model.MembershipStatus

/** What the system's data says about the system itself: its remote id, name, devices, membership. */
data class SystemListenerModel(
    val rid: String,
    val systemName: String,
    val allowedDevice: Set<AllowedDevice>,
    val membershipStatus: MembershipStatus,
)

package com.renrilin.advantage.membership.model

/** The household's membership, as the membership service and the system report it. */
enum class MembershipStatus { NotAMember, ActiveMember, Offline }

package com.renrilin.advantage.locks.model

/** A device allowed to reach the system: its user id and its push token. */
data class AllowedDevice(val id: String, val token: String)

/** The allowed devices sent to the backend (setAllowed). */
data class Allowed(val allowed: List<AllowedDevice>)

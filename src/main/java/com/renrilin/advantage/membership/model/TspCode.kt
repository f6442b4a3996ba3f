package com.renrilin.advantage.membership.model

/** A pairing code for a system (tsp), as the membership service and pairing function take it. */
data class TspCode(val tspId: String, val code: String)

package com.renrilin.advantage.appactions.model

/** One app action for the one-shot backend: who asks, for which system, and the action's JSON parameters. */
data class OneShotRequest(
    val firebaseRid: String,
    val storedRid: String,
    val tspId: String,
    val action: String,
    val params: String
)

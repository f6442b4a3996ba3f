package com.renrilin.advantage.firebase

/**
 * Idle unless a user is signed in and a remote id is known.
 */
sealed class SyncState {
    object Idle: SyncState()
    data class LoggedIn(val userId: String, val remoteId: String): SyncState()
}

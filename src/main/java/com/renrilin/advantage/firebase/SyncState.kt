package com.renrilin.advantage.firebase

/**
 * Idle unless a user is signed in and a remote id is known; Disabled when the feature that reads it
 * is switched off.
 */
sealed class SyncState {
    object Idle: SyncState()
    object Disabled: SyncState()
    data class Synced(val userId: String, val remoteId: String): SyncState()
}

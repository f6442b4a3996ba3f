@file:JvmName("LockStateKt")

package com.renrilin.advantage.locks.model

val LockState.formattedString: String
    get() {
        // Any state without a label here falls back to its toString text.
        return when (this) {
            LockState.UNLOCKED -> "Unlocked"
            LockState.LOCKED_PRIVACY -> "Privacy Locked"
            LockState.LOCKED_DEADLOCK -> "Deadlocked"
            LockState.ERROR_JAMMED -> "Jammed"
            LockState.ERROR_FORCED -> "Forced"
            LockState.DOOR_OPEN -> "Opened"
            else -> this.toString()
        }
    }

fun getFormattedString(state: LockState): String = state.formattedString

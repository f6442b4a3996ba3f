package com.renrilin.advantage.locks.model

/** A lock's state as the lock documents report and request it; LOADING until data arrives. */
enum class LockState { UNLOCKED, LOCKED_PRIVACY, LOCKED_DEADLOCK, ERROR_JAMMED, ERROR_FORCED, DOOR_OPEN, LOADING }

package com.renrilin.advantage.locks

/** A field of a lock row that changed (LockDiffCallback's payload). */
enum class LockChange { NAME, REPORTED_STATE, DESIRED_STATE, UPDATED_TIMESTAMP, LOW_BATTERY }

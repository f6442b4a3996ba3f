package com.renrilin.advantage.locks

import io.reactivex.subjects.BehaviorSubject

/** Whether the house has locks to show in the launcher drawer. */
interface LocksManager {
    fun locksAvailable(): BehaviorSubject<Boolean>
}

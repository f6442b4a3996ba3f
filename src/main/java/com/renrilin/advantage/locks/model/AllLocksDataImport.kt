package com.renrilin.advantage.locks.model

/** The document myViewData/{tspId}/lockData/tspLockData: the system's locks and its lock message. */
data class AllLocksDataImport(val locks: List<Entry>? = null, val message: String? = null) {
    data class Entry(val id: String? = null, val name: String? = null) {
        /** An entry without an id names no lock. */
        fun toLockDetail(): LockDetail? = id?.let { LockDetail(it, name ?: "") }
    }
}

package com.renrilin.advantage.locks.firestoremodel

/** The lock document's other name (FireStoreService, LocksRepository). */
typealias LockDataImport = FirestoreLockDataImport

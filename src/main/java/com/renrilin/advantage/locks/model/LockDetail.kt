package com.renrilin.advantage.locks.model

/** A lock as the system's myView lists it. */
data class LockDetail(val id: String = "", val name: String = "")

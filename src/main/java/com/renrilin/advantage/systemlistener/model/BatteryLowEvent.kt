package com.renrilin.advantage.systemlistener.model

/** A zone sensor's low battery flag, seen set since timestamp (epoch ms). */
data class BatteryLowEvent(val id: String, val timestamp: Long)

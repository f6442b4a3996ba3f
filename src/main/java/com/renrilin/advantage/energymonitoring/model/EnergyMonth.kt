package com.renrilin.advantage.energymonitoring.model

/** Estimated energy per hour of each day, keyed by epoch day. */
data class EnergyMonth(val energyDays: MutableMap<Long, EnergyDay>)

/** The day's hours, 0 to 23. */
data class EnergyDay(val energyHours: MutableMap<Int, EnergyHour>)

/** The hour's estimated energy for cooling and for heating. */
data class EnergyHour(val cool: Double, val heat: Double)

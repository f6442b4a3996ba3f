package com.renrilin.advantage.airconworklogger.model

/** The aircons' work samples, oldest first. */
data class AirconWorkMonth(val airconWorkLogs: ArrayList<AirconWorkLog>)

/** How hard one aircon worked (0 to 1) at one moment. */
data class AirconWorkLog(val airconID: String, val work: Double, val timestampEpochMillis: Long)

package com.renrilin.advantage.energymonitoring.model

/** Minutes run in each mode per hour of each day, keyed by epoch day. */
data class UsageMonth(val usageDays: MutableMap<Long, UsageDay>)

/** The day's hours, 0 to 23. */
data class UsageDay(val usageHours: MutableMap<Int, UsageHour>)

/** Minutes the unit ran heating, cooling, fan only and drying in the hour. */
data class UsageHour(var heat: Int, var cool: Int, var fan: Int, var dry: Int)

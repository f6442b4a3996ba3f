package com.renrilin.advantage.temperaturelogger.model

/** The suburb temperatures logged per day, keyed by epoch day. */
data class TempMonth(val tempDays: MutableMap<Long, TempDay>)

/** One day's suburb temperature readings, in the order they came. */
data class TempDay(val temps: ArrayList<Double?>?)

package com.renrilin.advantage.data

import com.google.gson.GsonBuilder
import com.renrilin.advantage.libraryairconlightjson.AirconPowerState
import com.renrilin.advantage.libraryairconlightjson.FanSpeed
import com.renrilin.advantage.libraryairconlightjson.ZoneState
import java.util.Calendar
import java.util.TreeMap

/**
 * A plan ("program"): on the active days (bit 0 Sunday .. bit 6 Saturday) it sets the aircons to
 * the stored state at startTime and turns them off at stopTime, both in minutes from midnight.
 * Ids run "p1".."p" + MAX_NO_SNAPSHOTS.
 */
class SnapshotData() {
    @JvmField var snapshotId: String? = null
    @JvmField var name: String? = null
    @JvmField var enabled: Boolean? = null
    @JvmField var activeDays: Int? = null
    @JvmField var startTime: Int? = null
    @JvmField var stopTime: Int? = null
    @JvmField var runNow: Boolean? = null
    @JvmField var summary: String? = null
    @JvmField var delete: Boolean? = null
    @JvmField var aircons: TreeMap<String, Aircon?>? = null

    /** The control board frames the tablet sends for this plan; never sent to other devices. */
    @JvmField var CANmsgs: ArrayList<String>? = null

    constructor(
        name: String?, enabled: Boolean?, snapshotId: String?, activeDays: Int?,
        startTime: Int?, stopTime: Int?, runNow: Boolean?, summary: String?
    ) : this() {
        this.name = name
        this.enabled = enabled
        this.snapshotId = snapshotId
        this.activeDays = activeDays
        this.startTime = startTime
        this.stopTime = stopTime
        this.runNow = runNow
        this.summary = summary
    }

    enum class ScheduleEvent { noEvent, startTimeIsScheduled, stopTimeIsScheduled }

    /** Takes each value other carries; true when any differed. */
    @JvmOverloads
    fun update(other: SnapshotData?, batch: UpdateBatch? = null, path: String? = null): Boolean =
        DataMerge.merge(this, other, batch, path)

    /** The aircons to restore: a copy of each aircon's current state with its zones. */
    fun initialiseAirconsCollection(current: Map<String, Aircon?>?) {
        val map = TreeMap<String, Aircon?>()
        current?.forEach { (key, aircon) -> if (aircon != null) map[key] = aircon.copy() }
        aircons = map
    }

    /** The plan's text: per aircon its power, mode, fan and temperature, then its open zones. */
    fun generateSummary(): String = buildSummary(true)

    /** The same for a zone10e system, whose units have no fan or temperature of their own. */
    fun generateSummaryForZone10e(isZone10Unit: Boolean?): String = buildSummary(isZone10Unit != true)

    private fun buildSummary(withUnitSettings: Boolean): String {
        val sb = StringBuilder()
        aircons?.values?.filterNotNull()?.forEach { aircon ->
            val info = aircon.info
            if (sb.isNotEmpty()) sb.append("\n")
            sb.append(info.name ?: "Aircon").append(": ")
            if (info.state != AirconPowerState.on) {
                sb.append("off")
                return@forEach
            }
            sb.append("on, mode: ").append(info.mode ?: "")
            if (withUnitSettings) {
                val fan = if (info.fan == FanSpeed.medium) "med" else info.fan?.name ?: ""
                sb.append(", fan speed: ").append(fan)
                aircon.targetTemperature?.let { sb.append(", ").append(it.toInt()).append("°C") }
            }
            val open = aircon.zones?.values?.filterNotNull()
                ?.filter { it.state == ZoneState.open }
                ?.map { (it.name ?: it.getZoneKey()) + if (it.number == info.myZone) "*" else "" }
            if (!open.isNullOrEmpty()) sb.append("\nopen zones:\n").append(open.joinToString(", "))
        }
        return sb.toString()
    }

    /** The plan as JSON without the board frames. */
    fun generateJSONStringWithExclusion(): String =
        GsonBuilder().setExclusionStrategies(object : com.google.gson.ExclusionStrategy {
            override fun shouldSkipField(f: com.google.gson.FieldAttributes) = f.name == "CANmsgs"
            override fun shouldSkipClass(clazz: Class<*>?) = false
        }).create().toJson(this)

    /** Whether the plan starts or stops at this minute of this day (Calendar.DAY_OF_WEEK). */
    fun snapshotIsScheduledAtGivenTime(dayOfWeek: Int, minuteOfDay: Int): ScheduleEvent {
        if (enabled != true || !isActiveOn(activeDays, dayOfWeek)) return ScheduleEvent.noEvent
        return when (minuteOfDay) {
            startTime -> ScheduleEvent.startTimeIsScheduled
            stopTime -> ScheduleEvent.stopTimeIsScheduled
            else -> ScheduleEvent.noEvent
        }
    }

    companion object {
        const val MAX_NO_SNAPSHOTS = 10

        @JvmStatic
        fun generateShapshotID(index: Int): String = "p$index"

        @JvmStatic
        fun getCurrentMinutesOfTheDay(calendar: Calendar): Int =
            calendar[Calendar.HOUR_OF_DAY] * 60 + calendar[Calendar.MINUTE]

        /** Bit 0 is Sunday (Calendar.SUNDAY = 1) up to bit 6 Saturday. */
        @JvmStatic
        fun isActiveOn(activeDays: Int?, dayOfWeek: Int): Boolean =
            activeDays != null && (activeDays shr (dayOfWeek - 1)) and 1 == 1
    }
}

/** Orders plan ids by their number, so "p2" comes before "p10". */
class SnapshotIdComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val na = a.drop(1).toIntOrNull()
        val nb = b.drop(1).toIntOrNull()
        return if (na != null && nb != null) na.compareTo(nb) else a.compareTo(b)
    }
}

package com.renrilin.advantage.energymonitoring

import androidx.lifecycle.ViewModel
import com.renrilin.advantage.airconworklogger.AirconWorkLogger
import com.renrilin.advantage.airconworklogger.model.AirconWorkLog
import com.renrilin.advantage.energymonitoring.model.EnergyDay
import com.renrilin.advantage.energymonitoring.model.EnergyHour
import com.renrilin.advantage.energymonitoring.model.EnergyMonth
import com.renrilin.advantage.energymonitoring.model.UsageDay
import com.renrilin.advantage.energymonitoring.model.UsageHour
import com.renrilin.advantage.energymonitoring.model.UsageMonth
import com.renrilin.advantage.eventlogger.EventLogger
import com.renrilin.advantage.eventlogger.model.AirconStateEvent
import com.renrilin.advantage.libraryairconlightjson.AirconMode
import com.renrilin.advantage.libraryairconlightjson.AirconPowerState
import io.reactivex.subjects.BehaviorSubject
import org.koin.java.KoinJavaComponent
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZonedDateTime

class EnergyMonitoringViewModel : ViewModel() {

    private lateinit var usageMonth: UsageMonth
    private lateinit var energyMonth: EnergyMonth

    private val eventLogger: EventLogger = KoinJavaComponent.get<EventLogger>(EventLogger::class.java)
    private val airconWorkLogger: AirconWorkLogger = KoinJavaComponent.get<AirconWorkLogger>(AirconWorkLogger::class.java)
    private val clock: Clock = KoinJavaComponent.get<Clock>(Clock::class.java)

    val usageMonthSubject: BehaviorSubject<UsageMonth> = BehaviorSubject.create()
    val energyMonthSubject: BehaviorSubject<EnergyMonth> = BehaviorSubject.create()

    var period: EnergyMonitoring.Period = EnergyMonitoring.Period.DAY

    var airconId: String = "ac1"

    //rolling 28 days, need usage per hour
    private fun createEnergyMonth(): EnergyMonth {
        // The map is keyed by epoch day, from today back 27 days. All 24 hours start at zero, so
        // hours with no work still show.
        val now = LocalDate.now(clock).toEpochDay()
        val monthOfDays = EnergyMonth(mutableMapOf<Long, EnergyDay>())
        for (i in now downTo now - 27) {
            val day = EnergyDay(mutableMapOf<Int, EnergyHour>())
            for (j in 0 until 24) {
                day.energyHours[j] = EnergyHour(0.0, 0.0)
            }
            monthOfDays.energyDays[i] = day
        }
        return monthOfDays
    }

    //rolling 56 days, need usage per hour
    private fun createUsageMonth(): UsageMonth {
        // The map is keyed by epoch day, from today back 55 days. Every hour starts with zeroed
        // counters for the increment functions to add to.
        val now = LocalDate.now(clock).toEpochDay()
        val monthOfDays = UsageMonth(mutableMapOf<Long, UsageDay>())
        for (i in now downTo now - 55) {
            val day = UsageDay(mutableMapOf<Int, UsageHour>())
            for (j in 0 until 24) {
                day.usageHours[j] = UsageHour(0, 0, 0, 0)
            }
            monthOfDays.usageDays[i] = day
        }
        return monthOfDays
    }



    // The hour's counters, or null for a minute outside the 56 days the month holds.
    private fun usageHourAt(time: LocalDateTime): UsageHour? =
        usageMonth.usageDays[time.toLocalDate().toEpochDay()]?.usageHours?.get(time.hour)

    //increment the heat counter
    private fun incrementHeat(time: LocalDateTime) {
        usageHourAt(time)?.let { it.heat++ }
    }

    //increment the cool counter
    private fun incrementCool(time: LocalDateTime) {
        usageHourAt(time)?.let { it.cool++ }
    }

    //increment the fan counter
    private fun incrementFan(time: LocalDateTime) {
        usageHourAt(time)?.let { it.fan++ }
    }

    //increment the dry counter
    private fun incrementDry(time: LocalDateTime) {
        usageHourAt(time)?.let { it.dry++ }
    }

    fun computeUsageMonth() {
        var eventsForAircon = (eventLogger.eventsSubject.value?.events as List<AirconStateEvent>).filter {
            it.aircon == airconId
        }
        val now = Instant.now(clock).epochSecond
        //create an empty usage model
        usageMonth = createUsageMonth()
        //iterate over the events to populate the counters
        for (i in eventsForAircon.indices) {
            val event = eventsForAircon[i]
            var duration: Long = 0
            if (i == eventsForAircon.size - 1) {
                duration = now - event.timeStampEpochSeconds
            } else {
                // Events are taken in list order, so each one lasts until the next event starts;
                // the newest one runs until now.
                duration = eventsForAircon[i + 1].timeStampEpochSeconds - event.timeStampEpochSeconds
            }

            //if event was longer than 1 minute then count up cycles
            if (duration > 60) {
                //now loop through every minute and increment the appropriate counter
                var time =
                    Instant.ofEpochSecond(event.timeStampEpochSeconds).atZone(clock.zone).toLocalDateTime()
                val endTime = Instant.ofEpochSecond(event.timeStampEpochSeconds + duration).atZone(
                    clock.zone
                ).toLocalDateTime()
                // Each whole minute counts toward the local hour it starts in. An event at
                // 10:58:30 lasting 3 minutes gives hour 10 two minutes and hour 11 one.
                while (time < endTime) {
                    // Minutes while powered off add nothing, but time still advances to the next
                    // minute.
                    if (event.power == AirconPowerState.on) {
                        when (event.mode) {
                            AirconMode.cool -> {
                                incrementCool(time)
                            }
                            AirconMode.heat -> {
                                incrementHeat(time)
                            }
                            AirconMode.vent -> {
                                incrementFan(time)
                            }
                            AirconMode.dry -> {
                                incrementDry(time)
                            }
                            else -> {}
                        }
                    }
                    time = time.plusMinutes(1)
                }
            }
        }
        //notify subscribers that the usage month is ready
        usageMonthSubject.onNext(usageMonth)

    }

    //compute the hourly energy figures for the selected aircon
    fun computeEnergyMonth() {
        var workForAircon = (airconWorkLogger.workMonthSubject.value?.airconWorkLogs as List<AirconWorkLog>).filter {
            it.airconID == airconId
        }
        //create an empty energy model
        energyMonth = createEnergyMonth()
        //group the data by day and hour, sum the values, and add into the model
        val now: ZonedDateTime = Instant.now(clock).atZone(clock.zone)
        val today = now.toLocalDate().toEpochDay()
        val hour = now.hour
        workForAircon.let {
            val grouped = workForAircon.groupBy {
                Pair(
                    Instant.ofEpochMilli(
                        it.timestampEpochMillis
                    ).atZone(clock.zone).toLocalDate().toEpochDay(),
                    Instant.ofEpochMilli(
                        it.timestampEpochMillis
                    ).atZone(clock.zone).hour
                )
            }.mapValues { entry ->
                entry.value.sumOf { it.work } // Sum the work of each group
            }
            //loop through the map and populate the model
            grouped.forEach { (key, value) ->
                //the current hour is still in progress and stays at zero
                var heat = 0.0
                var cool = 0.0
                // The in-progress hour only matches when the day and the hour both equal now.
                if (!(key.first == today && key.second == hour)) {
                    // An hour's summed work of 0.5 gives cool 3.0 and heat 94.8.
                    cool = value * 6
                    heat = cool * 31.6
                }
                //add the figures to the energy month
                var day = energyMonth.energyDays[key.first]
                // A day outside the 28-day window gets a fresh EnergyDay that is never added to
                // energyMonth, so its figures are dropped.
                if (day == null) {
                    day = EnergyDay(mutableMapOf<Int, EnergyHour>())
                }
                day.energyHours[key.second] = EnergyHour(cool, heat)
            }
            //notify subscribers that the energy month is ready
            energyMonthSubject.onNext(energyMonth)
        }
    }

}

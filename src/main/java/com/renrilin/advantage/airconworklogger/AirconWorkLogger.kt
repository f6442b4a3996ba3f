/*
 * Samples how hard each aircon is working every quarter hour and keeps a rolling 28-day history.
 * When the feature is enabled, construction loads the saved month, publishes it, then starts one
 * quarter-hour subscription per distinct aircon id in master data. Each tick scores the my-zone
 * temperatures from 0 to 1, appends the sample, prunes old entries, republishes the month and
 * saves it through AirconWorkStore.
 */
package com.renrilin.advantage.airconworklogger

import com.renrilin.advantage.MyApp
import com.renrilin.advantage.airconworklogger.model.AirconWorkLog
import com.renrilin.advantage.airconworklogger.model.AirconWorkMonth
import com.renrilin.advantage.data.AirconInfo
import com.renrilin.advantage.di.AppFeature
import com.renrilin.advantage.di.subscribeObservableIo
import com.renrilin.advantage.libraryairconlightjson.AirconMode
import com.renrilin.advantage.libraryairconlightjson.AirconPowerState
import com.renrilin.advantage.systemlistener.SystemListener
import com.renrilin.advantage.uart.AirconDataHolder
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import timber.log.Timber
import java.time.Clock
import java.time.Instant
import kotlin.math.abs

/**
 * A class that logs work for each aircon.
 */
class AirconWorkLogger(
    private val systemListener: SystemListener,
    private val clock: Clock,
    private val airconWorkStore: AirconWorkStore = AirconWorkStore(),
    appFeature: AppFeature
) {
    companion object {
        /**
         * 28 days in milliseconds, measured back from the newest sample.
         */
        private const val FOUR_WEEKS_MILLIS = 2419200000
    }

    /**
     * Replays the latest month to new subscribers; it emits once after load and again after every
     * recorded sample.
     */
    val workMonthSubject = BehaviorSubject.create<AirconWorkMonth>()
    private val disposables = CompositeDisposable()

    init {
        if (appFeature.isAirconWorkLogEnabled()) {
            // Loading happens before the subscription starts, so new samples are appended to the
            // saved history and are not overwritten by it.
            airconWorkStore.loadWorkMonth()
            workMonthSubject.onNext(airconWorkStore.workMonth)

            // Start logging once for every aircon id that appears in the master data
            disposables.add(systemListener.masterDataSubject
                    .filter { it.aircons.isNotEmpty() }
                    .map { it.aircons }
                    .distinctUntilChanged()
                    .flatMapIterable { it.keys }
                    .distinct()
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe({ airconId: String? ->
                        if (airconId != null) {
                            // The upstream distinct() gives each id a single quarter-hour
                            // subscription for the life of this object, even when the id reappears
                            // in later master data.
                            startLogging(airconId)
                        }
                    }, { e: Throwable -> Timber.e(e) }))
        } else {
            Timber.d("Aircon work logging not enabled.")
            disposables.clear()
        }
    }

    private fun removeOldLogs(timestamp: Long) {
        val logs = airconWorkStore.workMonth.airconWorkLogs
        // Ages are measured from the new sample's timestamp, not the clock, so only entries more
        // than 28 days older than it are removed.
        logs.removeIf { (timestamp - it.timestampEpochMillis) > FOUR_WEEKS_MILLIS }
    }

    private fun recordWork(airconId: String) {
        val aircon = synchronized(AirconDataHolder::class.java) {
            AirconDataHolder.getInstance(MyApp.appContext).aircons[airconId]
        }
        val airconInfo: AirconInfo = aircon?.info ?: return
        val myZone = airconInfo.myZone ?: return
        // No sample is recorded for a zero my-zone, nor for a missing aircon, info, zone or
        // temperature.
        if (myZone == 0) {
            return
        }
        // Pads single-digit zones to two digits: zone 3 gives "z03" and zone 12 gives "z12".
        val zoneKey = "z" + if (myZone < 10) "0" + myZone else myZone.toString() + ""
        val zone = aircon.zones?.get(zoneKey) ?: return
        val setTemp = zone.setTemp ?: return
        val measuredTemp = zone.measuredTemp ?: return

        val tempDiff: Float = abs(setTemp - measuredTemp)
        // Power off is checked first, so an off unit in vent mode scores 0. Otherwise, set 24 and
        // measured 23.6 gives 0.4, and a 1.5 degree gap caps at 1.0.
        val work = when {
            airconInfo.state == AirconPowerState.off -> 0.0 // AC is off, no work
            airconInfo.mode == AirconMode.vent -> 0.05 // VENT mode, fixed 5% work
            tempDiff > 1 -> 1.0 // Full work above one degree difference
            tempDiff in 0.0..1.0 -> tempDiff.toDouble() // Work proportional to temp difference
            else -> 0.0
        }
        val airconWorkLog = AirconWorkLog(airconId, work, Instant.now(clock).toEpochMilli())
        Timber.d("Zone: $zoneKey, Measured Temp: $measuredTemp, Target Temp: $setTemp")
        Timber.d("AC: ${airconWorkLog.airconID}, Work: ${airconWorkLog.work}, Time:${airconWorkLog.timestampEpochMillis}")
        airconWorkStore.workMonth.airconWorkLogs.add(airconWorkLog)
        removeOldLogs(airconWorkLog.timestampEpochMillis)
        workMonthSubject.onNext(airconWorkStore.workMonth)
        airconWorkStore.saveWorkMonth()
    }

    private fun startLogging(airconId: String) {
        disposables.add(systemListener.quarterHourToggle
                .subscribeObservableIo { _: Boolean -> recordWork(airconId) })
        Timber.d("Logging work for $airconId.")
    }
}

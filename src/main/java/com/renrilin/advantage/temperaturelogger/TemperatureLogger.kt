/*
 * Records suburb temperature readings per day into a rolling window and publishes each change. At
 * construction, when both feature flags are on, it loads the stored month, emits it on
 * monthSubject, then subscribes to the system listener. Each distinct valid reading is appended
 * under today's epoch day, days older than 28 are dropped, and the month is emitted and saved.
 */
package com.renrilin.advantage.temperaturelogger

import com.renrilin.advantage.di.AppFeature
import com.renrilin.advantage.di.subscribeObservableIo
import com.renrilin.advantage.systemlistener.SystemListener
import com.renrilin.advantage.temperaturelogger.model.TempDay
import com.renrilin.advantage.temperaturelogger.model.TempMonth
import io.reactivex.subjects.BehaviorSubject
import java.time.Clock
import java.time.LocalDate
import timber.log.Timber

/**
 * Store suburb temperature data per day.
 */
class TemperatureLogger constructor(
    private val systemListener: SystemListener,
    private val tempStore: TempStore = TempStore(),
    private val clock: Clock,
    appFeature: AppFeature
) {

    var monthSubject: BehaviorSubject<TempMonth> = BehaviorSubject.create()

    init {
        if (appFeature.isSuburbTempSupported() && appFeature.isTemperatureLoggingEnabled()) {
            tempStore.load()
            monthSubject.onNext(tempStore.month)
            observeSystemTemperature()
        } else {
            Timber.d("Temperature logging not enabled.")
        }
    }

    private fun removeExpired(today: Long) {
        // Keys are epoch days: with today at 20000, day 19971 (29 back) is removed and day 19972
        // (28 back) is kept.
        tempStore.month.tempDays.entries.removeIf { (day, _) ->
            today - day > 28 // keep 28 days log
        }
    }

    private fun storeTemperature(temp: Double?) {
        val today = LocalDate.now(clock).toEpochDay() // date of observation

        temp?.let {
            // The first reading of a day creates that day's list, and later readings append to it.
            if (tempStore.month.tempDays[today] == null)
                tempStore.month.tempDays[today] =
                    TempDay(ArrayList<Double?>().apply {
                        add(it)
                    })
            else
                tempStore.month.tempDays[today]?.apply {
                    temps?.add(it)
                }
            Timber.d("Temp: $it, Day: $today")
        }
        // Pruning, emission and saving still run when temp is null.
        removeExpired(today)
        monthSubject.onNext(tempStore.month)
        tempStore.save()
    }

    private fun observeSystemTemperature() {
        systemListener.masterDataSubject
            .filter { mv -> mv.system.isValidSuburbTemp == true }
            .distinctUntilChanged { mv -> mv.system.suburbTemp }
            .subscribeObservableIo { mv -> storeTemperature(mv.system.suburbTemp?.toDouble()) }
    }

}

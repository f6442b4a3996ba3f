/*
 * Keeps a rolling history of each aircon's power and mode changes, fed by the system master data
 * stream. On construction, if the feature is enabled, the stored history is loaded and published,
 * and each new aircon key seen in the master data starts its own subscription. Each subscription
 * turns updates into state events. Only events that differ from the last recorded one for that
 * aircon are appended, then the history is pruned by age, published and saved.
 */
package com.renrilin.advantage.eventlogger

import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.di.AppFeature
import com.renrilin.advantage.di.subscribeObservableIo
import com.renrilin.advantage.eventlogger.model.AirconStateEvent
import com.renrilin.advantage.eventlogger.model.EventMonth
import com.renrilin.advantage.libraryairconlightjson.AirconMode
import com.renrilin.advantage.systemlistener.SystemListener
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import timber.log.Timber
import java.time.Clock
import java.time.Instant

class EventLogger (private val systemListener: SystemListener,
                   private val eventStore : EventStore = EventStore(),
                   private val clock : Clock,
                        appFeature: AppFeature
) {
    /**
     * As a BehaviorSubject, this replays the latest history to late subscribers. Each emission is
     * the store's own mutable EventMonth instance, re-sent after every change.
     */
    val eventsSubject: BehaviorSubject<EventMonth> = BehaviorSubject.create()

    private val disposables = CompositeDisposable()

    init {

        // When this is disabled nothing is loaded and the subject never emits, so subscribers
        // receive no value at all.
        if (appFeature.isEventLoggerEnabled()) {
            eventStore.load()
            // push the loaded events into the subject
            eventsSubject.onNext(eventStore.events)

            // The distinct() over the whole stream means startLogging runs once per aircon key for
            // the life of this object, and a key that later disappears keeps its subscription.
            disposables.add(
                systemListener.masterDataSubject
                    .filter { mds -> mds.aircons.isNotEmpty() }
                    .map { mds -> mds.aircons }
                    .distinctUntilChanged()
                    .flatMapIterable { m -> m.keys }
                    .distinct()
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(
                        { s -> if (s != null) startLogging(s) },
                        { e -> Timber.e(e) }
                    )
            )
        } else {
            Timber.d("Aircon event logging not enabled.")
            disposables.clear()
        }
    }

    private fun startLogging(aircon : String){

        // Updates lacking mode or state are dropped, and consecutive equal events, by
        // AirconStateEvent equality, are suppressed before recording.
        disposables.add(subscribeObservableIo(systemListener.masterDataSubject
            .filter { mds -> mds.aircons[aircon]?.info?.mode != null
                    && mds.aircons[aircon]?.info?.state != null }
            .map { mds -> createStateEvent(aircon, mds.aircons[aircon]) }
            .distinctUntilChanged()
        ) { event ->
            recordStateChange(event)
        }
        )
        Timber.d("Logging events for $aircon.")
    }

    private fun createStateEvent(airconKey : String, aircon: Aircon?) : AirconStateEvent {
        val state = aircon?.info?.state ?: Aircon.DEFAULT_STATE
        // Auto modes are logged as the mode they are currently running. For example, mode myauto
        // with myAutoModeCurrentSetMode cool records cool, and a null result falls back to
        // DEFAULT_MODE.
        val mode = when (aircon?.info?.mode){
            AirconMode.auto,
            AirconMode.myauto ->
                aircon?.info?.myAutoModeCurrentSetMode
            else ->
                aircon?.info?.mode
        } ?: Aircon.DEFAULT_MODE

        return AirconStateEvent(airconKey, state, mode)
    }

    private fun recordStateChange(event : AirconStateEvent) {
        val instant = Instant.now(clock)
        val currrentTimeStamp = instant.epochSecond

        // This compares against the stored history rather than the previous emission. A state
        // matching the last saved event for this aircon, even one loaded from a previous run, is
        // not logged again.
        val foundEvent = eventStore.events.events.lastOrNull { it.aircon == event.aircon}
        if (foundEvent == null
            || foundEvent.power != event.power
            || foundEvent.mode != event.mode){
            event.timeStampEpochSeconds = currrentTimeStamp
            eventStore.events.events.add(event)
            Timber.d("AC: ${event.aircon}, Power: ${event.power}, Mode: ${event.mode}, Time:${event.timeStampEpochSeconds}")
            // Pruning happens only when an event is appended, and it runs before publishing and
            // saving so both see the trimmed list.
            removeOldEvents(currrentTimeStamp)

            eventsSubject.onNext(eventStore.events)
            eventStore.save()
        }
    }

    private fun removeOldEvents(nowEpochSeconds: Long) {
        // With now at 10,000,000, an event at 5,000,000 is 5,000,000 seconds old, which is over
        // the 4,838,400-second limit (56 days), so it is removed. The event just added is 0
        // seconds old and stays.
        eventStore.events.events.removeIf { nowEpochSeconds - it.timeStampEpochSeconds > MAX_EVENT_AGE_SECONDS }
    }

    companion object {
        private const val MAX_EVENT_AGE_SECONDS  = 86400L * 56  // 86400 = 1 day
    }

}

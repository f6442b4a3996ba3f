/*
 * Turns each master data update into a map from (aircon uid, zone key) to the state's name, and
 * skips any update whose map equals the one before. For each zone whose state differs from its
 * last logged state, it appends an event stamped with the clock's current second. The log is
 * loaded from preferences when the logger is built and published through zoneEventsSubject. After
 * every change it is pruned by age and written back as JSON.
 */
package com.renrilin.advantage.zonelogger

import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.di.subscribeObservableIo
import com.renrilin.advantage.systemlistener.SystemListener
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import io.reactivex.subjects.BehaviorSubject
import org.koin.java.KoinJavaComponent.get
import java.time.Clock

/**
 * Logs each zone's opening and closing (the zone log the advanced setup screen links to), from
 * every master data update the system listener passes on. The log keeps 28 days and is saved
 * under SharedPreferencesStore.ZONE_LOG_DATA_KEY, like the other loggers' logs.
 */
class ZoneLogger(
    systemListener: SystemListener,
    private val clock: Clock = Clock.systemDefaultZone(),
) {
    /** One zone's state from a moment on: aircon uid, zone key, "open"/"close". */
    data class ZoneEvent(val aircon: String, val zone: String, val state: String, val timeStampEpochSeconds: Long)

    /**
     * Always holds the whole current log, so a new subscriber at once gets the latest list rather
     * than waiting for the next change.
     */
    val zoneEventsSubject: BehaviorSubject<List<ZoneEvent>> = BehaviorSubject.create()
    private val gson = Gson()
    /**
     * Declared after gson, so load() sees gson already set; property initialisers run top to
     * bottom.
     */
    private val events: MutableList<ZoneEvent> = load()

    init {
        zoneEventsSubject.onNext(events.toList())
        /**
         * distinctUntilChanged compares whole maps, so updates that leave every zone's state
         * unchanged never reach record.
         */
        subscribeObservableIo(systemListener.masterDataSubject.map { zoneStates(it) }.distinctUntilChanged()) {
            record(it)
        }
    }

    private fun zoneStates(masterData: MasterData): Map<Pair<String, String>, String> {
        val states = HashMap<Pair<String, String>, String>()
        for ((airconId, aircon) in masterData.aircons) {
            // A null aircon is skipped, and a zone with no state is left out, so such a zone never
            // produces an event.
            for ((zoneKey, zone) in aircon?.zones ?: continue) {
                zone?.state?.let { states[airconId to zoneKey] = it.name }
            }
        }
        return states
    }

    @Synchronized
    private fun record(states: Map<Pair<String, String>, String>) {
        val now = clock.instant().epochSecond
        // Later events overwrite earlier ones here, so this holds each zone's latest logged state;
        // e.g. after (a,z1,open) then (a,z1,close), an incoming close for z1 adds nothing.
        val last = HashMap<Pair<String, String>, String>()
        events.forEach { last[it.aircon to it.zone] = it.state }
        val changes = states.filter { (zone, state) -> last[zone] != state }
        if (changes.isEmpty()) return
        changes.forEach { (zone, state) -> events.add(ZoneEvent(zone.first, zone.second, state, now)) }
        // Pruning runs only when something changed; an event goes once it is more than
        // KEEP_SECONDS old, e.g. one stamped now − 2,419,201.
        events.removeAll { now - it.timeStampEpochSeconds > KEEP_SECONDS }
        get<SharedPreferencesStore>(SharedPreferencesStore::class.java)
            .writeString(key = SharedPreferencesStore.ZONE_LOG_DATA_KEY, value = gson.toJson(events))
        zoneEventsSubject.onNext(events.toList())
    }

    private fun load(): MutableList<ZoneEvent> {
        val json = get<SharedPreferencesStore>(SharedPreferencesStore::class.java)
            .readString(key = SharedPreferencesStore.ZONE_LOG_DATA_KEY)
        // Nothing saved yet gives an empty log.
        if (json.isNullOrEmpty()) return ArrayList()
        return try {
            gson.fromJson(json, object : TypeToken<ArrayList<ZoneEvent>>() {}.type)
        } catch (e: JsonParseException) {
            ArrayList()
        }
    }

    private companion object {
        /**
         * 28 × 24 × 3600 = 2,419,200 seconds.
         */
        const val KEEP_SECONDS = 28L * 24 * 3600
    }
}

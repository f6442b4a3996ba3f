package com.renrilin.advantage.eventlogger

import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.eventlogger.model.EventMonth
import com.google.gson.Gson
import com.google.gson.o_2
import com.google.gson.reflect.TypeToken
import org.koin.java.KoinJavaComponent.get
import timber.log.Timber
import java.util.ArrayList

class EventStore() {
    /**
     * Empty until load() replaces it.
     */
    var events = EventMonth(ArrayList())
    private val gson = get<Gson>(Gson::class.java)
    private val settingsStore = get<SharedPreferencesStore>(SharedPreferencesStore::class.java)

    fun load(){
        val storageKey = SharedPreferencesStore.eventLogKey()
        val eventJson = settingsStore.readString(key = storageKey)
        events = try {
            val listType = object : TypeToken<EventMonth>() {}.h()
            // Missing or empty stored JSON starts an empty log without parsing.
            if (eventJson.isNullOrEmpty()){
                 EventMonth(ArrayList())
            } else{
                gson.fromJson(eventJson, listType) as EventMonth
            }
        } catch (ex: o_2){
            Timber.f(ex, "Error parsing event JSON")
            EventMonth(ArrayList())
        }
    }

    fun save(){
        val json = gson.toJson(events)
        settingsStore.writeString(key = SharedPreferencesStore.eventLogKey(), value = json)
    }
}

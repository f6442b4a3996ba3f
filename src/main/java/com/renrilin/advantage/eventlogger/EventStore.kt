/*
 * Persists the aircon event history as one Gson JSON string under a single shared preferences key.
 * Gson and the preferences store are fetched from Koin when the object is constructed, so Koin
 * must already be started. load replaces the in-memory events, and save overwrites the stored
 * string with all of them.
 */
package com.renrilin.advantage.eventlogger

import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.eventlogger.model.EventMonth
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import org.koin.java.KoinJavaComponent.get
import timber.log.Timber
import java.util.ArrayList

class EventStore() {
    var events = EventMonth(ArrayList())
    private val gson = get<Gson>(Gson::class.java)
    private val settingsStore = get<SharedPreferencesStore>(SharedPreferencesStore::class.java)

    fun load(){
        val storageKey = SharedPreferencesStore.EVENT_DATA_KEY
        val eventJson = settingsStore.readString(key = storageKey)
        // A missing or empty string, or JSON that Gson rejects with a JsonParseException, yields
        // an empty history. Other exception types are not caught here.
        events = try {
            val listType = object : TypeToken<EventMonth>() {}.type
            if (eventJson.isNullOrEmpty()){
                 EventMonth(ArrayList())
            } else{
                gson.fromJson(eventJson, listType) as EventMonth
            }
        } catch (ex: JsonParseException){
            Timber.e(ex, "Error parsing event JSON")
            EventMonth(ArrayList())
        }
    }

    /**
     * The whole history is written each time, replacing whatever was stored under the key.
     */
    fun save(){
        val json = gson.toJson(events)
        settingsStore.writeString(key = SharedPreferencesStore.EVENT_DATA_KEY, value = json)
    }
}

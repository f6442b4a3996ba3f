/*
 * Keeps a list of analytics event strings as JSON in shared preferences, using the Gson and
 * preferences store instances obtained from Koin. Call load before save: events starts empty, and
 * save overwrites the stored value.
 */
package com.renrilin.advantage.systemlistener

import com.renrilin.advantage.SharedPreferencesStore
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import org.koin.java.KoinJavaComponent
import timber.log.Timber

class AnalyticsStore {
    private val gson: Gson = KoinJavaComponent.get<Gson>(Gson::class.java)
    private val prefs: SharedPreferencesStore = KoinJavaComponent.get<SharedPreferencesStore>(SharedPreferencesStore::class.java)
    var events = listOf<String>()
    fun load() {
        val eventsString = prefs.getString(null, SharedPreferencesStore.ANALYTICS_DATA_KEY)
        events = try {
            // Missing or empty stored text gives an empty list; malformed JSON is logged and also
            // gives an empty list.
            if (eventsString.isNullOrEmpty()) listOf() else gson.fromJson<List<String>>(
                eventsString,
                StringListTypeToken().type
            )!!
        } catch (e: JsonParseException) {
            Timber.e(e, "Error parsing event JSON")
            listOf()
        }
    }

    /**
     * Keeps only the newest 1000 entries, so 1003 events drop the first 3.
     */
    fun trim() {
        val amountToDrop = events.size - 1000
        if (amountToDrop > 0) {
            events = events.drop(amountToDrop).toList()
        }
    }

    fun save(){
        prefs.saveData(value = gson.toJson(events), key = SharedPreferencesStore.ANALYTICS_DATA_KEY)
    }

    private class StringListTypeToken : TypeToken<List<String?>?>()
}

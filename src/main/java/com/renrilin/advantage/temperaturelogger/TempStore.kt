/*
 * Persists one TempMonth as JSON under a single SharedPreferences key, with Gson and the store
 * resolved from Koin. Callers mutate the public month, then call save; load replaces month with
 * the stored copy.
 */
package com.renrilin.advantage.temperaturelogger

import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.temperaturelogger.model.TempMonth
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.koin.java.KoinJavaComponent
import timber.log.Timber

class TempStore {

    var month: TempMonth = TempMonth(mutableMapOf())

    private val gson: Gson = KoinJavaComponent.get<Gson>(Gson::class.java)

    private val eventStore: SharedPreferencesStore =
        KoinJavaComponent.get<SharedPreferencesStore>(SharedPreferencesStore::class.java)

    fun load() {
        val s = eventStore.getString(key = SharedPreferencesStore.TEMP_DATA_KEY)
        // An empty month is used when nothing is stored or the JSON fails to parse, so a parse
        // error leaves month empty instead of propagating.
        month = try {
            if (s.isNullOrEmpty()) TempMonth(mutableMapOf())
            else gson.fromJson<TempMonth>(s, object : TypeToken<TempMonth>() {}.type)
        } catch (e: com.google.gson.JsonParseException) {
            Timber.e(e, "Error parsing event JSON")
            TempMonth(mutableMapOf())
        }
    }

    fun save() {
        val s = gson.toJson(month)
        Timber.d(s)
        eventStore.putString(key = SharedPreferencesStore.TEMP_DATA_KEY, value = s)
    }


}

/*
 * Persists the aircon work month as one JSON string in shared preferences and keeps the in-memory
 * copy in workMonth between calls. Load replaces that copy from storage, and save writes the
 * current copy back.
 */
package com.renrilin.advantage.airconworklogger

import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.airconworklogger.model.AirconWorkMonth
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import org.koin.java.KoinJavaComponent
import timber.log.Timber

class AirconWorkStore {
    var workMonth = AirconWorkMonth(ArrayList())

    /**
     * Both dependencies are fetched from Koin when the store is constructed, so Koin must already
     * be started.
     */
    private val gson: Gson = KoinJavaComponent.get<Gson>(Gson::class.java)
    private val settingsStore: SharedPreferencesStore = KoinJavaComponent.get<SharedPreferencesStore>(SharedPreferencesStore::class.java)

    fun loadWorkMonth() {
        val value = settingsStore.getString(key = SharedPreferencesStore.AIRCON_WORK_DATA_KEY)
        workMonth = try {
            if (value.isNullOrEmpty()) {
                AirconWorkMonth(ArrayList())
            } else {
                gson.fromJson<AirconWorkMonth>(value, object : TypeToken<AirconWorkMonth>() {}.type)!!
            }
        } catch (e: JsonParseException) {
            Timber.e(e, "Error parsing event JSON")
            AirconWorkMonth(ArrayList())
        }
    }

    fun saveWorkMonth() {
        val json = gson.toJson(workMonth)
        settingsStore.putString(key = SharedPreferencesStore.AIRCON_WORK_DATA_KEY, value = json)
    }
}

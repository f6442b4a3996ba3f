package com.renrilin.advantage

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import io.reactivex.subjects.BehaviorSubject

/**
 * The Google Home switch as a stream: the stored setting (SharedPreferencesStore.isGoogleHomeEnabled)
 * at once, then each change written under GOOGLE_HOME_ENABLED_KEY.
 */
class GoogleHomeRegistry(context: Context, private val sharedPreferencesStore: SharedPreferencesStore) {
    private val enabledSubject = BehaviorSubject.createDefault(sharedPreferencesStore.isGoogleHomeEnabled)

    // Kept in a field: SharedPreferences holds its listeners weakly.
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == SharedPreferencesStore.GOOGLE_HOME_ENABLED_KEY) {
            enabledSubject.onNext(sharedPreferencesStore.isGoogleHomeEnabled)
        }
    }

    init {
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(listener)
    }

    fun getGoogleHomeEnabledSubject(): BehaviorSubject<Boolean> = enabledSubject
}

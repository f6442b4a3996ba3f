/*
 * Koin definition that returns the SharedPreferencesStore from getInstance for the Android context
 * Koin was started with.
 */
package com.renrilin.advantage.di

import com.renrilin.advantage.SharedPreferencesStore
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object SharedPreferencesStoreDefinition :
        (Scope, ParametersHolder) -> SharedPreferencesStore {
    /**
     * The Android context must already be registered with Koin.
     */
    override fun invoke(single: Scope, parameters: ParametersHolder): SharedPreferencesStore {
        // If getInstance returns null, the !! throws, so resolution fails rather than injecting
        // null.
        return SharedPreferencesStore.getInstance(single.androidContext())!!
    }
    }

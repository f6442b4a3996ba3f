package com.renrilin.advantage.di

import com.renrilin.advantage.SharedPreferencesStore
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ApplicationSettingsDefinition :
        (Scope, DefinitionParameters) -> SharedPreferencesStore? {
    /**
     * Nullable to match getInstance, and the Android context must already be registered with Koin.
     */
    override fun invoke(single: Scope, parameters: DefinitionParameters): SharedPreferencesStore? {
        return SharedPreferencesStore.getInstance(single.androidContext())
    }
    }

/*
 * Koin definition that builds a GoogleHomeRegistry from Koin's Android context and the scope's
 * SharedPreferencesStore; androidContext() requires Koin to have been started with an Android
 * context.
 */
package com.renrilin.advantage.di

import com.renrilin.advantage.GoogleHomeRegistry
import com.renrilin.advantage.SharedPreferencesStore
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object GoogleHomeRegistryDefinition :
    (Scope, ParametersHolder) -> GoogleHomeRegistry {
    override fun invoke(single: Scope, parameters: ParametersHolder): GoogleHomeRegistry {
        return GoogleHomeRegistry(single.androidContext(), single.get<SharedPreferencesStore>())
    }
}

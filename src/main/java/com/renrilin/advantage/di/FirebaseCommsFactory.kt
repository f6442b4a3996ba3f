/*
 * Builds the ApiClient from the Android context registered with Koin and seven more scope lookups,
 * each typed by the matching constructor parameter.
 */
package com.renrilin.advantage.di

import com.renrilin.advantage.ApiClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object FirebaseCommsFactory : Function2<Scope, ParametersHolder, ApiClient> {
    override fun invoke(p1: Scope, p2: ParametersHolder): ApiClient {
        return ApiClient(p1.androidContext(), p1.get(), p1.get(), p1.get(), p1.get(), p1.get(), p1.get(), p1.get())

    }
}

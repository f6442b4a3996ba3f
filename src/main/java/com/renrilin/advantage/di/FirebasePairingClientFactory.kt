/*
 * Provides a FirebasePairingClient whose single constructor argument is resolved from the Koin
 * scope by its declared type, so that type must be registered.
 */
package com.renrilin.advantage.di

import com.renrilin.advantage.firebase.FirebasePairingClient
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object FirebasePairingClientFactory : Function2<Scope, ParametersHolder, FirebasePairingClient> {
    override fun invoke(p1: Scope, p2: ParametersHolder): FirebasePairingClient {
        return FirebasePairingClient(
            p1.get(),
        )
    }
}

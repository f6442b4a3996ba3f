/*
 * Provides a SubscriptionRepository whose single constructor argument Koin resolves from the
 * scope, using the constructor's parameter type for the lookup.
 */
package com.renrilin.advantage.di

import com.renrilin.advantage.SubscriptionRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SubscriptionRepositoryFactory : Function2<Scope, ParametersHolder, SubscriptionRepository> {
    override fun invoke(p1: Scope, p2: ParametersHolder): SubscriptionRepository {
        return SubscriptionRepository(
            p1.get()
        )
    }
}

/*
 * Builds a DataRepository from six positional arguments fetched from the Koin scope.
 */
package com.renrilin.advantage.di

import data.DataRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DataRepositoryFactory : Function2<Scope, ParametersHolder, DataRepository> {
    override fun invoke(p1: Scope, p2: ParametersHolder): DataRepository {
        // Each get() takes its type from the constructor parameter at that position, so reordering
        // the constructor changes what is looked up.
        return DataRepository(
            p1.get(),
            p1.get(),
            p1.get(),
            p1.get(),
            p1.get(),
            p1.get()
        )
    }
}

/*
 * Creates a fresh DataCache on every invoke, using neither the scope nor the parameters Koin
 * passes.
 */
package com.renrilin.advantage.di

import com.renrilin.advantage.data.DataCache
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DataCacheFactory : Function2<Scope, ParametersHolder, DataCache> {
    override fun invoke(p1: Scope, p2: ParametersHolder): DataCache = DataCache()
}

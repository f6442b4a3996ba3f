/*
 * Koin factory that builds an AppFeature from the scope's AppState; the passed parameters are
 * ignored.
 */
package com.renrilin.advantage.di

import com.renrilin.advantage.AppState
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object AppFeatureFactory : Function2<Scope, ParametersHolder, AppFeature> {
    override fun invoke(p1: Scope, p2: ParametersHolder): AppFeature =
        AppFeature(p1.get<AppState>())
}

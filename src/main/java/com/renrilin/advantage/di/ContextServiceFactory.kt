/*
 * Builds a ContextService for Koin around the application's registered Android Context.
 */
package com.renrilin.advantage.di

import contextservice.ContextService
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ContextServiceFactory : Function2<Scope, ParametersHolder, ContextService> {
    /**
     * androidContext throws when Koin was started without one.
     */
    override fun invoke(p1: Scope, p2: ParametersHolder): ContextService =
        ContextService(p1.androidContext())
}

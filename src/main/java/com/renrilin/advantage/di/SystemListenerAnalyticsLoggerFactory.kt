/*
 * Builds the systemlistener-package AnalyticsLogger, a separate type from the firebase one of the
 * same simple name, from three dependencies resolved by type from the Koin scope.
 */
package com.renrilin.advantage.di

import com.renrilin.advantage.systemlistener.AnalyticsLogger
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SystemListenerAnalyticsLoggerFactory : Function2<Scope, ParametersHolder, AnalyticsLogger> {
    override fun invoke(p1: Scope, p2: ParametersHolder): AnalyticsLogger {
        return AnalyticsLogger(
            p1.get(),
            p1.get(),
            p1.get()
        )
    }
}

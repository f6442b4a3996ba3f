/*
 * Creates a LogHistory with its no-argument constructor; nothing is taken from the Koin scope.
 */
package com.renrilin.advantage.di

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object LogHistoryFactory : Function2<Scope, ParametersHolder, LogHistory> {
    override fun invoke(scope: Scope, params: ParametersHolder): LogHistory {
        return LogHistory()
    }
}

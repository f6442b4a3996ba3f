/*
 * Builds a RemoteAccessStatusMonitor from two dependencies looked up in the Koin scope; their
 * types come from the monitor's constructor, so both must be registered.
 */
package com.renrilin.advantage.di

import com.renrilin.advantage.connectivity.RemoteAccessStatusMonitor
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object RemoteAccessStatusMonitorFactory : Function2<Scope, ParametersHolder, RemoteAccessStatusMonitor> {
    override fun invoke(p1: Scope, p2: ParametersHolder): RemoteAccessStatusMonitor {
        return RemoteAccessStatusMonitor(
            p1.get(),
            p1.get()
        )
    }
}

/*
 * Supplies a Clock for Koin that uses the system default zone as it stands when invoke runs.
 */
package com.renrilin.advantage.di

import java.time.Clock
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ClockFactory : Function2<Scope, ParametersHolder, Clock> {
    override fun invoke(p1: Scope, p2: ParametersHolder): Clock {
        return Clock.systemDefaultZone()
    }
}

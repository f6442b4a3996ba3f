/*
 * Builds an AirconWorkLogger for Koin. Its system listener, clock and app feature each come from
 * the resolving scope, looked up by the type of the parameter they fill.
 */
package com.renrilin.advantage.di

import com.renrilin.advantage.airconworklogger.AirconWorkLogger
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object AirconWorkLoggerFactory : Function2<Scope, ParametersHolder, AirconWorkLogger> {
    override fun invoke(p1: Scope, p2: ParametersHolder): AirconWorkLogger {
        return AirconWorkLogger(
            systemListener = p1.get(),
            clock = p1.get(),
            appFeature = p1.get()
        )
    }
}

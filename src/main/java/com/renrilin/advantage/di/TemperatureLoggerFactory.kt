/*
 * Builds a TemperatureLogger from a system listener, clock and app feature fetched from the Koin
 * scope. Named arguments tie each lookup to the parameter whose type it resolves.
 */
package com.renrilin.advantage.di

import com.renrilin.advantage.temperaturelogger.TemperatureLogger
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object TemperatureLoggerFactory : Function2<Scope, ParametersHolder, TemperatureLogger> {
    override fun invoke(p1: Scope, p2: ParametersHolder): TemperatureLogger {
        return TemperatureLogger(
            systemListener = p1.get(),
            clock = p1.get(),
            appFeature = p1.get()
        )
    }
}

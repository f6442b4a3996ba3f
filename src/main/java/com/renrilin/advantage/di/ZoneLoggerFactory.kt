/*
 * Builds a ZoneLogger from the system listener alone, fetched from the Koin scope by the type of
 * its systemListener parameter.
 */
package com.renrilin.advantage.di

import com.renrilin.advantage.zonelogger.ZoneLogger
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ZoneLoggerFactory : Function2<Scope, ParametersHolder, ZoneLogger> {
    override fun invoke(p1: Scope, p2: ParametersHolder): ZoneLogger {
        return ZoneLogger(
            systemListener = p1.get()
        )
    }
}

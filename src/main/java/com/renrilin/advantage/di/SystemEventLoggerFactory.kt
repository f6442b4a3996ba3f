/*
 * Builds an EventLogger for Koin from the scope's SystemListener, Clock and AppFeature.
 */
package com.renrilin.advantage.di

import com.renrilin.advantage.eventlogger.EventLogger
import com.renrilin.advantage.systemlistener.SystemListener
import java.time.Clock
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SystemEventLoggerFactory : Function2<Scope, ParametersHolder, EventLogger> {
    /**
     * The Clock is taken from the scope, so whichever Clock Koin binds is the one passed in.
     */
    override fun invoke(p1: Scope, p2: ParametersHolder): EventLogger {
        // the second constructor parameter keeps its default value
        return EventLogger(
            systemListener = p1.get<SystemListener>(),
            clock = p1.get<Clock>(),
            appFeature = p1.get<AppFeature>(),
        )
    }
}

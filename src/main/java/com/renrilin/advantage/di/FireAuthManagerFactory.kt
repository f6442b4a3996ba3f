/*
 * Koin factory that builds a FireAuthManager by resolving its five dependencies by type from the
 * calling scope. The ParametersHolder is never read, so callers cannot pass anything in.
 */
package com.renrilin.advantage.di

import com.renrilin.advantage.HardwareDetector
import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.firebase.FireAuth
import com.renrilin.advantage.firebase.FireAuthManager
import com.renrilin.advantage.services.AppLifeCycle
import com.renrilin.advantage.systemlistener.SystemListener
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object FireAuthManagerFactory : Function2<Scope, ParametersHolder, FireAuthManager> {
    /**
     * FireAuth is resolved here, so a failure while resolving FireAuth or its
     * dependencies also stops this factory.
     */
    override fun invoke(p1: Scope, p2: ParametersHolder): FireAuthManager {
        // Named arguments tie each resolved value to its parameter, so this order need not match
        // the constructor's. Any one missing definition throws before a FireAuthManager exists.
        return FireAuthManager(
            appLifeCycle = p1.get<AppLifeCycle>(),
            fireAuth = p1.get<FireAuth>(),
            systemListener = p1.get<SystemListener>(),
            sharedPreferencesStore = p1.get<SharedPreferencesStore>(),
            hardwareDetector = p1.get<HardwareDetector>(),
        )
    }
}

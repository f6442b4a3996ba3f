/*
 * Builds a FireAuth for Koin from six definitions in the calling scope, covering stored
 * preferences, connectivity, app lifecycle, local logs, hardware detection and stored systems.
 */
package com.renrilin.advantage.di

import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.HardwareDetector
import com.renrilin.advantage.connectivity.InternetMonitor
import com.renrilin.advantage.firebase.FireAuth
import com.renrilin.advantage.services.AppLifeCycle
import com.renrilin.advantage.StoredSystems
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object FireAuthFactory : Function2<Scope, ParametersHolder, FireAuth> {
    /**
     * Arguments are resolved in written order, so the first type lacking a definition throws and
     * no FireAuth is built.
     */
    override fun invoke(p1: Scope, p2: ParametersHolder): FireAuth {
        // the fourth constructor parameter keeps its default value
        return FireAuth(
            sharedPreferencesStore = p1.get<SharedPreferencesStore>(),
            internetConnectivityMonitor = p1.get<InternetMonitor>(),
            appLifeCycle = p1.get<AppLifeCycle>(),
            localLogs = p1.get<LogHistory>(),
            hardwareDetector = p1.get<HardwareDetector>(),
            storedSystems = p1.get<StoredSystems>(),
        )
    }
}

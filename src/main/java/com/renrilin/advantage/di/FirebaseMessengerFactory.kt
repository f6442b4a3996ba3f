package com.renrilin.advantage.di

import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.AppState
import com.renrilin.advantage.connectivity.InternetMonitor
import com.renrilin.advantage.firebase.FireAuth
import com.renrilin.advantage.services.AppLifeCycle
import com.renrilin.advantage.StoredSystems
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object FirebaseMessengerFactory : Function2<Scope, ParametersHolder, FireAuth> {
    /**
     * Named arguments let the omitted parameter fall back to its default. LogHistory has no
     * import, so it is the type from this package.
     */
    override fun invoke(p1: Scope, p2: ParametersHolder): FireAuth {
        // the fourth constructor parameter keeps its default value
        return FireAuth(
            sp = p1.get<SharedPreferencesStore>(),
            internetMonitor = p1.get<InternetMonitor>(),
            lifeCycleService = p1.get<AppLifeCycle>(),
            logDatabase = p1.get<LogHistory>(),
            appState = p1.get<AppState>(),
            storedSystems = p1.get<StoredSystems>(),
        )
    }
}

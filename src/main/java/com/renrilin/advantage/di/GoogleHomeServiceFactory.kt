package com.renrilin.advantage.di

import com.renrilin.advantage.GoogleHomeRegistry
import com.renrilin.advantage.firebase.FireAuthManager
import com.renrilin.advantage.googlehome.GoogleHomeComms
import com.renrilin.advantage.googlehome.GoogleHomeService
import com.renrilin.advantage.systemlistener.SystemListener
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object GoogleHomeServiceFactory :
    Function2<Scope, ParametersHolder, GoogleHomeService> {
    /**
     * All five dependencies are resolved into locals in this order before construction. Any
     * missing definition throws at its get call, and no controller (GoogleHomeService) is created.
     */
    override fun invoke(p1: Scope, p2: ParametersHolder): GoogleHomeService {
        val feature = p1.get<AppFeature>()
        val service = p1.get<GoogleHomeComms>()
        val listener = p1.get<SystemListener>()
        val fireAuthManager = p1.get<FireAuthManager>()
        val localRegistry = p1.get<GoogleHomeRegistry>()
        return GoogleHomeService(
            googleHomeComms = service,
            appFeature = feature,
            systemListener = listener,
            fireAuthManager = fireAuthManager,
            googleHomeRegistry = localRegistry,
        )
    }
}

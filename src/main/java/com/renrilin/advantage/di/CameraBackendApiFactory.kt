/*
 * Builds a CameraBackendApi for Koin from the OkHttpClient and FireAuth definitions in the calling
 * scope.
 */
package com.renrilin.advantage.di

import com.renrilin.advantage.firebase.FireAuth
import doorbell.backend.CameraBackendApi
import okhttp3.OkHttpClient
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CameraBackendApiFactory : Function2<Scope, ParametersHolder, CameraBackendApi> {
    override fun invoke(p1: Scope, p2: ParametersHolder): CameraBackendApi {
        // If either type has no Koin definition, get throws before construction.
        return CameraBackendApi(
            okHttpClient = p1.get<OkHttpClient>(),
            fireAuth = p1.get<FireAuth>()
        )
    }
}

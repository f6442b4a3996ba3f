/*
 * Builds a MembershipApi for Koin from the OkHttpClient and FireAuth definitions in the calling
 * scope.
 */
package com.renrilin.advantage.di

import com.renrilin.advantage.firebase.FireAuth
import doorbell.backend.MembershipApi
import okhttp3.OkHttpClient
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object MembershipApiFactory : Function2<Scope, ParametersHolder, MembershipApi> {
    override fun invoke(p1: Scope, p2: ParametersHolder): MembershipApi {
        // OkHttpClient resolves before FireAuth, and if either is missing, get throws.
        return MembershipApi(
            okHttpClient = p1.get<OkHttpClient>(),
            fireAuth = p1.get<FireAuth>()
        )
    }
}

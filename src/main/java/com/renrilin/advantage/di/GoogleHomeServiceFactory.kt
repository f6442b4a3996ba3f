package com.renrilin.advantage.di

import com.renrilin.advantage.firebase.FireAuth
import com.renrilin.advantage.googlehome.GoogleHomeService
import okhttp3.OkHttpClient
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * GoogleHomeService receives the OkHttpClient and FireAuth the scope provides; call parameters in
 * p2 are not read.
 */
internal object GoogleHomeServiceFactory : Function2<Scope, ParametersHolder, GoogleHomeService> {
    override fun invoke(p1: Scope, p2: ParametersHolder): GoogleHomeService {
        return GoogleHomeService(
            httpClient = p1.get<OkHttpClient>(),
            auth = p1.get<FireAuth>(),
        )
    }
}

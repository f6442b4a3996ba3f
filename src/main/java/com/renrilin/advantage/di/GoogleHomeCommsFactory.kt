package com.renrilin.advantage.di

import com.renrilin.advantage.firebase.FireAuth
import com.renrilin.advantage.googlehome.GoogleHomeComms
import okhttp3.OkHttpClient
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The Google Home REST client (GoogleHomeComms) receives the OkHttpClient and FireAuth the scope
 * provides; call parameters in p2 are not read.
 */
internal object GoogleHomeCommsFactory : Function2<Scope, ParametersHolder, GoogleHomeComms> {
    override fun invoke(p1: Scope, p2: ParametersHolder): GoogleHomeComms {
        return GoogleHomeComms(
            okHttpClient = p1.get<OkHttpClient>(),
            fireAuth = p1.get<FireAuth>(),
        )
    }
}

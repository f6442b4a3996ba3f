/*
 * Supplies an OkHttpClient with OkHttp's defaults; each call here makes a new client with its own
 * connection pool and dispatcher.
 */
package com.renrilin.advantage.di

import okhttp3.OkHttpClient
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object OkHttpClientFactory : Function2<Scope, ParametersHolder, OkHttpClient> {
    override fun invoke(p1: Scope, p2: ParametersHolder): OkHttpClient {
        return OkHttpClient()
    }
}

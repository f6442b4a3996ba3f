/*
 * Koin definition that wraps the scope's OkHttpClient in a new BomWeatherRepository on every
 * invoke; reuse depends only on how it is registered.
 */
package com.renrilin.advantage.di

import com.renrilin.advantage.weather.livedata.BomWeatherRepository
import okhttp3.OkHttpClient
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object BomWeatherRepositoryDefinition :
    (Scope, ParametersHolder) -> BomWeatherRepository {
    override fun invoke(single: Scope, parameters: ParametersHolder): BomWeatherRepository {
        return BomWeatherRepository(single.get<OkHttpClient>())
    }
}

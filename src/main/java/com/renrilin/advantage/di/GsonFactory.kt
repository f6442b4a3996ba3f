/*
 * Supplies a Gson with default configuration: no custom adapters or naming policy, so fields map
 * by their declared names.
 */
package com.renrilin.advantage.di

import com.google.gson.Gson
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object GsonFactory : Function2<Scope, ParametersHolder, Gson> {
    override fun invoke(p1: Scope, p2: ParametersHolder): Gson {
        return Gson()
    }
}

/*
 * Koin definition that builds a OneShotActions from the OkHttpClient the scope resolves; the
 * parameters holder is not read.
 */
package com.renrilin.advantage.di

import com.renrilin.advantage.appactions.OneShotActions
import okhttp3.OkHttpClient
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object AppActionsDefinition : (Scope, ParametersHolder) -> OneShotActions {
    override fun invoke(single: Scope, parameters: ParametersHolder):
        OneShotActions {
        return OneShotActions(single.get<OkHttpClient>())
        }
    }

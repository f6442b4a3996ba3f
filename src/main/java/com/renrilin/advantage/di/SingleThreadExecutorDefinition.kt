/*
 * Koin definition that returns a new single-thread ExecutorService per call; tasks given to one
 * instance run one at a time, in submission order.
 */
package com.renrilin.advantage.di

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object SingleThreadExecutorDefinition :
    (Scope, ParametersHolder) -> ExecutorService {
    override fun invoke(single: Scope, parameters: ParametersHolder): ExecutorService {
        return Executors.newSingleThreadExecutor()
    }
}

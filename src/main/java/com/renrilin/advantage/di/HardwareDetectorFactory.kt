/*
 * Creates an AppState for Koin and runs its refresh with the application's Android Context before
 * returning it.
 */
package com.renrilin.advantage.di

import com.renrilin.advantage.AppState
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object HardwareDetectorFactory : Function2<Scope, ParametersHolder, AppState> {
    override fun invoke(p1: Scope, p2: ParametersHolder): AppState =
        AppState().also { it.refresh(p1.androidContext()) }
}

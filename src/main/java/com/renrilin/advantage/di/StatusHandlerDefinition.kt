package com.renrilin.advantage.di

import com.renrilin.advantage.AppState
import com.renrilin.advantage.DynamicShortcuts
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object StatusHandlerDefinition :
    (Scope, DefinitionParameters) -> DynamicShortcuts {
    override fun invoke(
        single: Scope,
        parameters: DefinitionParameters
    ): DynamicShortcuts {
        // DynamicShortcuts is built on whatever AppState the scope resolves each time this runs.
        return DynamicShortcuts(single.get<AppState>())
    }
}

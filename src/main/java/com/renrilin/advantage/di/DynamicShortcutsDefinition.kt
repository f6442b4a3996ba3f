package com.renrilin.advantage.di

import com.renrilin.advantage.HardwareDetector
import com.renrilin.advantage.DynamicShortcuts
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object DynamicShortcutsDefinition :
    (Scope, ParametersHolder) -> DynamicShortcuts {
    override fun invoke(
        single: Scope,
        parameters: ParametersHolder
    ): DynamicShortcuts {
        // DynamicShortcuts is built on whatever HardwareDetector the scope resolves each time this runs.
        return DynamicShortcuts(single.get<HardwareDetector>())
    }
}

/*
 * Supplies a Simple XML Persister with default strategy and matchers, which reads and writes
 * annotated objects as XML.
 */
package com.renrilin.advantage.di

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.simpleframework.xml.core.Persister

internal object XmlSerializerFactory : Function2<Scope, ParametersHolder, Persister> {
    override fun invoke(p1: Scope, p2: ParametersHolder): Persister {
        return Persister()
    }
}

/*
 * Checks that every type registered in the app's Koin module can be fetched from the global Koin
 * context started under Robolectric. Types are gathered from the module's mappings and
 * deduplicated; each is fetched, and a null result fails with that type's qualified name.
 */
package com.renrilin.advantage.di

import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KoinGraphTest {
    /** MyApp has started the graph, and every type it registers is built from what it registers. */
    @OptIn(KoinInternalApi::class)
    @Test
    fun everyRegisteredTypeResolves() {
        val module = getKoinModule()
        val koin = GlobalContext.get()
        val types = module.mappings.values.map { it.beanDefinition.primaryType }.distinct()
        assertTrue(types.isNotEmpty())
        types.forEach { type -> assertNotNull(type.qualifiedName, koin.get<Any>(type)) }
    }
}

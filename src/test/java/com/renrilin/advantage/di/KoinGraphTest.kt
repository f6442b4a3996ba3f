package com.renrilin.advantage.di

import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KoinGraphTest {
    @After
    fun stop() {
        stopKoin()
    }

    /** Every type the graph registers is built from what the graph registers. */
    @OptIn(KoinInternalApi::class)
    @Test
    fun everyRegisteredTypeResolves() {
        val module = getKoinModule()
        val koin = startKoin {
            androidContext(RuntimeEnvironment.getApplication())
            modules(module)
        }.koin
        val types = module.mappings.values.map { it.beanDefinition.primaryType }.distinct()
        assertTrue(types.isNotEmpty())
        types.forEach { type -> assertNotNull(type.qualifiedName, koin.get<Any>(type)) }
    }
}

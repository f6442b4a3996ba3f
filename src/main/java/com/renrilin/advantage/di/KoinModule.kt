/*
 * Registers the app's singletons in one Koin module and hands it out through getKoinModule. Shared
 * infrastructure comes from named factory definitions, and other types come from inline
 * constructors. Two entries are also bound to a second type. KoinModuleDefinition then adds its
 * definitions to this same module.
 */
package com.renrilin.advantage.di

import cameras.CamerasManager
import com.google.gson.Gson
import com.renrilin.advantage.AppsManager
import com.renrilin.advantage.launcher.livedata.AppItemRepository
import com.renrilin.advantage.uart.SerialPort
import com.renrilin.advantage.data.DataCache
import com.renrilin.advantage.sonos.SonosDiscoverer
import com.renrilin.advantage.weather.livedata.BomWeatherRepository
import contextservice.ContextService
import doorbell.DoorbellRepository
import control.ControlDefaults
import java.time.Clock
import java.util.concurrent.ExecutorService
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module
import org.simpleframework.xml.core.Persister
import policy.PolicyManager
import policy.PolicyStore

/**
 * The app's one Koin graph, which MyApp loads: every type any class fetches is registered once,
 * here or in KoinModuleDefinition.kt, which this module runs. Kept private so callers reach it
 * only through getKoinModule.
 */
private val koinModule =
    module {
        single<LogHistory>(definition = LogHistoryFactory)
        single<OkHttpClient>(definition = OkHttpClientFactory)
        single<Persister>(definition = XmlSerializerFactory)
        single<Gson>(definition = GsonFactory)
        single<ExecutorService>(definition = SingleThreadExecutorDefinition)
        single<ContextService>(definition = ContextServiceFactory)
        single<DataCache>(definition = DataCacheFactory)
        single<Clock>(definition = ClockFactory)
        single { ControlDefaults() }
        single { DependencyProvider() }
        single { PolicyManager() }
        single { PolicyStore() }
        // androidContext() only resolves if Koin was started with an Android context.
        single { SerialPort(androidContext()) }
        single<BomWeatherRepository>(definition = BomWeatherRepositoryDefinition)
        // Reuses the OkHttpClient singleton registered above instead of building its own client.
        single<SonosDiscoverer> { SonosDiscoverer(context = androidContext(), okHttpClient = get<OkHttpClient>()) }
        // Requests for CamerasManager resolve to this same DoorbellRepository instance, not to a
        // second object.
        single { DoorbellRepository() } bind CamerasManager::class
        single { AppItemRepository(androidApplication()) } bind AppsManager::class
        // Passes this module's DSL receiver, so the added definitions join this module.
        KoinModuleDefinition.MODULE(this)
    }

/**
 * The top-level val is built once, so every call returns the same module.
 */
fun getKoinModule(): Module = koinModule

package com.renrilin.advantage.di

import doorbell.backend.CameraBackendApi
import doorbell.backend.MembershipApi
import com.renrilin.advantage.DynamicShortcuts
import com.renrilin.advantage.FirebaseComms
import com.renrilin.advantage.GoogleHomeRegistry
import com.renrilin.advantage.HardwareDetector
import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.StoredSystems
import com.renrilin.advantage.SubscriptionRepository
import com.renrilin.advantage.aircon.AirconFunctions
import com.renrilin.advantage.airconworklogger.AirconWorkLogger
import com.renrilin.advantage.appactions.OneShotActions
import com.renrilin.advantage.connectivity.InternetMonitor
import com.renrilin.advantage.connectivity.RemoteAccessStatusMonitor
import com.renrilin.advantage.data.DataCache
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.eventlogger.EventLogger
import com.renrilin.advantage.firebase.FireAuth
import com.renrilin.advantage.firebase.FireAuthManager
import com.renrilin.advantage.firebase.FirebasePairingClient
import com.renrilin.advantage.googlehome.GoogleHomeController
import com.renrilin.advantage.googlehome.GoogleHomeService
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.locks.FireStoreService
import com.renrilin.advantage.locks.LocksRepository
import com.renrilin.advantage.membership.MembershipRepository
import com.renrilin.advantage.notification.NotificationService
import com.renrilin.advantage.services.AppLifeCycle
import com.renrilin.advantage.sonos.SonosDiscoverer
import com.renrilin.advantage.sonos.SonosRepository
import com.renrilin.advantage.systemlistener.SystemListener
import com.renrilin.advantage.temperaturelogger.TemperatureLogger
import com.renrilin.advantage.uart.HandlerAircon
import com.renrilin.advantage.uart.SerialPort
import com.renrilin.advantage.uart.UartHandler
import com.renrilin.advantage.weather.livedata.BomWeatherRepository
import com.renrilin.advantage.zonelogger.ZoneLogger
import com.google.gson.Gson
import context.ContextService
import java.time.Clock
import java.util.concurrent.ExecutorService
import okhttp3.OkHttpClient
import org.koin.core.module.Module
import org.simpleframework.xml.core.Persister
import repository.ControlRepository
import repository.DataRepository

/**
 * Registers the application's Koin definitions; all are singletons except [StoredSystems].
 */
internal class KoinModuleDefinition : (Module) -> Unit {
    /**
     * Implementing the function type lets MODULE be handed to Koin as a module body. All
     * registration happens in defineModule.
     */
    override fun invoke(module: Module) {
        defineModule(module)
    }

    companion object {
        /**
         * The class holds no state, so this one shared instance can be reused every time Koin is
         * started.
         */
        val MODULE: com.renrilin.advantage.di.KoinModuleDefinition = com.renrilin.advantage.di.KoinModuleDefinition()
    }

    /**
     * Each single is created lazily on its first lookup and then shared for the life of the Koin
     * container. Registration order here therefore does not set construction order; dependencies
     * between definitions are resolved at that first lookup. Lookups match the type argument
     * exactly, so asking for a subtype or supertype of a registered type will not find the
     * definition.
     */
    fun defineModule(module: Module) {
        val hardwareDetectorDefinition = ContextHolderFactory
        module.single<HardwareDetector>(definition = hardwareDetectorDefinition)
        val logHistoryDefinition = SimpleFactory
        module.single<LogHistory>(definition = logHistoryDefinition)
        val storedSystemsDefinition = ServiceFactoryDefinition
        // a new instance for every request
        module.factory<StoredSystems>(definition = storedSystemsDefinition)
        val okHttpClientDefinition = OkHttpClientFactory
        module.single<OkHttpClient>(definition = okHttpClientDefinition)
        val persisterDefinition = XmlSerializerFactory
        module.single<Persister>(definition = persisterDefinition)
        val gsonDefinition = GsonFactory
        module.single<Gson>(definition = gsonDefinition)
        val executorServiceDefinition = SingleThreadExecutorDefinition
        // Every component that injects ExecutorService receives this same instance, so tasks
        // submitted from different components all run on one executor.
        module.single<ExecutorService>(definition = executorServiceDefinition)
        val sharedPreferencesStoreDefinition = ApplicationSettingsDefinition
        module.single<SharedPreferencesStore>(definition = sharedPreferencesStoreDefinition)
        val googleHomeRegistryDefinition = SettingsManagerDefinition
        module.single<GoogleHomeRegistry>(definition = googleHomeRegistryDefinition)
        val masterDataDefinition = SyncedDataDefinition
        module.single<MasterData>(definition = masterDataDefinition)
        val jsonMasterStoreDefinition = JsonDataDefinition
        module.single<MasterStore>(definition = jsonMasterStoreDefinition)
        val handlerAirconDefinition = UartDefinition
        module.single<HandlerAircon>(definition = handlerAirconDefinition)
        val uartHandlerDefinition = UartHandlerDefinition
        module.single<UartHandler>(definition = uartHandlerDefinition)
        val serialPortDefinition = SerialDefinition
        module.single<SerialPort>(definition = serialPortDefinition)
        val appLifeCycleDefinition = AppLifeCycleDefinition
        module.single<AppLifeCycle>(definition = appLifeCycleDefinition)
        val internetMonitorDefinition = ConnectivityDefinition
        module.single<InternetMonitor>(definition = internetMonitorDefinition)
        val appFeatureDefinition = AppFeatureFactory
        module.single<AppFeature>(definition = appFeatureDefinition)
        val cameraBackendApiDefinition = CloudLinkFactory
        module.single<CameraBackendApi>(definition = cameraBackendApiDefinition)
        val membershipApiDefinition = CloudLinkCoordinatorFactory
        module.single<MembershipApi>(definition = membershipApiDefinition)
        val googleHomeServiceDefinition = GoogleHomeServiceFactory
        module.single<GoogleHomeService>(definition = googleHomeServiceDefinition)
        val fireAuthDefinition = FirebaseMessengerFactory
        module.single<FireAuth>(definition = fireAuthDefinition)
        val fireAuthManagerDefinition = FirebaseStatusFactory
        module.single<FireAuthManager>(definition = fireAuthManagerDefinition)
        val firebaseCommsDefinition = AppRootFactory
        module.single<FirebaseComms>(definition = firebaseCommsDefinition)
        val firebasePairingClientDefinition = FirebaseSerializerFactory
        module.single<FirebasePairingClient>(definition = firebasePairingClientDefinition)
        val firebaseAnalyticsLoggerDefinition = FirebaseAnalyticsFactory
        // Two unrelated AnalyticsLogger types are bound in this module, this one and the
        // systemlistener one below. The fully qualified names keep them apart. Because they are
        // distinct classes, each gets its own definition without needing a qualifier.
        module.single<com.renrilin.advantage.firebase.AnalyticsLogger>(definition = firebaseAnalyticsLoggerDefinition)
        val remoteAccessStatusMonitorDefinition = ConnectivityFactory
        module.single<RemoteAccessStatusMonitor>(definition = remoteAccessStatusMonitorDefinition)
        val fireStoreServiceDefinition = LockRepositoryFactory
        module.single<FireStoreService>(definition = fireStoreServiceDefinition)
        val dataRepositoryDefinition = DataRepositoryFactory
        module.single<DataRepository>(definition = dataRepositoryDefinition)
        val subscriptionRepositoryDefinition = HttpServiceFactory
        module.single<SubscriptionRepository>(definition = subscriptionRepositoryDefinition)
        val oneShotActionsDefinition = AppActionsDefinition
        module.single<OneShotActions>(definition = oneShotActionsDefinition)
        val bomWeatherRepositoryDefinition = WeatherLiveDataDefinition
        module.single<BomWeatherRepository>(definition = bomWeatherRepositoryDefinition)
        val dynamicShortcutsDefinition = StatusHandlerDefinition
        module.single<DynamicShortcuts>(definition = dynamicShortcutsDefinition)
        val membershipRepositoryDefinition = MembershipDefinition
        module.single<MembershipRepository>(definition = membershipRepositoryDefinition)
        val locksRepositoryDefinition = LockManagerDefinition
        module.single<LocksRepository>(definition = locksRepositoryDefinition)
        val controlRepositoryDefinition = ControlDefinition
        module.single<ControlRepository>(definition = controlRepositoryDefinition)
        val airconFunctionsDefinition = AirconDefinition
        module.single<AirconFunctions>(definition = airconFunctionsDefinition)
        val localBroadcasterDefinition = ContextDefinition
        module.single<LocalBroadcaster>(definition = localBroadcasterDefinition)
        val systemListenerDefinition = SystemListenerDefinition
        module.single<SystemListener>(definition = systemListenerDefinition)
        val sonosDiscovererDefinition = SonosDefinition
        module.single<SonosDiscoverer>(definition = sonosDiscovererDefinition)
        val sonosRepositoryDefinition = SonosControllerFactory
        module.single<SonosRepository>(definition = sonosRepositoryDefinition)
        val notificationServiceDefinition = NotificationServiceFactory
        module.single<NotificationService>(definition = notificationServiceDefinition)
        val dataCacheDefinition = DataStoreFactory
        module.single<DataCache>(definition = dataCacheDefinition)
        val contextServiceDefinition = ContextServiceFactory
        module.single<ContextService>(definition = contextServiceDefinition)
        val googleHomeControllerDefinition = GoogleHomeControllerFactory
        module.single<GoogleHomeController>(definition = googleHomeControllerDefinition)
        val eventLoggerDefinition = SystemEventLoggerFactory
        module.single<EventLogger>(definition = eventLoggerDefinition)
        val clockDefinition = ClockFactory
        // Components that read the time through the injected Clock use whatever Clock is bound
        // here.
        module.single<Clock>(definition = clockDefinition)
        val temperatureLoggerDefinition = TemperatureLoggerFactory
        module.single<TemperatureLogger>(definition = temperatureLoggerDefinition)
        val systemListenerAnalyticsLoggerDefinition = SystemListenerFactory
        // This is distinct from the firebase AnalyticsLogger bound above. Writing the other
        // package here would register a second definition for that type and leave this one
        // unresolvable.
        module.single<com.renrilin.advantage.systemlistener.AnalyticsLogger>(definition = systemListenerAnalyticsLoggerDefinition)
        val zoneLoggerDefinition = ZoneLoggerFactory
        module.single<ZoneLogger>(definition = zoneLoggerDefinition)
        val airconWorkLoggerDefinition = AirconWorkLoggerFactory
        module.single<AirconWorkLogger>(definition = airconWorkLoggerDefinition)
    }
}

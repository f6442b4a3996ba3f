/*
 * Wires the app's dependencies into a Koin Module, covering hardware and storage singletons, UART
 * and CAN message handling, connectivity monitors, backend and Firebase clients, lock and control
 * repositories, and loggers. invoke hands the module to defineModule, which only registers
 * definitions, so nothing is built until a type is first looked up. Many definitions pull others
 * with get. Resolving one type, such as UartHandler, therefore builds a chain that takes in
 * LocksRepository, ControlApi, FireStoreService and SystemListener. Two registrations choose their
 * implementation from AppState at the moment they are first built, and that choice then holds.
 */
package com.renrilin.advantage.di

import doorbell.backend.CameraBackendApi
import doorbell.backend.MembershipApi
import com.renrilin.advantage.AppState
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
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.eventlogger.EventLogger
import com.renrilin.advantage.firebase.FireAuth
import com.renrilin.advantage.firebase.FireAuthManager
import com.renrilin.advantage.firebase.FirebasePairingClient
import com.renrilin.advantage.googlehome.GoogleHomeComms
import com.renrilin.advantage.googlehome.GoogleHomeService
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.locks.FireStoreService
import com.renrilin.advantage.locks.LockAlertRepository
import com.renrilin.advantage.locks.LockDetailsRepository
import com.renrilin.advantage.locks.LocksManager
import com.renrilin.advantage.locks.LocksRepository
import com.renrilin.advantage.membership.MembershipRepository
import com.renrilin.advantage.notification.NotificationService
import com.renrilin.advantage.services.AppLifeCycle
import com.renrilin.advantage.sonos.SonosManager
import com.renrilin.advantage.sonos.SonosRepository
import com.renrilin.advantage.systemlistener.SystemListener
import com.renrilin.advantage.temperaturelogger.TemperatureLogger
import com.renrilin.advantage.uart.CanMessageQueue
import com.renrilin.advantage.uart.DataStore
import com.renrilin.advantage.uart.HandlerAircon
import com.renrilin.advantage.uart.JsonMessageHandler
import com.renrilin.advantage.uart.UartHandler
import com.renrilin.advantage.zonelogger.ZoneLogger
import control.ControlApi
import control.ControlDefaults
import control.DefaultControlApi
import control.MembershipControlApi
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.bind

/**
 * The rest of the app's one Koin graph: getKoinModule (KoinModule.kt) runs it. Each type is
 * registered once in the two together; all are singletons except StoredSystems.
 */
internal class KoinModuleDefinition : (Module) -> Unit {
    /**
     * Because the class is a function from Module to Unit, an instance can be passed wherever a
     * Module-configuring lambda is expected. The call just forwards to defineModule.
     */
    override fun invoke(module: Module) {
        defineModule(module)
    }

    companion object {
        /**
         * The class holds no state, so this one shared instance registers the same definitions
         * each time it is run against a module.
         */
        val MODULE: KoinModuleDefinition = KoinModuleDefinition()
    }

    /**
     * Each single is created lazily on its first lookup and then shared for the life of the Koin
     * container. Lookups match the type argument exactly.
     */
    fun defineModule(module: Module) {
        // Named definitions like this one are passed as the definition argument. Each is an object
        // Koin calls in the scope, just as it calls the inline lambdas further down.
        module.single<HardwareDetector>(definition = HardwareDetectorFactory)
        // a new instance for every request (StoredSystems hands out its one instance)
        module.factory<StoredSystems> { StoredSystems.getInstance(androidContext()) }
        module.single<SharedPreferencesStore>(definition = SharedPreferencesStoreDefinition)
        module.single<GoogleHomeRegistry>(definition = GoogleHomeRegistryDefinition)
        // UartHandler takes this MasterData while the lock repositories take MasterStore.
        module.single<MasterData> {
            // Locking on the DataStore class object serializes this call with any other code that
            // synchronizes on that same class.
            synchronized(DataStore::class.java) {
                DataStore.getMasterData(androidContext())
            }
        }
        module.single<MasterStore> {
            synchronized(MasterStore::class.java) {
                MasterStore.getInstance()
            }
        }
        module.single<HandlerAircon> {
            // getInstanceFor runs first with the context and its result is dropped. The single
            // then holds whatever getInstance returns, so the context-taking call always comes
            // before it.
            HandlerAircon.getInstanceFor(androidContext())
            HandlerAircon.getInstance()
        }
        module.single<UartHandler> {
            // Building UartHandler also builds LocksRepository and ControlApi if they do not exist
            // yet, so both AppState checks below are fixed at that moment. JsonMessageHandler
            // comes from its own getInstance, not from the Koin graph.
            UartHandler(
                lockManager = get<LocksRepository>(),
                controlApi = get<ControlApi>(),
                appState = get<AppState>(),
                fireStoreService = get<FireStoreService>(),
                systemListener = get<SystemListener>(),
                jsonMessageHandler = JsonMessageHandler.getInstance(androidContext()),
                syncedData = get<MasterData>(),
            )
        }
        module.single<CanMessageQueue> { CanMessageQueue(androidContext()) }
        // AppLifeCycle receives the same AppState single that later decides the lock and control
        // implementations.
        module.single<AppLifeCycle> { AppLifeCycle(get<AppState>(), androidContext()) }
        module.single<InternetMonitor> {
            // InternetMonitor receives the AppLifeCycle single, so building the monitor first also
            // builds AppLifeCycle and, through it, AppState.
            InternetMonitor(androidContext(), get<AppLifeCycle>(), get<LogHistory>())
        }
        module.single<AppFeature>(definition = AppFeatureFactory)
        module.single<CameraBackendApi>(definition = CameraBackendApiFactory)
        module.single<MembershipApi>(definition = MembershipApiFactory)
        module.single<GoogleHomeComms>(definition = GoogleHomeCommsFactory)
        module.single<FireAuth>(definition = FireAuthFactory)
        module.single<FireAuthManager>(definition = FireAuthManagerFactory)
        module.single<FirebaseComms>(definition = FirebaseCommsFactory)
        module.single<FirebasePairingClient>(definition = FirebasePairingClientFactory)
        // Two unrelated AnalyticsLogger types are bound, this one and the systemlistener one
        // below; the fully qualified names keep them apart.
        module.single<com.renrilin.advantage.firebase.AnalyticsLogger>(definition = FirebaseAnalyticsFactory)
        module.single<RemoteAccessStatusMonitor>(definition = RemoteAccessStatusMonitorFactory)
        module.single<FireStoreService>(definition = FireStoreServiceFactory)
        module.single<SubscriptionRepository>(definition = SubscriptionRepositoryFactory)
        module.single<OneShotActions>(definition = AppActionsDefinition)
        module.single<DynamicShortcuts>(definition = DynamicShortcutsDefinition)
        module.single<MembershipRepository>(definition = MembershipDefinition)
        // Koin builds a single once, so the device's role is read only at first resolution.
        module.single<LocksRepository> {
            // If isAaServiceFound is false at the first lookup, get<LocksRepository>() and
            // get<LocksManager>() both return the same LockDetailsRepository for the container's
            // life, even if the flag changes later. Only the alert variant receives
            // MembershipRepository and NotificationService.
            if (get<AppState>().isAaServiceFound) {
                LockAlertRepository(
                    membershipRepository = get<MembershipRepository>(),
                    appFeature = get<AppFeature>(),
                    fireAuthManager = get<FireAuthManager>(),
                    backendComms = get<CameraBackendApi>(),
                    masterStore = get<MasterStore>(),
                    systemListener = get<SystemListener>(),
                    fireStoreService = get<FireStoreService>(),
                    notificationService = get<NotificationService>(),
                )
            } else {
                LockDetailsRepository(
                    fireStoreService = get<FireStoreService>(),
                    systemListener = get<SystemListener>(),
                    appFeature = get<AppFeature>(),
                    fireAuthManager = get<FireAuthManager>(),
                    backendComms = get<CameraBackendApi>(),
                    masterStore = get<MasterStore>(),
                )
            }
        } bind LocksManager::class
        // Like LocksRepository, the mode is read when the channel is first requested.
        module.single<ControlApi> {
            // With membership enabled, control goes through MembershipRepository. Otherwise
            // DefaultControlApi receives MasterStore as its masterData. Either way it shares the
            // FireAuthManager, FireStoreService, ControlDefaults, SharedPreferencesStore and
            // CameraBackendApi singletons with the rest of the graph.
            if (get<AppState>().isMembershipEnabled()) {
                MembershipControlApi(
                    membershipRepository = get<MembershipRepository>(),
                    controlDefault = get<ControlDefaults>(),
                    cameraService = get<CameraBackendApi>(),
                    auth = get<FireAuthManager>(),
                    fireStoreService = get<FireStoreService>(),
                    sharedPrefs = get<SharedPreferencesStore>(),
                )
            } else {
                DefaultControlApi(
                    auth = get<FireAuthManager>(),
                    fireStoreService = get<FireStoreService>(),
                    defaultControl = get<ControlDefaults>(),
                    masterData = get<MasterStore>(),
                    sharedPrefs = get<SharedPreferencesStore>(),
                    cameraService = get<CameraBackendApi>(),
                )
            }
        }
        // This definition sits after UartHandler and the lock repositories, which use
        // SystemListener. That order is fine, because get inside a definition runs only when that
        // single is built, not when it is declared.
        module.single<AirconFunctions> { AirconFunctions(androidContext()) }
        module.single<LocalBroadcaster> { LocalBroadcaster(androidContext()) }
        // SystemListener takes no arguments, but UartHandler and both lock repository variants
        // share this one instance, so state it holds is seen by all of them.
        module.single<SystemListener> { SystemListener() }
        // SharedPreferencesStore fetches the same repository as SonosManager.
        module.single<SonosRepository>(definition = SonosRepositoryFactory) bind SonosManager::class
        module.single<NotificationService>(definition = NotificationServiceFactory)
        // The controller; MyApp fetches it as GoogleHomeService2 (the same class).
        module.single<GoogleHomeService>(definition = GoogleHomeServiceFactory)
        module.single<EventLogger>(definition = SystemEventLoggerFactory)
        module.single<TemperatureLogger>(definition = TemperatureLoggerFactory)
        // This is distinct from the firebase AnalyticsLogger bound above.
        module.single<com.renrilin.advantage.systemlistener.AnalyticsLogger>(definition = SystemListenerAnalyticsLoggerFactory)
        module.single<ZoneLogger>(definition = ZoneLoggerFactory)
        module.single<AirconWorkLogger>(definition = AirconWorkLoggerFactory)
    }
}

package com.renrilin.advantage.di

import com.renrilin.advantage.AppState
import com.renrilin.advantage.ServiceFactory
import com.renrilin.advantage.SharedPrefs
import com.renrilin.advantage.aircon.AirconFunctions
import com.renrilin.advantage.connectivity.ConnectivityMonitor
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.firebase.FirebaseAuthManager
import com.renrilin.advantage.jsondata.JsonDataStore
import com.renrilin.advantage.locks.DefaultLocksRepository
import com.renrilin.advantage.locks.FireStoreService
import com.renrilin.advantage.locks.LocksRepository
import com.renrilin.advantage.locks.MembershipLocksRepository
import com.renrilin.advantage.membership.MembershipRepository
import com.renrilin.advantage.notification.NotificationService
import com.renrilin.advantage.services.AppLifeCycle
import com.renrilin.advantage.sonos.SonosDiscoverer
import com.renrilin.advantage.systemlistener.SystemListener
import com.renrilin.advantage.uart.DataStore
import com.renrilin.advantage.uart.HandlerAircon
import com.renrilin.advantage.uart.JsonMessageHandler
import com.renrilin.advantage.uart.SerialPort
import com.renrilin.advantage.uart.UartHandler
import control.ControlApi
import control.ControlDefaults
import control.DefaultControlApi
import control.MembershipControlApi
import doorbell.backend.CameraBackendApi
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Kept private so callers reach it only through getKoinModule.
 */
private val koinModule =
    module {
        // A factory calls ServiceFactory.create again on every resolution instead of caching one
        // instance.
        factory {
            ServiceFactory.create(androidContext())
        }

        single {
            ConnectivityMonitor(
                androidContext(),
                get<AppLifeCycle>(),
                get<DispatcherProvider>(),
            )
        }

        single {
            SonosDiscoverer(
                context = androidContext(),
                httpClient = get<OkHttpClient>(),
            )
        }

        single {
            AppLifeCycle(get<AppState>())
        }

        single { SystemListener() }

        single { SerialPort(androidContext()) }

        single { LocalBroadcaster(androidContext()) }

        single {
            // JsonMessageHandler comes from its own getInstance, not from this container.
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

        single { AirconFunctions(androidContext()) }

        // getInstanceFor is called first with the context and its result is dropped; the bound
        // value comes from getInstance, so keep this order.
        single {
            HandlerAircon.getInstanceFor(androidContext())
            HandlerAircon.getInstance()
        }

        // Koin builds a single once, so membership mode is read only at first resolution; a later
        // mode change keeps this implementation until the container is rebuilt.
        single<ControlApi> {
            val appState = get<AppState>()

            // Pick the implementation matching the app mode
            if (appState.isMembershipEnabled()) {
                MembershipControlApi(
                    service = get<BaseRetrofit>(),
                    membershipRepository = get<MembershipRepository>(),
                    controlDefault = get<ControlDefaults>(),
                    cameraService = get<CameraBackendApi>(),
                    auth = get<FirebaseAuthManager>(),
                    fireStoreService = get<FireStoreService>(),
                    sharedPrefs = get<SharedPrefs>(),
                )
            } else {
                DefaultControlApi(
                    service = get<BaseRetrofit>(),
                    auth = get<FirebaseAuthManager>(),
                    fireStoreService = get<FireStoreService>(),
                    defaultControl = get<ControlDefaults>(),
                    masterData = get<JsonDataStore>(),
                    sharedPrefs = get<SharedPrefs>(),
                    cameraService = get<CameraBackendApi>(),
                )
            }
        }

        // Locking on the class object serialises first-time creation with any other code holding
        // that same lock.
        single {
            synchronized(JsonDataStore::class.java) {
                JsonDataStore.getInstance()
            }
        }

        // Like ControlApi, the mode check runs once, when the repository is first requested.
        single<LocksRepository> {
            val appState: AppState = get<AppState>()

            // Pick the implementation matching the app mode
            if (appState.isMembershipEnabled()) {
                MembershipLocksRepository(
                    fireStoreService = get<FireStoreService>(),
                    systemListener = get<SystemListener>(),
                    membershipRepository = get<MembershipRepository>(),
                    apiService = get<BaseRetrofit>(),
                    auth = get<FirebaseAuthManager>(),
                    cameraService = get<CameraBackendApi>(),
                    notificationService = get<NotificationService>(),
                    syncedData = get<JsonDataStore>(),
                )
            } else {
                DefaultLocksRepository(
                    fireStoreService = get<FireStoreService>(),
                    systemListener = get<SystemListener>(),
                    apiService = get<BaseRetrofit>(),
                    auth = get<FirebaseAuthManager>(),
                    cameraService = get<CameraBackendApi>(),
                    masterData = get<JsonDataStore>(),
                )
            }
        }

        single {
            // MasterData is bound separately from JsonDataStore; UartHandler takes this one while
            // the lock repositories take JsonDataStore.
            synchronized(DataStore::class.java) {
                DataStore.getMasterData(androidContext())
            }
        }
    }

fun getKoinModule(): Module = koinModule

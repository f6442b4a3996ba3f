/*
 * Koin definition that picks the MembershipRepository implementation from hardware detection. When
 * HardwareDetector reports isAaServiceFound, ten dependencies are resolved from the scope and
 * passed to MembershipRepository2. Otherwise a MembershipRepositoryPhone is built from the
 * SystemListener alone. A binding the scope cannot resolve makes invoke throw, so each branch
 * needs its bindings registered.
 */
package com.renrilin.advantage.di

import com.renrilin.advantage.FirebaseComms
import com.renrilin.advantage.HardwareDetector
import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.firebase.FireAuthManager
import com.renrilin.advantage.firebase.FirebasePairingClient
import com.renrilin.advantage.locks.FireStoreService
import com.renrilin.advantage.membership.MembershipRepository
import com.renrilin.advantage.membership.MembershipRepository2
import com.renrilin.advantage.membership.MembershipRepositoryPhone
import com.renrilin.advantage.systemlistener.SystemListener
import com.renrilin.advantage.uart.HandlerAircon
import doorbell.backend.CameraBackendApi
import doorbell.backend.MembershipApi
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object MembershipDefinition :
    (Scope, ParametersHolder) -> MembershipRepository {
    override fun invoke(single: Scope, parameters: ParametersHolder):
            MembershipRepository {
        // HardwareDetector is resolved again on every invocation, and it decides the branch each
        // time.
        return if (single.get<HardwareDetector>().isAaServiceFound) {
            // dependencies are resolved in this order before construction
            val fireStoreService = single.get<FireStoreService>()
            val fireAuthManager = single.get<FireAuthManager>()
            val systemListener = single.get<SystemListener>()
            val firebasePairingClient = single.get<FirebasePairingClient>()
            val cameraBackendApi = single.get<CameraBackendApi>()
            val membershipApi = single.get<MembershipApi>()
            val sharedPreferencesStore = single.get<SharedPreferencesStore>()
            val appFeature = single.get<AppFeature>()
            val handlerAircon = single.get<HandlerAircon>()
            val apiClient = single.get<FirebaseComms>()
            // Arguments are positional and do not follow the resolution order, with
            // fireAuthManager first and systemListener sixth, so any change must follow
            // MembershipRepository2's parameter list.
            MembershipRepository2(
                fireAuthManager,
                fireStoreService,
                firebasePairingClient,
                cameraBackendApi,
                membershipApi,
                systemListener,
                sharedPreferencesStore,
                appFeature,
                handlerAircon,
                apiClient
            )
        } else
            MembershipRepositoryPhone(
                single.get<SystemListener>(),

            )
    }
}

/*
 * Builds a NotificationService for Koin from the application's Android Context and five
 * definitions found in the calling scope.
 */
package com.renrilin.advantage.di

import com.renrilin.advantage.HardwareDetector
import com.renrilin.advantage.FirebaseComms
import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.notification.NotificationService
import com.google.gson.Gson
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object NotificationServiceFactory : Function2<Scope, ParametersHolder, NotificationService> {
    /**
     * androidContext is read first and throws if Koin has no Android context; the gets then run in
     * argument order, and any missing definition aborts construction.
     */
    override fun invoke(p1: Scope, p2: ParametersHolder): NotificationService =
        NotificationService(
            context = p1.androidContext(),
            hardwareDetector = p1.get<HardwareDetector>(),
            masterData = p1.get<MasterData>(),
            firebaseComms = p1.get<FirebaseComms>(),
            gson = p1.get<Gson>(),
            sharedPreferencesStore = p1.get<SharedPreferencesStore>(),
        )
}

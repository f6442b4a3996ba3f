/*
 * Supplies a FireStoreService that wraps the default Firebase Firestore instance once it has the
 * settings from FirestoreSettingsConfigurer.
 */
package com.renrilin.advantage.di

import com.renrilin.advantage.locks.FireStoreService
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.firestore.ktx.firestoreSettings
import com.google.firebase.ktx.Firebase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object FireStoreServiceFactory : Function2<Scope, ParametersHolder, FireStoreService> {
    override fun invoke(p1: Scope, p2: ParametersHolder): FireStoreService {
        // Firestore rejects settings changes after the instance is first used, so this assignment
        // must come before the service gets it.
        Firebase.firestore.firestoreSettings = firestoreSettings(FirestoreSettingsConfigurer)
        return FireStoreService(Firebase.firestore)
    }
}

/*
 * Configures Firestore settings with on-disk persistence off, so cached documents are not kept
 * across app restarts.
 */
package com.renrilin.advantage.di

import com.google.firebase.firestore.FirebaseFirestoreSettings

internal object FirestoreSettingsConfigurer : Function1<FirebaseFirestoreSettings.Builder, Unit> {
    override fun invoke(p1: FirebaseFirestoreSettings.Builder) {
        p1.setPersistenceEnabled(false)
    }
}

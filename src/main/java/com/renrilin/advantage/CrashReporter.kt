package com.renrilin.advantage

import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Sends a throwable to Firebase Crashlytics.
 * Failures while reporting are ignored.
 */
object CrashReporter : (Throwable) -> Unit {

    @Suppress("TooGenericExceptionCaught")
    override fun invoke(throwable: Throwable) {
        // Catches Exception so a reporting failure never escapes back into the RxJava error
        // handler.
        try {
            FirebaseCrashlytics.getInstance().recordException(throwable)
        } catch (e : Exception) {
            // ignored
        }
    }

}

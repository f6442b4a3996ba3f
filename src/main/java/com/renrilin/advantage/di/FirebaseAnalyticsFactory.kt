/*
 * Creates the firebase-package AnalyticsLogger, giving it the FirebaseAnalytics singleton plus
 * four more dependencies resolved by type from the Koin scope.
 */
package com.renrilin.advantage.di

import com.renrilin.advantage.firebase.AnalyticsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object FirebaseAnalyticsFactory : Function2<Scope, ParametersHolder, AnalyticsLogger> {
    override fun invoke(p1: Scope, p2: ParametersHolder): AnalyticsLogger {
        // androidContext() only works when Koin was started with an Android context; otherwise
        // this lookup fails.
        val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(p1.androidContext())
        return AnalyticsLogger(
            firebaseAnalytics,
            p1.get(),
            p1.get(),
            p1.get(),
            p1.get(),
        )
    }
}

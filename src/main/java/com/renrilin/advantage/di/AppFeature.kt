package com.renrilin.advantage.di

import com.renrilin.advantage.AppState
import com.renrilin.advantage.AppUtils

/**
 * The switches that decide which background jobs run: each reads the flavour's feature list
 * (AppUtils.isFeatureAvailable) for the job's feature, or the device's role where the job
 * needs the always-on wall tablet.
 */
class AppFeature(private val appState: AppState) {

    /** Crash and policy reporting: every build but a demo one. */
    fun enableReporting(): Boolean = !appState.isDemoBuild

    /** Membership (MembershipRepository2). */
    fun isEnabled(): Boolean = AppUtils.isFeatureAvailable(AppUtils.Feature.MY_MEMBERSHIP)

    fun isLocksEnabled(): Boolean = AppUtils.isFeatureAvailable(AppUtils.Feature.GAINSBOROUGH_LOCK)

    fun isGoogleHomeEnabled(): Boolean = AppUtils.isFeatureAvailable(AppUtils.Feature.GOOGLE_HOME_INTEGRATION)

    fun isEventLoggerEnabled(): Boolean = AppUtils.isFeatureAvailable(AppUtils.Feature.EVENTS)

    fun isAirconWorkLogEnabled(): Boolean = AppUtils.isFeatureAvailable(AppUtils.Feature.ENERGY_MONITORING)

    fun isTemperatureLoggingEnabled(): Boolean = AppUtils.isFeatureAvailable(AppUtils.Feature.ENERGY_MONITORING)

    /** The suburb temperature is looked up for the tablet's location, so only the tablet has it. */
    fun isSuburbTempSupported(): Boolean = appState.isAaServiceFound
}

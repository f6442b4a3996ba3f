package com.renrilin.advantage.di

import com.renrilin.advantage.AppState
import com.renrilin.advantage.DeviceSync

/**
 * The switches that decide which background jobs run: each reads the flavour's feature list
 * (DeviceSync.isFeatureAvailable) for the job's feature, or the device's role where the job
 * needs the always-on wall tablet.
 */
class AppFeature(private val appState: AppState) {

    /** Crash and policy reporting: every build but a demo one. */
    fun enableReporting(): Boolean = !appState.isDemoBuild

    /** Membership (MembershipRepository2). */
    fun isEnabled(): Boolean = DeviceSync.isFeatureAvailable(DeviceSync.Feature.MY_MEMBERSHIP)

    fun isLocksEnabled(): Boolean = DeviceSync.isFeatureAvailable(DeviceSync.Feature.GAINSBOROUGH_LOCK)

    fun isGoogleHomeEnabled(): Boolean = DeviceSync.isFeatureAvailable(DeviceSync.Feature.GOOGLE_HOME_INTEGRATION)

    fun isEventLoggerEnabled(): Boolean = DeviceSync.isFeatureAvailable(DeviceSync.Feature.EVENTS)

    fun isAirconWorkLogEnabled(): Boolean = DeviceSync.isFeatureAvailable(DeviceSync.Feature.ENERGY_MONITORING)

    fun isTemperatureLoggingEnabled(): Boolean = DeviceSync.isFeatureAvailable(DeviceSync.Feature.ENERGY_MONITORING)

    /** The suburb temperature is looked up for the tablet's location, so only the tablet has it. */
    fun isSuburbTempSupported(): Boolean = appState.isAaServiceFound
}

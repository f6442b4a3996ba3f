package com.renrilin.advantage

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

/**
 * This detects hardware related facts.
 *
 * We detect if we are running on our own hardware by detecting other applications, and
 * whether this is a demo build by looking at the application's package name.
 */
class HardwareDetector {

    /**
     * Null means not yet detected; the public getters treat null as false, so before refresh
     * everything reads false and isOtherHardware reads true.
     */
    private var aaServiceFound: Boolean? = null
    private var aaConfigFound: Boolean? = null
    private var demoBuild: Boolean? = null



    /**
     * True when the package manager knows the package; an unknown name throws
     * NameNotFoundException and gives false.
     */
    private fun isPackageInstalled(context: Context, packageName: String): Boolean {
        try {
            if(context.applicationContext.packageManager.getPackageInfo(packageName, 0) != null) {
                return true
            }
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
        return false
    }

    // A demo build has "demo" in its package name.
    private fun detectDemoBuild(context: Context) {
        demoBuild = context.applicationContext.packageName.contains("demo")
    }

    private fun detectAaConfig(context: Context) {
        aaConfigFound = false
        // Uses the cached service result, so aaConfigFound stays false whenever the service was
        // found.
        if (!detectAaService(context)) { // we don't allow both at the same time
            if (!AppUtils.isAnywair() && (isPackageInstalled(context, "com.renrilin.advantage.aaconfig")
                        || isPackageInstalled(context, "com.renrilin.advantage.aaconfig2")
                        || isPackageInstalled(context, "com.renrilin.advantage.aawakeupscreen"))
            ) {
                Timber.d("Found aaconfig or aawakeupscreen - on our own hardware")
                aaConfigFound = true
            }
            else if (AppUtils.isAnywair() && isPackageInstalled(context, "com.dair.fgwakeup")
            ) {
                aaConfigFound = true
            }


        }
    }

    private fun detectAaService(context: Context):Boolean  {
        // The suppression preference is read only while recomputing, so a later change takes
        // effect after the next refresh.
        if (aaServiceFound == null) { // null was set on refresh so we know to recalculate

            if (!AppUtils.isAnywair() && (isPackageInstalled(context, "com.renrilin.advantage.aaservice")
                        || isPackageInstalled(context, "com.renrilin.advantage.aaservice2"))
                && !SharedPreferencesStore.isServiceSuppressed(context)
            ) {
                Timber.d("Found aaservice - on our own hardware")
                aaServiceFound = true
            } else
                if (AppUtils.isAnywair()  && isPackageInstalled(context, "com.dair.fgassist")
                    && !SharedPreferencesStore.isServiceSuppressed(context)
                ) {
                    Timber.d("Found fjservice - on our own hardware")
                    aaServiceFound = true
                }  else {
                    Timber.d("Failed to find aaservice - not on our own hardware")
                    aaServiceFound = false
                }
        }
        // Not null here, because every branch above assigns it.
        return aaServiceFound!!
    }

    /**
     * Clears the cached results and examines the hardware again.
     */
    fun refresh(app: Context) {
        // Clearing must come before detection, because detectAaService recomputes only when its
        // cache is null.
        aaConfigFound = null  // clear
        aaServiceFound = null // clear cache
        demoBuild = null
        appContext = app.applicationContext
        detectAaService(app)
        detectAaConfig(app)
        detectDemoBuild(app)

    }

    @get:JvmName("demoBuildValue")
    val isDemoBuild: Boolean
    get()= demoBuild == true

    @get:JvmName("aaConfigFoundValue")
    val isAaConfigFound: Boolean
        get() = aaConfigFound == true


    val isOtherHardware: Boolean         // this means "another build", ie not service, not DEMO
        get() = !isAaServiceFound && !isDemoBuild

    @get:JvmName("aaServiceFoundValue")
    val isAaServiceFound: Boolean

        get()= aaServiceFound == true

    /** The function forms callers use for the flags above. */
    fun isDemoBuild(): Boolean = isDemoBuild

    fun isAaConfigFound(): Boolean = isAaConfigFound

    fun isAaServiceFound(): Boolean = isAaServiceFound

    /** The app runs on the wall tablet beside the control board. */
    fun isRunningOnTsp(): Boolean = isAaServiceFound

    fun isTspConnected(): Boolean = isAaServiceFound

    /** The tablet service that the technician screens talk to is present. */
    fun isServiceRunning(): Boolean = isAaServiceFound

    /** A second wall screen: own hardware without the AA service. */
    fun isMirrorScreen(): Boolean = isAaConfigFound

    /** Only the tablet beside the board pairs and reads the wireless zone sensors. */
    fun hasSensorSupport(): Boolean = isAaServiceFound

    fun isMembershipEnabled(): Boolean = AppUtils.isFeatureAvailable(AppUtils.Feature.MY_MEMBERSHIP)

    private var appContext: Context? = null

    /** A screen at least 600 dp wide on its shorter side. */
    @get:JvmName("tabletValue")
    val isTablet: Boolean
        get() = (appContext?.resources?.configuration?.smallestScreenWidthDp ?: 0) >= 600

    fun isTablet(): Boolean = isTablet

    val isPhone: Boolean
        get() = !isTablet

    /** A phone in landscape has room for a scene's days and time. */
    fun canShowDaysAndTime(): Boolean =
        appContext?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE

    /** Set once the app starts shutting down; late replies are then dropped. */
    @JvmField
    val shutdown = AtomicBoolean(false)

    fun shutdownStarted(): Boolean = shutdown.get()
}

/** The same detector under the name part of the callers use. */
typealias AppState = HardwareDetector

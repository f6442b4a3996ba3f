package com.renrilin.advantage

import android.content.Context
import android.content.pm.PackageManager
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
                Timber.a.a("Found aaconfig or aawakeupscreen - on our own hardware")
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
                Timber.a.a("Found aaservice - on our own hardware")
                aaServiceFound = true
            } else
                if (AppUtils.isAnywair()  && isPackageInstalled(context, "com.dair.fgassist")
                    && !SharedPreferencesStore.isServiceSuppressed(context)
                ) {
                    Timber.a.a("Found fjservice - on our own hardware")
                    aaServiceFound = true
                }  else {
                    Timber.a.a("Failed to find aaservice - not on our own hardware")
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
        detectAaService(app)
        detectAaConfig(app)
        detectDemoBuild(app)

    }

    val isDemoBuild: Boolean
    get()= demoBuild == true

    val isAaConfigFound: Boolean
        get() = aaConfigFound == true


    val isOtherHardware: Boolean         // this means "another build", ie not service, not DEMO
        get() = !isAaServiceFound && !isDemoBuild

    val isAaServiceFound: Boolean

        get()= aaServiceFound == true


}

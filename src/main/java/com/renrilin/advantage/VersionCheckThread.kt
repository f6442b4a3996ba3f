/*
 * Runs a one-shot background version check. A singleton thread starts on construction unless the
 * build is a demo, fetches two JSON documents over OkHttp for the current app type, and stores the
 * results in shared state. The first response raises per-package version thresholds and replaces
 * force-update flags, all held in companion atomics. The second response picks a release or test
 * set of update rules into versionSet. Callers then query the singleton: package checks pass each
 * package name and its current threshold to packageChecker, checkVersionStatus turns versionSet
 * and the reported revision into a VersionCheckResult, and getUpdateInfo maps that result to a
 * message. Until the responses arrive, the companion defaults and a null versionSet apply.
 */
package com.renrilin.advantage

import android.content.Context
import com.renrilin.advantage.ActivityMain.Companion.currentAppType
import com.renrilin.advantage.AppUtils.isAnywair
import com.renrilin.advantage.AppUtils.logErrorMessage
import com.renrilin.advantage.AppUtils.logFatalErrorMessage
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.jsondata.AppVersionMap
import com.renrilin.advantage.jsondata.ReleaseInfo
import com.renrilin.advantage.libraryairconlightjson.ErrorLogger
import com.google.gson.Gson
import com.google.gson.JsonParseException
import io.github.g00fy2.versioncompare.Version
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.koin.java.KoinJavaComponent.get
import timber.log.Timber
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * The private constructor forces creation through getInstance, which passes the application
 * context. init then starts the thread, so run executes at most once for the singleton.
 */
class VersionCheckThread private constructor(context: Context) : Thread() {
    private val gson = Gson()
    /**
     * Resolved from the Koin container at construction. Both asynchronous requests go through this
     * shared client.
     */
    private val httpClient: OkHttpClient = get(OkHttpClient::class.java)
    /**
     * Supplies isDemoBuild, which gates the thread start, and isAaServiceFound and
     * isAaConfigFound, which choose branches in the installation, status and support checks.
     */
    private val featureFlags: HardwareDetector = get(HardwareDetector::class.java)
    /**
     * Public flag read by shouldCheckUpdate, which reports false while this flag is true.
     */
    var checkRunning = AtomicBoolean(false)
    /**
     * Weak, so the thread does not keep the context alive. run makes no request if the reference
     * has been cleared by the time the thread runs.
     */
    private val contextRef: WeakReference<Context> = WeakReference(context)

    /**
     * Outcome of checkVersionStatus. Each value except NO_ACTION_REQUIRED selects one message
     * field in getUpdateInfo.
     */
    enum class VersionCheckResult {
        NO_ACTION_REQUIRED,
        TSP_APP_NEED_UPDATE,
        PHONE_APP_NEED_UPDATE,
        PHONE_APP_UPDATE_AVAILABLE,
        TSP_APP_UPDATE_AVAILABLE
    }

    /**
     * Rule set chosen by parseVersionSet from the parameters response. It is null until that
     * response parses, and a later null parse result leaves it unchanged.
     */
    private var versionSet: ReleaseInfo.PlatformVersions? = null

    init {
        // Don't start the thread for a demo build
        if (!featureFlags.isDemoBuild) {
            start()
        }
    }

    /**
     * Picks the version-list endpoint by the first key found in the current app type, tested in
     * the order shown. A null or unmatched type yields an empty string, which run treats as the
     * signal to skip both requests.
     */
    private fun getVersionUrl(): String {
        val currentApp = currentAppType()
        when {
            currentApp == null -> return ""
            currentApp.contains("myair5") ->
                return "https://versions.example/versionAndroidMyAir5"
            currentApp.contains("ezone") ->
                return "https://versions.example/versionAndroidEzone"
            currentApp.contains("myair4") ->
                return "https://versions.example/versionAndroidMyAir4"
            currentApp.contains("zone10") ->
                return "https://versions.example/versionAndroidZone10"
            currentApp.contains("anywair") ->
                return "https://oem-versions.example/versionAndroidAnywair"
        }
        return ""
    }

    /**
     * Uses the same keys in the same order as getVersionUrl, so whenever run gets past its
     * empty-URL check this is non-empty too. A direct call to requestVersionParameters with an
     * unmatched type passes an empty string to OutgoingAddress.url.
     */
    private fun getVersionParametersUrl(): String {
        val currentApp = currentAppType()
        when {
            currentApp == null -> return ""
            currentApp.contains("myair5") ->
                return "https://versions.example/versionCheckParametersMyAir5.json"
            currentApp.contains("ezone") ->
                return "https://versions.example/versionCheckParametersEzone.json"
            currentApp.contains("myair4") ->
                return "https://versions.example/versionCheckParametersMyAir4.json"
            currentApp.contains("zone10") ->
                return "https://versions.example/versionCheckParametersZone10e.json"
            currentApp.contains("anywair") ->
                return "https://oem-versions.example/versionCheckParametersAnywair.json"
        }
        return ""
    }

    /**
     * Applies the version-list response to the companion thresholds, which only ever rise. With
     * myAir5Version at its default 2120, a "myplace" version of 2200 raises it to 2200, and a
     * later 2150 leaves it there. Force flags are replaced outright, so a false from the server
     * clears an earlier true. Missing keys or null fields keep the current values.
     */
    private fun parseAppVersions(json: String?) {
        json ?: return
        // Malformed JSON is logged and ignored. A null result from Gson also returns, so every
        // threshold and flag keeps its value.
        val appVersions = try {
            gson.fromJson(json, AppVersionMap::class.java)
        } catch (e: JsonParseException) {
            logErrorMessage(e)
            return
        } ?: return

        // The "myplace" key feeds myAir5Version and myAir5ForceUpdate.
        appVersions.apps["myplace"]?.let {
            it.version?.let { version ->
                if (version > myAir5Version.get()) myAir5Version.set(version)
            }
            it.forceUpdate?.let { forceUpdate ->
                myAir5ForceUpdate.set(forceUpdate)
            }
        }

        appVersions.apps["ezone"]?.let {
            it.version?.let { version ->
                if (version > ezoneVersion.get()) ezoneVersion.set(version)
            }
            it.forceUpdate?.let { forceUpdate ->
                ezoneForceUpdate.set(forceUpdate)
            }
        }

        appVersions.apps["myair4"]?.let {
            it.version?.let { version ->
                if (version > myAir4Version.get()) myAir4Version.set(version)
            }
            it.forceUpdate?.let { forceUpdate ->
                myAir4ForceUpdate.set(forceUpdate)
            }
        }

        appVersions.apps["zone10"]?.let {
            it.version?.let { version ->
                if (version > zone10AppVersion.get()) zone10AppVersion.set(version)
            }
            it.forceUpdate?.let { forceUpdate ->
                zone10ForceUpdate.set(forceUpdate)
            }
        }

        appVersions.apps["aaservicev1"]?.let {
            it.version?.let { version ->
                if (version > aaService1Version.get()) aaService1Version.set(version)
            }
            it.forceUpdate?.let { forceUpdate ->
                aaService1ForceUpdate.set(forceUpdate)
            }
        }

        appVersions.apps["aaservicev2"]?.let {
            it.version?.let { version ->
                if (version > aaService2Version.get()) aaService2Version.set(version)
            }
            it.forceUpdate?.let { forceUpdate ->
                aaService2ForceUpdate.set(forceUpdate)
            }
        }

        // The wacav1 and wacav2 entries feed the thresholds used by the aamyapp and aamyapp2
        // package checks.
        appVersions.apps["wacav1"]?.let {
            it.version?.let { version ->
                if (version > wacaV1Version.get()) wacaV1Version.set(version)
            }
            it.forceUpdate?.let { forceUpdate ->
                wacaV1ForceUpdate.set(forceUpdate)
            }
        }

        appVersions.apps["wacav2"]?.let {
            it.version?.let { version ->
                if (version > wacaV2Version.get()) wacaV2Version.set(version)
            }
            it.forceUpdate?.let { forceUpdate ->
                wacaV2ForceUpdate.set(forceUpdate)
            }
        }
    }

    /**
     * Chooses between the test and release rule sets by comparing testAndroidAppVersion with the
     * fixed literal below. For example, a testAndroidAppVersion of "15.1476" selects testSet,
     * while "15.1477" or a missing value selects releaseSet.
     */
    private fun parseVersionSet(json: String) {
        val releaseInfo = try {
            gson.fromJson(json, ReleaseInfo::class.java)
        } catch (e: JsonParseException) {
            logErrorMessage(e)
            return
        }
        val androidAppVersion = Version("15.1476")
        // Uses the same class-object lock as checkVersionStatus, so that check sees the new
        // versionSet once this block exits.
        synchronized(VersionCheckThread::class.java) {
            releaseInfo?.let {
                if (it.testAndroidAppVersion != null &&
                    androidAppVersion.isEqual(it.testAndroidAppVersion)
                ) {
                    versionSet = it.testSet
                } else {
                    versionSet = it.releaseSet
                }
            }
        }
    }

    // Retrieves the version check parameters
    fun requestVersionParameters() {
        val requestBuilder: Request.Builder = Request.Builder()
        // Request.Builder.url rejects malformed URLs by throwing, and the call above may also
        // throw. Either error is logged and no request is made.
        try {
            requestBuilder.url(OutgoingAddress.url(getVersionParametersUrl()))
        } catch (e: Exception) {
            logErrorMessage(e)
            return
        }
        val request = requestBuilder.build()
        val call = httpClient.newCall(request)
        // enqueue returns at once. The callbacks run later on OkHttp's dispatcher threads, so
        // parseVersionSet runs off this thread.
        call.enqueue(object : Callback {
            // A network failure is only printed. versionSet keeps its previous value, which is
            // null on the first run.
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    response.body?.let { body ->
                        var versionCheckString: String? = null
                        try {
                            // string() reads the whole body. A read error is logged and leaves the
                            // string null, so nothing is parsed.
                            versionCheckString = body.string()
                        } catch (exception: IOException) {
                            ErrorLogger.logException(exception)
                        }
                        versionCheckString?.let {
                            Timber.d("versionCheckString : %s", it)
                            parseVersionSet(it)
                        }
                    }
                } else {
                    // Unsuccessful responses are closed without being read, and versionSet stays
                    // as it was.
                    response.close()
                }
            }
        })
    }

    /**
     * Returns the versionSet message that matches the result. It returns null when versionSet is
     * still null, when the result is NO_ACTION_REQUIRED, or when that message field is null.
     */
    fun getUpdateInfo(versionCheckResult: VersionCheckResult): ReleaseInfo.UpdateMessage? {
        var releaseInfo: ReleaseInfo.UpdateMessage? = null
        versionSet?.let {
            when (versionCheckResult) {
                VersionCheckResult.TSP_APP_NEED_UPDATE -> {
                    releaseInfo = versionSet!!.tspNeedUpdate
                }
                VersionCheckResult.PHONE_APP_NEED_UPDATE -> {
                    releaseInfo = versionSet!!.phoneNeedUpdate
                }
                VersionCheckResult.PHONE_APP_UPDATE_AVAILABLE -> {
                    releaseInfo = versionSet!!.phoneUpdateAvailable
                }
                VersionCheckResult.TSP_APP_UPDATE_AVAILABLE -> {
                    releaseInfo = versionSet!!.tspUpdateAvailable
                }
                VersionCheckResult.NO_ACTION_REQUIRED -> {
                }
            }
        }
        return releaseInfo
    }

    /**
     * True only when no check is flagged as running and at least one relevant package passes its
     * threshold check.
     */
    fun shouldCheckUpdate(context: Context): Boolean {
        return !checkRunning.get() && isAnyAppInstalled(context)
    }

    /**
     * Two families of packages. When isAnywair() holds, only the fgassist package and the current
     * app's package count. Otherwise the two aaservice packages, the current app package and
     * either aamyapp package count. The || chain stops at the first true, so later package checks
     * are skipped.
     */
    fun isAnyAppInstalled(context: Context): Boolean =
        if (isAnywair()) {
            isFgAssistInstalled(context) || isCurrentAppPackageInstalled(context)
        } else {
            isAaService1Installed(context) ||
                    isAaService2Installed(context) ||
                    isCurrentAppPackageInstalled(context) ||
                    isAaMyAppEitherInstalled(context)
        }

    /**
     * Each isXxxInstalled helper pairs featureFlags.isAaServiceFound with a package check against
     * a threshold that parseAppVersions may have raised. With the flag false, the package is never
     * queried.
     */
    fun isAaService1Installed(context: Context?): Boolean =
        featureFlags.isAaServiceFound && checkAaService1Package(context)
    private fun checkAaService1Package(context: Context?): Boolean =
        packageChecker.isPackageAtLeast(
            context,
            "com.renrilin.advantage.aaservice",
            aaService1Version.get()
        )

    fun isAaService2Installed(context: Context?): Boolean =
        featureFlags.isAaServiceFound && checkAaService2Package(context)
    private fun checkAaService2Package(context: Context?): Boolean =
        packageChecker.isPackageAtLeast(
            context,
            "com.renrilin.advantage.aaservice2",
            aaService2Version.get()
        )

    /**
     * Uses the wacaV1Version threshold. isAaMyApp2Installed below uses wacaV2Version instead.
     */
    fun isAaMyAppInstalled(context: Context?): Boolean =
        featureFlags.isAaServiceFound && checkAaMyAppPackage(context)
    private fun checkAaMyAppPackage(context: Context?): Boolean =
        packageChecker.isPackageAtLeast(
            context,
            "com.advantage.air.aamyapp",
            wacaV1Version.get()
        )

    fun isAaMyApp2Installed(context: Context?): Boolean =
        featureFlags.isAaServiceFound && checkAaMyApp2Package(context)
    private fun checkAaMyApp2Package(context: Context?): Boolean =
        packageChecker.isPackageAtLeast(
            context,
            "com.advantage.air.aamyapp2",
            wacaV2Version.get()
        )

    /**
     * Checks aamyapp2 first, then aamyapp, each against its own threshold. Only isAnyAppInstalled
     * calls this.
     */
    private fun isAaMyAppEitherInstalled(context: Context?): Boolean =
        featureFlags.isAaServiceFound && checkAaMyAppEitherPackage(context)
    private fun checkAaMyAppEitherPackage(context: Context?): Boolean =
        packageChecker.isPackageAtLeast(
            context,
            "com.advantage.air.aamyapp2",
            wacaV2Version.get()
        ) ||
                packageChecker.isPackageAtLeast(
                    context,
                    "com.advantage.air.aamyapp",
                    wacaV1Version.get()
                )

    /**
     * parseAppVersions has no key for fgAssistVersion, so this threshold stays at its default
     * 4096.
     */
    fun isFgAssistInstalled(context: Context?): Boolean =
        featureFlags.isAaServiceFound && checkFgAssistPackage(context)
    private fun checkFgAssistPackage(context: Context?): Boolean =
        packageChecker.isPackageAtLeast(
            context,
            "com.dair.fgassist",
            fgAssistVersion.get()
        )

    /**
     * Unlike the gated helpers, this ignores isAaServiceFound and uses the fixed aaMyAppMinVersion
     * for both packages. Server changes to the waca thresholds therefore do not affect it.
     */
    fun isMyAppLegacyInstalled(context: Context?): Boolean =
        packageChecker.isPackageAtLeast(
            context,
            "com.advantage.air.aamyapp",
            aaMyAppMinVersion
        ) || packageChecker.isPackageAtLeast(
            context,
            "com.advantage.air.aamyapp2",
            aaMyAppMinVersion
        )

    /**
     * Same pattern with the fixed aaServiceMinVersion for both aaservice packages.
     */
    fun isAaServiceLegacyInstalled(context: Context?): Boolean =
        packageChecker.isPackageAtLeast(
            context,
            "com.renrilin.advantage.aaservice",
            aaServiceMinVersion
        ) || packageChecker.isPackageAtLeast(
            context,
            "com.renrilin.advantage.aaservice2",
            aaServiceMinVersion
        )

    /**
     * Thread body. It enqueues the version-list request and then the parameters request, so run
     * finishes almost at once and the two responses may arrive in either order. The final state
     * does not depend on that order, because one response writes the companion thresholds and the
     * other writes versionSet.
     */
    override fun run() {
        // If the weak reference has been cleared, neither request is made.
        contextRef.get()?.let {
            if (getVersionUrl().isEmpty()) return // Fail if version url not set up
            val requestBuilder: Request.Builder = Request.Builder()
            // A throw from OutgoingAddress.url or the builder is logged and also skips the
            // parameters request.
            try {
                requestBuilder.url(OutgoingAddress.url(getVersionUrl()))
            } catch (e: Exception) {
                logErrorMessage(e)
                return
            }
            val request = requestBuilder.build()
            val call: Call = httpClient.newCall(request)
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // A network failure clears initialized, and the thresholds keep their
                    // defaults.
                    initialized.set(false)
                    e.printStackTrace()
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        response.body?.let { body ->
                            var getVersionString: String? = null
                            try {
                                getVersionString = body.string()
                            } catch (exception: IOException) {
                                ErrorLogger.logException(exception)
                            }
                            getVersionString?.let {
                                Timber.d("getVersionString : $it")
                                parseAppVersions(it)
                            }
                        }
                    } else {
                        // Non-success responses are closed and leave every threshold as it was.
                        response.close()
                    }
                }
            })
            // Runs whether or not the version-list request succeeds, since its outcome is not yet
            // known here.
            requestVersionParameters()
        }
    }

    /**
     * masterData must be non-null, because the !! below throws otherwise. context is not read. The
     * result is NO_ACTION_REQUIRED while versionSet is null. The compatibility checks run only
     * when the AA service is absent or the AA config is present. They also need a non-empty
     * myAppRev, both boundary versions and both need-update messages.
     */
    fun checkVersionStatus(context: Context?, masterData: MasterData?): VersionCheckResult {
        val myAppRev = masterData!!.system.myAppRev
        // The fixed version of this app, the same literal that parseVersionSet compares with
        // testAndroidAppVersion.
        val androidAppVersion = Version("15.1476")
        // Returning from inside this block releases the lock.
        synchronized(VersionCheckThread::class.java) {
            versionSet?.let {
                if (!featureFlags.isAaServiceFound ||
                    featureFlags.isAaConfigFound
                ) {
                    if (myAppRev != null) {
                        if (myAppRev.isNotEmpty() &&
                            it.androidVersionBeforeNewFeatures != null &&
                            it.androidVersionWithNewFeatures != null &&
                            it.tspNeedUpdate != null &&
                            it.tspNeedUpdate!!.message != null &&
                            it.phoneNeedUpdate != null &&
                            it.phoneNeedUpdate!!.message != null
                        ) {
                            // Worked case: take androidVersionBeforeNewFeatures 15.1000,
                            // androidVersionWithNewFeatures 15.1400 and myAppRev 15.1200. The TSP
                            // side is below 15.1400 and 15.1476 is above 15.1000, so the result is
                            // TSP_APP_NEED_UPDATE. The phone-side test below cannot fire with
                            // these bounds, because 15.1476 is not below 15.1400.
                            val tspVersion = Version(myAppRev)
                            // if old version for tsp and new feature version for phone, then the
                            // tsp app needs updating
                            if (tspVersion.isLowerThan(it.androidVersionWithNewFeatures!!) &&
                                androidAppVersion.isHigherThan(it.androidVersionBeforeNewFeatures!!)
                            ) {
                                return VersionCheckResult.TSP_APP_NEED_UPDATE
                            }

                            // if old version for phone and new feature version for tsp, then the
                            // phone app needs updating
                            if (androidAppVersion.isLowerThan(it.androidVersionWithNewFeatures!!) &&
                                tspVersion.isHigherThan(it.androidVersionBeforeNewFeatures!!)
                            ) {
                                return VersionCheckResult.PHONE_APP_NEED_UPDATE
                            }
                        }
                    }
                }

                // Reached when no incompatibility was found. The phoneUpdateAvailable message
                // gates both suggestion results. With the AA service found, the fixed app version
                // is compared with tspSuggestedVersion; otherwise it is compared with
                // androidSuggestedVersion. For example, androidSuggestedVersion 15.1500 without
                // the service gives PHONE_APP_UPDATE_AVAILABLE, since 15.1476 is lower.
                if (it.phoneUpdateAvailable != null && it.phoneUpdateAvailable!!.message != null) {
                    if (featureFlags.isAaServiceFound) {
                        if (versionSet!!.tspSuggestedVersion != null &&
                            androidAppVersion.isLowerThan(versionSet!!.tspSuggestedVersion!!)
                        ) {
                            return VersionCheckResult.TSP_APP_UPDATE_AVAILABLE
                        }
                    } else {
                        if (versionSet!!.androidSuggestedVersion != null &&
                            androidAppVersion.isLowerThan(versionSet!!.androidSuggestedVersion!!)
                        ) {
                            return VersionCheckResult.PHONE_APP_UPDATE_AVAILABLE
                        }
                    }
                }
            }
        }
        // Also reached when versionSet is null or no rule fired.
        return VersionCheckResult.NO_ACTION_REQUIRED
    }

    /**
     * The first key found in the current app type, tested in the order myair4, ezone, zone10,
     * myair5, picks one package. That branch returns true only if its package check passes and its
     * force flag is set. Otherwise, and for unmatched types, control falls through to the aamyapp
     * and aaservice packages, each paired with its own force flag.
     */
    fun isUpdateAvailable(context: Context?): Boolean {
        when {
            currentAppType()?.contains("myair4") == true -> {
                if (packageChecker.isPackageAtLeast(
                        context,
                        "com.renrilin.advantage.myair4",
                        myAir4Version.get()
                    ) &&
                    myAir4ForceUpdate.get()
                ) {
                    return true
                }
            }
            currentAppType()?.contains("ezone") == true -> {
                if (packageChecker.isPackageAtLeast(
                        context,
                        "com.renrilin.advantage.ezone",
                        ezoneVersion.get()
                    ) &&
                    ezoneForceUpdate.get()
                ) {
                    return true
                }
            }
            currentAppType()?.contains("zone10") == true -> {
                if (packageChecker.isPackageAtLeast(
                        context,
                        "com.renrilin.advantage.zone10",
                        zone10AppVersion.get()
                    ) &&
                    zone10ForceUpdate.get()
                ) {
                    return true
                }
            }
            currentAppType()?.contains("myair5") == true -> {
                if (packageChecker.isPackageAtLeast(
                        context,
                        "com.renrilin.advantage.myair5",
                        myAir5Version.get()
                    ) &&
                    myAir5ForceUpdate.get()
                ) {
                    return true
                }
            }
        }
        // These private checks skip the isAaServiceFound gate. While every force flag keeps its
        // default false, the method returns false.
        return (checkAaMyAppPackage(context) && wacaV1ForceUpdate.get()) ||
                (checkAaMyApp2Package(context) && wacaV2ForceUpdate.get()) ||
                (checkAaService1Package(context) && aaService1ForceUpdate.get()) ||
                (checkAaService2Package(context) && aaService2ForceUpdate.get())
    }

    // If passed masterData is null or myAppRev is null always returns true
    fun isVersionSupported(context: Context?, masterData: MasterData?): Boolean {
        if (isAnywair()) return true // Anywair always supported
        // Only check the myAppRev version if the aa service is not found
        if (!featureFlags.isAaServiceFound) {
            if (masterData != null) {
                masterData.system.myAppRev?.let {
                    // Splits on literal dots and drops trailing empty parts, so "15." becomes
                    // ["15"] and fails the two-part test below.
                    val partsArray = it.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                    // Only a two-part revision is judged. "14.900" gives 14 < 15 and returns
                    // false, while "15.2" returns true. A three-part string such as "15.2.1" is
                    // only logged and falls through to true.
                    if (partsArray.size == 2) {
                        // check only the first version value
                        try {
                            return partsArray[0].toInt() >= minMajorVersion
                        } catch (error: NumberFormatException) {
                            // A non-numeric major part, such as "x.1", is logged as fatal but
                            // still treated as supported.
                            logFatalErrorMessage(error, "Warning exception caught! Cannot parse myAppRev version string!")
                            return true
                        }
                    } else {
                        Timber.d("Warning! myAppRev contains incorrect version string format")
                    }
                } ?: Timber.d("Warning! Null DataSystem or myAppRev!")
            } else {
                Timber.d("Warning! Null DataSystem or myAppRev!")
            }
        }
        // Default for every case not judged above: AA service found, null inputs, or a malformed
        // revision.
        return true
    }

    // Static utility methods
    companion object {
        /**
         * Volatile, so the unlocked first read in getInstance sees a fully constructed instance.
         */
        @Volatile
        private var instance: VersionCheckThread? = null
        /**
         * Cleared when the version-list request fails.
         */
        val initialized = AtomicBoolean(false)
        /**
         * Fixed minimums for the legacy checks. No server response changes them.
         */
        private const val aaMyAppMinVersion = 1008
        /**
         * Lowest major revision that isVersionSupported accepts.
         */
        private const val minMajorVersion = 15
        private const val aaServiceMinVersion = 4048
        /**
         * Returned by getZone10VersionOrDefault for zone10 app types.
         */
        private const val zone10Version = "15.515"
        // Initialise version constants to a default value in case parse fails from ok http
        private val myAir5Version = AtomicInteger(2120)
        private val myAir4Version = AtomicInteger(7042)
        private val ezoneVersion = AtomicInteger(7044)
        private val zone10AppVersion = AtomicInteger(7042)
        private val aaService1Version = AtomicInteger(4048)
        private val aaService2Version = AtomicInteger(4048)
        private val wacaV1Version = AtomicInteger(1008)
        private val wacaV2Version = AtomicInteger(1008)
        /**
         * parseAppVersions has no key for anywairVersion or fgAssistVersion, so both keep these
         * values.
         */
        private val anywairVersion = AtomicInteger(7750)
        private val fgAssistVersion = AtomicInteger(4096)
        /**
         * Force flags start false, so isUpdateAvailable reports false until a response sets one.
         */
        private val myAir5ForceUpdate = AtomicBoolean(false)
        private val ezoneForceUpdate = AtomicBoolean(false)
        private val myAir4ForceUpdate = AtomicBoolean(false)
        private val zone10ForceUpdate = AtomicBoolean(false)
        private val aaService1ForceUpdate = AtomicBoolean(false)
        private val aaService2ForceUpdate = AtomicBoolean(false)
        private val wacaV1ForceUpdate = AtomicBoolean(false)
        private val wacaV2ForceUpdate = AtomicBoolean(false)

        /**
         * Shared by the instance and companion package checks. Only isPackageAtLeast is called on
         * it.
         */
        private val packageChecker = ErrorLogger()

        /**
         * Double-checked locking on the class object, the same lock that parseVersionSet and
         * checkVersionStatus use. Only the first caller's context is kept. Because construction
         * starts the thread, the first call also triggers the network check.
         */
        fun getInstance(context: Context): VersionCheckThread {
            if (instance == null) {
                synchronized(VersionCheckThread::class.java) {
                    if (instance == null) {
                        instance =
                            VersionCheckThread(context.applicationContext)
                    }
                }
            }
            return instance!!
        }

        /**
         * Any app type without the zone10 key, including a null one, gets "1.0".
         */
        fun getZone10VersionOrDefault(): String =
            if (currentAppType()?.contains("zone10") == true) {
                zone10Version
            } else {
                "1.0"
            }

        /**
         * A null app type gives false. Otherwise the first key found, tested in the order myair4,
         * ezone, zone10, myair5, anywair, picks the package and threshold. An unmatched type gives
         * false.
         */
        fun isCurrentAppPackageInstalled(context: Context?): Boolean {
            val appType = currentAppType() ?: return false
            return when {
                appType.contains("myair4") -> packageChecker.isPackageAtLeast(
                    context,
                    "com.renrilin.advantage.myair4",
                    myAir4Version.get()
                )
                appType.contains("ezone") -> packageChecker.isPackageAtLeast(
                    context,
                    "com.renrilin.advantage.ezone",
                    ezoneVersion.get()
                )
                appType.contains("zone10") -> packageChecker.isPackageAtLeast(
                    context,
                    "com.renrilin.advantage.zone10",
                    zone10AppVersion.get()
                )
                appType.contains("myair5") -> packageChecker.isPackageAtLeast(
                    context,
                    "com.renrilin.advantage.myair5",
                    myAir5Version.get()
                )
                appType.contains("anywair") -> packageChecker.isPackageAtLeast(
                    context,
                    "com.dair.anywair",
                    anywairVersion.get()
                )
                else -> false
            }
        }
    }
}

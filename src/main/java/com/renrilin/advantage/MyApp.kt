package com.renrilin.advantage

import android.content.Context
import androidx.emoji.bundled.BundledEmojiCompatConfig
import androidx.emoji.text.EmojiCompat
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.renrilin.advantage.airconworklogger.AirconWorkLogger
import com.renrilin.advantage.connectivity.InternetMonitor
import com.renrilin.advantage.di.AppFeature
import com.renrilin.advantage.di.getKoinModule
import com.renrilin.advantage.eventlogger.EventLogger
import com.renrilin.advantage.firebase.FireAuth
import com.renrilin.advantage.googlehome.GoogleHomeService2
import com.renrilin.advantage.locks.LocksRepository
import com.renrilin.advantage.membership.MembershipRepository
import com.renrilin.advantage.sonos.SonosRepository
import com.renrilin.advantage.systemlistener.AnalyticsLogger
import com.renrilin.advantage.systemlistener.SystemListener
import com.renrilin.advantage.temperaturelogger.TemperatureLogger
import com.renrilin.advantage.uart.HandlerAircon
import com.renrilin.advantage.uart.UartHandler
import com.renrilin.advantage.zonelogger.ZoneLogger
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.gu.toolargetool.TooLargeTool
import io.reactivex.plugins.RxJavaPlugins
import java.time.Clock
import org.koin.android.ext.android.getKoin
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.logger.Level
import policy.PolicyManager
import policy.PolicyStore

@Suppress("unused")
open class MyApp : MultiDexApplication() {

    /**
     * appContext is lateinit and only assigned in onCreate, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    companion object MyAppCompanion {
        @JvmStatic
        @get:JvmName("appContextValue")
        @set:JvmName("appContextValue")
        lateinit var appContext: Context

        /** The call form most callers use for appContext. */
        @JvmStatic
        fun getAppContext(): Context = appContext

        @JvmStatic
        val appPackageName: String
            get() = appContext.packageName
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    /**
     * True when s contains any list entry, ignoring case; a null s or an empty list gives false.
     */
    fun List<String>.containsAnyIgnoreCase(s: String?) = s?.let { s1 ->
        any { s1.contains(it, ignoreCase = true) }
    } ?: false

    override fun onCreate() {
        super.onCreate()

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)

        // Assigned before Koin starts so any singleton created below can already read appContext.
        appContext = applicationContext

        TooLargeTool.startLogging(this)

        // Koin must be started before any getKoin() call below, or those lookups fail.
        startKoin {
            androidLogger(Level.ERROR)
            androidContext(this@MyApp)
            modules(getKoinModule())
        }

        // Route otherwise unhandled RxJava errors to Crashlytics
        RxJavaPlugins.setErrorHandler { throwable -> CrashReporter(throwable) }

        EmojiCompat.init(BundledEmojiCompatConfig(this@MyApp))
        HandlerAircon.initialize(this@MyApp)

        // initialize all the singletons to get into memory
        getKoin().get<UartHandler>()
        // Each get forces eager creation, so these singletons are built here, in this order,
        // rather than on first use.
        getKoin().get<SystemListener>()
        getKoin().get<FireAuth>()
        // The cloud link follows the sign-in state from the start (a phone reaching its system
        // from outside the house has no other user of it before the data arrives).
        getKoin().get<FirebaseComms>()
        getKoin().get<LocksRepository>()
        getKoin().get<MembershipRepository>()
        getKoin().get<InternetMonitor>()
        getKoin().get<SonosRepository>()
        val featureFlag : AppFeature = getKoin().get<AppFeature>()
        // PolicyManager is only initialised when reporting is enabled; PolicyStore below is still
        // created either way.
        if (featureFlag.enableReporting()) {
            getKoin().get<PolicyManager>().init(this)
        }

        getKoin().get<PolicyStore>()
        getKoin().get<GoogleHomeService2>()
        getKoin().get<Clock>()
        getKoin().get<EventLogger>()
        getKoin().get<TemperatureLogger>()
        getKoin().get<AnalyticsLogger>()
        getKoin().get<ZoneLogger>()
        getKoin().get<AirconWorkLogger>()

    }

    /**
     * Called only where the process is emulated (a test host such as Robolectric, which builds a
     * new application for each test): stops the Koin that onCreate started, so the next
     * application can start its own.
     */
    override fun onTerminate() {
        stopKoin()
        super.onTerminate()
    }
}

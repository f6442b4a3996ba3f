package com.renrilin.advantage.cloud

import android.app.Application
import com.renrilin.advantage.MyApp
import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.uart.TabletApp

/** The app's context as the full product (package myair5) has it; activity callbacks go to the app itself. */
private class FullProductContext(private val app: Application) : Application() {
    init {
        attachBaseContext(app)
    }

    override fun getPackageName() = "com.renrilin.advantage.myair5"
    override fun registerActivityLifecycleCallbacks(callback: ActivityLifecycleCallbacks) =
        app.registerActivityLifecycleCallbacks(callback)
}

/**
 * The app as the full product starts: the first commit gives locks, membership, Google Home and
 * the loggers to that package alone (tests: @Config(application = FullProductApp::class)).
 */
class FullProductApp : MyApp() {
    private val context by lazy { FullProductContext(this) }
    override fun getApplicationContext(): Application = context

    /** The preferences store outlives an earlier test's app: this one keeps its own preferences, as a new process does. */
    override fun onCreate() {
        SharedPreferencesStore.clearInstance()
        super.onCreate()
    }
}

/** The full product on the wall tablet, with its control board. */
class FullProductTabletApp : TabletApp() {
    private val context by lazy { FullProductContext(this) }
    override fun getApplicationContext(): Application = context

    /** The preferences store outlives an earlier test's app: this one keeps its own preferences, as a new process does. */
    override fun onCreate() {
        SharedPreferencesStore.clearInstance()
        super.onCreate()
    }
}

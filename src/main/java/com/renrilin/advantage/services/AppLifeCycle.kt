package com.renrilin.advantage.services

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import com.renrilin.advantage.AppState
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * The app's lifecycle as one stream: the process' lifecycle events (observeState), counted from
 * its activities (the first started gives ON_START, the first resumed ON_RESUME, the last paused
 * ON_PAUSE, the last stopped ON_STOP), and from them whether the app is AWAKE (an activity
 * started) or ASLEEP. The wall tablet beside the control board (AA service found) hosts the
 * system for the household's other devices, so it stays AWAKE whatever is in front. Built at the
 * app's start, before any activity.
 */
class AppLifeCycle(private val tabletInfo: AppState, context: Context) {
    private val events = BehaviorSubject.createDefault(Lifecycle.Event.ON_CREATE)
    private var started = 0
    private var resumed = 0

    /** AWAKE or ASLEEP, the latest first; every listener gets the same stream. */
    val appState: Observable<lifecycle.AppState> = events.map { toState(it) }

    /** The same stream under the name FirebaseComms reads. */
    val state: Observable<lifecycle.AppState> get() = appState

    init {
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(
            object : Application.ActivityLifecycleCallbacks {
                override fun onActivityStarted(activity: Activity) {
                    if (started++ == 0) events.onNext(Lifecycle.Event.ON_START)
                }

                override fun onActivityResumed(activity: Activity) {
                    if (resumed++ == 0) events.onNext(Lifecycle.Event.ON_RESUME)
                }

                override fun onActivityPaused(activity: Activity) {
                    if (--resumed == 0) events.onNext(Lifecycle.Event.ON_PAUSE)
                }

                override fun onActivityStopped(activity: Activity) {
                    if (--started == 0) events.onNext(Lifecycle.Event.ON_STOP)
                }

                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

                override fun onActivityDestroyed(activity: Activity) {}
            })
    }

    private fun toState(event: Lifecycle.Event): lifecycle.AppState =
        if (tabletInfo.isAaServiceFound ||
            event == Lifecycle.Event.ON_START || event == Lifecycle.Event.ON_RESUME || event == Lifecycle.Event.ON_PAUSE
        ) lifecycle.AppState.AWAKE else lifecycle.AppState.ASLEEP

    fun appStateChanges(): Observable<lifecycle.AppState> = appState

    fun getAppStates(): Observable<lifecycle.AppState> = appState

    /** The process' lifecycle events, the latest first. */
    fun observeState(): Observable<Lifecycle.Event> = events
}

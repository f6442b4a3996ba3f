package com.renrilin.advantage.services

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.renrilin.advantage.AppState
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * The app's lifecycle as one stream: the process' lifecycle events (observeState) and, from
 * them, whether the app is AWAKE (an activity started) or ASLEEP. The wall tablet beside the
 * control board (AA service found) hosts the system for the household's other devices, so it
 * stays AWAKE whatever is in front.
 */
class AppLifeCycle(private val tabletInfo: AppState) {
    private val events = BehaviorSubject.create<Lifecycle.Event>()

    /** AWAKE or ASLEEP, the latest first; every listener gets the same stream. */
    val appState: Observable<lifecycle.AppState> = events.map { toState(it) }

    /** The same stream under the name FirebaseComms reads. */
    val state: Observable<lifecycle.AppState> get() = appState

    init {
        val observer = LifecycleEventObserver { _, event -> events.onNext(event) }
        val register = Runnable { ProcessLifecycleOwner.get().lifecycle.addObserver(observer) }
        if (Looper.myLooper() == Looper.getMainLooper()) register.run() else Handler(Looper.getMainLooper()).post(register)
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

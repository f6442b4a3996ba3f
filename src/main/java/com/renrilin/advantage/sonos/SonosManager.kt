package com.renrilin.advantage.sonos

import io.reactivex.subjects.BehaviorSubject

/** The Sonos players found, for the launcher drawer. */
interface SonosManager {
    fun sonosDevices(): BehaviorSubject<Collection<Sonos>>
}

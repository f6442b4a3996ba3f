package com.renrilin.advantage.sonos

import io.reactivex.subjects.BehaviorSubject

/** The Sonos players found, as the start-screen choice reads them; SonosRepository holds them. */
interface SonosManager {
    fun sonosDevices(): BehaviorSubject<List<Sonos>>
}

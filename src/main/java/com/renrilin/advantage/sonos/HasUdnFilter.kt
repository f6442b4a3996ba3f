package com.renrilin.advantage.sonos

import io.reactivex.functions.Predicate

// Filter out all devices without UDN set
val HasUdnFilter = Predicate<Sonos> { sonos -> !sonos.udn.isNullOrBlank() }

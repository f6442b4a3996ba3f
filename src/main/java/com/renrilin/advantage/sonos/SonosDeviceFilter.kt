package com.renrilin.advantage.sonos

import io.reactivex.functions.Predicate

// Filter out all devices other than Sonos devices
val SonosDeviceFilter = Predicate<UpnpDevice> { upnpDevice -> upnpDevice.server.contains("Sonos") }

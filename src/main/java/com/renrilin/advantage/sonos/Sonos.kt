package com.renrilin.advantage.sonos

/** One Sonos player found on the network, with the names its device description gives. */
data class Sonos(
    val udn: String,
    val hostAddress: String,
    val modelNumber: String,
    val modelName: String,
    val roomName: String,
    val displayName: String,
    val friendlyName: String,
    var playInScene: Boolean
)

package com.renrilin.advantage.sonos

/** A Sonos player found on the network; playInScene marks it as played by a scene. */
data class Sonos(
    val udn: String,
    val hostAddress: String?,
    val modelNumber: String,
    val modelName: String,
    val roomName: String,
    val displayName: String,
    val friendlyName: String,
    var playInScene: Boolean
)

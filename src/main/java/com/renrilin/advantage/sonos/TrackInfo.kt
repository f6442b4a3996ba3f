/*
 * Data for one track: its number, durations as text, art URI, title, creator.
 */
package com.renrilin.advantage.sonos

data class TrackInfo(
    val track: Int,
    val trackDuration: String,
    val relTime: String,
    val albumArtUri: String,
    val title: String,
    val creator: String
)

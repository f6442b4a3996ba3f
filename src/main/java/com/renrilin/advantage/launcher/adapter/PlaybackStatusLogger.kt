/*
 * Writes each distinct transport state the adapter receives as one debug log line.
 */
package com.renrilin.advantage.launcher.adapter

import com.renrilin.advantage.sonos.TransportState
import timber.log.Timber

object PlaybackStatusLogger {
    fun logStatus(state: TransportState) {
        Timber.d("Status changed: $state")
    }
}

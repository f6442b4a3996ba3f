/*
 * Logs a transport-state error's stack frames at debug level, with no explicit tag.
 */
package com.renrilin.advantage.launcher.adapter

import timber.log.Timber

object PlaybackStatusErrorLogger {
    operator fun invoke(error: Throwable) {
        Timber.d("error: ${java.util.Arrays.toString(error.stackTrace)}")
    }
}

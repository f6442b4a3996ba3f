/*
 * Logs a volume-stream error's stack frames, without its message, at debug level under the
 * adapter's log tag.
 */
package com.renrilin.advantage.launcher.adapter

import timber.log.Timber

object ProgressErrorLogger {
    operator fun invoke(error: Throwable) {
        Timber.tag(SonosDeviceAdapter.getLogTag()).d(
            "error: ${
                java.util.Arrays.toString(
                    error.stackTrace
                )
            }"
        )
    }
}

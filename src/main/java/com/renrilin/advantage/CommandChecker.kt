package com.renrilin.advantage

/**
 * Whether a polling command may go out now. The demo house has no device behind it (ConfigSyncer
 * names a made-up address), so nothing is sent while it is shown.
 */
object CommandChecker {
    fun isAllowed(command: String): Boolean = command.isNotEmpty() && !AppUtils.isDemoMode()
}

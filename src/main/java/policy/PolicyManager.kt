package policy

import android.app.Application

/**
 * The reporting policy MyApp starts when reporting is enabled. Only created and init(app) are
 * called anywhere, so this is the smallest class those calls need: it keeps the application it
 * was started for.
 */
class PolicyManager {
    var application: Application? = null
        private set

    fun init(app: Application) {
        application = app
    }
}

package com.renrilin.advantage.uart

import android.content.pm.PackageInfo
import com.renrilin.advantage.MyApp
import com.renrilin.advantage.aaservice.ControlBoardStandIn
import com.renrilin.advantage.jsondata.MasterStore
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The app as it starts on the wall tablet: the AA service is installed and its control board
 * answers, before MyApp starts (tests: @Config(application = TabletApp::class)).
 */
open class TabletApp : MyApp() {
    lateinit var board: ControlBoardStandIn

    override fun onCreate() {
        shadowOf(packageManager).installPackage(PackageInfo().apply { packageName = ControlBoardStandIn.PACKAGE })
        shadowOf(this).grantPermissions(ControlBoardStandIn.SECURE_COMMS)
        board = ControlBoardStandIn(this, File(filesDir, "rf-uart")).also { it.start() }
        HandlerAircon.resetInstance()
        super.onCreate()
        // MasterStore outlives the app between tests: start without data, as a new process does.
        synchronized(MasterStore::class.java) { MasterStore.getInstance().reset() }
    }

    companion object {
        /** Runs the main looper (and the clock) until [done], while the app's worker threads run. */
        fun waitFor(what: String, done: () -> Boolean) {
            val end = System.currentTimeMillis() + 30_000
            while (!done()) {
                check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
                ShadowLooper.idleMainLooper()
                Thread.sleep(5)
            }
        }
    }
}

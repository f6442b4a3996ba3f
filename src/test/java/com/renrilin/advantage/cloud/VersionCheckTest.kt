package com.renrilin.advantage.cloud

import com.renrilin.advantage.VersionCheckThread
import com.renrilin.advantage.VersionCheckThread.VersionCheckResult
import com.renrilin.advantage.data.MasterData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.VersionsBackend

/** The version check: the release's rules fetched from the versions server, applied to the system's version. */
@RunWith(RobolectricTestRunner::class)
class VersionCheckTest {
    @Test
    fun saysWhetherTheSystemNeedsAnUpdate() {
        // The check outlives a test's app (a wall tablet's would judge with the tablet's flags): this app makes its own.
        VersionCheckThread::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        VersionsBackend.start()
        VersionsBackend.publishParameters("Ezone", """{"releaseSet": {
            "androidVersionBeforeNewFeatures": "15.1400", "androidVersionWithNewFeatures": "15.1450",
            "tspNeedUpdate": {"message": "Update the wall tablet"}, "phoneNeedUpdate": {"message": "Update this app"}}}""")
        val check = VersionCheckThread.getInstance(RuntimeEnvironment.getApplication())
        check.requestVersionParameters()
        val app = RuntimeEnvironment.getApplication()
        repeat(100) { if (check.getUpdateInfo(VersionCheckResult.TSP_APP_NEED_UPDATE) == null) Thread.sleep(50) }

        assertEquals(VersionCheckResult.TSP_APP_NEED_UPDATE, check.checkVersionStatus(app, system("15.1420")))
        assertEquals("Update the wall tablet", check.getUpdateInfo(VersionCheckResult.TSP_APP_NEED_UPDATE)?.message)
        assertEquals(VersionCheckResult.NO_ACTION_REQUIRED, check.checkVersionStatus(app, system("15.1476")))
    }

    private fun system(myAppRev: String) = MasterData().apply { system.myAppRev = myAppRev }
}

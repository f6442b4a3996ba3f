package com.renrilin.advantage

import android.widget.TextView
import com.renrilin.advantage.VersionCheckThread.VersionCheckResult
import com.renrilin.advantage.cloud.CloudSupport.pickThroughTheCloud
import com.renrilin.advantage.cloud.CloudSupport.waitFor
import com.renrilin.advantage.jsondata.MasterStore
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowDialog
import standin.VersionsBackend

/**
 * The version check on a phone: a system whose wall tablet runs an app older than the release's
 * rules (read from the release host on loopback) asks, over its own screen, for the tablet's update.
 * The app starts on first use, after the rules are published, as a new process does.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class PhoneVersionCheckTest {
    private val check = VersionCheckThread::class.java.getDeclaredField("instance").apply { isAccessible = true }

    /** The check starts once a process: each test begins with none. */
    @Before
    fun noCheck() = check.set(null, null)

    /** The check and the store outlive a test: it ends as a new start. */
    @After
    fun fresh() {
        check.set(null, null)
        synchronized(MasterStore::class.java) { MasterStore.getInstance().apply { stores.clearAllDataStores(); reset() } }
    }

    @Test
    fun aSystemWithAnOldTabletAppAsksForItsUpdate() {
        VersionsBackend.start()
        VersionsBackend.publishParameters("Ezone", """{"releaseSet": {
            "androidVersionBeforeNewFeatures": "15.1400", "androidVersionWithNewFeatures": "15.1450",
            "tspNeedUpdate": {"message": "Update the wall tablet"}, "phoneNeedUpdate": {"message": "Update this app"}}}""")
        // The rules the app fetched as it started are in before the system is picked from the list.
        pickThroughTheCloud("V" + "0".repeat(27), "Old House", mapOf("myAppRev" to "15.1420")) {
            waitFor<Any> { (check.get(null) as VersionCheckThread?)?.getUpdateInfo(VersionCheckResult.TSP_APP_NEED_UPDATE) }
        }
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()?.takeIf { it == "Update the wall tablet" } }
    }
}

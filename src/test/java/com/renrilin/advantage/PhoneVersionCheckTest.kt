package com.renrilin.advantage

import android.widget.TextView
import com.google.firebase.database.FirebaseDatabase
import com.renrilin.advantage.VersionCheckThread.VersionCheckResult
import com.renrilin.advantage.cloud.CloudSupport.app
import com.renrilin.advantage.cloud.CloudSupport.startOnline
import com.renrilin.advantage.cloud.CloudSupport.waitFor
import com.renrilin.advantage.firebase.AuthState
import com.renrilin.advantage.firebase.FireAuth
import com.renrilin.advantage.firebase.FireAuthManager
import com.renrilin.advantage.jsondata.MasterStore
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import standin.VersionsBackend

/**
 * The version check on a phone: a system whose wall tablet runs an app older than the release's
 * rules (read from the release host on loopback) asks, over its own screen, for the tablet's update.
 */
@RunWith(RobolectricTestRunner::class)
class PhoneVersionCheckTest {
    /** The check starts once a process and the store outlives a test: each begins and ends as a new start. */
    @Before @After
    fun fresh() {
        VersionCheckThread::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        synchronized(MasterStore::class.java) { MasterStore.getInstance().apply { stores.clearAllDataStores(); reset() } }
    }

    @Test
    fun aSystemWithAnOldTabletAppAsksForItsUpdate() {
        VersionsBackend.start()
        VersionsBackend.publishParameters("Ezone", """{"releaseSet": {
            "androidVersionBeforeNewFeatures": "15.1400", "androidVersionWithNewFeatures": "15.1450",
            "tspNeedUpdate": {"message": "Update the wall tablet"}, "phoneNeedUpdate": {"message": "Update this app"}}}""")
        startOnline()
        val uid = waitFor { (GlobalContext.get().get<FireAuth>().userSubject.value as? AuthState.LoggedIn)?.userId }
        val rid = "V" + "0".repeat(27)
        fun systemSends(name: String) = FirebaseDatabase.getInstance().getReference("data/V/$rid").setValue(mapOf("online" to true,
            "system" to mapOf("name" to name, "rid" to rid, "myAppRev" to "15.1420", "deviceIdsV2" to mapOf(uid to "token"))))
        systemSends("Old House")
        GlobalContext.get().get<FireAuthManager>().setRemoteId(rid)
        waitFor { synchronized(MasterStore::class.java) { MasterStore.getInstance().masterData.system.name }?.takeIf { it == "Old House" } }
        // The first document starts the check; the next one is checked against the rules it read.
        waitFor { VersionCheckThread.getInstance(app).getUpdateInfo(VersionCheckResult.TSP_APP_NEED_UPDATE) }
        systemSends("Old House, renamed")
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()?.takeIf { it == "Update the wall tablet" } }
    }
}

package com.renrilin.advantage.cloud

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.database.FirebaseDatabase
import com.renrilin.advantage.cloud.CloudSupport.app
import com.renrilin.advantage.cloud.CloudSupport.startOnline
import com.renrilin.advantage.cloud.CloudSupport.synced
import com.renrilin.advantage.cloud.CloudSupport.waitFor
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.firebase.AuthState
import com.renrilin.advantage.firebase.FireAuth
import com.renrilin.advantage.firebase.FireAuthManager
import com.renrilin.advantage.jsondata.MasterStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import standin.CameraBackend
import java.util.concurrent.LinkedBlockingQueue

/** Remote access: the tablet publishes its system and takes commands through the cloud; a phone sees it. */
@RunWith(RobolectricTestRunner::class)
class RemoteAccessTest {
    private val db get() = FirebaseDatabase.getInstance()

    @Test
    fun phoneSignsInAndSeesItsSystemThroughTheCloud() {
        CameraBackend.start()
        startOnline()
        val uid = waitFor { (GlobalContext.get().get<FireAuth>().userSubject.value as? AuthState.LoggedIn)?.userId }
        val rid = "R" + "0".repeat(27)
        db.getReference("data/R/$rid").setValue(mapOf("online" to true,
            "system" to mapOf("name" to "Beach House", "rid" to rid, "deviceIdsV2" to mapOf(uid to "token"))))
        // The system chosen on the choose-system screen
        GlobalContext.get().get<FireAuthManager>().setRemoteId(rid)
        waitFor { synchronized(MasterStore::class.java) { MasterStore.getInstance().masterData.system.name }?.takeIf { it == "Beach House" } }
    }

    @Test
    fun phoneOffTheFriendsListIsToldSoAndGetsNoData() {
        startOnline()
        val issues = LinkedBlockingQueue<Int>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { issues.add(intent.getIntExtra("errorCode", 0)) }
        }, IntentFilter("com.renrilin.advantage.remoteConnectionIssueUpdate"))
        val rid = "S" + "0".repeat(27)
        db.getReference("data/S/$rid").setValue(mapOf("online" to true,
            "system" to mapOf("name" to "Other House", "deviceIdsV2" to mapOf("someone-else" to "token"), "remoteAccessPairingEnabled" to false)))
        GlobalContext.get().get<FireAuthManager>().setRemoteId(rid)
        // The issue of this system: no friend of this phone's (other issues may come first)
        waitFor { 4.takeIf { it in issues } }
        assertNotEquals("Other House", synchronized(MasterStore::class.java) { MasterStore.getInstance().masterData.system.name })
    }

    @Test
    fun tabletPublishesItsSystemAndRunsFreshCommandsOnly() {
        startOnline(tablet = true)
        val rid = synced().remoteId
        val sent = LinkedBlockingQueue<String>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                sent.add(intent.getStringExtra("messageRequest") + "?" + intent.getStringExtra("messageParams"))
            }
        }, IntentFilter("com.renrilin.advantage.sendJsonMessageRequest"))
        synchronized(MasterStore::class.java) {
            MasterStore.getInstance().updateMasterData(app, MasterData().apply {
                system.name = "Beach House"
                system.deviceIdsV2 = hashMapOf("phone-1" to "token")
            }, true)
        }
        // The tablet's data is complete (what the full push waits for)
        MasterStore.dataState.set(3)
        val system = "data/${rid[0]}/$rid"
        assertEquals(true, waitFor { db.read("$system/online") })
        waitFor { db.read("$system/system/name")?.takeIf { it == "Beach House" } }

        val now = System.currentTimeMillis()
        val stale = "setAircon?json={\"ac1\":{\"info\":{\"state\":\"off\"}}}"
        val fresh = "setAircon?json={\"ac1\":{\"info\":{\"state\":\"on\"}}}"
        db.getReference("commands/${rid[0]}/$rid/phone-1").setValue(mapOf(":%015d".format(now - 4 * 60_000) to stale, ":%015d".format(now) to fresh))
        waitFor { fresh.takeIf { it in sent } }
        // Both are consumed; the stale one never ran
        waitFor { if (db.read("commands/${rid[0]}/$rid") == null) true else null }
        assertFalse(stale in sent)
    }
}

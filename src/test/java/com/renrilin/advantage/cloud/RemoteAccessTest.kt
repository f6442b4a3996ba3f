package com.renrilin.advantage.cloud

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.database.FirebaseDatabase
import com.renrilin.advantage.DemoHouseSystem
import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.cloud.CloudSupport.app
import com.renrilin.advantage.cloud.CloudSupport.pickThroughTheCloud
import com.renrilin.advantage.cloud.CloudSupport.signedIn
import com.renrilin.advantage.cloud.CloudSupport.started
import com.renrilin.advantage.cloud.CloudSupport.startOnline
import com.renrilin.advantage.cloud.CloudSupport.synced
import com.renrilin.advantage.cloud.CloudSupport.waitFor
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.firebase.AuthState
import com.renrilin.advantage.firebase.FireAuth
import com.renrilin.advantage.firebase.FireAuthManager
import com.renrilin.advantage.firebase.SyncState
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.libraryairconlightjson.AirconPowerState
import com.renrilin.advantage.uart.TabletApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import standin.CameraBackend
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Remote access: the tablet publishes its system and takes commands through the cloud; a phone sees it. */
@RunWith(RobolectricTestRunner::class)
class RemoteAccessTest {
    private val db get() = FirebaseDatabase.getInstance()

    /** The connection state outlives the app: later tests' apps start unconnected, as a new process does. */
    @After
    fun unconnected() = MasterStore.updateState.set(MasterStore.STATE_NONE)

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
        DemoHouseSystem.ignoreOtherTablets(startOnline(tablet = true).get())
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

    @Test
    fun phonePicksItsSystemAndSwitchesTheAirconThroughTheCloud() {
        CameraBackend.start()
        // The aircon screen last viewed is kept in memory: none yet, as in a new process
        SharedPreferencesStore.clearInstance()
        val rid = "P" + "0".repeat(27)
        val activity = pickThroughTheCloud(rid, "Beach House")
        val uid = signedIn()
        val data = "data/P/$rid"

        fun click(view: View?) { view!!.performClick(); ShadowLooper.idleMainLooper() }
        click(activity.findViewById(R.id.preloading_ok_button))
        click(activity.findViewById(R.id.tab_aircon))
        click(activity.findViewById(R.id.btnAirconPower))
        val command = waitFor { (db.read("commands/P/$rid/$uid") as? Map<*, *>)?.values?.firstOrNull() as? String }
        assertEquals("setAircon?json={\"ac1\":{\"info\":{\"state\":\"on\"}}}", command)

        // The phone holds back incoming data for 12 s after its own change (on a busy machine the waits alone may not pass them)
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS)
        // The tablet takes the command: the system's aircon on, with a reading only the system makes
        db.getReference("commands/P/$rid").removeValue()
        db.getReference("$data/aircons/ac1/info/state").setValue("on")
        db.getReference("$data/aircons/ac1/zones/z01/measuredTemp").setValue(18.5)
        fun aircon() = synchronized(MasterStore::class.java) { MasterStore.getInstance().getAircon("ac1")!! }
        waitFor { aircon().zones!!["z01"]!!.measuredTemp?.takeIf { it == 18.5f } }
        assertEquals(AirconPowerState.on, aircon().info.state)

        // Sent to the background (the cloud link goes down) and back: the system's readings come in again
        started.pause().stop()
        waitFor { GlobalContext.get().get<FireAuthManager>().authStateSubject.value as? SyncState.Idle }
        started.restart().resume()
        db.getReference("$data/aircons/ac1/zones/z01/measuredTemp").setValue(21.0)
        waitFor { aircon().zones!!["z01"]!!.measuredTemp?.takeIf { it == 21f } }
    }

    @Test
    @Config(application = TabletApp::class)
    fun aChangeOnTheTabletsBoardReachesTheCloud() {
        startOnline()
        val rid = synced().remoteId
        val info = "data/${rid[0]}/$rid/aircons/ac1/info"
        // The tablet's first (full) push
        waitFor { db.read("$info/state")?.takeIf { it == "off" } }
        val board = (app as TabletApp).board
        board.state = 1
        board.setTemp = 20f
        // The board reports its status every 30 s.
        TabletApp.waitFor("the board's change in the cloud") {
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
            db.read("$info/state") == "on" && (db.read("$info/setTemp") as? Number)?.toDouble() == 20.0
        }
    }
}

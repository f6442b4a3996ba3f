/*
 * Starts ActivityMain on the demo house under Robolectric and checks the MasterStore model, its
 * stores, and the commands sent out. Commands arrive as strings in a queue given to
 * DemoHouseSystem.listen. nextCommand advances the main looper past the one-second send delay,
 * then removes the oldest command, so successive calls read commands in the order they were sent.
 * All model access goes through a lock on the MasterStore class.
 */
package com.renrilin.advantage.jsondata

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.renrilin.advantage.DemoHouseSystem
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.data.SnapshotData
import com.renrilin.advantage.libraryairconlightjson.AirconMode
import com.renrilin.advantage.lights.ConfigSyncer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The data layer's jobs as the app joins them: the demo house loads, changes go out as commands.
 * Waits here, outside the test sources, until MasterStore and the classes it forms a cycle with
 * (MyApp's singletons, AirconFunctions, FirebaseComms, the uart handler) build; then it moves to
 * src/test/java unchanged.
 */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private lateinit var activity: ActivityMain
    private val sent = LinkedBlockingQueue<String>()

    @Before
    fun start() {
        DemoHouseSystem.listen(sent)
        activity = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        DemoHouseSystem.ignoreOtherTablets(activity)
        ConfigSyncer().applyConfig(activity, true, false, true, true, true, false)
    }

    private fun <T> store(block: MasterStore.() -> T): T = synchronized(MasterStore::class.java) { MasterStore.getInstance().block() }

    private fun nextCommand(): String {
        // Lets a send due one second after the last change run before the queue is read.
        shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS)
        // poll removes the command, unlike a scan. If nothing arrives within five seconds it
        // returns a fixed text, so the assertion fails showing that text instead of null.
        return sent.poll(5, TimeUnit.SECONDS) ?: "nothing sent"
    }

    @Test
    fun theDemoHouseFillsTheStoresTheViewsRead() = store {
        // The order of the keys is asserted too, ac1 through ac4, not only the set.
        assertEquals(listOf("ac1", "ac2", "ac3", "ac4"), masterData.aircons.keys.toList())
        assertEquals("ac1", currentAirconKeyOrNull)
        assertEquals(20, stores.lightStore.numberOfExpandedLightsToShow())
        assertEquals(1, stores.lightStore.getExpandedLightByPosition(0)!!.type)
        assertEquals(18, stores.thingStore.numberOfExpandedItemsToShow())
        assertEquals(4, stores.thingStore.numberOfSensorItems)
        assertEquals(5, stores.lightScenes.numberOfScenes())
        assertEquals(2, stores.monitorStore.numberOfMonitors())
    }

    @Test
    fun aSetterChangesTheModelAtOnceAndSendsTheSparseChangeASecondLater() {
        store {
            setAirconMode(null, AirconMode.heat)
            setZoneTargetTemperature(2, 23f)
            assertEquals(AirconMode.heat, masterData.aircons["ac1"]!!.info.mode)
        }
        // Both changes go out in one command carrying only what changed: the mode, and zone 2's
        // number with its setTemp.
        assertEquals("/setAircon?json={\"ac1\":{\"info\":{\"mode\":\"heat\"},\"zones\":{\"z02\":{\"number\":2,\"setTemp\":23.0}}}}", nextCommand())
    }

    @Test
    fun newEditedAndDeletedPlansAreSent() {
        // A new plan is sent with every field it holds.
        store { saveSnapshot(SnapshotData("Plan 1", true, "p1", 2, 480, 600, null, null)) }
        assertEquals("/setAirconSnapShot?json={\"snapshotId\":\"p1\",\"name\":\"Plan 1\",\"enabled\":true,\"activeDays\":2,\"startTime\":480,\"stopTime\":600}", nextCommand())
        store { saveSnapshot(SnapshotData().also { it.snapshotId = "p1"; it.delete = true }) }
        // A deletion goes out as a delete flag on the same command.
        assertTrue(nextCommand().contains("\"delete\":true"))
    }

    @Test
    fun anUpdateTellsTheRowsThatChangedAndAGroupCommandGoesOut() {
        val heard = ArrayList<String>()
        LocalBroadcastManager.getInstance(activity).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { heard.add(i.getStringExtra("roomId")!!) }
        }, IntentFilter().also { it.addAction("com.renrilin.advantage.lightDataUpdate"); it.addAction("com.renrilin.advantage.thingDataUpdate") })
        store {
            // A Gson round trip gives a separate copy, so the edits change only the incoming
            // document until updateMasterData merges it.
            val next = Gson().fromJson(Gson().toJson(masterData), MasterData::class.java)
            next.myLights.lights["1d01001"]!!.value = 77
            next.myThings.things["8500001"]!!.value = 0
            updateMasterData(activity, next, true)
        }
        // Local broadcasts are delivered on the main looper, so it is idled before the ids are
        // checked; the light's id comes before the thing's.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("1d01001", "8500001"), heard)
        store { stores.lightStore.setGroupState(activity, "g4ea84", 3) }
        // The group command carries only the group id and its state.
        assertEquals("/setLightGroup?json={\"id\":\"g4ea84\",\"state\":\"on\"}", nextCommand())
    }
}

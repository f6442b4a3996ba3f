package com.renrilin.advantage

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renrilin.advantage.data.SystemData
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.libraryairconlightjson.AirconPowerState
import com.renrilin.advantage.libraryairconlightjson.LightState
import com.renrilin.advantage.lights.LightFunctions
import com.renrilin.advantage.things.ThingFunctions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Ignore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.AirconSystem

/**
 * The phone role against the stand-in system, from the app's start: ActivityMain lists the system
 * it finds, picking it starts the polling, and each change made in the app reaches the system and
 * comes back in the next poll. Waits here, outside the test sources, until the knot builds; then
 * it moves to src/test/java unchanged.
 */
@RunWith(RobolectricTestRunner::class)
class PhoneRoleTest {
    private lateinit var activity: ActivityMain

    @Before
    fun start() {
        AirconSystem.start()
        AirconSystem.reset()
        activity = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
    }

    @After
    fun stop() = PollingThread.joinPoller()

    /** Turns the main looper, in real time, until [done] holds (the network runs on its own threads). */
    private fun until(what: String, done: () -> Boolean) {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("not seen: $what")
    }

    private fun shown(v: View = activity.window.decorView): List<TextView> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { shown(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun <T> store(block: MasterStore.() -> T): T = synchronized(MasterStore::class.java) { MasterStore.getInstance().block() }

    /** Picks the stand-in system from the list and waits for its first document. */
    private fun pick() {
        until("the system listed") { shown().any { it.text.toString() == "Stand-in House" } }
        shown().first { it.text.toString() == "Stand-in House" }.performClick()
        until("the system's document") { store { masterData.system.name } == "Stand-in House" }
    }

    @Ignore("KNOT: failed when the knot landed; the owner makes it pass and removes this")
    @Test
    fun findsTheSystemAndShowsItsStateWhenPicked() {
        pick()
        store {
            assertEquals(AirconPowerState.off, masterData.aircons["ac1"]!!.info.state)
            assertEquals(listOf("Living", "Bedroom"), masterData.aircons["ac1"]!!.zones!!.values.map { it!!.name })
            assertEquals("Kitchen", stores.lightStore.getLight("l1")!!.name)
        }
    }

    @Ignore("KNOT: failed when the knot landed; the owner makes it pass and removes this")
    @Test
    fun theAirconChangeReachesTheSystemAndComesBack() {
        pick()
        store { setAirconState("ac1", true) }
        until("the system's aircon on") { AirconSystem.document.aircons["ac1"]!!.info.state == AirconPowerState.on }
        // A reading only the system makes: the poll that brings it carries the aircon's state too.
        synchronized(AirconSystem) { AirconSystem.document.aircons["ac1"]!!.zones!!["z01"]!!.measuredTemp = 19.5f }
        until("the next poll") { store { masterData.aircons["ac1"]!!.zones!!["z01"]!!.measuredTemp } == 19.5f }
        assertEquals(AirconPowerState.on, store { masterData.aircons["ac1"]!!.info.state })
    }

    @Ignore("KNOT: failed when the knot landed; the owner makes it pass and removes this")
    @Test
    fun aLightAndAThingChangeReachTheSystemAndComeBack() {
        pick()
        store { LightFunctions.sharedInstance.toggleLight(activity, this, stores.lightStore.getLight("l1")!!) }
        // The system counts each light command; only its answer carries the count.
        until("the light's answer") { store { masterData.myLights.system.numberClicks } == 1L }
        assertEquals(LightState.on, store { masterData.myLights.lights["l1"]!!.state })
        store { ThingFunctions.instance.setThingValue(activity, this, stores.thingStore.getItem("t1")!!, 100, null, true, true) }
        until("the thing's answer") { store { masterData.myThings.system.numberClicks } == 1L }
        assertEquals(100, store { masterData.myThings.things["t1"]!!.value })
    }

    @Ignore("KNOT: failed when the knot landed; the owner makes it pass and removes this")
    @Test
    fun nothingIsPolledWhileTheCommandIsNotAllowed() {
        pick()
        ActivityMain.demoMode.set(true)
        Thread.sleep(300)
        val polls = AirconSystem.polls
        Thread.sleep(700)
        ActivityMain.demoMode.set(false)
        assertEquals(polls, AirconSystem.polls)
    }

    @Test
    fun everySystemWithoutARemoteIdIsKeptAndARemoteIdNamesOneSystem() {
        val stored = StoredSystems.getInstance(activity)
        stored.clearSystems(activity)
        fun system(mid: String, rid: String?, rev: String) =
            SystemData().apply { this.mid = mid; name = mid; this.rid = rid; myAppRev = rev }
        // Before version 13 a system's remote id is not kept: both are stored with an empty one.
        stored.storeDataSystem(activity, "address1", system("m1", "r1", "12.1"))
        stored.storeDataSystem(activity, "address2", system("m2", "r2", "12.1"))
        stored.storeDataSystem(activity, "address3", system("m3", "r3", "15.1"))
        stored.storeDataSystem(activity, "address4", system("m4", "r3", "15.1"))
        assertEquals(setOf("m1", "m2", "m4"), stored.systemsCopy.keys)
    }
}

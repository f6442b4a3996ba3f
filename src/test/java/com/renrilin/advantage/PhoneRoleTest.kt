package com.renrilin.advantage

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.data.SnapshotData
import com.renrilin.advantage.data.SystemData
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.libraryairconlightjson.AirconMode
import com.renrilin.advantage.libraryairconlightjson.LightState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.AirconSystem

/**
 * The phone role against the stand-in system, from the app's start: ActivityMain lists the system
 * it finds, picking it starts the polling, and each change made in the app reaches the system and
 * comes back in the next poll.
 */
@RunWith(RobolectricTestRunner::class)
class PhoneRoleTest {
    private lateinit var activity: ActivityMain

    @Before
    fun start() {
        AirconSystem.start()
        AirconSystem.reset()
        fresh()
        activity = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
    }

    @After
    fun stop() {
        PollingThread.joinPoller()
        fresh()
    }

    /** The app's stores outlive a test (the systems kept with an earlier test's role, the aircon screen last shown): each starts from nothing, as a new start does. */
    private fun fresh() {
        StoredSystems::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        SharedPreferencesStore.clearInstance()
        store { stores.clearAllDataStores(); reset() }
    }

    /** Turns the main looper, for up to 20 s, until [done] holds (the network runs on its own threads). */
    private fun until(what: String, done: () -> Boolean) {
        val end = System.nanoTime() + 20_000_000_000
        while (System.nanoTime() < end) {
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

    /** Picks the stand-in system from the list, waits for its first document and goes on from the loading page. */
    private fun pick() {
        until("the system listed") { shown().any { it.text.toString() == "Stand-in House" } }
        shown().first { it.text.toString() == "Stand-in House" }.performClick()
        until("the system's document") { store { masterData.system.name } == "Stand-in House" }
        until("the loading page") { activity.findViewById<View>(R.id.preloading_ok_button) != null }
        activity.findViewById<View>(R.id.preloading_ok_button).performClick()
    }

    /** The screen a tab opens. */
    private fun tab(id: Int): View {
        activity.findViewById<View>(id).also { assertTrue(it.isShown) }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container)!!.requireView()
    }

    private fun row(list: RecyclerView, position: Int): View {
        shadowOf(Looper.getMainLooper()).idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun findsTheSystemAndShowsItsStateWhenPicked() {
        pick()
        val aircon = tab(R.id.tab_aircon)
        assertEquals("Aircon", aircon.findViewById<TextView>(R.id.txtAirconName).text.toString())
        assertTrue(aircon.findViewById<View>(R.id.btnModeCool).isSelected)
        assertTrue(aircon.findViewById<View>(R.id.btnFanLow).isSelected)
        tab(R.id.tab_lights)
        assertTrue(shown().map { it.text.toString() }.containsAll(listOf("Downstairs", "Kitchen", "Porch")))
    }

    @Test
    fun theAirconChangeReachesTheSystemAndComesBack() {
        pick()
        tab(R.id.tab_aircon).findViewById<View>(R.id.btnModeHeat).performClick()
        until("the system's aircon heating") { AirconSystem.document.aircons["ac1"]!!.info.mode == AirconMode.heat }
        // A reading only the system makes: the poll that brings it carries the aircon's mode too.
        synchronized(AirconSystem) { AirconSystem.document.aircons["ac1"]!!.zones!!["z01"]!!.measuredTemp = 19.5f }
        until("the next poll") { store { masterData.aircons["ac1"]!!.zones!!["z01"]!!.measuredTemp } == 19.5f }
        assertEquals(AirconMode.heat, store { masterData.aircons["ac1"]!!.info.mode })
        assertTrue(tab(R.id.tab_aircon).findViewById<View>(R.id.btnModeHeat).isSelected)
    }

    @Test
    @Config(qualifiers = "w740dp-h360dp-land")
    fun turnedSidewaysADragUpTheThermometerRaisesTheSetTemperature() {
        pick()
        val thermometer = tab(R.id.tab_aircon).findViewById<View>(R.id.thermometer)
        val x = IntArray(2).also { thermometer.getLocationInWindow(it) }[0] + thermometer.width / 2f
        val h = activity.window.decorView.height
        // From three quarters of the screen's height up to a quarter: both on the thermometer only when it spans the screen.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to h * 3 / 4f, MotionEvent.ACTION_MOVE to h / 2f, MotionEvent.ACTION_UP to h / 4f))
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        until("the system's set temperature raised") { synchronized(AirconSystem) { AirconSystem.document.aircons["ac1"]!!.info.setTemp } == 25f }
    }

    @Test
    fun anAirconAddedWhileTheListIsShownGetsItsRowThePollsGoOnAndItsRowGoesWhenItLeaves() {
        pick()
        tab(R.id.tab_aircon).findViewById<View>(R.id.btnAircons).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(R.id.airconRecyclerView)
        // The poll that brings the second aircon tells the list on the polling thread, which goes on polling.
        synchronized(AirconSystem) {
            AirconSystem.document.aircons["ac2"] = AirconSystem.document.aircons["ac1"]!!.copy().apply { info.uid = "20002"; info.name = "Study" }
            AirconSystem.document.system.noOfAircons = 2
        }
        until("the second aircon's row") { list.childCount == 2 && shown().any { it.text.toString() == "Study" } }
        synchronized(AirconSystem) { AirconSystem.document.aircons["ac2"]!!.info.name = "Den" }
        until("the later change") { shown().any { it.text.toString() == "Den" } }
        synchronized(AirconSystem) { AirconSystem.document.aircons.remove("ac2"); AirconSystem.document.system.noOfAircons = 1 }
        until("one row again") { list.childCount == 1 && shown().none { it.text.toString() == "Den" } }
    }

    @Test
    fun aLightAndAThingChangeReachTheSystemAndComeBack() {
        pick()
        row(tab(R.id.tab_lights).findViewById(R.id.recycler_view_lights_group), 1).findViewById<View>(R.id.light_power).performClick()
        // The system counts each light and thing command; only its answer carries the count.
        until("the light's answer") { store { masterData.myLights.system.numberClicks } == 1L }
        assertEquals(LightState.on, AirconSystem.document.myLights.lights["l1"]!!.state)
        assertEquals(LightState.on, store { masterData.myLights.lights["l1"]!!.state })
        val things = tab(R.id.tab_things).findViewById<RecyclerView>(R.id.recycler_view_things_group)
        row(things, store { stores.thingStore.getExpandedItemPosition("t1") }).findViewById<View>(R.id.thing_up_on_open).performClick()
        until("the thing's answer") { store { masterData.myThings.system.numberClicks } == 1L }
        assertEquals(100, AirconSystem.document.myThings.things["t1"]!!.value)
        assertEquals(100, store { masterData.myThings.things["t1"]!!.value })
    }

    @Test
    fun aPlanDeletedInTheAppStaysDeletedAfterThePolls() {
        synchronized(AirconSystem) { AirconSystem.document.snapshots["p1"] = SnapshotData("Mornings", true, "p1", 0x7F, 420, 480, false, null) }
        pick()
        tab(R.id.tab_aircon).findViewById<View>(R.id.btnPlans).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val plans = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container)!!.requireView()
        row(plans.findViewById(R.id.my_program_recycler_view), 0).findViewById<View>(R.id.txtProgramName).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.btnDelete).performClick()
        until("the plan gone from the system") { synchronized(AirconSystem) { "p1" !in AirconSystem.document.snapshots } }
        val polls = AirconSystem.polls
        until("two more polls") { AirconSystem.polls > polls + 1 }
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(store { masterData.snapshots.containsKey("p1") })
        assertTrue(shown().none { it.text.toString() == "Mornings" })
    }

    @Test
    fun nothingIsPolledWhileTheCommandIsNotAllowed() {
        pick()
        ActivityMain.demoMode.set(true)
        val polls = AirconSystem.polls
        // The poller's clock runs ahead of the wall's: a second holds many ticks. Only the poll
        // already in flight may still be answered.
        Thread.sleep(1000)
        ActivityMain.demoMode.set(false)
        assertTrue(AirconSystem.polls <= polls + 1)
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

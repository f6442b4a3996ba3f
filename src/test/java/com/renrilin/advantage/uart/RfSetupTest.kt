package com.renrilin.advantage.uart

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.data.DataGroupThing
import com.renrilin.advantage.data.DataThing
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.uart.TabletApp.Companion.waitFor
import com.renrilin.advantage.VersionCheckThread
import com.renrilin.advantage.cloud.FullProductTabletApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** RF setup on the wall tablet (the full product, which shows its row), from the app's start, against the stand-in board and its RF unit. */
@RunWith(RobolectricTestRunner::class)
@Config(application = FullProductTabletApp::class, qualifiers = "w1280dp-h800dp-land-mdpi")
class RfSetupTest {
    private val app get() = RuntimeEnvironment.getApplication() as TabletApp

    /** The version check kept from this app would judge later tests' systems as the wall tablet's: the next app makes its own. */
    @After
    fun forgetTheVersionCheck() {
        VersionCheckThread::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun pairsAnAirconAGarageControllerAndItsSensorsAndCalibrates() {
        // The stores outlive a test: start from no things, none held back by a row an earlier test left mid-edit.
        synchronized(MasterStore::class.java) {
            MasterStore.getInstance().stores.run { clearAllDataStores(); thingStore.setBlockItemUpdates(null, false) }
        }
        val activity = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        waitFor("the board's system") { synchronized(MasterStore::class.java) { MasterStore.getInstance().masterData.system.mid } == app.board.uid }
        val root = activity.findViewById<View>(R.id.main_fragment_container)
        fun click(id: Int) { root.findViewById<View>(id).performClick(); ShadowLooper.idleMainLooper() }
        // MyView's settings page is Advanced setup, whose RF setup row opens the screen
        fun openRfSetup() {
            for (id in intArrayOf(R.id.tab_aircon, R.id.tab_launcher)) activity.findViewById<View>(id).performClick()
            ShadowLooper.idleMainLooper()
            click(R.id.myview_settings)
            click(R.id.btnRFSetup)
        }
        openRfSetup()
        // the garage list shows on its own screen only, and its Back or the top Back hides it again
        val garageList = root.findViewById<View>(R.id.MyGarageSetupLayout)
        assertEquals(View.GONE, garageList.visibility)
        for (back in intArrayOf(R.id.btnMyGCSetupBack, R.id.btnBack)) {
            click(R.id.buttonMyGarageSetup)
            assertEquals(View.VISIBLE, garageList.visibility)
            click(back)
            assertEquals(View.GONE, garageList.visibility)
        }
        fun status() = root.findViewById<TextView>(R.id.info_status_text).text.toString()
        fun sees(text: String) = waitFor(text) { status() == text }
        val unit = app.board.rfUnitUid

        // Back while the aircon's pairing is in progress (the board holds its result) cancels it at the system
        click(R.id.pairmyAircon)
        app.board.answering = false
        click(R.id.sendMyAirconPairingCommand)
        app.board.answer("0803${app.board.uid}26010300" + "00000000")
        sees("Pairing in progress (FJ Split CB)")
        app.board.answering = true
        click(R.id.btnBack)
        waitFor("the cancel at the system") { "0801${app.board.uid}26000300" + "00000000" in app.board.received }

        click(R.id.pairmyAircon)
        click(R.id.sendMyAirconPairingCommand)
        sees("Aircon Pairing successful ($unit)")
        click(R.id.btnBack)
        click(R.id.pairmyGController)
        click(R.id.sendMyGCPairingCommand)
        sees("Garage Door Controller Pairing successful ($unit). Please label the controller with this ID")

        // Back from the pairing leads to the garage screen, with none of the pairing screen left on it
        click(R.id.btnBack)
        assertEquals(View.VISIBLE, garageList.visibility)
        assertEquals("", root.findViewById<TextView>(R.id.instruction_text).text.toString() + root.findViewById<TextView>(R.id.instruction_text_2).text)
        assertEquals(View.GONE, root.findViewById<View>(R.id.sendMyGCPairingCommand).visibility)
        // the controller is listed; pair its door 1 sensor
        val list = root.findViewById<RecyclerView>(R.id.recyclerViewMyGC)
        waitFor("the controller listed") { list.childCount == 1 }
        assertEquals("MyGarageController - $unit", list.getChildAt(0).findViewById<TextView>(R.id.vh_mygc_title).text.toString())
        list.getChildAt(0).findViewById<View>(R.id.pairDoor1).performClick()
        click(R.id.sendMyGS1PairingCommand)
        sees("Garage Door Sensor Pairing successful ($unit)")

        // the system now has the garage door: its sensor is unpaired or calibrated from its row
        synchronized(AirconDataHolder::class.java) {
            val data = AirconDataHolder.getData(app)
            data.myThings.things[unit + "01"] = DataThing(unit + "01").apply { name = "Garage"; type = 4 }
            data.myThings.groups["g1"] = DataGroupThing().apply { id = "g1"; name = "Garage"; thingsOrder = arrayListOf(unit + "01") }
            data.myThings.groupsOrder.add("g1")
            JsonMessageHandler.getInstance(app).pushUpdate(data, "garage door paired")
        }
        click(R.id.btnBack)
        waitFor("the door in the app's things") {
            synchronized(MasterStore::class.java) { MasterStore.getInstance().stores.thingStore.getItem(unit + "01") != null }
        }
        openRfSetup()
        click(R.id.buttonMyGarageSetup)
        val rows = root.findViewById<RecyclerView>(R.id.recyclerViewMyGC)
        waitFor("door 1 paired") { rows.getChildAt(0)?.findViewById<TextView>(R.id.door1_text)?.text.toString() == "Door 1 - Paired" }
        rows.getChildAt(0).findViewById<View>(R.id.unpairDoor1).performClick()
        click(R.id.calibrateMyGS1)
        click(R.id.sendMyGSUpCalibrationCommand)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnDelete).performClick()
        sees("Calibration successful ($unit, channel: 1).")
    }
}

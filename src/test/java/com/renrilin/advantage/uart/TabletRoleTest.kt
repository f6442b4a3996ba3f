/*
 * Runs ActivityMain over TabletApp and checks each job end to end. Changes made in MasterStore
 * must reach the board as frames, and the board's answers, timers, plans and silences must come
 * back to the screen's data. Each test starts only once the board's aircon shows with all of its
 * zones, and the activity is destroyed afterwards. Tests act under the MasterStore or
 * AirconDataHolder class locks and move Robolectric's clock with advance. They then poll with
 * waitFor, because the board answers from worker threads and an immediate check could run before
 * it does.
 */
package com.renrilin.advantage.uart

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.data.RfPairingCommand
import com.renrilin.advantage.data.SnapshotData
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.libraryairconlightjson.AirconMode
import com.renrilin.advantage.libraryairconlightjson.AirconPowerState
import com.renrilin.advantage.libraryairconlightjson.FanSpeed
import com.renrilin.advantage.libraryairconlightjson.ZoneState
import com.renrilin.advantage.uart.TabletApp.Companion.waitFor
import com.google.gson.Gson
import java.util.Calendar
import java.util.TreeMap
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * The tablet role from the app's start: ActivityMain opens with the AA service and its control
 * board (the stand-in) present, and every job runs through the app's own receivers, handlers
 * and timers. TimeUtils follows Robolectric's clock, so an aircon's expiry can pass; so does
 * UartHandler's minute tick, which comes on Robolectric's minute whatever the wall-clock second.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = TabletApp::class,
    instrumentedPackages = ["com.renrilin.advantage.libraryairconlightjson.TimeUtils", "com.renrilin.advantage.uart.UartHandler"]
)
class TabletRoleTest {
    /**
     * The app is read through this getter because Robolectric makes a new application for each
     * test, and the board belongs to that application.
     */
    private val app get() = RuntimeEnvironment.getApplication() as TabletApp
    private val board get() = app.board

    /**
     * Returns the screen-side copy of the aircon kept under the key ac1; it is null until the
     * board's data has reached MasterStore.
     */
    private fun shown(): Aircon? = synchronized(MasterStore::class.java) { MasterStore.getInstance().getAircon("ac1") }

    /**
     * Runs the block with MasterStore as its receiver, under the same class lock that every
     * MasterStore read in this class takes.
     */
    private fun store(change: MasterStore.() -> Unit) = synchronized(MasterStore::class.java) { MasterStore.getInstance().change() }

    /**
     * Runs the main-looper tasks that fall due within the given seconds and moves Robolectric's
     * clock forward, which the instrumented timers follow.
     */
    private fun advance(seconds: Long) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)

    private lateinit var controller: ActivityController<ActivityMain>
    private val activity get() = controller.get()

    @Before
    fun start() {
        controller = Robolectric.buildActivity(ActivityMain::class.java).setup()
        // Waits for the full zone count rather than for the aircon alone, so no test begins while
        // zones are still missing.
        waitFor("the board's aircon on the screen") { shown()?.zones?.size == board.noOfZones }
    }

    /** The screens let go of the stores' listeners, which outlive the test. */
    @After
    fun stop() {
        controller.pause().stop().destroy()
    }

    @Test
    fun theBoardsStatusVersionAndZonesShow() {
        val aircon = shown()!!
        assertEquals(board.uid, aircon.info.uid)
        assertEquals(AirconPowerState.off, aircon.info.state)
        assertEquals(AirconMode.cool, aircon.info.mode)
        assertEquals(FanSpeed.medium, aircon.info.fan)
        assertEquals(24f, aircon.info.setTemp)
        assertEquals(10, aircon.info.cbFWRevMajor)
        assertEquals(2, aircon.info.cbType)
        assertEquals(1, aircon.info.constant1)
        assertEquals(23.5f, aircon.zones!!["z03"]!!.measuredTemp)
        assertEquals(ZoneState.open, aircon.zones!!["z03"]!!.state)
    }

    @Test
    fun commandsGoToTheBoardAsFramesAndItsAnswerShows() {
        store {
            // Selects ac1 before setZoneState, which takes only a zone number and so acts on the
            // current aircon.
            setCurrentAircon("ac1")
            setAirconState("ac1", true)
            setMode("ac1", AirconMode.heat)
            setFan("ac1", FanSpeed.high)
            setSetTemp("ac1", 26)
            setZoneState(2, ZoneState.close)
        }
        advance(2)
        // All three board fields are checked before the frames are inspected; zones index 1 is
        // zone 2.
        waitFor("the board to take the commands") { board.state == 1 && board.setTemp == 26f && !board.zones[1].open }
        // 34 hex is 52 half degrees, the 26 set above; 0701 is the prefix of frames sent from the
        // app side.
        assertTrue(board.received.contains("0701${board.uid}05010203340000" + "00"))
        // The closed zone is sent in its own 03 frame, numbered 02, which carries 64 hex (100).
        assertTrue(board.received.contains("0701${board.uid}03" + "02" + "00" + "64" + "2C" + "000000"))
        // More clock lets the board's status reply come back; the screen is then polled for both
        // the power state and zone 2.
        advance(13)
        waitFor("the board's answer on the screen") {
            shown()?.info?.state == AirconPowerState.on && shown()?.zones?.get("z02")?.state == ZoneState.close
        }
        assertEquals(AirconMode.heat, shown()!!.info.mode)
        assertEquals(FanSpeed.high, shown()!!.info.fan)
    }

    @Test
    fun aPlanRunsAtItsTime() {
        // Plans run on the minute tick (Robolectric's first minute), by the wall clock's minute.
        // plans for this minute and the next (should the minute turn first): heat at 21 degrees
        val now = Calendar.getInstance()
        for (n in 1..2) store {
            saveSnapshot(SnapshotData().apply {
                snapshotId = "p$n"; name = "Morning"; enabled = true; activeDays = 0x7F
                // startTime is taken from now, which the end of each pass moves on by one minute,
                // so p1 and p2 fall a minute apart.
                startTime = SnapshotData.getCurrentMinutesOfTheDay(now)
                aircons = TreeMap<String, Aircon?>().also {
                    // The plan's aircon carries the board's UID under ac1, the same key the screen
                    // uses.
                    it["ac1"] = Aircon(board.uid).apply {
                        info.state = AirconPowerState.on; info.mode = AirconMode.heat; info.fan = FanSpeed.low; info.setTemp = 21f
                    }
                }
            })
            now.add(Calendar.MINUTE, 1)
        }
        advance(2)
        waitFor("the plans stored") {
            // The plans count as stored only once both have CANmsgs set in the tablet data.
            synchronized(AirconDataHolder::class.java) { AirconDataHolder.getData(app).snapshots.let { it["p1"]?.CANmsgs != null && it["p2"]?.CANmsgs != null } }
        }
        // The board is still off here, so the later state 1 can only come from the plan.
        assertEquals(0, board.state)
        // Each poll moves the clock 10 seconds, carrying it past the minute tick on which the plan
        // starts.
        waitFor("the plan's start") { advance(10); board.state == 1 && board.mode == 2 && board.setTemp == 21f }
    }

    @Test
    fun aCountdownTimerTurnsTheAirconOff() {
        store { setAirconState("ac1", true) }
        advance(2)
        waitFor("the aircon on") { board.state == 1 }
        // A countdown of 1 must show up as countDownToOff 1 on the tablet's aircon before the
        // clock is run on.
        store { setCountDown("ac1", null, 1) }
        advance(2)
        waitFor("the countdown stored") {
            synchronized(AirconDataHolder::class.java) { AirconDataHolder.getData(app).aircons["ac1"]?.info?.countDownToOff == 1 }
        }
        // Ten seconds of clock per poll, until the board reports off.
        waitFor("the timer's turn") { advance(10); board.state == 0 }
        // The screen follows the board later, so it gets its own wait, with one second of clock
        // per poll.
        waitFor("the aircon off on the screen") { advance(1); shown()?.info?.state == AirconPowerState.off }
    }

    @Test
    fun sensorAndRfPairingRepliesReachTheScreens() {
        // the tablet holds sensor A1B2C3 on zone 2; on zone setup, a press of that sensor shows on zone 2
        synchronized(AirconDataHolder::class.java) {
            val data = AirconDataHolder.getData(app)
            // The sensor is set in the tablet data and published with pushUpdate, so it reaches
            // MasterStore the way any update would.
            data.aircons["ac1"]!!.zones!!["z02"]!!.sensorUid = "A1B2C3"
            JsonMessageHandler.getInstance(app).pushUpdate(data, "a sensor on zone 2")
        }
        waitFor("the sensor on zone 2") { shown()?.zones?.get("z02")?.sensorUid == "A1B2C3" }
        store { setCurrentAircon("ac1") }
        // Opens zone setup for the current aircon set just before; advance lets the fragment run
        // so that its view exists.
        activity.handleAction("FragmentZoneSetup", 0)
        advance(1)
        val pressed = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container)!!.requireView()
            .findViewById<View>(R.id.zone_2).findViewById<View>(R.id.zoneSensorPairButtonPressStatusImage)
        // A frame naming sensor A1B2C3; the screen must map it to zone 2 through the sensor UID
        // stored above.
        board.answer("0703${board.uid}12A1B2C3" + "4002" + "0000")
        waitFor("the press on zone 2") { pressed.visibility == View.VISIBLE }
        // a garage controller is paired from RF setup: the board's answers reach RfSetupFragment's broadcast
        val replies = ArrayList<Intent>()
        // Registered before the request goes out, so no reply broadcast is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { replies.add(intent) }
        }, IntentFilter("com.renrilin.advantage.RFDevicePairingMessageReceived"))
        AppUtils.sendJsonMessageWithSanitising(app, "setRFPairing", "json=" + Gson().toJson(RfPairingCommand(board.uid, 1, 2, 0)), false)
        // At least two replies arrive; only the last one is checked, and it must carry
        // pairingStatus 2 and the RF unit's UID.
        waitFor("the pairing replies") { replies.size >= 2 }
        val paired = replies.last()
        assertEquals(2, paired.getIntExtra("pairingStatus", 0))
        assertEquals(board.rfUnitUid, paired.getStringExtra("RFDeviceUid"))
        // The pairing is also kept in the tablet data, keyed by the RF unit's UID.
        waitFor("the garage controller stored") {
            synchronized(AirconDataHolder::class.java) {
                AirconDataHolder.getData(app).myGarageRFControllers.garageControllers?.containsKey(board.rfUnitUid) == true
            }
        }
    }

    @Test
    fun anAirconTheBoardStopsAnsweringIsDisabledAfterItsTimeout() {
        assertEquals(true, shown()!!.info.enabled)
        // With the board silent, each poll moves the clock 30 seconds until the aircon's timeout
        // has passed and it shows as disabled.
        board.answering = false
        waitFor("the aircon disabled on the screen") { advance(30); shown()?.info?.enabled == false }
    }
}

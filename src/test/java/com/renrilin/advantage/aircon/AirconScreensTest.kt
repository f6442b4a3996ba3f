/*
 * Drives the aircon screens of ActivityMain against the demo house and checks the exact command
 * strings the house receives. Before each test, `DemoHouseSystem.listen` is given the `sent`
 * queue, and then the activity is built and configured. `open`, `click` and `current` move through
 * the screens, running the main looper after each step so that posted fragment changes land.
 * `commands` then advances the looper past the store's send delay and drains `sent`. Screen state
 * that must not produce a command is set directly on `MasterStore` through `store`, which takes
 * the same class lock as the other tests' helpers.
 */
package com.renrilin.advantage.aircon

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.DemoHouseSystem
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.airconworklogger.AirconWorkLogger
import com.renrilin.advantage.airconworklogger.model.AirconWorkLog
import com.renrilin.advantage.airconworklogger.model.AirconWorkMonth
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.data.SnapshotData
import com.renrilin.advantage.energymonitoring.EnergyMonitoringChart
import com.renrilin.advantage.eventlogger.EventLogger
import com.renrilin.advantage.eventlogger.model.AirconStateEvent
import com.renrilin.advantage.eventlogger.model.EventMonth
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.libraryairconlightjson.AirconMode
import com.renrilin.advantage.libraryairconlightjson.AirconPowerState
import com.renrilin.advantage.lights.ConfigSyncer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The aircon screens' jobs through ActivityMain on the demo house (four aircons; ac1
 * "Downstairs" on, cool, fan high, MyZone 3, eight sensor zones), each with the command the
 * system gets. A wall-tablet-sized screen, so advanced setup shows its tablet rows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class AirconScreensTest {
    /**
     * Rebuilt for each test in `start`. `open` and `current` look up their fragments through this
     * activity's fragment manager.
     */
    private lateinit var activity: ActivityMain
    /**
     * `DemoHouseSystem.listen` fills this queue with every request string. `commands` removes from
     * it and keeps only aircon and system commands.
     */
    private val sent = LinkedBlockingQueue<String>()
    /**
     * Read when the test instance is built, before any test can move the default zone, so `finish`
     * can put the original zone back.
     */
    private val timeZone = TimeZone.getDefault()

    @Before
    fun start() {
        // The queue is registered before the activity exists.
        DemoHouseSystem.listen(sent)
        // Robolectric's `setup()` takes the activity through create, start and resume, so its
        // views exist when the tests look them up.
        activity = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        DemoHouseSystem.ignoreOtherTablets(activity)
        ConfigSyncer().applyConfig(activity, true, false, true, true, true, false)
    }

    /** A test that moves the tablet to another time zone leaves the next one in this one. */
    @After
    fun finish() = TimeZone.setDefault(timeZone)

    /**
     * Runs `block` with the store as its receiver while holding the lock on `MasterStore`'s class,
     * and returns what the block returns. For example, `store { currentAirconKeyOrNull }` reads
     * the selected key under the lock.
     */
    private fun <T> store(block: MasterStore.() -> T): T = synchronized(MasterStore::class.java) { MasterStore.getInstance().block() }

    private fun open(tag: String): View {
        // The action only posts the fragment change. Without the idle call below, the container
        // would still hold the previous screen, or nothing at all, and `!!` would throw.
        activity.handleAction(tag, 0)
        shadowOf(Looper.getMainLooper()).idle()
        // Throws if the container holds no fragment or the fragment has no view. A test therefore
        // fails here instead of later on a missing view.
        return activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container)!!.requireView()
    }

    private fun click(root: View, id: Int) {
        // Throws if `id` is not under `root`. The idle call that follows runs any work the click
        // posted, such as a screen change or a store update.
        root.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The [n] aircon and system commands one send round carries (the store sends a second after the
     * last change), waited for up to 20 s; others an earlier test left in flight are passed over.
     */
    private fun commands(n: Int = 1): List<String> {
        // Moves the looper's clock 1.1 s on, past the one-second wait after the last change, so
        // the store sends its round now.
        shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS)
        val out = ArrayList<String>()
        // A wall-clock deadline, because the commands arrive on other threads.
        val deadline = System.currentTimeMillis() + 20000
        while (out.size < n && System.currentTimeMillis() < deadline) {
            // Waits up to 50 ms for each request. When none arrives, the main looper runs, in case
            // the send is still queued there.
            val next = sent.poll(50, TimeUnit.MILLISECONDS)
            // The prefix test also keeps `/setAirconSnapShot?…`, because it starts with
            // `/setAircon`. The plan test depends on this.
            if (next == null) shadowOf(Looper.getMainLooper()).idle()
            else if (next.startsWith("/setAircon") || next.startsWith("/setMySystem")) out.add(next)
        }
        // After 20 s this returns fewer than `n` commands. The caller's list comparison or
        // `single()` then fails.
        return out
    }

    /**
     * The screen a click has just put in the container; `open` is not used here because it would
     * navigate again.
     */
    private fun current(): View = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container)!!.requireView()

    @Test
    fun powerTurnsTheAirconOffAndOn() {
        val screen = open("FragmentAircon")
        click(screen, R.id.btnAirconPower)
        // The first press switches the running `ac1` off. Each press is a round of its own, so
        // each round carries exactly one command.
        assertEquals(listOf("/setAircon?json={\"ac1\":{\"info\":{\"state\":\"off\"}}}"), commands())
        click(screen, R.id.btnAirconPower)
        assertEquals(listOf("/setAircon?json={\"ac1\":{\"info\":{\"state\":\"on\"}}}"), commands())
    }

    @Test
    fun modeFanAndSetTemperatureGoOutTogether() {
        val screen = open("FragmentAircon")
        // Mode, fan and the thermometer touch all fall within one round. `commands()` therefore
        // expects one `/setAircon` that carries `info` and `zones` together.
        click(screen, R.id.btnModeHeat)
        click(screen, R.id.btnFanLow)
        val thermometer = screen.findViewById<ViewThermometer>(R.id.thermometer)
        thermometer.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, thermometer.height / 5f, 0))
        // MyZone is zone 3 (20°), so the set temperature is that zone's.
        assertEquals(listOf("/setAircon?json={\"ac1\":{\"info\":{\"mode\":\"heat\",\"fan\":\"low\"},\"zones\":{\"z03\":{\"number\":3,\"setTemp\":21.0}}}}"), commands())
        // The heat button shows as selected after the round has gone out.
        assertTrue(screen.findViewById<View>(R.id.btnModeHeat).isSelected)
    }

    @Test
    fun aZoneBecomesMyZone() {
        val zones = open("FragmentZones").findViewById<android.view.ViewGroup>(R.id.zoneList)
        // Child 4 is the fifth row, so the command names `myZone` 5.
        zones.getChildAt(4).findViewById<View>(R.id.btnMyZone).performClick()
        assertEquals(listOf("/setAircon?json={\"ac1\":{\"info\":{\"myZone\":5}}}"), commands())
    }

    @Test
    fun aZoneOpensAndItsTemperatureRises() {
        val zones = open("FragmentZones").findViewById<android.view.ViewGroup>(R.id.zoneList)
        // Row 1 is zone 2, opened; row 0 is zone 1, raised one step. Both changes go out in one
        // command. Zone `z01` comes before `z02` in it, even though `z02` was clicked first.
        zones.getChildAt(1).findViewById<View>(R.id.btnZoneOpen).performClick()
        zones.getChildAt(0).findViewById<View>(R.id.btnZonePlus).performClick()
        assertEquals(listOf("/setAircon?json={\"ac1\":{\"zones\":{\"z01\":{\"number\":1,\"setTemp\":26.0},\"z02\":{\"number\":2,\"state\":\"open\"}}}}"), commands())
        // The open button's own label reads "open" after the click.
        assertEquals("open", zones.getChildAt(1).findViewById<TextView>(R.id.btnZoneOpen).text.toString())
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp-mdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the default mode measures every letter 1px wide
    fun aTwelveLetterZoneNameStaysOnOneLineOnAPhone() {
        // A name of exactly twelve letters, changed in the store only, so no command is sent.
        store { masterData.aircons["ac1"]!!.zones!!["z01"]!!.name = "Mumsworkroom" }
        val name = open("FragmentZones").findViewById<android.view.ViewGroup>(R.id.zoneList).getChildAt(0).findViewById<TextView>(R.id.txtZoneName)
        // A line count of 1 means the name did not wrap in the narrow phone row.
        assertEquals(1, name.lineCount)
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theZoneSetupTitleShowsBothLinesOnAPhone() {
        val title = open("FragmentZoneSetup").findViewById<TextView>(R.id.titleTxt)
        // The title has to wrap to two lines at xhdpi on a 360dp-wide phone.
        assertEquals(2, title.lineCount)
        // The message gives both heights, so a failure shows by how much the second line is cut
        // off.
        assertTrue("title ends at ${title.bottom}, its row at ${(title.parent as View).height}", title.bottom <= (title.parent as View).height)
    }

    @Test
    fun aZoneAndAnAirconAreRenamed() {
        // Each call reopens zone setup, taps zone 4's button, types `name` into the screen that
        // opens, and saves.
        fun renameZone4(name: String) {
            open("FragmentZoneSetup").findViewById<View>(R.id.zone_4).findViewById<View>(R.id.zoneButton).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            current().findViewById<EditText>(R.id.zoneNameEdit).setText(name)
            click(current(), R.id.btnSave)
        }
        renameZone4("Study")
        assertEquals(listOf("/setAircon?json={\"ac1\":{\"zones\":{\"z04\":{\"number\":4,\"name\":\"Study\"}}}}"), commands())
        // An empty name keeps the zone's: the aircon's round below carries no zone name.
        renameZone4(" ")
        // The blank name is checked against the store. The next `commands()` holds only the
        // aircon's rename, which shows that no zone command was queued.
        assertEquals("Study", store { masterData.aircons["ac1"]!!.zones!!["z04"]!!.name })
        // The aircon rename screen is opened by tag, and the name is saved through `current()`.
        open("FragmentRenameAircon").findViewById<EditText>(R.id.airconNameEdit).setText("Upstairs")
        click(current(), R.id.btnSave)
        assertEquals(listOf("/setAircon?json={\"ac1\":{\"info\":{\"name\":\"Upstairs\"}}}"), commands())
    }

    @Test
    fun aRunningAirconGetsAnOffCountdownThatIsCancelled() {
        // `ac2` is selected before the list is drawn. The row clicked below is still `ac1`'s, as
        // the asserted JSON shows.
        store { setCurrentAircon("ac2") }
        val list = open("FragmentMultipleAircon").findViewById<RecyclerView>(R.id.airconRecyclerView)
        assertEquals("the rows' redraw keeps the selected aircon", "ac2", store { currentAirconKeyOrNull })
        // Position 0 is `ac1`, which is running.
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        click(row, R.id.btnToggleTimer)
        // Starting the timer on a running aircon sends `countDownToOff` 30 and clears
        // `countDownToOn` in the same `info`.
        assertEquals(listOf("/setAircon?json={\"ac1\":{\"info\":{\"countDownToOn\":0,\"countDownToOff\":30}}}"), commands())
        assertTrue(row.findViewById<TextView>(R.id.btnToggleTimer).text.startsWith("OFF in"))
        // Cancelling sends both countdowns as 0.
        click(row, R.id.buttonTimerOff)
        assertEquals(listOf("/setAircon?json={\"ac1\":{\"info\":{\"countDownToOn\":0,\"countDownToOff\":0}}}"), commands())
        // Start timer shows again, over the countdown's place: the finished countdown is hidden.
        fun place(id: Int) = row.findViewById<View>(id).let { IntArray(2).also(it::getLocationInWindow).toList() + it.width + it.height }
        // `place` below gives the window x and y, then width and height. Equal lists mean the
        // start button sits exactly where the countdown label was.
        assertTrue(row.findViewById<View>(R.id.buttonStartTimer).isShown)
        assertEquals(place(R.id.btnToggleTimer), place(R.id.buttonStartTimer))
    }

    /** Opens the plan in [position] of the plans list (the first free one is "+"). */
    private fun openPlan(position: Int) {
        // `findViewHolderForAdapterPosition` gives null for a position that is not laid out, and
        // `!!` then throws. Tapping the name opens the plan.
        open("FragmentPrograms").findViewById<RecyclerView>(R.id.my_program_recycler_view)
            .findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.txtProgramName).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aPlanIsCreatedEditedDisabledAndDeleted() {
        // Position `snapshotIds.size` comes right after the existing plans, so it is the "+" cell.
        // Its dialog's add button creates the plan.
        openPlan(store { snapshotIds.size })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnAdd).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The new plan's id is read from the template once the add has run.
        val id = store { snapshotTemplate.snapshotId!! }
        // An empty name keeps the new plan's own.
        current().findViewById<EditText>(R.id.programNameEdit).setText(" ")
        click(current(), R.id.btnSave)
        // `single()` fails unless the save sent exactly one command.
        val created = commands().single()
        // The default name is "Plan " followed by the id without its first character; for example,
        // id "p7" gives "Plan 7".
        assertTrue(created, created.startsWith("/setAirconSnapShot?json={\"snapshotId\":\"$id\",\"name\":\"Plan ${id.drop(1)}\",\"enabled\":true"))

        // The plan is found by its index in `snapshotIds`, not by the position used to create it.
        openPlan(store { snapshotIds.indexOf(id) })
        current().findViewById<EditText>(R.id.programNameEdit).setText("Mornings")
        // A single up event flips the switch, so this save carries `enabled` false.
        current().findViewById<ToggleSwitchView>(R.id.programEnabledSwitch)
            .onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        click(current(), R.id.btnSave)
        val changed = commands().single()
        assertTrue(changed, changed.contains("\"name\":\"Mornings\",\"enabled\":false"))

        openPlan(store { snapshotIds.indexOf(id) })
        click(current(), R.id.btnDelete)
        val deleted = commands().single()
        // Deleting sends the plan's id with `"delete":true`.
        assertTrue(deleted, deleted.startsWith("/setAirconSnapShot?json={\"snapshotId\":\"$id\"") && deleted.contains("\"delete\":true"))
        // The plan is also removed from the local store.
        assertFalse(store { masterData.snapshots.containsKey(id) })
    }

    /** RecyclerView is told of as many cells coming and going as the list's count changes by. */
    @Test
    fun aPlanDeletedElsewhereFromAFullListBringsBackItsAddCell() {
        // The plans already present are kept so that both copies can be brought back to this set
        // at the end.
        val before = store { masterData.snapshots.keys.toSet() }
        // These are the ids `p1` to `pMAX` that are not yet used. Together with existing plans
        // that carry such ids, they fill the list to the maximum.
        val added = (1..SnapshotData.MAX_NO_SNAPSHOTS).map { "p$it" } - before
        // The plans are added on the house's side, and the block's change reaches the app as an
        // update from the system.
        DemoHouseSystem.sends(activity) { added.forEach { snapshots[it] = SnapshotData("Plan $it", true, it, 0, 0, 0, false, null) } }
        val plans = open("FragmentPrograms").findViewById<RecyclerView>(R.id.my_program_recycler_view).adapter!!
        // `told` starts at the adapter's count. It then follows only insert and remove notices, so
        // an unspecific `notifyDataSetChanged` would leave it unchanged and fail the second
        // assertion.
        var told = plans.itemCount
        plans.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { told += itemCount }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { told -= itemCount }
        })
        // With one plan removed from the full list, the adapter should hold MAX − 1 plans and the
        // "+" cell again, which is MAX cells in all.
        DemoHouseSystem.sends(activity) { snapshots.remove(added.first()) }
        // Both counts are taken before the cleanup below, so the assertions still run on the
        // values seen after the deletion.
        val count = plans.itemCount
        val toldCount = told
        // The added plans are removed from both the house and the store before asserting, so a
        // failure leaves no extra plans for later tests.
        DemoHouseSystem.sends(activity) { snapshots.keys.retainAll(before) }
        store { masterData.snapshots.keys.retainAll(before) }
        assertEquals(SnapshotData.MAX_NO_SNAPSHOTS, count)
        assertEquals(count, toldCount)
    }

    @Test
    fun aZoneSensorWarningOpensItsDialog() {
        // A sensor error on zone 2 is set in the store alone.
        store { masterData.aircons["ac1"]!!.zones!!["z02"]!!.error = 1 }
        val warning = open("FragmentZoneSetup").findViewById<View>(R.id.zone_2).findViewById<View>(R.id.zoneWarningExclamation)
        assertEquals(View.VISIBLE, warning.visibility)
        warning.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog's message is the sensor-clash string, and its description starts with the
        // error code.
        assertEquals(activity.getString(R.string.tsTempSensorClash), dialog.findViewById<TextView>(R.id.Message).text.toString())
        assertTrue(dialog.findViewById<TextView>(R.id.renameDescription).text.startsWith("Error AA88 - "))
    }

    /** Advanced setup as the aircon's options: opened from the aircon's setup. */
    private fun options(): View {
        // Opens aircon setup and presses its advanced button. The result is whatever screen that
        // press puts in the container.
        click(open("FragmentAirconsSetup"), R.id.btnAdvancedSetup)
        return current()
    }

    @Test
    fun comfortSettingsAndMyAutoTargetsAreSent() {
        // Set before `options()` builds the screen, so the screen reads this firmware value.
        store { masterData.aircons["ac1"]!!.info.cbFWRevMajor = 10 }
        val screen = options()
        // All four toggles fall within one round.
        for (id in intArrayOf(R.id.btnToggleActualTemps, R.id.btnToggleQuietNightMode, R.id.btnToggleMyAutoFanSpeed,
                R.id.myComfort_mymode_btn)) click(screen, id)
        // The round holds one aircon command and one system command. The aircon command's fields
        // follow the store's order, not the click order.
        val out = commands(2)
        assertEquals("/setAircon?json={\"ac1\":{\"info\":{\"myAutoModeEnabled\":true,\"aaAutoFanModeEnabled\":true,\"quietNightModeEnabled\":true,\"climateControlModeEnabled\":false}}}", out[0])
        assertTrue(out[1], out[1].startsWith("/setMySystem?json=") && out[1].contains("\"showMeasuredTemp\":true"))
        click(screen, R.id.btnEditMyAutoSetting)
        // One step up on cooling is saved together with the unchanged heating target in one
        // `info`.
        click(current(), R.id.btnCoolPlus)
        click(current(), R.id.btnSave)
        assertEquals(listOf("/setAircon?json={\"ac1\":{\"info\":{\"myAutoCoolTargetTemp\":25,\"myAutoHeatTargetTemp\":20}}}"), commands())
    }

    @Test
    fun doorRemindersAndPostcodeAreSent() {
        // The e-zone build shows no door reminder rows (MyPlace's); their buttons work the same.
        val screen = options()
        // The lock reminder's wait time goes out as 5.
        click(screen, R.id.btnLockReminder)
        val reminder = commands().single()
        assertTrue(reminder, reminder.contains("\"lockDoorReminderWaitTime\":5"))
        click(screen, R.id.btnPostcode)
        // The postcode is saved from the location screen that opened, and it is sent as a string
        // in `/setMySystem`.
        current().findViewById<EditText>(R.id.postcodeEdit).setText("2000")
        click(current(), R.id.btnSave)
        val location = commands().single()
        assertTrue(location, location.startsWith("/setMySystem?json=") && location.contains("\"postCode\":\"2000\""))
    }

    @Test
    fun anExpiredUnitKeepsItsGatedSettingsShut() {
        // Marks `ac1`'s activation code as expired, in the store only.
        store { masterData.aircons["ac1"]!!.info.activationCodeStatus = Aircon.ActivationCodeStatus.expired }
        click(options(), R.id.btnPostcode)
        // The postcode tap must not put the location screen into the container.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) !is FragmentSetLocation)
    }

    @Test
    fun theEnergyChartFillsFromTheLoggedEventsAndWork() {
        val now = System.currentTimeMillis()
        // The tablet in a zone where it is now about noon, so that the last 24 hours reach back before
        // midnight (from 23:00 to 23:59 they are all today's).
        val zone = ZoneOffset.ofHours(12 - Instant.ofEpochMilli(now).atOffset(ZoneOffset.UTC).hour)
        // The default zone and the clock declared in Koin are set to the same offset, so
        // `java.time` and the app's clock agree.
        TimeZone.setDefault(TimeZone.getTimeZone(zone))
        KoinJavaComponent.getKoin().declare<Clock>(Clock.system(zone))
        // Builds a cool-mode event for `ac1` stamped `secondsAgo` seconds before `now`.
        fun event(power: AirconPowerState, secondsAgo: Long) = AirconStateEvent("ac1", power, AirconMode.cool)
            .also { it.timeStampEpochSeconds = now / 1000 - secondsAgo }
        // The first event starts before the 56 days the usage month holds.
        KoinJavaComponent.get<EventLogger>(EventLogger::class.java).eventsSubject.onNext(EventMonth(arrayListOf(
            event(AirconPowerState.on, 60L * 86400), event(AirconPowerState.off, 5 * 3600), event(AirconPowerState.on, 3 * 3600))))
        // Two work logs of 0.5 each, 22 hours and 2 hours ago, with times in milliseconds.
        KoinJavaComponent.get<AirconWorkLogger>(AirconWorkLogger::class.java).workMonthSubject
            .onNext(AirconWorkMonth(arrayListOf(AirconWorkLog("ac1", 0.5, now - 22 * 3600_000), AirconWorkLog("ac1", 0.5, now - 2 * 3600_000))))
        val screen = open("FragmentEnergyMonitoring")
        // The entry at index 22 of the chart's first data set; its first y value is checked.
        val hourBefore = screen.findViewById<EnergyMonitoringChart>(R.id.energyChart).data.dataSets[0].values[22]
        assertEquals(60f, hourBefore.yVals[0])
        // The day's estimate covers the chart's 24 hours: yesterday's work 22 hours ago too.
        val estimate = screen.findViewById<TextView>(R.id.energyEstimateText)
        assertTrue(estimate.text.toString(), estimate.text.contains("cooling 6.0, heating 189.6"))
        click(screen, R.id.btnEnergyWeek)
        // Switching to the week view leaves the estimate text the same.
        assertTrue(estimate.text.toString(), estimate.text.contains("cooling 6.0, heating 189.6"))
    }

    @Test
    fun theVersionCheckComparesTheMajorBeforeTheMinor() {
        store { masterData.system.myAppRev = "16.100" }
        // "16.100" passes and "15.200" does not, even though 200 is more than 100. The major
        // number decides first.
        assertTrue(AirconFunctions.isAppVersionAtLeastHalf)
        store { masterData.system.myAppRev = "15.200" }
        assertFalse(AirconFunctions.isAppVersionAtLeastHalf)
    }
}

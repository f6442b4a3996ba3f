/*
 * Robolectric tests that drive ActivityMain against the demo house and check the command strings
 * it sends. DemoHouseSystem.listen feeds every outgoing command into the queue `sent`, and
 * command() takes from it while running the main looper, so a test clicks a view and then waits
 * for the matching string. systemSends pushes a changed copy of the house back and advances the
 * clock past the 4 s row hold, so the lists and MasterStore show it before the asserts. Store
 * reads lock the MasterStore class. start() resets the row blocks and the config before each test,
 * because the store singleton keeps state from one test to the next.
 */
package com.renrilin.advantage.things

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.renrilin.advantage.DemoHouseSystem
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.AppState
import com.renrilin.advantage.HardwareDetector
import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.data.DataThing
import com.renrilin.advantage.data.LightScene
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.libraryairconlightjson.AirconMode
import com.renrilin.advantage.lights.ConfigSyncer
import com.renrilin.advantage.sonos.Sonos
import com.renrilin.advantage.sonos.SonosManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The things, MyPlace, scenes and monitors jobs through ActivityMain with the demo house, each
 * checked by the command the system gets (over HTTP on a phone, through the tablet service's
 * broadcast on the wall tablet). A tall screen keeps every row of a list laid out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp-port")
class ThingsTest {
    /**
     * Built fresh in start(); one test replaces it with a demo-mode activity before using the
     * helpers.
     */
    private lateinit var activity: ActivityMain
    /**
     * Unbounded; command() takes entries off it and drops any that don't match, so each command
     * can be matched only once.
     */
    private val sent = LinkedBlockingQueue<String>()

    @Before
    fun start() {
        // Listening begins before the activity is built, so commands sent while it starts up also
        // land in the queue.
        DemoHouseSystem.listen(sent)
        activity = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        DemoHouseSystem.ignoreOtherTablets(activity)
        // The stores outlive a test's app: a block a row set in the last test never timed out.
        store().thingStore.setBlockItemUpdates(activity, false)
        store().lightStore.setBlockLightUpdates(activity, false)
        // The last argument is false here. The push-button garage tests call this again with true,
        // which makes 8500002 send channelDipState 10 instead of 3.
        ConfigSyncer().applyConfig(activity, true, false, true, true, true, false)
    }

    /**
     * Moves the Robolectric main looper's clock on by ms and runs every task due by then, so
     * delayed posts such as the row hold fire during the test.
     */
    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    /**
     * `!!` fails the test at once if no fragment is in the main container.
     */
    private fun shown(): Fragment = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container)!!

    private fun open(tag: String): Fragment {
        // The fragment's tag goes in as the action. The idle lets the fragment transaction commit
        // before shown() reads the container.
        activity.handleAction(tag, 0)
        idle()
        return shown()
    }

    /**
     * requireView throws if the fragment has no view yet, which open()'s idle prevents.
     */
    private fun list(tag: String, id: Int): RecyclerView = open(tag).requireView().findViewById(id)

    private fun row(list: RecyclerView, position: Int): View {
        // A RecyclerView only makes holders for rows it has laid out. Scrolling and then idling
        // binds the row, and the tall screen in @Config keeps all rows bound as well.
        list.scrollToPosition(position)
        idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun click(list: RecyclerView, position: Int, id: Int) = row(list, position).findViewById<View>(id).performClick()

    private fun text(list: RecyclerView, position: Int, id: Int) = row(list, position).findViewById<TextView>(id).text.toString()

    /** The next command sent that matches [pattern] (others are passed over), waited for up to 20 s. */
    private fun command(pattern: String): String {
        // Clicks post their work, so the looper runs first. Otherwise the command may not have
        // been queued yet.
        idle()
        val deadline = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < deadline) {
            // When the queue is empty, running the main looper lets work that other threads posted
            // to it go ahead and send. A sent command that doesn't match is thrown away.
            val next = sent.poll(50, TimeUnit.MILLISECONDS)
            if (next == null) shadowOf(Looper.getMainLooper()).idle()
            else if (Regex(pattern).matches(next)) return next
        }
        // This text never matches a real command, so assertSent's assertEquals or expect's
        // assertTrue fails and shows it.
        return "nothing sent matching $pattern"
    }

    /** The command with [expected]'s name, id and first field, passing over what earlier tests left in flight. */
    private fun assertSent(expected: String) =
        assertEquals(expected, command(Regex.escape(expected.substringBefore(",") + "," + expected.substringAfter(",").substringBefore(":")) + ".*"))

    /** Fails unless a command matching [pattern] is sent. */
    private fun expect(pattern: String) = command(pattern).let { assertTrue(it, Regex(pattern).matches(it)) }

    /**
     * Every read of the MasterStore singleton in these tests holds the class monitor.
     */
    private fun store() = synchronized(MasterStore::class.java) { MasterStore.getInstance().stores }

    /**
     * Gives the thing's or group's place in the grid counting only expanded rows, which is why it
     * is read again after a group is collapsed.
     */
    private fun position(id: String) = synchronized(MasterStore::class.java) { store().thingStore.getExpandedItemPosition(id) }

    /** A document from the system with [change] made to a copy of the house; blocked rows take it 4 s on. */
    private fun systemSends(change: MasterData.() -> Unit) {
        // The house document is copied and changed by the lambda before it is sent.
        DemoHouseSystem.sends(activity, change)
        // 4.1 s is just past the 4 s hold, so even a row blocked by a recent click shows the new
        // values.
        idle(4100)
    }

    /** Adds a thing to the Blinds group. */
    private fun addThing(id: String, dip: Int, buttonType: String, value: Int, dimPercent: Int? = null) = systemSends {
        // Goes through systemSends, so the new thing appears the way the system would report it.
        val thing = DataThing(id)
        thing.name = "Extra $id"
        thing.channelDipState = dip
        thing.buttonType = buttonType
        thing.value = value
        thing.dimPercent = dimPercent
        myThings.things[id] = thing
        // Builds a new list with the id at the end, so addThing("8600007", …) puts the blind after
        // every other row of m0.
        myThings.groups["m0"]!!.thingsOrder = ArrayList(myThings.groups["m0"]!!.thingsOrder + id)
    }

    private fun becomeTheWallTablet() {
        // Installing a package with the tablet service's name, then refreshing HardwareDetector,
        // makes the app act as the wall tablet. From then on its commands go out as local
        // broadcasts.
        val service = PackageInfo()
        service.packageName = "com.renrilin.advantage.aaservice"
        service.applicationInfo = ApplicationInfo().also { it.packageName = service.packageName }
        shadowOf(activity.packageManager).installPackage(service)
        KoinJavaComponent.get<HardwareDetector>(HardwareDetector::class.java).refresh(activity)
    }

    @Test
    fun aBlindGoesUpStopsAndGoesDown() {
        // An upDownStop thing on dip 2 that starts at value 0.
        addThing("8600007", 2, "upDownStop", 0)
        val grid = list("FragmentThings", R.id.recycler_view_things_group)
        val blind = position("8600007")
        click(grid, blind, R.id.thing_up_on_open)
        // For this button type, up sends 100, stop sends 50 and down sends 0.
        assertSent("/setThing?json={\"id\":\"8600007\",\"value\":100,\"channelDipState\":2}")
        click(grid, blind, R.id.thing_stop)
        assertSent("/setThing?json={\"id\":\"8600007\",\"value\":50,\"channelDipState\":2}")
        click(grid, blind, R.id.thing_down_off_close)
        assertSent("/setThing?json={\"id\":\"8600007\",\"value\":0,\"channelDipState\":2}")
        // The store keeps the last value sent, 0, without waiting for the system.
        assertEquals(0, store().thingStore.getItem("8600007")!!.getItemValue())
    }

    @Test
    fun aGarageDoorOpensAndClosesAndWarnsOfItsSensor() {
        val grid = list("FragmentThings", R.id.recycler_view_things_group)
        val garage = position("8500002")
        click(grid, garage, R.id.thing_up_on_open)
        assertSent("/setThing?json={\"id\":\"8500002\",\"value\":100,\"channelDipState\":3}")
        click(grid, garage, R.id.thing_down_off_close)
        assertSent("/setThing?json={\"id\":\"8500002\",\"value\":0,\"channelDipState\":3}")
        // Error 1 maps to the position warning and error 2 to the battery warning, each read from
        // the warning icon's dialog.
        for ((error, warning) in listOf(1 to "AA153 - Please check your garage door position", 2 to "AA152 - Low Batttery")) {
            systemSends { myThings.things["8500002"]!!.error = error }
            click(grid, garage, R.id.warning_icon)
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals(warning, dialog.findViewById<TextView>(R.id.renameDescription).text.toString())
            // Closing each dialog with OK means getLatestDialog on the next pass finds the new
            // one.
            dialog.findViewById<View>(R.id.buttonOK).performClick()
        }
    }

    @Test
    fun aPushButtonGarageDoorShowsItMovingUntilTheSystemSaysItIsOpen() {
        // Switches the garage to its push-button row, which sends 75 from closed and 25 from open.
        ConfigSyncer().applyConfig(activity, true, false, true, true, true, true)
        val grid = list("FragmentThings", R.id.recycler_view_things_group)
        val garage = position("8500002")
        click(grid, garage, R.id.garage_push_button_look)
        assertSent("/setThing?json={\"id\":\"8500002\",\"value\":75,\"channelDipState\":10}")
        // The row says Moving while the stored value stays 0; only the system's value 100 changes
        // it to Open.
        assertEquals("Garage - Moving...", text(grid, garage, R.id.garage_v2_name))
        assertEquals(0, store().thingStore.getItem("8500002")!!.getItemValue())
        systemSends { myThings.things["8500002"]!!.value = 100 }
        assertEquals("Garage - Open", text(grid, garage, R.id.garage_v2_name))
        click(grid, garage, R.id.garage_push_button_look)
        assertSent("/setThing?json={\"id\":\"8500002\",\"value\":25,\"channelDipState\":10}")
    }

    @Test
    fun aRelaySwitchesOnAndOff() {
        val grid = list("FragmentThings", R.id.recycler_view_things_group)
        val heater = position("8500005")
        click(grid, heater, R.id.thing_up_on_open)
        assertSent("/setThing?json={\"id\":\"8500005\",\"value\":100,\"channelDipState\":8}")
        click(grid, heater, R.id.thing_down_off_close)
        assertSent("/setThing?json={\"id\":\"8500005\",\"value\":0,\"channelDipState\":8}")
        // Collapsing the relay's group within the 4 s hold detaches its rows; the hold still ends.
        click(grid, position("m7ccce"), R.id.thing_group_arrow)
        // Five seconds is past the hold even though the collapsed rows were detached during it.
        idle(5000)
        // The new name is taken into the store, which shows the hold ended.
        systemSends { myThings.things["8600006"]!!.name = "Guest" }
        assertEquals("Guest", store().thingStore.getItem("8600006")!!.name)
    }

    @Test
    fun aDimmerStepsByTenAndToggles() {
        // A dimmable thing that starts on (value 100) at 50 percent.
        addThing("8600008", 9, "dimmable", 100, 50)
        val grid = list("FragmentThings", R.id.recycler_view_things_group)
        val dimmer = position("8600008")
        click(grid, dimmer, R.id.thing_up_on_open)
        // Each up or down step moves dimPercent by ten, so 50 becomes 60.
        assertSent("/setThing?json={\"id\":\"8600008\",\"value\":100,\"dimPercent\":60,\"channelDipState\":9}")
        click(grid, dimmer, R.id.thing_down_off_close)
        click(grid, dimmer, R.id.thing_down_off_close)
        // The first down step sends 50. expect takes that command off the queue so the assertSent
        // below finds the second step's 40.
        expect(".*\"dimPercent\":50.*")
        assertSent("/setThing?json={\"id\":\"8600008\",\"value\":100,\"dimPercent\":40,\"channelDipState\":9}")
        click(grid, dimmer, R.id.thing_stop)
        // Stop toggles the thing off and keeps dimPercent at 40.
        assertSent("/setThing?json={\"id\":\"8600008\",\"value\":0,\"dimPercent\":40,\"channelDipState\":9}")
    }

    @Test
    fun aSensorRowShowsMotionTimeAndTemperature() {
        val grid = list("FragmentThings", R.id.recycler_view_things_group)
        // Rows 0 and 1 are sensors. Row 0 is the sensor whose presence is set below.
        assertEquals("No motion", text(grid, 0, R.id.sensorStatus))
        assertEquals("Less than a minute ago", text(grid, 0, R.id.lastMotion))
        assertEquals("23°C", text(grid, 0, R.id.sensorTemperature))
        assertEquals("2 minutes ago", text(grid, 1, R.id.lastMotion))
        systemSends { mySensors.sensors["00:17:88:01:08:63:76:8e-02"]!!.presence = true }
        assertEquals("Motion detected", text(grid, 0, R.id.sensorStatus))
        // Once presence is true, the status says motion and the last-motion time says Now.
        assertEquals("Now", text(grid, 0, R.id.lastMotion))
    }

    @Test
    fun aGroupSwitchesAllOffAndOnCollapsesAndIsPinned() {
        val grid = list("FragmentThings", R.id.recycler_view_things_group)
        click(grid, position("m0"), R.id.thing_group_all_off)
        assertSent("/setGroupThing?json={\"id\":\"m0\",\"state\":\"off\"}")
        // Turning the group off sets each thing's stored value to 0 before any reply comes from
        // the system.
        assertEquals(0, store().thingStore.getItem("8600001")!!.getItemValue())
        click(grid, position("m0"), R.id.thing_group_all_on)
        assertSent("/setGroupThing?json={\"id\":\"m0\",\"state\":\"on\"}")
        assertEquals(100, store().thingStore.getItem("8600002")!!.getItemValue())
        click(grid, position("m7ccce"), R.id.thing_group_arrow)
        // Collapsing m7ccce takes the grid from 18 rows to 15, so the group has three rows;
        // opening it again restores 18.
        assertEquals(15, grid.adapter!!.itemCount)
        click(grid, position("m7ccce"), R.id.thing_group_arrow)
        assertEquals(18, grid.adapter!!.itemCount)
        val preferences = KoinJavaComponent.get<SharedPreferencesStore>(SharedPreferencesStore::class.java)
        // Starts unpinned, so the star's toggle is what pins it.
        assertFalse(preferences.isThingGroupPinned(activity, "m92399"))
        click(grid, position("m92399"), R.id.thing_group_star)
        assertTrue(preferences.isThingGroupPinned(activity, "m92399"))
    }

    @Test
    fun onTheWallTabletAThingIsDraggedBeforeAnother() {
        becomeTheWallTablet()
        // Collects each broadcast to the tablet service as request?params, the same shape as the
        // strings the phone sends.
        val toTablet = ArrayList<String>()
        LocalBroadcastManager.getInstance(activity).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                toTablet.add(i.getStringExtra("messageRequest") + "?" + i.getStringExtra("messageParams"))
            }
        }, IntentFilter("com.renrilin.advantage.sendJsonMessageRequest"))
        val grid = list("FragmentThings", R.id.recycler_view_things_group)
        // Long-presses a row, moves it up by its distance to another row's top and 10 more in five steps, and lets go.
        fun drag(dragged: View, onto: View) {
            // The touch lands in the middle of the dragged row.
            val x = dragged.left + dragged.width / 2f
            val y = dragged.top + dragged.height / 2f
            // If the dragged row's top is 300 and the target's is 200, shift is 110. With rows of
            // equal height, the dragged row's centre ends 10 px above the target's centre.
            val shift = dragged.top - onto.top + 10f
            val down = SystemClock.uptimeMillis()
            grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
            // A second with no movement after the press makes it a long press, which starts the
            // drag.
            idle(1000)
            for (step in 1..5) {
                // Five moves of a fifth of the shift each, with 20 ms between them for the item
                // touch helper to react.
                grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y - shift * step / 5, 0))
                idle(20)
            }
            grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y - shift, 0))
            // Five seconds lets the drag end and the row hold pass before the next document
            // arrives.
            idle(5000)
        }
        // Drags 8600002 onto 8600001, the first row of m0, so the new order puts 8600002 first.
        drag(row(grid, position("8600002")), row(grid, position("8600001")))
        assertTrue(toTablet.toString(), toTablet.contains("setGroupThing?json={\"id\":\"m0\",\"thingsOrder\":" +
            "[\"8600002\",\"8600001\",\"8600003\",\"8600004\",\"8600005\",\"8600006\",\"8500001\"]}"))
        // The drag has ended: the system's next document is taken.
        systemSends { myThings.things["8600006"]!!.name = "Guest" }
        assertEquals("Guest", store().thingStore.getItem("8600006")!!.name)
        // A thing dragged up out of m92399 into m0, which is not the last group, joins m0.
        drag(row(grid, position("8500002")), row(grid, position("8500001")))
        // m92399 is sent an empty order, because 8500002 was its only thing.
        assertTrue(toTablet.toString(), toTablet.contains("setGroupThing?json={\"id\":\"m92399\",\"thingsOrder\":[]}"))
        assertTrue(toTablet.toString(), toTablet.any { it.startsWith("setGroupThing?json={\"id\":\"m0\"") && it.contains("\"8500002\"") })
    }

    @Test
    fun thingGroupsAreRenamedAddedAndDeleted() {
        // Row 0 is m0. The last row, 3, holds the add button.
        val groups = list("FragmentThingsGroupsRename", R.id.my_things_recycler_view)
        val name = row(groups, 0).findViewById<EditText>(R.id.thing_rename_edit)
        name.setText("Shades")
        // The DONE action on the keyboard saves the new name.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertSent("/setGroupThing?json={\"id\":\"m0\",\"name\":\"Shades\"}")
        click(groups, 3, R.id.thing_plus_image)
        // The new group's id is m followed by five word characters, and it is named by count:
        // Group 4.
        expect("/setGroupThing\\?json=\\{\"id\":\"m\\w{5}\",\"name\":\"Group 4\"\\}")
        assertEquals(4, store().thingStore.numberOfGroups())
        click(groups, 2, R.id.thing_delete_button)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.deleteYes).performClick()
        // Deleting a group sends it with an empty name, and the store then drops the group.
        assertSent("/setGroupThing?json={\"id\":\"m7ccce\",\"name\":\"\"}")
        assertNull(store().thingStore.getItem("m7ccce"))
    }

    @Test
    fun aThingAndASensorAreRenamed() {
        val things = list("FragmentThingsRename", R.id.recycler_view_things_rename)
        // Row 4 is thing 8600001. Its background button opens the single-thing rename screen.
        click(things, 4, R.id.background_button)
        idle()
        val edit = shown().requireView().findViewById<EditText>(R.id.thing_rename_edit)
        assertEquals("Living", edit.text.toString())
        edit.setText("Lounge")
        shown().requireView().findViewById<View>(R.id.btnSave).performClick()
        assertSent("/setThing?json={\"id\":\"8600001\",\"name\":\"Lounge\",\"buttonType\":\"upDown\",\"channelDipState\":1}")
        idle()
        // Saving returns to the rename list, whose row 0 is the sensor.
        assertTrue(shown() is FragmentThingsRename)
        click((shown().requireView().findViewById(R.id.recycler_view_things_rename)), 0, R.id.background_button)
        idle()
        shown().requireView().findViewById<EditText>(R.id.thing_rename_edit).setText("Garden")
        shown().requireView().findViewById<View>(R.id.btnSave).performClick()
        assertSent("/setSensor?json={\"id\":\"00:17:88:01:08:63:76:8e-02\",\"name\":\"Garden\"}")
    }

    @Test
    fun theMyPlaceHomeSwitchesThePinnedFavourites() {
        val preferences = KoinJavaComponent.get<SharedPreferencesStore>(SharedPreferencesStore::class.java)
        // The toggles flip state, so they are called only when the group is not already pinned.
        // Both groups then show on the home list whatever earlier tests left.
        if (!preferences.isGroupPinned(activity, "g0")) preferences.toggleGroupPinned(activity, "g0")
        if (!preferences.isThingGroupPinned(activity, "m92399")) preferences.toggleThingGroupPinned(activity, "m92399")
        val home = list("FragmentThingsSummary", R.id.recycler_view_things_summary)
        // One favourite type per home row, in adapter order. indexOf below finds the first row of
        // each type.
        val types = (0 until home.adapter!!.itemCount).map { store().myPlaceFavourites.getMyPlaceFavouriteType(it) }
        // The first row of type 4 is clicked with its light-group off button.
        click(home, types.indexOf(4), R.id.light_group_all_off)
        assertSent("/setLightGroup?json={\"id\":\"g0\",\"state\":\"off\"}")
        val light = types.indexOf(5)
        click(home, light, R.id.light_power)
        // The id comes from the favourite at that row, so the pattern doesn't depend on which
        // light the demo house pins.
        expect("/setLight\\?json=\\{\"id\":\"${store().myPlaceFavourites.getLightFavourite(light)!!.id}\".*")
        val relay = types.indexOf(6)
        click(home, relay, R.id.light_power)
        expect("/setLight\\?json=\\{\"id\":\"${store().myPlaceFavourites.getLightFavourite(relay)!!.id}\".*")
        click(home, types.indexOf(12), R.id.thing_down_off_close)
        assertSent("/setGroupThing?json={\"id\":\"m92399\",\"state\":\"off\"}")
        click(home, types.indexOf(13), R.id.thing_up_on_open)
        assertSent("/setThing?json={\"id\":\"8500002\",\"value\":100,\"channelDipState\":3}")
    }

    @Test
    fun aSceneIsEditedAndSaved() {
        // Adds one speaker so the scene editor has a speaker row to tick and play.
        KoinJavaComponent.get<SonosManager>(SonosManager::class.java).sonosDevices()
            .onNext(listOf(Sonos("uuid:RINCON_1", "127.0.0.1", "S1", "Play:1", "Kitchen", "Kitchen", "Kitchen", false)))
        systemSends { aircons["ac1"]!!.zones!!["z02"]!!.following = 1 }
        val tiles = list("FragmentThingsScenes", R.id.recycler_view_things_scenes)
        // The scene at tile 0 is the one edited, so its id is what the saved scene must carry.
        val scene = store().lightScenes.getSceneAtPosition(0)!!
        click(tiles, 0, R.id.button_edit_scene)
        val editor = shown().requireView().findViewById<RecyclerView>(R.id.recycler_view_scene_edit)
        // Finds a row by item id instead of by position, since the editor's row order depends on
        // what the house holds.
        fun at(id: String) = (0 until editor.adapter!!.itemCount).first { store().sceneStore.getItemAtPositionForSceneEdit(it)!!.id == id }
        fun item(id: String) = store().sceneStore.getItemForSceneEdit(id)!!
        // Zone 2 follows zone 1: its row shows as zone 1's group.
        val follower = row(editor, at("ac1")).findViewById<View>(R.id.zone_2)
        assertEquals(View.VISIBLE, follower.visibility)
        assertEquals("Lounge Group", follower.findViewById<TextView>(R.id.zonenametxt).text.toString())
        // Heating is set in the scene's aircon row only. No command goes to the unit.
        click(editor, at("ac1"), R.id.mode_heating)
        // One step up on b700001 saves it at 70.
        click(editor, at("b700001"), R.id.light_plus)
        // Unticking 2501005 leaves it out of the saved scene's lights.
        click(editor, at("2501005"), R.id.light_checkbox_image)
        click(editor, at("8600002"), R.id.thing_up_on_open)
        // The scene editor changes only the scene: the thing's stored value stays 0 while the
        // scene records 100.
        assertEquals(0, store().thingStore.getItem("8600002")!!.getItemValue())
        // Toggling the group m7ccce sets each of its three things to the group's new enable flag.
        click(editor, at("m7ccce"), R.id.dummy_touch_area)
        val outside = listOf("8500005", "8500006", "8500003").map { item(it).enableInScene }
        // Three copies of the group's flag: all three things must match it.
        assertEquals(listOf(item("m7ccce").enableInScene).let { it + it + it }, outside)
        click(editor, at("n10001"), R.id.btnDisable)
        click(editor, at("monitors"), R.id.dummy_touch_area)
        click(editor, at("uuid:RINCON_1"), R.id.item_checkbox_image)
        click(editor, at("uuid:RINCON_1"), R.id.btnPlay)
        assertTrue(item("uuid:RINCON_1").enableInScene!! && item("uuid:RINCON_1").sonos!!.playInScene)
        shown().requireView().findViewById<View>(R.id.btnSave).performClick()
        // The body after json= is the scene as JSON, read back into a LightScene.
        val saved = Gson().fromJson(command("/setLightScene.*").substringAfter("json="), LightScene::class.java)
        assertEquals(scene.id, saved.id)
        assertEquals(AirconMode.heat, saved.aircons!!["ac1"]!!.info.mode)
        assertEquals(70, saved.lights!!["b700001"]!!.value)
        assertFalse(saved.lights!!.containsKey("2501005"))
        assertEquals(100, saved.things!!["8600002"]!!.value)
        // Each of the three things is in the saved scene only when it was enabled.
        assertEquals(listOf(outside[0], outside[0], outside[0]), listOf("8500005", "8500006", "8500003").map { saved.things!!.containsKey(it) })
        // The monitor disabled in the editor is saved with monitorEnabled false.
        assertEquals(false, saved.monitors!!["n10001"]!!.monitorEnabled)
        // Saving hides the editor layout again.
        assertEquals(View.GONE, shown().requireView().findViewById<View>(R.id.scene_edit_layout).visibility)
    }

    /** At phone width a twelve-letter thing name shows on one line of its scene editor tile, clear of the check box. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the default mode measures every letter 1px wide
    @Config(qualifiers = "w411dp-h2400dp-port")
    fun aThingsNameFitsItsSceneEditorTile() {
        // The new name is made longer than the demo's, so the tile must fit a longer string.
        systemSends { myThings.things["8500001"]!!.name = "Garden lights" }
        click(list("FragmentThingsScenes", R.id.recycler_view_things_scenes), 0, R.id.button_edit_scene)
        val editor = shown().requireView().findViewById<RecyclerView>(R.id.recycler_view_scene_edit)
        val garden = (0 until editor.adapter!!.itemCount).first { store().sceneStore.getItemAtPositionForSceneEdit(it)!!.id == "8500001" }
        val tile = row(editor, garden)
        val name = tile.findViewById<TextView>(R.id.thing_name)
        // Each view's x in the window, from getLocationInWindow's first element.
        val (nameAt, boxAt) = listOf(name, tile.findViewById<View>(R.id.item_checkbox_image)).map { IntArray(2).apply { it.getLocationInWindow(this) }[0] }
        val textWidth = name.paint.measureText("Garden lights")
        // The measured text fits inside the name view's width less its paddings, so it stays on
        // one line.
        assertTrue(textWidth <= name.width - name.totalPaddingLeft - name.totalPaddingRight)
        // Where the text ends (view x plus left padding plus text width) must not pass the check
        // box's left edge.
        assertTrue(nameAt + name.totalPaddingLeft + textWidth <= boxAt)
    }

    /** MyPlace's tiles, narrower than the Things tab's, size their names for their own width after the Things tab sized its own. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h2400dp-port")
    fun myPlacesThingNamesFitTheirTilesAfterTheThingsTabs() {
        // Built in demo mode, so the tabs are shown and this activity replaces the one start()
        // built.
        activity = Robolectric.buildActivity(ActivityMain::class.java, Intent().putExtra("DEMO_MODE", "true")).setup().get()
        DemoHouseSystem.ignoreOtherTablets(activity)
        // Asserts the tab is visible before clicking it, then returns the list the new screen
        // shows.
        fun tab(id: Int, list: Int): RecyclerView = activity.findViewById<View>(id).also { assertTrue(it.isShown) }.performClick().let { idle(); shown().requireView().findViewById(list) }
        // Nullable, since rows without a thing name, such as group headers, give null.
        fun name(list: RecyclerView, position: Int) = row(list, position).findViewById<TextView?>(R.id.thing_name)
        val things = tab(R.id.tab_things, R.id.recycler_view_things_group)
        // Pinning m7ccce puts its things on the MyPlace home tab.
        click(things, position("m7ccce"), R.id.thing_group_star)
        // The Things tab's text size for 8500006, before the home tab sizes its own tiles.
        val size = name(things, position("8500006"))!!.textSize
        val home = tab(R.id.tab_summary, R.id.recycler_view_things_summary)
        val mozzie = name(home, (0 until home.adapter!!.itemCount).first { name(home, it)?.text.toString() == "Mozzie light" })!!
        // The home tile fits this sample string within its own padded width.
        assertTrue(mozzie.paint.measureText("Lpwing Room") <= mozzie.width - mozzie.totalPaddingLeft - mozzie.totalPaddingRight)
        // Visiting the home tab leaves the Things tab's text size unchanged.
        assertEquals(size, name(tab(R.id.tab_things, R.id.recycler_view_things_group), position("8500006"))!!.textSize)
    }

    @Test
    fun aSceneRuns() {
        val tiles = list("FragmentThingsScenes", R.id.recycler_view_things_scenes)
        // The tile at position 1, whose run button sends its id and name.
        val scene = store().lightScenes.getSceneAtPosition(1)!!
        click(tiles, 1, R.id.light_scene_button)
        assertSent("/runLightScene?json={\"id\":\"${scene.id}\",\"name\":\"${scene.name}\"}")
    }

    @Test
    fun theMonitorsListShowsEachMonitorAndItsSummary() {
        val monitors = list("FragmentThingsMonitors", R.id.recycler_view_monitors)
        assertEquals("It's hot", text(monitors, 0, R.id.monitor_button_for_phone))
        assertEquals("Notify & Action", text(monitors, 0, R.id.status))
        // Row 0's active times, taken from the demo house's monitor.
        assertEquals("09:00 AM - 03:00 PM", text(monitors, 0, R.id.txtMonitorTime))
        // On a phone the add row is hidden; monitors are edited on the wall tablet.
        assertEquals(View.GONE, row(monitors, 2).visibility)
        click(monitors, 1, R.id.monitor_button_for_phone)
        // The summary dialog for monitor 1 uses the platform alert message view.
        val summary = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertTrue(summary, summary.contains("clear and sunny weather"))
        systemSends { myMonitors.monitors["n10002"]!!.monitorEnabled = false }
        // A disabled monitor shows DISABLED in place of its times.
        assertEquals("DISABLED", text(monitors, 1, R.id.txtMonitorTime))
        becomeTheWallTablet()
        // Opened again after becoming the tablet, so the list binds its tablet layout.
        val onTablet = list("FragmentThingsMonitors", R.id.recycler_view_monitors)
        assertEquals(View.VISIBLE, row(onTablet, 2).findViewById<View>(R.id.plus_image).visibility)
        assertEquals(View.VISIBLE, row(onTablet, 0).findViewById<View>(R.id.button_edit_monitor).visibility)
    }

    @Test
    fun theDemoGarageAlarmFlipsTheDoorAndPostsANotification() {
        // The timer only matters for the push-button garage, so this config is applied first.
        ConfigSyncer().applyConfig(activity, true, false, true, true, true, true)
        // A demo build (package name with "demo") starts this timer when the door is pushed.
        val door = synchronized(MasterStore::class.java) { store().thingStore.getItem("8500002")!!.itemAsDataThing!! }
        // The timer is built directly from the door and the store, without the demo package check.
        ThingFunctions.GarageOpenAlarmTimer(door, synchronized(MasterStore::class.java) { MasterStore.getInstance() }, activity).start()
        // 5.1 s of clock time lets the timer fire.
        idle(5100)
        // The timer marks the door open (100) in the store.
        assertEquals(100, store().thingStore.getItem("8500002")!!.getItemValue())
        val posted = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(posted.any { it.extras.getString(android.app.Notification.EXTRA_TITLE) == "DEMO Garage Door Alert!" })
    }

    @Test
    fun eachThingsScreenHasItsHelpPage() {
        // The monitors help page depends on whether AppState reports a tablet.
        val monitors = if (KoinJavaComponent.get<AppState>(AppState::class.java).isTablet()) "myplace_help_monitors.html"
            else "myplace_help_monitors_phone.html"
        for ((tags, page) in listOf(
            listOf("FragmentThings") to "myplace_help_groups.html",
            listOf("FragmentThingsSetup") to "myplace_help_setup_buttons.html",
            listOf("FragmentThingsSetup", "FragmentThingsGroupsRename") to "myplace_manage_group_help.html",
            listOf("FragmentThingsSetup", "FragmentThingsRename") to "myplace_help_setup_buttons.html",
            listOf("FragmentThingsSetup", "FragmentThingsRename", "FragmentThingsRenameSingleThing") to "myplace_help_setup_buttons.html",
            listOf("FragmentThingsSummary") to "myplace_help_home.html",
            listOf("FragmentThingsScenes") to "mylights_myplace_help_scenes.html",
            listOf("FragmentThingsMonitors") to monitors)) {
            // Opens each tag in turn, so nested screens are reached the way a user would reach
            // them.
            tags.forEach { open(it) }
            activity.findViewById<View>(R.id.main_help_button).performClick()
            idle()
            val web = activity.findViewById<WebView>(R.id.help_webview)
            // The last tag names the screen in the failure message. The page must load from the
            // app's assets.
            assertEquals(tags.last(), "file:///android_asset/$page", shadowOf(web).lastLoadedUrl)
            // The asset must exist and hold at least one paragraph.
            assertTrue(activity.assets.open(page).reader().readText().contains("<p>"))
        }
    }
}

/*
 * Runs the lights screens of ActivityMain against the demo house. Each test opens a fragment by
 * tag through handleAction, taps views in its RecyclerView rows, and then reads either the command
 * the system got from the shared queue or the state kept in MasterStore and the preferences. start
 * hands the queue over before the activity is built and then applies the demo configuration. row
 * scrolls and idles until a row is laid out. command drains the queue up to the first match, so
 * any commands it passes over are gone for later calls.
 */
package com.renrilin.advantage.lights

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
import com.renrilin.advantage.DemoHouseSystem
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.HardwareDetector
import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.data.Light
import com.renrilin.advantage.data.LightAlarm
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.libraryairconlightjson.LightState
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.TreeMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The lights jobs through ActivityMain with the demo house, each checked by the command the
 * system gets (over HTTP on a phone, through the tablet service's broadcast on the wall tablet).
 */
@RunWith(RobolectricTestRunner::class)
class LightsTest {
    /**
     * Set in start and torn down in stop, so each test works on a fresh activity.
     */
    private lateinit var controller: ActivityController<ActivityMain>
    private lateinit var activity: ActivityMain
    /**
     * Commands received by the demo house, as strings; command() removes every entry it reads,
     * including the ones it skips.
     */
    private val sent = LinkedBlockingQueue<String>()

    @Before
    fun start() {
        DemoHouseSystem.listen(sent)
        controller = Robolectric.buildActivity(ActivityMain::class.java).setup()
        activity = controller.get()
        DemoHouseSystem.ignoreOtherTablets(activity)
        // The demo configuration, with the same flags the launcher tests use.
        ConfigSyncer().applyConfig(activity, true, false, true, true, true, false)
    }

    /** The screens let go of the stores' listeners, which outlive the test. */
    @After
    fun stop() {
        controller.pause().stop().destroy()
    }

    /**
     * Runs the main-looper tasks due within [ms] of simulated time, 100 ms by default.
     */
    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    private fun open(tag: String): Fragment {
        // Opens the screen named by the action tag; every call here passes 0 as the second
        // argument.
        activity.handleAction(tag, 0)
        idle()
        // !! fails if the container holds no fragment after the action.
        return activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container)!!
    }

    private fun list(tag: String, id: Int): RecyclerView = open(tag).requireView().findViewById(id)

    /** The row once the list has laid it out (a store update from the system may be pending). */
    private fun row(list: RecyclerView, position: Int): View {
        // Tries up to 50 rounds of scroll plus a 100 ms idle, which is 5 s of simulated time,
        // before giving up.
        repeat(50) {
            list.scrollToPosition(position)
            idle()
            // findViewHolderForAdapterPosition stays null until the row is bound and laid out, and
            // a pending store update can rebuild the list, so each round scrolls again.
            list.findViewHolderForAdapterPosition(position)?.let { return it.itemView }
        }
        // A last look: if the row is still missing, !! throws rather than handing back some other
        // view.
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun click(list: RecyclerView, position: Int, id: Int) = row(list, position).findViewById<View>(id).performClick()

    /** The next command sent that matches [pattern] (others are passed over). */
    private fun command(pattern: String): String {
        // Lets a click's posted work run, so its command is on its way before polling starts.
        idle()
        while (true) {
            // After 5 s of real time with nothing new, the text is returned instead of throwing,
            // so the caller's assertEquals fails with the pattern in its message.
            val next = sent.poll(5, TimeUnit.SECONDS) ?: return "nothing sent matching $pattern"
            // matches needs the whole command to fit the pattern, so patterns end in .* where only
            // a prefix is known.
            if (Regex(pattern).matches(next)) return next
        }
    }

    /** The command with [expected]'s name and id, passing over what earlier tests left in flight. */
    private fun assertSent(expected: String) = assertEquals(expected, command(Regex.escape(expected.substringBefore(",")) + ".*"))

    /**
     * Reads the stores while holding the MasterStore class monitor.
     */
    private fun store() = synchronized(MasterStore::class.java) { MasterStore.getInstance().stores }

    @Test
    fun aLightAndARelaySwitchOnAndOff() {
        // Position 0 is the header of group g0, and its lights follow from position 1.
        val grid = list("FragmentLights", R.id.recycler_view_lights_group)
        click(grid, 1, R.id.light_power)
        // The first tap switches b700001 on at value 60; the second tap sends the same value with
        // state off.
        assertSent("/setLight?json={\"id\":\"b700001\",\"state\":\"on\",\"value\":60}")
        click(grid, 1, R.id.light_power)
        assertSent("/setLight?json={\"id\":\"b700001\",\"state\":\"off\",\"value\":60}")
        click(grid, 3, R.id.light_power)
        // For the relay, only the id and the on state are checked; the rest of its command is left
        // open.
        val relay = command("/setLight.*b700003.*")
        assertTrue(relay, relay.startsWith("/setLight?json={\"id\":\"b700003\",\"state\":\"on\""))
    }

    @Test
    fun plusAndMinusDimInStepsOfTenWithinTenToAHundred() {
        val grid = list("FragmentLights", R.id.recycler_view_lights_group)
        // b700002 starts at 60. Four pluses give 70, 80, 90 and 100, and the fifth, already at
        // 100, sends nothing. Of the ten minuses, nine step down to 10 and the tenth sends
        // nothing, which makes 13 commands in all.
        repeat(5) { click(grid, 2, R.id.light_plus) }
        repeat(10) { click(grid, 2, R.id.light_minus) }
        // Reads the value from each of the next 13 commands for b700002, in the order they were
        // sent.
        val values = (1..13).map { Regex("\"value\":(\\d+)").find(command("/setLight.*b700002.*"))?.groupValues?.get(1) }
        assertEquals(listOf(70, 80, 90, 100, 90, 80, 70, 60, 50, 40, 30, 20, 10).map { it.toString() }, values)
        // The store keeps the final value, the floor of 10.
        assertEquals(10, store().lightStore.getLight("b700002")!!.value)
    }

    @Test
    fun aGroupSwitchesAllOffAndAllOn() {
        val grid = list("FragmentLights", R.id.recycler_view_lights_group)
        click(grid, 0, R.id.light_group_all_off)
        assertSent("/setLightGroup?json={\"id\":\"g0\",\"state\":\"off\"}")
        click(grid, 0, R.id.light_group_all_on)
        assertSent("/setLightGroup?json={\"id\":\"g0\",\"state\":\"on\"}")
        // All on shows in the store: b700001, a light of g0, reads on.
        assertEquals(LightState.on, store().lightStore.getLight("b700001")!!.state)
    }

    @Test
    fun aGroupCollapsesAndExpands() {
        val grid = list("FragmentLights", R.id.recycler_view_lights_group)
        // Tapping the name of the group at row 8, g4ea84, collapses it, and the list drops from 20
        // rows to 19.
        click(grid, 8, R.id.light_group_name)
        assertEquals(19, grid.adapter!!.itemCount)
        assertFalse(store().lightStore.isGroupExpanded("g4ea84"))
        // The arrow expands it again, and its light b700006 comes back right after it, at position
        // 9.
        click(grid, 8, R.id.light_group_arrow)
        assertEquals(20, grid.adapter!!.itemCount)
        assertEquals("b700006", store().lightStore.getExpandedLightByPosition(9)!!.id)
    }

    @Test
    fun theStarPinsAGroup() {
        val preferences = KoinJavaComponent.get<SharedPreferencesStore>(SharedPreferencesStore::class.java)
        // Preferences outlive the test, so this first checks that g8cd93 starts unpinned.
        assertFalse(preferences.isGroupPinned(activity, "g8cd93"))
        // Row 10 is the header of g8cd93; its star writes the pin to the preferences.
        click(list("FragmentLights", R.id.recycler_view_lights_group), 10, R.id.light_group_star)
        assertTrue(preferences.isGroupPinned(activity, "g8cd93"))
    }

    @Test
    fun onTheWallTabletALightIsDraggedIntoAnotherPlace() {
        // Installing this package and then refreshing HardwareDetector puts the app on the
        // wall-tablet path, where commands go out as local broadcasts.
        val service = PackageInfo()
        service.packageName = "com.renrilin.advantage.aaservice"
        service.applicationInfo = ApplicationInfo().also { it.packageName = service.packageName }
        shadowOf(activity.packageManager).installPackage(service)
        KoinJavaComponent.get<HardwareDetector>(HardwareDetector::class.java).refresh(activity)
        // The tablet shows the system data it keeps itself (no lights here): its first push lands,
        // then the demo house is loaded again.
        val end = System.currentTimeMillis() + 3000
        // Waits at most 3 s of real time for the light list to empty, each round idling 10 ms of
        // simulated time and sleeping 5 ms of real time.
        while (store().lightStore.numberOfExpandedLightsToShow() > 0 && System.currentTimeMillis() < end) {
            idle(10)
            Thread.sleep(5)
        }
        // The demo configuration is applied again so that the lights are back for the drag.
        ConfigSyncer().applyConfig(activity, true, false, true, true, true, false)
        val toTablet = ArrayList<String>()
        // Records each broadcast as request?params, the form the assertions compare against.
        LocalBroadcastManager.getInstance(activity).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                toTablet.add(i.getStringExtra("messageRequest") + "?" + i.getStringExtra("messageParams"))
            }
        }, IntentFilter("com.renrilin.advantage.sendJsonMessageRequest"))
        val grid = list("FragmentLights", R.id.recycler_view_lights_group)
        // Long-presses a row, moves it by dx, dy in five steps and lets go.
        fun drag(dragged: View, dx: Float, dy: Float) {
            // The press starts at the centre of the row.
            val x = dragged.left + dragged.width / 2f
            val y = dragged.top + dragged.height / 2f
            val down = SystemClock.uptimeMillis()
            grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
            // Holding for 1 s of simulated time after the down event makes the press a long press,
            // which starts the drag.
            idle(1000)
            for (step in 1..5) {
                // Five moves of one fifth each, so the row travels dx, dy in steps rather than in
                // one jump.
                grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * step / 5, y + dy * step / 5, 0))
                idle(20)
            }
            grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0))
            // 5 s of idle after the release lets the drag finish and its new order be sent.
            idle(5000)
        }
        val target = row(grid, 1)
        val dragged = row(grid, 2)
        // Moves row 2 until its left edge ends 10 px left of row 1's, so b700002 comes before
        // b700001 in g0's order.
        drag(dragged, -(dragged.left - target.left + 10f), 0f)
        assertTrue(toTablet.toString(), toTablet.contains(
            "setLightGroup?json={\"id\":\"g0\",\"lightsOrder\":[\"b700002\",\"b700001\",\"b700003\",\"1d01001\",\"2001001\",\"2001002\",\"2001003\"]}"))
        // The drag has ended: the system's next document is taken at once.
        DemoHouseSystem.sends(activity) { myLights.lights["b700006"]!!.name = "Shed" }
        assertEquals("Shed", store().lightStore.getLight("b700006")!!.name)
        // A light dragged up out of its group into g0, which is not the last group, joins g0.
        val shed = row(grid, store().lightStore.getExpandedLightPosition("b700006"))
        val above = row(grid, store().lightStore.getExpandedLightPosition("2001003"))
        // Shed moves up until its top is 10 px above the top of 2001003, the last light in g0's
        // order.
        drag(shed, 0f, -(shed.top - above.top + 10f))
        // Leaving its group empties g4ea84's order, and g0's new order includes b700006.
        assertTrue(toTablet.toString(), toTablet.contains("setLightGroup?json={\"id\":\"g4ea84\",\"lightsOrder\":[]}"))
        assertTrue(toTablet.toString(), toTablet.any { it.startsWith("setLightGroup?json={\"id\":\"g0\"") && it.contains("\"b700006\"") })
    }

    @Test
    fun groupsAreRenamedAddedAndDeleted() {
        val groups = list("FragmentLightsGroupsRename", R.id.my_recycler_view)
        // Row 0 holds g0's name field; the keyboard's Done action sends the rename.
        val name = row(groups, 0).findViewById<EditText>(R.id.light_rename_edit)
        name.setText("Family")
        name.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertSent("/setLightGroup?json={\"id\":\"g0\",\"name\":\"Family\"}")
        // The plus at row 4 adds a group. Its id is not known beforehand, so only its form, g
        // followed by five word characters, and its name Group 5 are matched.
        click(groups, 4, R.id.light_plus_image)
        command("/setLightGroup\\?json=\\{\"id\":\"g\\w{5}\",\"name\":\"Group 5\"\\}")
        assertEquals(5, store().lightStore.numberOfGroups())
        click(groups, 1, R.id.light_delete_button)
        // The delete waits for the dialog's Yes before anything is sent.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.deleteYes).performClick()
        // Deleting g4ea84 sends its id with an empty name.
        assertEquals("/setLightGroup?json={\"id\":\"g4ea84\",\"name\":\"\"}", command(".*g4ea84.*"))
        assertEquals(null, store().lightStore.getLight("g4ea84"))
    }

    @Test
    fun aLightSwitchedAtTheWallOpensItsRenameScreenInTheWizard() {
        open("FragmentLightsSetup").requireView().findViewById<View>(R.id.lights_wizard).performClick()
        idle()
        // The system reports b700001 as the light last used at the wall, and the wizard answers by
        // opening that light's rename screen.
        DemoHouseSystem.sends(activity) { myLights.system!!.lastUsedLightId = "b700001"; myLights.system!!.numberClicks = 41 }
        idle()
        val rename = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container)!!
        assertTrue(rename is FragmentLightsRenameLight)
        val name = rename.requireView().findViewById<EditText>(R.id.light_rename_edit)
        // The field starts out holding the light's current name.
        assertEquals("Lounge", name.text.toString())
        name.setText("Reading")
        rename.requireView().findViewById<View>(R.id.btnSave).performClick()
        assertSent("/setLight?json={\"id\":\"b700001\",\"name\":\"Reading\"}")
        idle()
        // Saving goes back to the wizard.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) is FragmentLightsWizard)
    }

    @Test
    fun aSceneRunsAndBecomesAFavourite() {
        val tiles = list("FragmentLightsScenes", R.id.recycler_view_light_scenes)
        // The first scene's id and name, read from the store, build the expected command.
        val scene = store().lightScenes.getSceneAtPosition(0)!!
        click(tiles, 0, R.id.light_scene_button)
        assertSent("/runLightScene?json={\"id\":\"${scene.id}\",\"name\":\"${scene.name}\"}")
        // Favourites live in the preferences and are checked through the static helper.
        assertFalse(SharedPreferencesStore.isSceneFavourite(activity, scene.id!!))
        click(tiles, 0, R.id.favourite_image)
        assertTrue(SharedPreferencesStore.isSceneFavourite(activity, scene.id!!))
    }

    @Test
    fun anAlarmGetsAnotherLight() {
        // Adds alarm t1, with b700001 on, to the data the demo house sends to the app.
        DemoHouseSystem.sends(activity) {
            val alarm = LightAlarm()
            alarm.id = "t1"
            alarm.name = "Lounge"
            alarm.startTime = 1005
            alarm.timerEnabled = true
            alarm.lights = TreeMap(mapOf<String, Light?>("b700001" to Light("b700001", null, LightState.on)))
            myLights.alarms["t1"] = alarm
            myLights.alarmsOrder.add("t1")
        }
        val summary = open("FragmentLightsSummary").requireView()
        // Tapping the alarm at row 0 fills the alarm-lights list that is used next.
        click(summary.findViewById(R.id.recycler_view_light_alarms), 0, R.id.light_scene_button)
        idle()
        // Power on the light at row 2 of the alarm's lights.
        click(summary.findViewById(R.id.recycler_view_alarm_lights), 2, R.id.light_power)
        summary.findViewById<View>(R.id.btnSave).performClick()
        // The whole command is compared: only b700002, on at value 100, is listed among the lights
        // sent.
        assertSent("/setLightAlarm?json={\"id\":\"t1\",\"name\":\"Entryway\",\"lights\":{\"b700002\":{\"id\":\"b700002\",\"state\":\"on\",\"value\":100}}}")
    }

    @Test
    fun theSummaryShowsAPinnedGroupAndSwitchesIt() {
        val preferences = KoinJavaComponent.get<SharedPreferencesStore>(SharedPreferencesStore::class.java)
        // Pinning toggles, so it is done only when g0 is not pinned yet; the preferences outlive
        // the test.
        if (!preferences.isGroupPinned(activity, "g0")) preferences.toggleGroupPinned(activity, "g0")
        val favourites = list("FragmentLightsSummary", R.id.recycler_view_lights_summary)
        val group = row(favourites, 0)
        // The pinned group heads the summary, shown under its name.
        assertEquals("Living", group.findViewById<TextView>(R.id.light_group_name).text.toString())
        group.findViewById<View>(R.id.light_group_all_off).performClick()
        assertSent("/setLightGroup?json={\"id\":\"g0\",\"state\":\"off\"}")
    }

    @Test
    fun eachLightsScreenHasItsHelpPage() {
        // Each screen tag is paired with the help asset it must load; two pairs of screens share a
        // page.
        for ((tag, page) in listOf(
            "FragmentLights" to "mylights_help_groups.html",
            "FragmentLightsSummary" to "myplace_help_home.html",
            "FragmentLightsScenes" to "mylights_myplace_help_scenes.html",
            "FragmentLightsSetup" to "light_help_setup.html",
            "FragmentLightsGroupsRename" to "light_help_setup.html",
            "FragmentLightsWizard" to "light_help_wizard.html",
            "FragmentLightsRenameLight" to "light_help_wizard.html")) {
            open(tag)
            activity.findViewById<View>(R.id.main_help_button).performClick()
            idle()
            val web = activity.findViewById<WebView>(R.id.help_webview)
            // The tag is the failure message, so a failure names the screen.
            assertEquals(tag, "file:///android_asset/$page", shadowOf(web).lastLoadedUrl)
            // The asset exists and holds at least one paragraph.
            assertTrue(activity.assets.open(page).reader().readText().contains("<p>"))
        }
    }
}

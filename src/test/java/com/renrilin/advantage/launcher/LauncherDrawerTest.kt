/*
 * Drives ActivityMain under Robolectric to check the launcher drawer and its pages. Each test
 * starts either the demo house, whose received commands collect in sent, or the online wall
 * tablet, then opens the drawer through its tab and switches pages by tapping toggles. The shared
 * helpers run the main looper in different ways: idle steps a fixed time, waitFor loops until a
 * result from another thread appears, and commands collects one send round. Every test must call a
 * start helper first, because stop tears down the controller those helpers set.
 */
package com.renrilin.advantage.launcher

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.renrilin.advantage.DemoHouseSystem
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.AdvancedSetupFragment
import com.renrilin.advantage.FragmentRenameSystem
import com.renrilin.advantage.GoogleHomeFragment
import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.MyComfortFragment
import com.renrilin.advantage.SystemInfoFragment
import com.renrilin.advantage.TemperatureFragment
import com.renrilin.advantage.cloud.CloudSupport.startOnline
import com.renrilin.advantage.cloud.FullProductTabletApp
import com.renrilin.advantage.cloud.CloudSupport.synced
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.launcher.fragments.AppDrawerPagerFragment
import com.renrilin.advantage.launcher.fragments.AppGridFragment
import com.renrilin.advantage.launcher.fragments.AppListFragment
import com.renrilin.advantage.launcher.fragments.AppSettingsFragment
import com.renrilin.advantage.lights.ConfigSyncer
import com.renrilin.advantage.locks.LocksFragment
import com.renrilin.advantage.membership.model.MembershipStatus
import com.renrilin.advantage.temperaturelogger.TemperatureLogger
import com.renrilin.advantage.temperaturelogger.model.TempDay
import com.renrilin.advantage.temperaturelogger.model.TempMonth
import o1.TabFourFragment
import o1.TabOneFragment
import o1.TabThreeFragment
import o1.TabTwoFragment
import o1.TabZeroFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.SonosPlayer
import java.time.Clock
import java.time.LocalDate
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The launcher drawer (the launcher tab) and its pages, through ActivityMain. */
@RunWith(RobolectricTestRunner::class)
class LauncherDrawerTest {
    /**
     * Set by startDemoHouse or startFullProductTablet; stop uses it without checking, so a test
     * that calls neither fails there.
     */
    private lateinit var controller: ActivityController<ActivityMain>
    private lateinit var activity: ActivityMain
    /**
     * Each command the demo house receives arrives here as one string; commands() removes what it
     * reads, so the next round starts from what is left.
     */
    private val sent = LinkedBlockingQueue<String>()
    /**
     * A getter, not a stored value, so each use looks up whatever container GlobalContext holds at
     * that moment.
     */
    private val koin get() = GlobalContext.get()

    /** A phone showing the demo house; the commands it sends the system are kept in [sent]. */
    private fun startDemoHouse() {
        // The queue is handed over before the activity is built, so it is already in place when
        // setup starts.
        DemoHouseSystem.listen(sent)
        controller = Robolectric.buildActivity(ActivityMain::class.java).setup()
        activity = controller.get()
        DemoHouseSystem.ignoreOtherTablets(activity)
        // Same call and flags as LightsTest's start: the demo configuration is applied only after
        // the activity is set up.
        ConfigSyncer().applyConfig(activity, true, false, true, true, true, false)
    }

    /** The full product's wall tablet online (apps, Sonos and membership are its features); a member when the cloud lists it so. */
    private fun startFullProductTablet(member: Boolean) {
        // startOnline gives the controller the activity is taken from below; stop later steps this
        // same controller down.
        controller = startOnline()
        // The membership entry is keyed by synced().remoteId and is written only after startOnline
        // has returned; a non-member test writes nothing.
        if (member) FirebaseFirestore.getInstance().collection("allowedAccessList").document(synced().remoteId)
            .set(mapOf("status" to "ActiveMember"))
        activity = controller.get()
    }

    /** The screens let go of the stores' listeners, which outlive the test. */
    @After
    fun stop() {
        // The lifecycle is stepped through pause, stop and destroy in that order, the order a
        // controller expects for a resumed activity.
        controller.pause().stop().destroy()
        // The preferences store outlives the test: a member test leaves it as it found it.
        koin.get<SharedPreferencesStore>().saveMembershipStatus(MembershipStatus.NotAMember)
    }

    /** Runs the main thread until [value] gives non-null, while the app's threads and stand-ins work. */
    private fun <T> waitFor(what: String, value: () -> T?): T {
        // A 20-second wall-clock deadline; the simulated clock is advanced separately by idleFor.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            // Each round first advances the main looper by 50 ms of simulated time, so that
            // callbacks posted from other threads get to run.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            // The value is checked before the deadline is, so a result that turns up in the last
            // round still counts; null means keep waiting.
            value()?.let { return it }
            // Past the deadline, check throws IllegalStateException with [what] in the message.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // A real sleep gives background threads time to progress between rounds.
            Thread.sleep(20)
        }
    }

    /**
     * Runs whatever the main looper has due within the next 100 ms of simulated time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)

    private fun openDrawer(): AppDrawerPagerFragment {
        activity.findViewById<View>(R.id.tab_launcher).performClick()
        idle()
        // The cast throws ClassCastException if the launcher tab leaves any other fragment in the
        // container.
        return activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as AppDrawerPagerFragment
    }

    /** Taps the drawer's toggle [id]; gives the page then shown (the one resumed). */
    private fun page(drawer: AppDrawerPagerFragment, id: Int): Fragment {
        drawer.requireView().findViewById<View>(id).performClick()
        idle()
        // single throws when no page or more than one page is resumed, so this also checks that
        // the pager keeps only its current page resumed.
        return drawer.childFragmentManager.fragments.single { it.isResumed }
    }

    /** The commands one send round carries (the store sends a second after the last change). */
    private fun commands(): List<String> {
        // 1100 ms of simulated time covers the store's one-second delay after the last change, so
        // the round is already due when polling starts.
        shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS)
        val out = ArrayList<String>()
        // Waits up to 5 s of real time for the first command; if none comes, the list is empty.
        sent.poll(5, TimeUnit.SECONDS)?.let { out.add(it) }
        // A later command counts as part of the same round as long as it arrives within 300 ms of
        // the one before; the first longer gap ends the round. Example: a rename sends one
        // command, then 300 ms pass with nothing, and the list has one entry.
        while (true) out.add(sent.poll(300, TimeUnit.MILLISECONDS) ?: return out)
    }

    /**
     * Only the rows now laid out (childCount) are searched, so a row that is off screen gives
     * null. A row without tvAppName is matched on tvSonosName instead, which is how the player
     * rows are found.
     */
    private fun RecyclerView.row(text: String): View? = (0 until childCount).map { getChildAt(it) }
        .firstOrNull { row -> (row.findViewById<TextView>(R.id.tvAppName) ?: row.findViewById(R.id.tvSonosName)).text.toString() == text }

    /**
     * Sorted, so the assertions do not depend on the grid's order.
     */
    private fun RecyclerView.names() = (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.tvAppName).text.toString() }.sorted()

    @Test
    fun theDrawerOpensEachOfItsPages() {
        startDemoHouse()
        val drawer = openDrawer()
        // The pairs are listed in pager order: each toggle's place in this list must equal the
        // pager index it selects.
        val pages = listOf(
            R.id.doorbells_drawer to TabZeroFragment::class, R.id.doorbells_drawer_settings to TabOneFragment::class,
            R.id.doorbells_drawer_liveview to TabTwoFragment::class, R.id.doorbells_drawer_device_settings to TabThreeFragment::class,
            R.id.doorbells_drawer_events_list to TabFourFragment::class, R.id.locks_drawer to LocksFragment::class,
            R.id.app_drawer_sonos to AppSettingsFragment::class, R.id.app_drawer to AppGridFragment::class,
            R.id.app_drawer_settings to AppListFragment::class, R.id.myview_settings to AdvancedSetupFragment::class,
            R.id.myview_membership to GoogleHomeFragment::class, R.id.myview_hue_settings to MyComfortFragment::class,
            R.id.myview_remote_access to TemperatureFragment::class, R.id.myview_advance_info to SystemInfoFragment::class,
            R.id.myview_rename_system to FragmentRenameSystem::class)
        // Pages are visited in order, so each tap also moves the pager away from the page just
        // checked.
        pages.forEachIndexed { index, (toggle, type) ->
            assertEquals(type, page(drawer, toggle)::class)
            assertEquals(index, drawer.pager.currentItem)
        }
        // The drawer opens next time where it was left, a sub-page at its parent: app settings at the apps.
        page(drawer, R.id.app_drawer_settings)
        // Switching to the aircon tab leaves the drawer, so reopening it shows whichever page the
        // drawer restores.
        activity.findViewById<View>(R.id.tab_aircon).performClick()
        idle()
        assertEquals(AppGridFragment::class, openDrawer().childFragmentManager.fragments.single { it.isResumed }::class)
    }

    @Test
    @Config(application = FullProductTabletApp::class)
    fun anAppIsLaunchedAndHiddenAndShownAgainInTheSettings() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // Three packages, each with a launcher activity and an icon; only the last carries
        // FLAG_SYSTEM, and the grid is expected to leave that one out.
        for ((name, flags) in listOf("com.spotify.music" to 0, "com.google.android.youtube" to 0,
                "com.android.chrome" to (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_INSTALLED))) {
            pm.installPackage(PackageInfo().apply {
                packageName = name
                // The icon id is the one given a drawable for the same package just below, so
                // loading the icon finds something to resolve.
                applicationInfo = ApplicationInfo().apply { packageName = name; this.flags = flags; icon = 0x7f0a0001; enabled = true }
            })
            pm.addDrawableResolution(name, 0x7f0a0001, ColorDrawable(0xff336699.toInt()))
            val main = ComponentName(name, "$name.Main")
            pm.addActivityIfNotPresent(main)
            // A MAIN/LAUNCHER filter on the registered activity is what lets a launcher query find
            // each package.
            pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        // Not a member: the drawer goes to the apps.
        startFullProductTablet(member = false)
        val drawer = openDrawer()
        // A non-member's drawer opens on the apps grid, and the grid fills asynchronously, so both
        // the page and its rows are waited for.
        val grid = waitFor("the apps grid") {
            drawer.childFragmentManager.fragments.singleOrNull { it.isResumed && it is AppGridFragment }
        }.requireView().findViewById<RecyclerView>(R.id.launcherRecycler)
        // The system's own browser is not listed.
        assertEquals(listOf("Spotify", "YouTube"), waitFor("both apps") { grid.names().takeIf { it.size == 2 } })
        // Tapping a row starts that app's activity; nextStartedActivity takes that intent off the
        // shadow's queue.
        grid.row("Spotify")!!.performClick()
        assertEquals("com.spotify.music", shadowOf(activity).nextStartedActivity.component!!.packageName)

        // The grid view captured above stays attached while the settings page is resumed, and the
        // waits below read the grid there.
        val list = page(drawer, R.id.app_drawer_settings).requireView().findViewById<RecyclerView>(R.id.launcherRecycler)
        // Unchecking hides the app, and the grid is expected to drop it without being reopened.
        waitFor("the settings list") { list.row("YouTube") }.findViewById<CheckBox>(R.id.checkboxShow).performClick()
        assertEquals(listOf("Spotify"), waitFor("YouTube hidden") { grid.names().takeIf { it.size == 1 } })
        // Tapping the row's clickable area toggles the same setting back.
        list.row("YouTube")!!.findViewById<View>(R.id.layoutAppClickableAreaSettings).performClick()
        assertEquals(listOf("Spotify", "YouTube"), waitFor("YouTube shown") { grid.names().takeIf { it.size == 2 } })
    }

    @Test
    @Config(application = FullProductTabletApp::class)
    fun aSonosPlayerIsFoundAndPlaysPausesSkipsAndChangesVolume() {
        // Two tracks with known titles, artists and art colours, and a starting volume of 33 that
        // the row must show unchanged.
        val player = SonosPlayer("Kitchen", listOf(SonosPlayer.Track("Morning", "Band A", 0xff0000),
            SonosPlayer.Track("Evening", "Band B", 0x0000ff)), volume = 33).start()
        try {
            startFullProductTablet(member = true)
            val drawer = openDrawer()
            val sonosToggle = drawer.requireView().findViewById<View>(R.id.app_drawer_sonos)
            // The toggle stays hidden until discovery has found the player.
            waitFor("the player found") { sonosToggle.takeIf { it.visibility == View.VISIBLE } }
            val list = page(drawer, R.id.app_drawer_sonos).requireView().findViewById<RecyclerView>(R.id.launcherRecycler)
            val row = waitFor("the player's row") { list.row("Kitchen") }
            val title = row.findViewById<TextView>(R.id.tvCategory)
            val art = row.findViewById<ImageView>(R.id.imgAppIcon)
            val volume = row.findViewById<SeekBar>(R.id.sbVolume)
            waitFor("the track") { title.takeIf { it.text.toString() == "Morning" } }
            // The artist comes on its own subscription, so it may land after the title.
            waitFor("the artist") { row.findViewById<TextView>(R.id.tvSonosArtist).takeIf { it.text.toString() == "Band A" } }
            // Waits until the art is a BitmapDrawable whose bitmap is 16 pixels wide.
            waitFor("the album art") { (art.drawable as? BitmapDrawable)?.bitmap?.takeIf { it.width == 16 } }
            waitFor("the volume") { volume.takeIf { it.progress == 33 } }

            row.findViewById<View>(R.id.btnPlay).performClick()
            // Play is checked on the player's side, through its transport state.
            waitFor("playing") { player.transportState.takeIf { it == "PLAYING" } }
            // While the player is playing, the row shows btnStop.
            assertEquals(View.VISIBLE, row.findViewById<View>(R.id.btnStop).visibility)
            row.findViewById<View>(R.id.btnStop).performClick()
            waitFor("paused") { player.transportState.takeIf { it == "PAUSED_PLAYBACK" } }
            row.findViewById<View>(R.id.btnNext).performClick()
            // Next moves the player to the second track, and its title replaces the first one in
            // the row.
            waitFor("the next track") { title.takeIf { it.text.toString() == "Evening" } }
            row.findViewById<View>(R.id.btnRewind).performClick()
            // Rewind is checked through the player's track index going back to 0.
            waitFor("the track before") { player.trackIndex.takeIf { it == 0 } }
            // The speaker's own volume (33) was shown, not sent back rounded.
            assertEquals(33, player.volume)
            // A user change to 51 is delivered straight to the listener; the player ends at 50, so
            // the value sent differs from the raw progress.
            shadowOf(volume).onSeekBarChangeListener.onProgressChanged(volume, 51, true)
            waitFor("the volume set") { player.volume.takeIf { it == 50 } }
            // Leaving the drawer ends the rows' polls of the player.
            activity.supportFragmentManager.beginTransaction().remove(drawer).commitNow()
        } finally {
            // The player is stopped even when an assertion fails, so it does not keep running
            // after the test.
            player.stop()
        }
    }

    @Test
    fun theSystemInfoPageShowsTheDiagnostics() {
        startDemoHouse()
        val text = page(openDrawer(), R.id.myview_advance_info).requireView().findViewById<TextView>(R.id.systemInfoText).text
        // The full text is the failure message, so a failure shows what the page printed.
        assertTrue(text.toString(), text.startsWith("Android Version: ") && text.contains("App Version: 15.1476"))
    }

    @Test
    fun theSystemIsRenamed() {
        startDemoHouse()
        val rename = page(openDrawer(), R.id.myview_rename_system).requireView()
        rename.findViewById<EditText>(R.id.renameSystemName).setText("Beach House")
        rename.findViewById<View>(R.id.renameSystemSave).performClick()
        // single fails unless the save produces exactly one command in its round.
        val out = commands().single()
        // Only the endpoint and the new name are checked; the rest of the system JSON is left
        // open.
        assertTrue(out, out.startsWith("/setMySystem?json=") && out.contains("\"name\":\"Beach House\""))
    }

    @Test
    fun theComfortPageSwitchesClimateControlAndMyAuto() {
        startDemoHouse()
        val comfort = page(openDrawer(), R.id.myview_hue_settings).requireView()
        comfort.findViewById<View>(R.id.myComfortClimateControl).performClick()
        // Each switch is its own round. Turning climate control on also turns MyAuto off in the
        // same command, and the next switch reverses both flags.
        assertEquals(listOf("/setAircon?json={\"ac1\":{\"info\":{\"myAutoModeEnabled\":false,\"climateControlModeEnabled\":true}}}"), commands())
        comfort.findViewById<View>(R.id.myComfortMyMode).performClick()
        assertEquals(listOf("/setAircon?json={\"ac1\":{\"info\":{\"myAutoModeEnabled\":true,\"climateControlModeEnabled\":false}}}"), commands())
    }

    @Test
    fun theTemperatureLogShowsEachDaysLowestAndHighest() {
        startDemoHouse()
        // Today is taken from the Clock the app is given, so the epoch-day keys line up with the
        // app's idea of today.
        val today = LocalDate.now(koin.get<Clock>()).toEpochDay()
        // The month is pushed before the page opens. The map puts today first, yet the log lists
        // yesterday first, so the page orders the days itself.
        koin.get<TemperatureLogger>().monthSubject.onNext(TempMonth(mutableMapOf(
            today to TempDay(arrayListOf(18.5, 24.0, 21.0)), today - 1 to TempDay(arrayListOf(16.0)))))
        val log = page(openDrawer(), R.id.myview_remote_access).requireView().findViewById<TextView>(R.id.temperatureLog)
        // Lowest and highest for each day: today's 18.5, 24.0 and 21.0 give 18.5° to 24.0°, and
        // yesterday's single 16.0 gives 16.0° to 16.0°.
        assertEquals("${LocalDate.ofEpochDay(today - 1)}: 16.0° to 16.0°\n${LocalDate.ofEpochDay(today)}: 18.5° to 24.0°",
            waitFor("the log") { log.text.toString().takeIf { it.isNotEmpty() } })
    }
}

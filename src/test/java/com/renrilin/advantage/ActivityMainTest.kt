/*
 * Drives ActivityMain under Robolectric. Each test builds the activity through start, which keeps
 * the controller so that finish can tear the activity down afterwards. Tests read the fragment in
 * the main container only after draining the main looper. They cover the first screen, the class
 * each action tag opens, the demo house's data and tabs, the help page chosen for each screen,
 * navigation and Back within each tab, recreation, and the dialog raised by a remote connection
 * error code.
 */
package com.renrilin.advantage

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renrilin.advantage.aircon.*
import com.renrilin.advantage.config.DealerPinFragment
import com.renrilin.advantage.config.TechPasswordFragment
import com.renrilin.advantage.config.TechSetupLaunchFragment
import com.renrilin.advantage.energymonitoring.EnergyMonitoring
import com.renrilin.advantage.launcher.fragments.AppDrawerPagerFragment
import com.renrilin.advantage.lights.*
import com.renrilin.advantage.monitor.MonitorsFragment
import com.renrilin.advantage.scenes.FragmentThingsScenes
import com.renrilin.advantage.things.*
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * Robolectric supplies the Android framework on the JVM, so the activity, its views and its
 * fragments run without a device.
 */
@RunWith(RobolectricTestRunner::class)
class ActivityMainTest {
    /**
     * Null until start runs; finish tears down whatever it holds, and the recreation test replaces
     * its activity.
     */
    private var controller: org.robolectric.android.controller.ActivityController<ActivityMain>? = null

    /**
     * setup() runs create, start, post-create, resume and visible, so the returned activity is
     * fully shown and can take clicks.
     */
    private fun start(intent: Intent? = null): ActivityMain =
        Robolectric.buildActivity(ActivityMain::class.java, intent).setup().also { controller = it }.get()

    /** The screens leave the stores' listeners as they found them. */
    @org.junit.After
    fun finish() {
        // The null checks let finish pass when no activity was built, and the lifecycle steps run
        // in the order Android would use.
        controller?.pause()?.stop()?.destroy()
    }

    private fun ActivityMain.shown(): Fragment? {
        // Fragment transactions commit through work posted to the main looper, so the looper is
        // drained first; otherwise the previous screen could still be found.
        ShadowLooper.idleMainLooper()
        return supportFragmentManager.findFragmentById(R.id.main_fragment_container)
    }

    @Test
    fun launcherActivityStarts() {
        val activity = start()
        assertTrue(activity.window.decorView.isAttachedToWindow)
        // Started without extras, the activity opens on ChooseSystemFragment.
        assertTrue(activity.shown() is ChooseSystemFragment)
    }

    /** Each screen tag whose class is in the build opens that class. */
    @Test
    fun eachTagOpensItsScreen() {
        // mapOf keeps insertion order, so the tags are tried in the order listed, each from the
        // screen the previous tag left shown.
        val activity = start(Intent().putExtra("DEMO_MODE", "true"))
        mapOf(
            "FragmentLoading" to LoadingFragment::class.java,
            "FragmentUpdateWallScreen" to UpgradeTspFragment::class.java,
            "FragmentGoogleHome" to GoogleHomeFragment::class.java,
            "FragmentRenameDevice" to RenameDeviceFragment::class.java,
            "FragmentGarageDoorSecurityPinSetting" to GaragePinFragment::class.java,
            "FragmentTechSetupLaunch" to TechSetupLaunchFragment::class.java,
            "FragmentTechSetupDealerPin" to DealerPinFragment::class.java,
            "FRAGMENT_TAG_APPS_TAB_PACKAGE" to AppDrawerPagerFragment::class.java,
            "FragmentLights" to LightsFragment::class.java,
            "FragmentLightsSetup" to LightsSetupFragment::class.java,
            // from the lights' setup (else the aircon's wizard, an activity, opens)
            "FragmentTechSetupPassword" to TechPasswordFragment::class.java,
            "FragmentLightsGroupsRename" to LightsManageGroupsFragment::class.java,
            "FragmentLightsWizard" to FragmentLightsWizard::class.java,
            "FragmentLightsRenameLight" to FragmentLightsRenameLight::class.java,
            "FragmentLightsScenes" to FragmentLightsScenes::class.java,
            "FragmentLightsSummary" to FragmentLightsSummary::class.java,
            "FragmentThings" to ThingsFragment::class.java,
            "FragmentThingsSetup" to ThingsSetupFragment::class.java,
            "FragmentThingsGroupsRename" to ThingGroupsEditFragment::class.java,
            "FragmentThingsSummary" to FragmentThingsSummary::class.java,
            "FragmentThingsRename" to FragmentThingsRename::class.java,
            "FragmentThingsRenameSingleThing" to FragmentThingsRenameSingleThing::class.java,
            "FragmentThingsScenes" to FragmentThingsScenes::class.java,
            "FragmentAirconMonitors" to MonitorsFragment::class.java,
            "FragmentLightsMonitors" to MonitorsFragment::class.java,
            "FragmentThingsMonitors" to MonitorsFragment::class.java,
            "FragmentAircon" to FragmentAircon::class.java,
            "FragmentZones" to FragmentZones::class.java,
            "FragmentMultipleAircon" to FragmentMultipleAircon::class.java,
            "FragmentPrograms" to AirconProgramsFragment::class.java,
            "FragmentProgramSetTime" to FragmentProgramSetTime::class.java,
            "FragmentAirconsSetup" to FragmentAirconsSetup::class.java,
            "FragmentZoneSetup" to ZoneSetupFragment::class.java,
            "FragmentZoneRenameAndSetupSensor" to FragmentZoneRenameAndSetupSensor::class.java,
            "FragmentRenameAircon" to FragmentRenameAircon::class.java,
            "FragmentAdvancedSetup" to AdvancedSetupFragment::class.java,
            "FragmentSetupMyAuto" to FragmentSetupMyAuto::class.java,
            "FragmentSetLocation" to FragmentSetLocation::class.java,
            "FragmentEnergyMonitoring" to EnergyMonitoring::class.java,
            "FragmentAirconHelp" to AirconHelpFragment::class.java,
            "FragmentRFSetup" to RfSetupFragment::class.java,
            "FragmentRemoteAccess" to RemoteAccessFragment::class.java,
            "FragmentManageTspBackup" to BackupFragment::class.java,
            "FragmentRestoreBackup" to BackupFragment::class.java,
        ).forEach { (tag, screen) ->
            activity.handleAction(tag, 0)
            // The tag is the assertion message, so a failure names its entry; one class may serve
            // several tags, as MonitorsFragment and BackupFragment do.
            assertEquals(tag, screen, activity.shown()?.javaClass)
        }
    }

    @Test
    fun demoExtraShowsTheDemoHouse() {
        // The demo mode is written to preferences before the activity starts, so the activity
        // reads it while it builds the house.
        SharedPreferencesStore.setDemoMode(RuntimeEnvironment.getApplication(), 8)
        val activity = start(Intent().putExtra("DEMO_MODE", "true"))
        // The master data is read while holding the MasterStore class lock, so code that locks the
        // same class cannot change it in the middle of these checks.
        synchronized(MasterStore::class.java) {
            val data = MasterStore.getInstance().masterData
            assertEquals(4, data.aircons.size)
            assertTrue(data.myLights.lights!!.isNotEmpty())
            assertTrue(data.myThings.things!!.isNotEmpty())
        }
        // All three device tabs must be visible.
        listOf(R.id.tab_aircon, R.id.tab_lights, R.id.tab_things).forEach {
            assertEquals(View.VISIBLE, activity.findViewById<View>(it).visibility)
        }
    }

    @Test
    fun helpButtonPicksThePageOfTheScreen() {
        val activity = start(Intent().putExtra("DEMO_MODE", "true"))
        mapOf(
            "FragmentLoading" to HelpFragment::class.java,
            "FragmentLightsScenes" to LightsHelpFragment::class.java,
            "FragmentThingsSummary" to ThingsHelpFragment::class.java,
            "FragmentZones" to AirconHelpFragment::class.java,
        ).forEach { (tag, help) ->
            activity.handleAction(tag, 0)
            // The help button picks its page from the screen shown; e.g. FragmentZones leads to
            // AirconHelpFragment.
            activity.findViewById<View>(R.id.main_help_button).performClick()
            assertEquals(tag, help, activity.shown()?.javaClass)
        }
    }

    /** The demo house, each tab's last screen forgotten (the store outlives other tests' apps). */
    private fun demoHouse(): ActivityMain {
        SharedPreferencesStore.clearInstance()
        // ignoreOtherTablets is applied to the started activity before any test clicks.
        return start(Intent().putExtra("DEMO_MODE", "true")).also { DemoHouseSystem.ignoreOtherTablets(it) }
    }

    /** A click on the view [id] (a tab, or the screen's), and the screen it leads to. */
    private fun ActivityMain.click(id: Int): Fragment? {
        // performClick runs the view's listener at once, and shown() then drains the looper so the
        // resulting transaction is committed.
        findViewById<View>(id).performClick()
        return shown()
    }

    /**
     * Each of [links], from the screen [main] shown, opens its screen, and [back] (Back, unless the
     * screen's own back button is given) returns to [main].
     */
    private fun ActivityMain.eachReturns(main: Class<out Fragment>, vararg links: Pair<Int, Class<out Fragment>>,
        back: ActivityMain.() -> Unit = { onBackPressed() }) =
        links.forEach { (id, screen) ->
            assertEquals(screen, click(id)?.javaClass)
            // By default back calls onBackPressed; the setup checks pass a click on btnBack
            // instead.
            back()
            // This is checked after each link, so every link is tried again from main.
            assertEquals(main, shown()?.javaClass)
        }

    @Test
    fun airconTabReachesItsMonitorsAndASubScreenItReopensGoesBackToTheAircon() {
        val activity = demoHouse()
        assertTrue(activity.click(R.id.tab_aircon) is FragmentAircon)
        // Only the monitors link is checked here, leaving with Back.
        activity.eachReturns(FragmentAircon::class.java, R.id.btnAirconMonitors to MonitorsFragment::class.java)
        assertTrue(activity.click(R.id.btnZones) is FragmentZones)
        activity.click(R.id.tab_things)
        // Coming back to the aircon tab reopens the sub-screen it last showed, FragmentZones,
        // rather than the tab's main screen.
        assertTrue(activity.click(R.id.tab_aircon) is FragmentZones)
        // From the reopened zones screen, btnBack leads to FragmentAircon.
        assertTrue(activity.click(R.id.btnBack) is FragmentAircon)
    }

    @Test
    fun lightsTabReachesItsScreensAndTheSetupItReopensGoesBackToTheLights() {
        val activity = demoHouse()
        assertTrue(activity.click(R.id.tab_lights) is LightsFragment)
        activity.eachReturns(LightsFragment::class.java, R.id.btnLightsScenes to FragmentLightsScenes::class.java,
            R.id.btnLightsMonitors to MonitorsFragment::class.java, R.id.btnLightsSummary to FragmentLightsSummary::class.java)
        assertTrue(activity.click(R.id.btnLightsSetup) is LightsSetupFragment)
        activity.eachReturns(LightsSetupFragment::class.java, R.id.group_rename to LightsManageGroupsFragment::class.java,
            R.id.lights_wizard to FragmentLightsWizard::class.java) { click(R.id.btnBack) }
        activity.click(R.id.tab_things)
        // The lights tab reopens the setup screen left open, and Back from it then reaches
        // LightsFragment.
        assertTrue(activity.click(R.id.tab_lights) is LightsSetupFragment)
        activity.onBackPressed()
        assertTrue(activity.shown() is LightsFragment)
    }

    @Test
    fun thingsTabReachesItsScreensAndBackLeadsToTheThings() {
        val activity = demoHouse()
        assertTrue(activity.click(R.id.tab_things) is ThingsFragment)
        activity.eachReturns(ThingsFragment::class.java, R.id.btnThingsScenes to FragmentThingsScenes::class.java,
            R.id.btnThingsMonitors to MonitorsFragment::class.java, R.id.btnThingsSummary to FragmentThingsSummary::class.java)
        assertTrue(activity.click(R.id.btnThingsSetup) is ThingsSetupFragment)
        activity.eachReturns(ThingsSetupFragment::class.java, R.id.rename_things to FragmentThingsRename::class.java,
            R.id.group_things_rename to ThingGroupsEditFragment::class.java) { click(R.id.btnBack) }
        // Here Back from ThingsSetupFragment leads straight to ThingsFragment, without switching
        // tabs first.
        activity.onBackPressed()
        assertTrue(activity.shown() is ThingsFragment)
    }

    /** A turn of the phone recreates the activity: the same screen shows under the same tabs, and Back still leads back. */
    @Test
    fun recreatedActivityKeepsItsScreenTabsAndHistory() {
        val before = demoHouse()
        before.click(R.id.tab_aircon)
        assertTrue(before.click(R.id.btnZones) is FragmentZones)
        val tabs = listOf(R.id.main_tabs, R.id.tab_aircon, R.id.tab_lights, R.id.tab_things, R.id.tab_summary)
        // The visibility of the tab bar and of each tab is recorded before recreation, so a tab
        // hidden before must still be hidden after.
        val shownTabs = tabs.map { before.findViewById<View>(it).visibility }
        // recreate() destroys the activity and builds a new one from its saved state; the
        // controller then holds the new instance, which finish tears down.
        val activity = controller!!.recreate().get()
        assertEquals(shownTabs, tabs.map { activity.findViewById<View>(it).visibility })
        assertTrue(activity.shown() is FragmentZones)
        activity.onBackPressed()
        // The back history survives recreation: Back from the restored zones screen returns to the
        // aircon screen.
        assertTrue(activity.shown() is FragmentAircon)
    }

    @Test
    fun backReturnsToTheScreenBefore() {
        val activity = start()
        activity.handleAction("FragmentLoading", 0)
        // Each shown() lets the pending transaction commit before the next action, so the screens
        // enter the back history in order.
        activity.shown()
        activity.handleActionWithExtra("FragmentUpdateWallScreen", 0, "app")
        activity.shown()
        activity.findViewById<View>(R.id.main_help_button).performClick()
        assertTrue(activity.shown() is HelpFragment)
        // Back unwinds one screen at a time: help first, then the upgrade screen, leaving loading.
        activity.onBackPressed()
        assertTrue(activity.shown() is UpgradeTspFragment)
        activity.onBackPressed()
        assertTrue(activity.shown() is LoadingFragment)
    }

    @Test
    fun remoteConnectionIssueIsShownByItsCode() {
        val activity = start()
        // The broadcast goes through LocalBroadcastManager, so it reaches only receivers
        // registered in this process, and the activity's receiver raises a dialog.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
            Intent("com.renrilin.advantage.remoteConnectionIssueUpdate").putExtra("errorCode", 1))
        // Local broadcasts are delivered through the main looper, so the looper is drained before
        // the dialog is read.
        ShadowLooper.idleMainLooper()
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        // The test expects error code 1 to show the shell_remote_offline text.
        assertEquals(activity.getString(R.string.shell_remote_offline), message.text.toString())
    }
}

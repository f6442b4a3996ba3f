package com.renrilin.advantage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renrilin.advantage.aircon.AirconHelpFragment
import com.renrilin.advantage.aircon.AirconProgramsFragment
import com.renrilin.advantage.aircon.FragmentAircon
import com.renrilin.advantage.aircon.FragmentAirconsSetup
import com.renrilin.advantage.aircon.FragmentMultipleAircon
import com.renrilin.advantage.aircon.FragmentProgramSetTime
import com.renrilin.advantage.aircon.FragmentRenameAircon
import com.renrilin.advantage.aircon.FragmentSetLocation
import com.renrilin.advantage.aircon.FragmentSetupMyAuto
import com.renrilin.advantage.aircon.FragmentZoneRenameAndSetupSensor
import com.renrilin.advantage.aircon.FragmentZones
import com.renrilin.advantage.aircon.ZoneSetupFragment
import com.renrilin.advantage.config.ActivationCodeFragment
import com.renrilin.advantage.config.ActivityTSPassword
import com.renrilin.advantage.config.DealerPhoneFragment
import com.renrilin.advantage.config.DealerPinFragment
import com.renrilin.advantage.config.DimOffsetFragment
import com.renrilin.advantage.config.FragmentActivation
import com.renrilin.advantage.config.TechPasswordFragment
import com.renrilin.advantage.config.TechSetupLaunchFragment
import com.renrilin.advantage.config.WhiteGloveMenuFragment
import com.renrilin.advantage.energymonitoring.EnergyMonitoring
import com.renrilin.advantage.launcher.fragments.AppDrawerPagerFragment
import com.renrilin.advantage.data.DataCache
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.jsondata.ReleaseInfo
import com.renrilin.advantage.lights.ConfigSyncer
import com.renrilin.advantage.lights.FragmentLightsRenameLight
import com.renrilin.advantage.lights.FragmentLightsScenes
import com.renrilin.advantage.lights.FragmentLightsSummary
import com.renrilin.advantage.lights.FragmentLightsWizard
import com.renrilin.advantage.lights.LightsFragment
import com.renrilin.advantage.lights.LightsHelpFragment
import com.renrilin.advantage.lights.LightsManageGroupsFragment
import com.renrilin.advantage.lights.LightsSetupFragment
import com.renrilin.advantage.monitor.MonitorsFragment
import com.renrilin.advantage.scenes.FragmentThingsScenes
import com.renrilin.advantage.things.FragmentThingsRename
import com.renrilin.advantage.things.FragmentThingsRenameSingleThing
import com.renrilin.advantage.things.FragmentThingsSummary
import com.renrilin.advantage.things.ThingGroupsEditFragment
import com.renrilin.advantage.things.ThingsFragment
import com.renrilin.advantage.things.ThingsHelpFragment
import com.renrilin.advantage.things.ThingsSetupFragment
import org.koin.java.KoinJavaComponent
import timber.log.Timber
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/** The program's start: the main activity that hosts every screen. */
class ActivityMain : AdvantageActivity(), PreloadingFragment.PreloadListener {

    companion object {
        /** The main activity while it exists; the names below are its callers' other spellings. */
        @JvmField
        var instance: ActivityMain? = null
        @JvmStatic
        fun getInstance() = instance
        @JvmStatic
        fun getActivity() = instance
        @get:JvmName("activityRef")
        val activity get() = instance
        val currentActivity get() = instance
        val ourTopLevelInstance get() = instance
        val mainRef get() = WeakReference(instance)

        /** Set while the main activity exists; receivers relaunch the app when it is clear. */
        @JvmField
        val isRunning = AtomicBoolean(false)
        val runningFlag get() = isRunning
        @JvmStatic
        fun getActivityStarted() = isRunning

        /** Whether the dealer-logo prompt may still be offered (DeviceSync.shouldShowLogoPinPrompt). */
        @JvmField
        val logoPinPrompt = AtomicBoolean(true)

        /** The extra "xml", "json" or "app" that opened the wall-tablet update screen. */
        @JvmField
        val statusHolder = AtomicReference<String?>()
        private val remoteId = AtomicReference<String?>("")
        /** The remote id of the system in use, for the remote-access help page. */
        @JvmStatic
        fun getRemoteId() = remoteId

        /** Set by the DEMO_MODE extra: the demo house is shown and no device is needed. */
        @JvmField
        val demoMode = AtomicBoolean(false)
        /** Set by the DEVELOPER_MODE extra, which the technician screens hand back. */
        @JvmField
        val developerMode = AtomicBoolean(false)

        /**
         * The app's identity, its package name ("…ezone" here): callers test it for "ezone",
         * "myair5", "myair4", "zone10", "anywair" or "vams" under each of the names below.
         */
        @JvmStatic
        var currentAppName: String? = BuildConfig.APPLICATION_ID
        @JvmStatic fun getAppFlavor() = currentAppName
        @JvmStatic fun getAppVariant() = currentAppName
        @JvmStatic fun getAppDefinition() = currentAppName
        @JvmStatic fun getAppIdentifier() = currentAppName
        @JvmStatic fun getSystemIdentifier() = currentAppName
        @JvmStatic fun getProductName() = currentAppName
        @JvmStatic fun getProductType() = currentAppName
        @JvmStatic fun getAppType() = currentAppName
        @JvmStatic fun getAppPackageName() = currentAppName
        @JvmStatic fun getDeviceName() = currentAppName
        @JvmStatic fun getSystemType() = currentAppName
        fun currentAppType() = currentAppName
        fun currentClassName() = currentAppName
        fun currentFragmentTag() = currentAppName
        fun systemType() = currentAppName
        @get:JvmName("systemTypeName")
        val systemType get() = currentAppName
        val sysTypeName get() = currentAppName
    }

    val handler = Handler(Looper.getMainLooper())
    val mainHandler get() = handler
    val mainView: View? get() = findViewById(R.id.main_view)

    /** Tags of the screens shown, the last one on top; Back returns along it. */
    private val history = ArrayList<String>()

    /**
     * Local broadcasts: closeApp (Play services replaced) ends the app; remoteConnectionIssueUpdate
     * (the cloud link to the system failed) tells the user why by its errorCode.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.renrilin.advantage.closeApp") finish()
            else showMessage(getString(when (intent.getIntExtra("errorCode", 0)) {
                1 -> R.string.shell_remote_offline
                4 -> R.string.shell_remote_pairing_disabled
                5 -> R.string.shell_remote_device_removed
                else -> R.string.shell_remote_not_paired
            }))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        currentAppName = packageName
        synchronized(isRunning) {
            instance = this
            isRunning.set(true)
        }
        demoMode.set(intent.getStringExtra("DEMO_MODE") == "true")
        developerMode.set(intent.getStringExtra("DEVELOPER_MODE") == "true")
        tab(R.id.tab_aircon, "FragmentAircon") { SharedPreferencesStore.getLastAirconFragment() }
        tab(R.id.tab_lights, "FragmentLights") { SharedPreferencesStore.getLastLightsFragment() }
        tab(R.id.tab_things) { "FragmentThings" }
        tab(R.id.tab_summary) { "FragmentThingsSummary" }
        tab(R.id.tab_scenes) { scenesTag() }
        tab(R.id.tab_launcher) { "FRAGMENT_TAG_APPS_TAB_PACKAGE" }
        findViewById<View>(R.id.main_help_button).setOnClickListener { showHelp() }
        val filter = IntentFilter("com.renrilin.advantage.closeApp")
        filter.addAction("com.renrilin.advantage.remoteConnectionIssueUpdate")
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter)
        KoinJavaComponent.get<DynamicShortcuts>(DynamicShortcuts::class.java).initDynamicShortcuts()
        if (savedInstanceState == null) start()
        else {
            // Recreated (the phone turned): the screen shown comes back by itself, its history and tabs from the state.
            history.addAll(savedInstanceState.getStringArrayList("history").orEmpty())
            if (savedInstanceState.getBoolean("tabs")) showTabs()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArrayList("history", history)
        outState.putBoolean("tabs", findViewById<View>(R.id.main_tabs).visibility == View.VISIBLE)
    }

    /**
     * The first screen: the demo house with the DEMO_MODE extra; on the wall tablet (AA service
     * found) the loading page while the board's data comes in; elsewhere the list of systems.
     */
    private fun start() {
        when {
            demoMode.get() -> {
                loadDemoHouse(SharedPreferencesStore.getDemoMode(this))
                showMain()
            }
            KoinJavaComponent.get<HardwareDetector>(HardwareDetector::class.java).isAaServiceFound ->
                handleAction("FragmentLoading", 0)
            else -> showSystemList()
        }
    }

    /**
     * Loads the demo house of [mode] (SharedPreferencesStore.getDemoMode). Modes 6 and 7 are the
     * zone10e house; the others pick ConfigSyncer's parts by the flags fullConfig, compact,
     * hasAircons, hasLights, hasThings and altThings, in that order.
     */
    private fun loadDemoHouse(mode: Int) {
        if (mode == 6 || mode == 7) return ConfigSyncer().applyZone10eConfig(this, mode == 7)
        val flags = when (mode) {
            0 -> "001000"
            1 -> "101000"
            2 -> "011000"
            3 -> "000100"
            4 -> "000010"
            8 -> "101110"
            9 -> "101111"
            10 -> "000110"
            11 -> "001100"
            12 -> "001010"
            13 -> "011110"
            else -> "001110"
        }.map { it == '1' }
        ConfigSyncer().applyConfig(this, flags[0], flags[1], flags[2], flags[3], flags[4], flags[5])
    }

    /**
     * The main screen: the one last viewed that the system still has, under the system's tabs
     * (hidden until then: the system list and the loading page have none).
     */
    private fun showMain() {
        showTabs()
        history.clear()
        handleAction(SharedPreferencesStore.getLastViewedFragment(this), 0)
    }

    /** The tabs of the system's parts, shown under the main screen. */
    private fun showTabs() {
        val tabs = synchronized(MasterStore::class.java) {
            val system = MasterStore.getInstance().masterData.system
            getRemoteId().set(system.rid)
            mapOf(R.id.tab_aircon to system.hasAircons, R.id.tab_lights to system.drawLightsTab,
                R.id.tab_things to system.drawThingsTab, R.id.tab_summary to system.drawThingsTab)
        }
        tabs.forEach { (id, shown) -> findViewById<View>(id).visibility = if (shown == true) View.VISIBLE else View.GONE }
        findViewById<View>(R.id.main_tabs).visibility = View.VISIBLE
    }

    /** The scenes of the tab the system draws: MyPlace's, else the lights', else the aircon's plans. */
    private fun scenesTag() = synchronized(MasterStore::class.java) {
        val system = MasterStore.getInstance().masterData.system
        if (system.drawThingsTab == true) "FragmentThingsScenes"
        else if (system.drawLightsTab == true) "FragmentLightsScenes" else "FragmentPrograms"
    }

    /** OK on the loading page: on to the main screen. */
    override fun onPreloadingContinue() = showMain()

    /** The phone's first screen: the systems stored and found on the network; the search starts with it. */
    private fun showSystemList() {
        KoinJavaComponent.get<DataCache>(DataCache::class.java).discover(this)
        show(ChooseSystemFragment(), "ChooseSystemFragment", 0)
    }

    override fun onDestroy() {
        synchronized(isRunning) {
            if (instance === this) {
                instance = null
                isRunning.set(false)
            }
        }
        handler.removeCallbacksAndMessages(null)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        super.onDestroy()
    }

    /**
     * A tab opens its screen afresh: the history starts again from it, or from the group's [main]
     * screen below it, where Back from the group's sub-screen that the tab reopens leads.
     */
    private fun tab(id: Int, main: String? = null, tag: () -> String?) {
        findViewById<View>(id).setOnClickListener {
            history.clear()
            main?.let { history.add(it) }
            handleAction(tag(), 0)
        }
    }

    /**
     * The screen each tag opens. Tags whose class is not in the build open
     * nothing.
     */
    private fun fragmentFor(tag: String): Fragment? = when (tag) {
        "FragmentLoading" -> LoadingFragment()
        "FragmentUpdateWallScreen" -> UpgradeTspFragment()
        "FragmentGoogleHome" -> GoogleHomeFragment()
        "FragmentRenameDevice" -> RenameDeviceFragment()
        "FragmentGarageDoorSecurityPinSetting" -> GaragePinFragment()
        "FragmentTechSetupPassword" -> TechPasswordFragment()
        "FragmentTechSetupLaunch" -> TechSetupLaunchFragment()
        "FragmentTechSetupDealerPin" -> DealerPinFragment()
        "FRAGMENT_TAG_APPS_TAB_PACKAGE" -> AppDrawerPagerFragment()
        "FragmentLights" -> LightsFragment()
        "FragmentLightsSetup" -> LightsSetupFragment()
        "FragmentLightsGroupsRename" -> LightsManageGroupsFragment()
        "FragmentLightsWizard" -> FragmentLightsWizard()
        "FragmentLightsRenameLight" -> FragmentLightsRenameLight()
        "FragmentLightsScenes" -> FragmentLightsScenes()
        "FragmentLightsSummary" -> FragmentLightsSummary()
        "FragmentThings" -> ThingsFragment()
        "FragmentThingsSetup" -> ThingsSetupFragment()
        "FragmentThingsGroupsRename" -> ThingGroupsEditFragment()
        "FragmentThingsSummary" -> FragmentThingsSummary()
        "FragmentThingsRename" -> FragmentThingsRename()
        "FragmentThingsRenameSingleThing" -> FragmentThingsRenameSingleThing()
        "FragmentThingsScenes" -> FragmentThingsScenes()
        "FragmentAirconMonitors", "FragmentLightsMonitors", "FragmentThingsMonitors" -> MonitorsFragment()
        "FragmentAircon" -> FragmentAircon()
        "FragmentZones" -> FragmentZones()
        "FragmentMultipleAircon" -> FragmentMultipleAircon()
        "FragmentPrograms" -> AirconProgramsFragment()
        "FragmentProgramSetTime" -> FragmentProgramSetTime()
        "FragmentAirconsSetup" -> FragmentAirconsSetup()
        "FragmentZoneSetup" -> ZoneSetupFragment()
        "FragmentZoneRenameAndSetupSensor" -> FragmentZoneRenameAndSetupSensor()
        "FragmentRenameAircon" -> FragmentRenameAircon()
        "FragmentAdvancedSetup" -> AdvancedSetupFragment()
        "FragmentSetupMyAuto" -> FragmentSetupMyAuto()
        "FragmentSetLocation" -> FragmentSetLocation()
        "FragmentEnergyMonitoring" -> EnergyMonitoring()
        "FragmentAirconHelp" -> AirconHelpFragment()
        "FragmentRFSetup" -> RfSetupFragment()
        "FragmentRemoteAccess" -> RemoteAccessFragment()
        "FragmentManageTspBackup", "FragmentRestoreBackup" -> BackupFragment()
        "FragmentTechSetupDealerPhone" -> DealerPhoneFragment()
        "FragmentTechSetupActivationCode" -> ActivationCodeFragment()
        "FragmentTechSetupDMDimOffset" -> DimOffsetFragment()
        "FragmentTechSetupWhiteGloveLights" -> WhiteGloveMenuFragment()
        "FragmentActivation" -> FragmentActivation()
        else -> null
    }

    private val airconHelpTags = setOf("FragmentAircon", "FragmentZones", "FragmentProgramSetTime",
        "FragmentAirconsSetup", "FragmentPrograms", "FragmentAirconMonitors")

    /** The help page for the screen shown. */
    private fun helpFor(tag: String?): Fragment? = when {
        tag?.startsWith("FragmentLights") == true -> LightsHelpFragment()
        tag in listOf("FragmentThings", "FragmentThingsSetup", "FragmentThingsMonitors", "FragmentThingsSummary",
            "FragmentThingsScenes", "FragmentThingsGroupsRename", "FragmentThingsRename",
            "FragmentThingsRenameSingleThing") -> ThingsHelpFragment()
        tag in airconHelpTags -> AirconHelpFragment()
        tag == null -> null
        else -> HelpFragment()
    }

    /** Opens the screen of [action]; [id] is the enter animation, 0 for none. */
    fun handleAction(action: String?, id: Int) {
        if (action.isNullOrEmpty()) return
        // Tech setup from the lights' or MyPlace's setup is the fragments'; the aircon's is the activity wizard.
        if (action == "FragmentTechSetupPassword" &&
            SharedPreferencesStore.lastSetupFragment?.contains(Regex("FragmentLights|FragmentThings")) != true)
            return startTechSetup()
        val fragment = fragmentFor(action)
        if (fragment == null) {
            Timber.w("No screen for %s", action)
            return
        }
        // A screen already in the history (a back button's return to its parent) ends it again.
        val at = history.indexOf(action)
        if (at >= 0) history.subList(at + 1, history.size).clear() else history.add(action)
        mCurrentDisplay.set(action)
        SharedPreferencesStore.saveLastViewedFragment(this, action)
        show(fragment, action, id)
    }

    /** The aircon's technician setup: the password screen, with the data the wizard starts from. */
    fun startTechSetup() = startActivity(Intent(this, ActivityTSPassword::class.java)
        .putExtra(IntentActions.COMMISSIONING_DATA_ACTION, ActivityTSPassword.commissioningData(this)))

    /** As handleAction; the screen reads [extra] from getExtraHolder() (or statusHolder). */
    fun handleActionWithExtra(action: String?, id: Int, extra: String?) {
        getExtraHolder().set(extra)
        if (action == "FragmentUpdateWallScreen") statusHolder.set(extra)
        handleAction(action, id)
    }

    /** Shows a plain message to the user. */
    fun handleMessage(msg: String?) {
        if (!msg.isNullOrEmpty()) showMessage(msg)
    }

    private fun showMessage(text: String?, onOk: (() -> Unit)? = null) {
        if (isFinishing) return
        AlertDialog.Builder(this).setMessage(text).setCancelable(onOk == null)
            .setPositiveButton(android.R.string.ok) { _, _ -> onOk?.invoke() }.show()
    }

    /** An update of this app or of the wall tablet's is available (the version check's message). */
    fun showAppUpdateDialog(updateData: ReleaseInfo.UpdateMessage) = showMessage(updateData.message)

    /** This app is too old for the system: the message stays until OK, which closes the app. */
    fun showPhoneAppUpdateRequired(updateData: ReleaseInfo.UpdateMessage) =
        showMessage(updateData.message) { finish() }

    private fun show(fragment: Fragment, tag: String?, anim: Int) {
        if (isFinishing || supportFragmentManager.isStateSaved) return
        val transaction = supportFragmentManager.beginTransaction()
        if (anim != 0) transaction.setCustomAnimations(anim, 0)
        transaction.replace(R.id.main_fragment_container, fragment, tag).commit()
    }

    /** The help button: the help page of the screen shown, over it (Back returns to the screen). */
    private fun showHelp() {
        val help = helpFor(history.lastOrNull()) ?: return
        show(help, null, 0)
    }

    private fun isHelpShown() = history.isNotEmpty() &&
        supportFragmentManager.findFragmentById(R.id.main_fragment_container).let { it != null && it.tag == null }

    /** Back leaves a help page for its screen, else returns to the screen before. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        when {
            isHelpShown() -> handleAction(history.last(), 0)
            history.size > 1 -> {
                history.removeAt(history.size - 1)
                handleAction(history.last(), 0)
            }
            else -> @Suppress("DEPRECATION") super.onBackPressed()
        }
    }

    /**
     * Connects to a system found on the network (the system list's DataCache entry): MasterStore
     * takes data from the address it answered at, and a new PollingThread keeps it current.
     */
    fun connectToLocalSystem(system: MasterData) {
        PollingThread.joinPoller()
        synchronized(MasterStore::class.java) { MasterStore.getInstance().ipAddress = system.wifiIpAddress }
        PollingThread(this).start()
        handleAction("FragmentLoading", 0)
    }

    /** OK on the wall-tablet update screen: the app cannot go on with this system. */
    fun finishUpgrade() {
        statusHolder.set(null)
        finish()
    }
}

/*
 * Drives ActivityMain in demo mode under Robolectric and checks the advanced-setup screens: where
 * Back leads, the garage PIN rule and the command it sends, renaming the device, the loading and
 * wall-tablet update pages, the remote-access help page, the dealer-logo wallpaper and the
 * package-replaced receiver. Before each test, DemoHouseSystem.listen starts keeping every command
 * the app sends in sent. The activity is then built and the other tablets' data receivers are
 * dropped. Helpers open screens by tag through handleAction and idle the main looper before
 * reading main_fragment_container, so each check sees the screen after pending fragment
 * transactions have run.
 */
package com.renrilin.advantage

import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.renrilin.advantage.aircon.AirconFunctions
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.launcher.fragments.AppDrawerPagerFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Advanced setup's pieces through ActivityMain on the demo house, whose system is at 192.168.0.2. */
@RunWith(RobolectricTestRunner::class)
class AdvancedSetupTest {
    private lateinit var controller: ActivityController<ActivityMain>
    private val activity get() = controller.get()
    /**
     * The loopback server's threads fill this queue with each command as path plus decoded query.
     * A blocking queue lets a test wait for a command with poll.
     */
    private val sent = LinkedBlockingQueue<String>()

    @Before
    fun start() {
        // Registered before the activity is built, so a command sent while the app starts is also
        // answered and kept.
        DemoHouseSystem.listen(sent)
        controller = Robolectric.buildActivity(ActivityMain::class.java, Intent().putExtra("DEMO_MODE", "true")).setup()
        // Runs only after setup, because the receivers it removes are registered while the
        // activity starts.
        DemoHouseSystem.ignoreOtherTablets(activity)
    }

    @After
    fun finish() {
        // Takes the activity through pause, stop and destroy in lifecycle order, so each test's
        // activity ends before the next one starts.
        controller.pause().stop().destroy()
    }

    private fun shown(): Fragment {
        // Pending transactions from a click or handleAction are committed first. The !! fails the
        // test if the container holds no fragment.
        ShadowLooper.idleMainLooper()
        return activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container)!!
    }

    private fun open(tag: String): View {
        activity.handleAction(tag, 0)
        return shown().requireView()
    }

    private fun click(view: View, id: Int) {
        view.findViewById<View>(id).performClick()
        // Idling after each click lets the transaction or dialog the click posts take effect
        // before the caller looks.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun backLeavesRemoteAccessAndAdvancedSetupForTheScreenTheyCameFrom() {
        // Drops SharedPreferencesStore's kept instance, so preferences an earlier test changed do
        // not decide which launcher page opens.
        SharedPreferencesStore.clearInstance()
        click(activity.window.decorView, R.id.tab_launcher)
        click(shown().requireView(), R.id.myview_settings)
        // The one page of the pager that is resumed. single fails if none or more than one is
        // resumed.
        val page = { shown().childFragmentManager.fragments.single { it.isResumed } }
        click(page().requireView(), R.id.btnRemoteAccessSetup)
        // Back from remote access goes to the pager's advanced-setup page, the page it was opened
        // from.
        click(shown().requireView(), R.id.btnBack)
        assertTrue(shown() is AppDrawerPagerFragment && page() is AdvancedSetupFragment)
        // The device's Back key returns there too.
        click(page().requireView(), R.id.btnRemoteAccessSetup)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(shown() is AppDrawerPagerFragment && page() is AdvancedSetupFragment)
        // The same advanced-setup screen, reached from things setup, goes back to
        // ThingsSetupFragment: Back depends on where the screen was opened from.
        click(activity.window.decorView, R.id.tab_things)
        click(shown().requireView(), R.id.btnThingsSetup)
        click(shown().requireView(), R.id.btnAdvancedSetup)
        assertTrue(shown() is AdvancedSetupFragment)
        click(shown().requireView(), R.id.btnBack)
        assertTrue(shown() is com.renrilin.advantage.things.ThingsSetupFragment)
    }

    @Test
    fun garagePinTakesFourDigitsAndRefusesThree() {
        open("FragmentAdvancedSetup")
        val pin = open("FragmentGarageDoorSecurityPinSetting")
        // Three digits are refused with an error dialog that has an OK button. Only the four-digit
        // entry below is saved.
        pin.findViewById<EditText>(R.id.editPin).setText("123")
        click(pin, R.id.btnSave)
        val error = ShadowDialog.getLatestDialog()
        assertTrue(error.isShowing && error.findViewById<View>(R.id.buttonOk) != null)
        // The dialog's content root is where click looks up buttonOk.
        click(error.findViewById(android.R.id.content), R.id.buttonOk)
        pin.findViewById<EditText>(R.id.editPin).setText("4321")
        click(pin, R.id.btnSave)
        assertTrue(shown() is AdvancedSetupFragment)
        // Read under the MasterStore class lock, because other threads change the same store.
        assertEquals("4321", synchronized(MasterStore::class.java) { MasterStore.getInstance().masterData.system.garageDoorSecurityPin })
        // Advancing the main looper's clock by 1100 ms runs anything the app posted with a delay
        // up to that long, such as the send of the changed system.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS)
        // Waits up to 20 s of real time, since the request travels over the network threads. The
        // !! fails the test if nothing arrives.
        val command = sent.poll(20, TimeUnit.SECONDS)!!
        assertTrue(command, command.startsWith("/setMySystem?json=") && command.contains("\"garageDoorSecurityPin\":\"4321\""))
    }

    @Test
    fun renameDeviceKeepsTheNewName() {
        click(open("FragmentAdvancedSetup"), R.id.btnRenameDevice)
        val rename = shown().requireView()
        // Given with a trailing space, which the stored name drops.
        rename.findViewById<EditText>(R.id.edtDeviceName).setText("Hall tablet ")
        click(rename, R.id.btnBack)
        assertTrue(shown() is AdvancedSetupFragment)
        assertEquals("Hall tablet", AirconFunctions.getDeviceName(activity))
        assertEquals("Hall tablet", open("FragmentRenameDevice").findViewById<EditText>(R.id.edtDeviceName).text.toString())
    }

    @Test
    fun loadingPageContinuesIntoTheApp() {
        val loading = open("FragmentLoading")
        assertEquals(activity.getString(R.string.whats_new_message_header_ezone),
            loading.findViewById<TextView>(R.id.preloading_message_header_string).text.toString())
        click(loading, R.id.preloading_ok_button)
        assertEquals(SharedPreferencesStore.getLastViewedFragment(activity), shown().tag)
    }

    @Test
    fun wallTabletUpdatePageShowsItsCodeAndOkEndsTheApp() {
        activity.handleActionWithExtra("FragmentUpdateWallScreen", 0, "app")
        val page = shown().requireView()
        // The extra "app" selects the AA94 code and its message.
        assertEquals("AA94", page.findViewById<TextView>(R.id.preloading_message_aa_code_string).text.toString())
        assertEquals(activity.getString(R.string.error_AA94_ezone_tsp_need_update_message_on_phone),
            page.findViewById<TextView>(R.id.preloading_message_string).text.toString())
        click(page, R.id.preloading_ok_button)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun remoteAccessHelpPageShowsTheSystemsPageAndGoesBack() {
        open("FragmentRemoteAccess")
        click(activity.window.decorView, R.id.main_help_button)
        val help = shown()
        assertTrue(help is HelpFragment)
        // The help URL is built from the system's remote id and passed through
        // OutgoingAddress.url.
        val rid = ActivityMain.getRemoteId().get()
        assertEquals(OutgoingAddress.url("https://remote-access.example/$rid"),
            shadowOf(help.requireView().findViewById<WebView>(R.id.help_webview)).lastLoadedUrl)
        click(help.requireView(), R.id.back_button)
        assertTrue(shown() is RemoteAccessFragment)
    }

    @Test
    fun wallpaperShowsTheDealerLogoOfTheSystemsLogoPin() {
        val service = Robolectric.setupService(DealerLogoWallpaperService::class.java)
        val engine = service.onCreateEngine()
        // Made visible before the pin changes, so the engine is already showing when the store
        // reports the new pin.
        engine.onVisibilityChanged(true)
        // Held until the receiver has read the pin: threads left by earlier tests' apps change the same store.
        synchronized(MasterStore::class.java) { MasterStore.getInstance().setLogoPin("9876", null); ShadowLooper.idleMainLooper() }
        // dealerLogo is private and is read by reflection. createdFromResId tells which drawable
        // resource it was made from.
        val logo = DealerLogoWallpaperService::class.java.getDeclaredField("dealerLogo")
            .apply { isAccessible = true }.get(service) as Drawable
        assertEquals(R.drawable.dealer_9876, shadowOf(logo).createdFromResId)
        engine.onVisibilityChanged(false)
    }

    /** The system hands PACKAGE_REPLACED to the receiver the manifest names (Robolectric drops its filter's data scheme). */
    @Test
    fun playServicesReplacedEndsTheApp() {
        // first fails if no registered receiver handles ACTION_PACKAGE_REPLACED.
        val upgrade = shadowOf(activity.application).registeredReceivers
            .first { it.intentFilter.hasAction(Intent.ACTION_PACKAGE_REPLACED) }.broadcastReceiver
        // Replacing another package leaves the app running. Only the play services package in the
        // second intent finishes it.
        upgrade.onReceive(activity.application, Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other")))
        ShadowLooper.idleMainLooper()
        assertFalse(activity.isFinishing)
        upgrade.onReceive(activity.application, Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.google.android.gms")))
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
    }
}

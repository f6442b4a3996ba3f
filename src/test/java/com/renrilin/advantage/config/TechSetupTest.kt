/*
 * Drives the technician setup screens under Robolectric on the demo house, in two ways. The
 * activity wizard is followed by clicking or typing on a screen, then taking the intent it started
 * and building the next activity from it. The fragment flow is followed by reading whichever
 * fragment sits in ActivityMain's container after each click. Commands are read from a queue
 * handed to DemoHouseSystem.listen, each a path such as /setAircon? followed by json=, and matched
 * by name and a predicate on their JSON. Model state is read and changed through MasterStore under
 * a lock on its class, and screen state through SharedPreferencesStore.
 */
package com.renrilin.advantage.config

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renrilin.advantage.DemoHouseSystem
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.MyApp
import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.lights.ConfigSyncer
import com.renrilin.advantage.uart.UartConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The technician setup from the app's start on the demo house (ac1 "Downstairs", eight zones),
 * each job with the command the system gets: the activity wizard from ActivityMain's tech-setup
 * entry, and the fragments from advanced setup's tech-setup button. The unit's activation lock
 * stays as the system reports it. A wall-tablet-sized screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class TechSetupTest {
    /**
     * Built fresh in start for each test; handleAction calls and the whole fragment flow run
     * through it.
     */
    private lateinit var main: ActivityMain
    /**
     * Holds every controller set up, main first; finish walks it backwards so each screen is
     * destroyed before the one it was opened from.
     */
    private val shown = ArrayList<ActivityController<out Activity>>()
    /**
     * Commands are only read from this queue, never taken out, so every lookup sees all commands
     * so far and relies on its predicate to pick one.
     */
    private val sent = LinkedBlockingQueue<String>()

    @Before
    fun start() {
        // Listening starts before the activity is built, so the queue can also hold what is sent
        // while it starts.
        DemoHouseSystem.listen(sent)
        // Resets the preferences singleton before ActivityMain reads it, so stored values such as
        // the current fragment start over for each test.
        SharedPreferencesStore.clearInstance()
        // setup() takes the activity through create, start and resume; the DEMO_MODE extra is
        // passed as the string "true", not a boolean.
        main = Robolectric.buildActivity(ActivityMain::class.java, Intent().putExtra("DEMO_MODE", "true")).setup().also { shown.add(it) }.get()
        DemoHouseSystem.ignoreOtherTablets(main)
        ConfigSyncer().applyConfig(main, true, false, true, true, true, false)
    }

    /** The screens leave the stores' and broadcasts' listeners as they found them. */
    @After
    fun finish() = shown.reversed().forEach { it.pause().stop().destroy() }

    /** The app as another build of it (its package name picks the build's features). */
    private fun build(name: String) {
        // Every call except getPackageName goes to the Robolectric application; for example,
        // build("vams") makes the package name com.renrilin.advantage.vams. It must run before the
        // screen that reads it is built.
        MyApp.appContext = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getPackageName() = "com.renrilin.advantage.$name"
        }
    }

    /**
     * Locks on the MasterStore class, so the block does not interleave with other code
     * synchronized on it, and returns the block's value, as in store { systemStore.myLightsLogoPIN
     * }.
     */
    private fun <T> store(block: MasterStore.() -> T): T = synchronized(MasterStore::class.java) { MasterStore.getInstance().block() }

    /**
     * Polls for up to 20 seconds and returns the first non-null result of get; after the deadline
     * it throws IllegalStateException with the given description.
     */
    private fun <T> waitFor(what: String, get: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            // Runs the main looper's pending tasks first, so posted UI work and handler messages
            // have happened before get looks.
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            // The deadline is checked after get, so a value that is there on the last pass still
            // counts.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // The short sleep gives other threads time between passes; the looper is idled, not
            // slept on.
            Thread.sleep(5)
        }
    }

    /**
     * The command of [name] the system gets that is [wanted] (the store sends a second after the last
     * change); others, an earlier step's or test's among them, are passed over.
     */
    private fun command(name: String, wanted: (JSONObject) -> Boolean): JSONObject {
        // Moves the paused main looper's clock on by 1.1 seconds, so a send scheduled one second
        // after the last change is already due before the queue is searched.
        shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS)
        return waitFor(name) {
            // Keeps only commands whose path starts with /name?, parses the text after json=, and
            // counts a predicate that throws as false. A command without the nested object the
            // predicate reads, which throws JSONException, is therefore passed over.
            sent.filter { it.startsWith("/$name?") }.map { JSONObject(it.substringAfter("json=")) }
                .firstOrNull { runCatching { wanted(it) }.getOrDefault(false) }
        }
    }

    /** The setActivation command that holds [code]. */
    private fun activation(code: String) =
        waitFor("setActivation $code") { sent.firstOrNull { it.startsWith("/setActivation?") && it.contains("\"unlockCode\":\"$code\"") } }

    /**
     * The key is z0 followed by n, so it only matches zones 1 to 9.
     */
    private fun JSONObject.zone(n: Int) = getJSONObject("ac1").getJSONObject("zones").getJSONObject("z0$n")

    /** The screen [from] opened, started as Android would. */
    private inline fun <reified T : Activity> next(from: Activity): T {
        // nextStartedActivity takes the intent out of the shadow, so each started screen is picked
        // up once; the class check then fails early if a different screen opened.
        val intent = waitFor("the next screen") { shadowOf(from).nextStartedActivity }
        assertEquals(T::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().also { shown.add(it) }.get()
    }

    /**
     * Returns the same activity so calls chain; performClick runs the listener at once, and any
     * screen it starts waits in the shadow for next().
     */
    private fun Activity.click(id: Int): Activity = apply { findViewById<View>(id).performClick() }

    /**
     * setText fires the field's text watchers, and the password and activation screens act on that
     * alone, with no button press.
     */
    private fun Activity.type(id: Int, text: String): Activity = apply { findViewById<EditText>(id).setText(text) }

    /** ActivityMain's tech-setup entry (advanced setup's button, no lights or MyPlace setup before it). */
    private fun password(): ActivityTSPassword {
        // Starts ActivityTSPassword from main, which next() then checks and builds.
        main.handleAction("FragmentTechSetupPassword", 0)
        return next(main)
    }

    /**
     * Typing the right dealer password is enough to open the launch screen.
     */
    private fun launch(): ActivityTSLaunch = next(password().type(R.id.dealerPassword, "22369"))

    private fun advancedMenu(): ActivityTSAdvancedMenu = next(launch().click(R.id.buttonAdvanced))

    /** The sender's answer: the screen it goes on to. */
    private inline fun <reified T : Activity> sent(sender: ActivityTSSender): T = next(sender)

    @Test
    fun aWrongPasswordIsClearedAndTheRightOneOpensTheSetup() {
        val password = password()
        password.type(R.id.dealerPassword, "12345")
        // A wrong entry empties the field and opens nothing.
        assertEquals("", password.findViewById<EditText>(R.id.dealerPassword).text.toString())
        assertNull(shadowOf(password).nextStartedActivity)
        password.type(R.id.dealerPassword, "22369")
        next<ActivityTSLaunch>(password)
    }

    @Test
    fun theWizardSetsZonesConstantsGroupingAndTheDealerAndSendsThem() {
        build("ezone.demo") // the sales demo build, which offers zone grouping
        // Run Wizard opens the zone count screen; the chain then picks six zones and presses Next.
        val zones = next<ActivityTSNumZones>(launch().click(R.id.buttonRunWizard))
        val names = next<ActivityTSZoneNames>(zones.click(R.id.button6Zones).click(R.id.buttonDoneNext))
        names.type(R.id.tsZoneName, "Kitchen").click(R.id.buttonDoneNext)
        // The first Next, after Kitchen, moved on to zone 2, so five more pass zone 6 and start
        // the constants screen.
        repeat(5) { names.click(R.id.buttonDoneNext) }
        val constants = next<ActivityTSNumConstants>(names)
        val constantZones = next<ActivityTSConstantZones>(constants.click(R.id.button1Constants).click(R.id.buttonDoneNext))
        // One constant is chosen and set to zone 4, and Next opens the grouping screen.
        var grouping = next<ActivityTSGroupingZonesMain>(constantZones.click(R.id.button4Zones).click(R.id.buttonDoneNext))
        val followers = next<ActivityTSGroupingZones>(grouping.click(R.id.button2Zones))
        // Tapping zone 2 opens its follower picker; zone 3 is picked, and Clear closes the picker
        // and starts a new grouping screen.
        grouping = next(followers.click(R.id.button3Zones).click(R.id.buttonClear))
        assertTrue(grouping.findViewById<Button>(R.id.button3Zones).text.contains("Z2 Group Follower"))
        assertTrue(grouping.findViewById<Button>(R.id.button4Zones).text.contains("(c)"))
        val pin = next<ActivityTSDealerPIN>(grouping.click(R.id.buttonDoneNext))
        val phone = next<ActivityTSDealerPhone>(pin.click(R.id.buttonClear).type(R.id.dealerPIN, "4184").click(R.id.buttonDoneNext))
        // The phone field opens holding the demo house's dealer number.
        assertEquals("0400555001", phone.findViewById<EditText>(R.id.dealerPhoneNumber).text.toString())
        // The phone's Next opens the sender, which moves on to the launch screen once it has sent.
        sent<ActivityTSLaunch>(next(phone.type(R.id.dealerPhoneNumber, "0400555999").click(R.id.buttonDoneNext)))
        // Requires noOfZones so that any setAircon sent without it, at start-up or otherwise, is
        // skipped.
        val aircon = command("setAircon") { it.getJSONObject("ac1").getJSONObject("info").has("noOfZones") }
        val info = aircon.getJSONObject("ac1").getJSONObject("info")
        assertEquals(listOf(6, 1, 4), listOf(info.getInt("noOfZones"), info.getInt("noOfConstants"), info.getInt("constant1")))
        assertEquals("Kitchen", aircon.zone(1).getString("name"))
        // Zone 3 follows zone 2, and zone 2 lists z03 as its follower, so grouping is sent from
        // both ends.
        assertEquals(2, aircon.zone(3).getInt("following"))
        assertEquals("[\"z03\"]", aircon.zone(2).getJSONArray("followers").toString())
        val system = command("setMySystem") { it.has("dealerPhoneNumber") }
        assertEquals("4184 0400555999", system.getString("logoPIN") + " " + system.getString("dealerPhoneNumber"))
    }

    /** From the dealer PIN screen [pin] on, its Next and the phone's, to the sender: the info of the setAircon it sends. */
    private fun sentInfo(pin: ActivityTSDealerPIN): JSONObject {
        // PIN Next opens the phone screen, the phone's Next opens the sender, and the sender
        // returns to launch.
        sent<ActivityTSLaunch>(next(next<ActivityTSDealerPhone>(pin.click(R.id.buttonDoneNext)).click(R.id.buttonDoneNext)))
        return command("setAircon") { it.getJSONObject("ac1").getJSONObject("info").has("noOfZones") }.getJSONObject("ac1").getJSONObject("info")
    }

    @Test
    fun onVamsAConstantLeftUntappedIsZone3() {
        build("vams") // zones 1 and 2 cannot be constant, and their buttons are hidden
        store { masterData.aircons["ac1"]!!.info.constant1 = 0 } // no constant zone chosen yet
        val zones = next<ActivityTSNumZones>(launch().click(R.id.buttonRunWizard))
        val names = next<ActivityTSZoneNames>(zones.click(R.id.button6Zones).click(R.id.buttonDoneNext))
        // With no names typed, six Nexts walk through all six zones unchanged.
        repeat(6) { names.click(R.id.buttonDoneNext) }
        val constants = next<ActivityTSNumConstants>(names)
        val constantZones = next<ActivityTSConstantZones>(constants.click(R.id.button1Constants).click(R.id.buttonDoneNext))
        // Next with no zone tapped: the slot holds the first zone that can be constant.
        val info = sentInfo(next(constantZones.click(R.id.buttonDoneNext)))
        assertEquals(listOf(6, 1, 3), listOf(info.getInt("noOfZones"), info.getInt("noOfConstants"), info.getInt("constant1")))
    }

    @Test
    fun withFreshAirAStoredCountAboveEightGoesOutAsEight() {
        // Set straight in the model before the wizard opens, so the count screen starts from 10
        // zones with fresh air on.
        store { masterData.aircons["ac1"]!!.info.run { noOfZones = 10; freshAirStatus = Aircon.FreshAirStatus.on } }
        // Next with no count tapped (the screen shows 8), then each zone's name as it is.
        val names = next<ActivityTSZoneNames>(next<ActivityTSNumZones>(launch().click(R.id.buttonRunWizard)).click(R.id.buttonDoneNext))
        // peekNextStartedActivity leaves the intent in place for next(). The guard stops clicking
        // once a screen has started, however many names the screen offers.
        repeat(10) { if (shadowOf(names).peekNextStartedActivity() == null) names.click(R.id.buttonDoneNext) }
        // The demo house's two constants as they are.
        val constantZones = next<ActivityTSConstantZones>(next<ActivityTSNumConstants>(names).click(R.id.buttonDoneNext))
        // Two Nexts, one for each of the demo house's constant slots, then the dealer PIN screen.
        val info = sentInfo(next(constantZones.click(R.id.buttonDoneNext).click(R.id.buttonDoneNext)))
        assertEquals(8, info.getInt("noOfZones"))
    }

    @Test
    fun anActivationCodeMustBeEnteredTwiceAlikeBeforeItIsSent() {
        val first = next<ActivityTSActivationCode1>(advancedMenu().click(R.id.buttonActivationCode))
        // Typing the first code opens the confirming screen with no button press.
        val second = next<ActivityTSActivationCode2>(first.type(R.id.activationCode, "1234"))
        second.type(R.id.activationCode, "9999")
        // A second entry that differs shows the failure panel instead of moving on.
        assertEquals(View.VISIBLE, second.findViewById<View>(R.id.llCodeFail).visibility)
        val again = next<ActivityTSActivationCode1>(second.click(R.id.buttonCodeFail))
        val confirm = next<ActivityTSActivationCode2>(again.type(R.id.activationCode, "5678"))
        confirm.type(R.id.activationCode, "5678")
        assertEquals(View.VISIBLE, confirm.findViewById<View>(R.id.llCodesMatch).visibility)
        val menu = sent<ActivityTSAdvancedMenu>(next(confirm.click(R.id.buttonCodesMatch)))
        assertTrue(activation("5678").contains("\"setActivationCode\":\"setNewCode\",\"unlockCode\":\"5678\""))
        // After a code is sent, the menu's activation code button is disabled.
        assertFalse(menu.findViewById<Button>(R.id.buttonActivationCode).isEnabled)
    }

    @Test
    fun zoneDampersAreBalanced() {
        val balance = next<ActivityTSBalanceZones>(advancedMenu().click(R.id.buttonBalanceZones))
        // One press lowers zone 1's maximum, Next Zone moves to zone 2, and two presses raise zone
        // 2's minimum to the 10 % shown.
        balance.click(R.id.buttonLessMax).click(R.id.buttonNextZone).click(R.id.buttonMoreMin).click(R.id.buttonMoreMin)
        assertTrue(balance.findViewById<TextView>(R.id.tvMinDamper).text.contains("10 %"))
        sent<ActivityTSAdvancedMenu>(next(balance.click(R.id.buttonDoneNext)))
        // Matches only a setAircon whose zone 1 carries maxDamper, which earlier setAircon
        // commands without it do not.
        val aircon = command("setAircon") { it.zone(1).has("maxDamper") }
        assertEquals(95, aircon.zone(1).getInt("maxDamper"))
        assertEquals(10, aircon.zone(2).getInt("minDamper"))
    }

    @Test
    fun freshAirIsEnabledAndDisabled() {
        var menu = advancedMenu()
        // Enable is expected to send off and Disable none; each pass reopens fresh air from the
        // menu the sender returned to.
        for ((button, status) in listOf(R.id.buttonFreshAirEnable to "off", R.id.buttonFreshAirDisable to "none")) {
            val freshAir = next<ActivityTSFreshAir>(menu.click(R.id.buttonFreshAir))
            menu = sent(next(freshAir.click(button).click(R.id.buttonDoneNext)))
            command("setAircon") { it.getJSONObject("ac1").getJSONObject("info").getString("freshAirStatus") == status }
            // The model keeps the same status that was sent.
            assertEquals(status, store { masterData.aircons["ac1"]!!.info.freshAirStatus!!.name })
        }
    }

    @Test
    fun theVamsDetectionModeIsChosen() {
        build("vams")
        val mode = next<ActivityTSVamsDetectionMode>(advancedMenu().click(R.id.buttonVamsDetectionMode))
        // Choosing mode 2 and Next returns to the menu with the mode stored in both preferences
        // and UartConfig.
        next<ActivityTSAdvancedMenu>(mode.click(R.id.buttonDetectionMode2).click(R.id.buttonDoneNext))
        assertEquals(2, SharedPreferencesStore.getVamsOperationMode(main))
        assertEquals(2, UartConfig.vamsDetectionMode.get())
    }

    @Test
    fun theSensorCheckShowsEachSensorAndFollowsItsZone() {
        val sensors = next<ActivityTSTemperatureSensors>(advancedMenu().click(R.id.buttonTemperatureSensors))
        val zone2 = sensors.findViewById<Button>(R.id.button2Zones)
        // The button text is the assertion message, so a failure shows what the label said.
        assertTrue(zone2.text.toString(), zone2.text.contains("Sensor OK"))
        // Sets zone 2's error field in the model, then tells the screen through the same local
        // broadcast the data layer uses.
        store { masterData.aircons["ac1"]!!.zones!!["z02"]!!.error = 0xFF }
        LocalBroadcastManager.getInstance(sensors).sendBroadcast(
            Intent("com.renrilin.advantage.zoneDataUpdate").putExtra("zoneNumber", 2))
        // LocalBroadcastManager delivers on the main looper, so it is idled before the label is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(zone2.text.toString(), zone2.text.contains(sensors.getString(R.string.tsCheckBatteryWarning)))
    }

    @Test
    fun theWhiteGloveNoticeIsCleared() {
        build("myair5") // the build with white glove
        store { masterData.system.logoPIN = "3478" }
        val launch = launch()
        assertEquals(View.VISIBLE, launch.findViewById<View>(R.id.btnWhiteGloveSetup).visibility)
        val whiteGlove = next<ActivityTSWhiteGloveSetup>(launch.click(R.id.btnWhiteGloveSetup))
        // Clearing returns to the launch screen, with the notice count stored as 3 and the button
        // now hidden.
        val after = next<ActivityTSLaunch>(whiteGlove.click(R.id.buttonClearWhiteGlove))
        assertEquals(3, SharedPreferencesStore.getWhiteGloveNoticeCount(main))
        assertEquals(View.GONE, after.findViewById<View>(R.id.btnWhiteGloveSetup).visibility)
    }

    // The fragments, from the lights' setup through advanced setup's tech-setup button, reached by clicks.

    private fun screen(): View {
        // Idling first lets any fragment transaction a click committed run, so the container holds
        // the fragment that click led to; requireView throws if that fragment has no view.
        shadowOf(Looper.getMainLooper()).idle()
        return main.supportFragmentManager.findFragmentById(R.id.main_fragment_container)!!.requireView()
    }

    /**
     * Returns the container's current fragment view, not the receiver, so a chain follows the
     * screen flow; the old view may belong to a replaced fragment.
     */
    private fun View.click(id: Int): View = apply { findViewById<View>(id).performClick() }.let { screen() }

    private fun View.type(id: Int, text: String): View = apply { findViewById<EditText>(id).setText(text) }.let { screen() }

    private fun techSetupLaunch(): View {
        // From the lights tab: lights setup, advanced setup, then tech setup.
        main.findViewById<View>(R.id.tab_lights).performClick()
        val password = screen().click(R.id.btnLightsSetup).click(R.id.btnAdvancedSetup).click(R.id.btnTechSetup)
        assertEquals("FragmentTechSetupPassword", SharedPreferencesStore.getCurrentFragment())
        // A wrong password leaves the password fragment current, as the next assertion checks.
        password.type(R.id.dealerPassword, "12345")
        assertEquals("FragmentTechSetupPassword", SharedPreferencesStore.getCurrentFragment())
        // The right password is expected to swap in the launch fragment, whose view is returned.
        return password.type(R.id.dealerPassword, "22369")
    }

    @Test
    fun theLightsDealerPinAndPhoneAreSetThroughTheFragments() {
        // In the fragment flow Run Wizard opens the dealer PIN fragment directly.
        val pin = techSetupLaunch().click(R.id.buttonRunWizard).type(R.id.dealerPIN, "0971")
        assertEquals("MyPlace", store { systemStore.myLightsLogoPIN })
        val phone = pin.click(R.id.buttonDoneNext)
        phone.type(R.id.dealerPhoneNumber, "0400555888").click(R.id.buttonDoneNext)
        // The phone's Next returns to advanced setup, with the number already stored in the model.
        assertEquals("FragmentAdvancedSetup", SharedPreferencesStore.getCurrentFragment())
        assertEquals("0400555888", store { masterData.system.myLightsDealerPhoneNumber })
        val system = command("setMySystem") { it.has("myLightsLogoPIN") }
        // The field name is the assertion message, so a failure names which PIN differed.
        for (pin in listOf("myLightsLogoPIN", "myPlaceLogoPIN", "logoPIN")) assertEquals(pin, "MyPlace", system.getString(pin))
    }

    @Test
    fun theFragmentsSendAnActivationCodeEnteredTwiceAlike() {
        // Advanced opens the activation code fragment; one entry changes its title to the second
        // instruction within the same fragment.
        val code = techSetupLaunch().click(R.id.buttonAdvanced).type(R.id.activationCode, "1234")
        assertEquals(main.getString(R.string.tsActivationCodeInstructionString2), code.findViewById<TextView>(R.id.txtTSTitleString).text)
        code.type(R.id.activationCode, "4321")
        assertEquals(View.VISIBLE, code.findViewById<View>(R.id.llCodeFail).visibility)
        // The fail button clears the attempt, and the same code typed twice shows the match panel.
        code.click(R.id.buttonCodeFail).type(R.id.activationCode, "2468").type(R.id.activationCode, "2468")
        assertEquals(View.VISIBLE, code.findViewById<View>(R.id.llCodesMatch).visibility)
        code.click(R.id.buttonCodesMatch)
        assertEquals("FragmentAdvancedSetup", SharedPreferencesStore.getCurrentFragment())
        // Waits for the setActivation command holding the code.
        activation("2468")
    }

    @Test
    fun aDimmableLightsOffsetIsRaised() {
        // Builds the dimmable list under the lock and maps each entry to its light object, so
        // offsets can be set and later reset on those objects.
        val dimmable = store {
            stores.dimOffsetSettingStore.initList()
            stores.dimOffsetSettingStore.dataStoreItemsDimmableList.map { stores.lightStore.getLight(it.id)!! }
        }
        dimmable.forEach { it.dimOffset = 3 } // as the system reports them; the demo house's lights report none
        try {
            val dim = techSetupLaunch().click(R.id.buttonDimOffsetSetup)
            assertEquals("3", dim.findViewById<TextView>(R.id.txt_dim_offset_value).text.toString())
            // Plus raises the shown offset from 3 to 4, and a setLightDimOffset carrying 4 must
            // follow.
            dim.click(R.id.button_plus)
            assertEquals("4", dim.findViewById<TextView>(R.id.txt_dim_offset_value).text.toString())
            command("setLightDimOffset") { it.getInt("dimOffset") == 4 }
        } finally {
            // Runs even when an assertion fails, putting the offsets back to none so later tests
            // see the lights as the demo house reports them.
            dimmable.forEach { it.dimOffset = null }
        }
    }

    @Test
    fun anExpiredUnitSendsTheGatedButtonsToTheActivationScreen() {
        store { masterData.aircons["ac1"]!!.info.activationCodeStatus = Aircon.ActivationCodeStatus.expired }
        // Each pass reopens advanced setup through handleAction before clicking, since the
        // previous button moved to the activation fragment.
        for (id in listOf(R.id.btnPostcode, R.id.btnHueSensors, R.id.btnManageTspBackup)) {
            main.handleAction("FragmentAdvancedSetup", 0)
            screen().click(id)
            assertEquals("FragmentActivation", SharedPreferencesStore.getCurrentFragment())
        }
        // The message is read from the activation fragment the last button opened.
        assertEquals(main.getString(R.string.activationExpiredString),
            screen().findViewById<TextView>(R.id.txtActivationMessage).text.toString())
    }
}

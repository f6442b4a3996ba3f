/*
 * Checks what the full product sends to Google Home once it is signed in to the cloud, and how
 * advanced setup's Google Home switch behaves. Before each test, the system host answers 404. The
 * app's house therefore comes only from what a test pushes through
 * `SystemListener.onMasterDataUpdate`. The first test reads the fake Google Home backend per user.
 * The second writes paired links into a second cloud database and reads them back. The third calls
 * `buildDevicesAndStates` directly on a built `MasterData`.
 */
package com.renrilin.advantage.cloud

import android.view.View
import android.widget.TextView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.renrilin.advantage.DemoHouseSystem
import com.renrilin.advantage.GoogleHomeRegistry
import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.aircon.ViewPowerToggleButton
import com.renrilin.advantage.cloud.CloudSupport.startOnline
import com.renrilin.advantage.cloud.CloudSupport.waitFor
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.data.Light
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.data.Zone
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.firebase.AuthState
import com.renrilin.advantage.firebase.FireAuth
import com.renrilin.advantage.googlehome.GoogleHomeService2
import com.renrilin.advantage.libraryairconlightjson.AirconMode
import com.renrilin.advantage.libraryairconlightjson.AirconPowerState
import com.renrilin.advantage.libraryairconlightjson.FanSpeed
import com.renrilin.advantage.libraryairconlightjson.LightState
import com.renrilin.advantage.libraryairconlightjson.ZoneState
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.systemlistener.SystemListener
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import standin.AirconSystem
import standin.CameraBackend
import standin.GoogleHomeBackend
import standin.LoopbackServer
import java.util.TreeMap

/** The house mirrored to Google Home once the app (the full product: this flavour has no Google Home) is signed in to the cloud. */
@RunWith(RobolectricTestRunner::class)
@Config(application = FullProductApp::class)
class GoogleHomeTest {
    /** No aircon system answers on this test's network (another test's may be registered): the system's data is the test's. */
    @Before
    fun noSystemOnTheNetwork() = LoopbackServer.register(AirconSystem.HOST) { LoopbackServer.Reply(404, "text/plain", "no system") }

    @Test
    fun sendsDevicesAndStatesAndResendsDevicesTheBackendMisses() {
        // Both fake backends run before the app goes online.
        CameraBackend.start()
        GoogleHomeBackend.start()
        // Other tests' wall tablets would send their own house to this app's store, and so to Google Home.
        DemoHouseSystem.ignoreOtherTablets(startOnline().get())
        val koin = GlobalContext.get()
        // Through this listener the test hands the app a whole house, as if it came from the
        // system.
        val listener = koin.get<SystemListener>()
        // The backend keeps each signed-in user's home (other tests' apps post theirs)
        val user = waitFor { (koin.get<FireAuth>().userSubject.value as? AuthState.LoggedIn)?.userId }

        // The service takes the system's data from when its streams are up, so the data repeats until it lands.
        waitFor { listener.onMasterDataUpdate(house(AirconPowerState.on)); GoogleHomeBackend.devices(user)["ac1"] }
        // Each aircon, each of its zones and each light is one device. A zone's id is the aircon
        // key, an underscore and the zone key, as in "ac1_z01".
        assertEquals(setOf("ac1", "ac1_z01", "l1"), GoogleHomeBackend.devices(user).keys)
        // The zone device takes the zone's own name, "Lounge", not the aircon's name "Living".
        assertEquals("Lounge", GoogleHomeBackend.devices(user)["ac1_z01"]!!["name"].asString)
        listener.onMasterDataUpdate(house(AirconPowerState.off))
        // `takeIf { !it }` returns `false`, which is not null, only once the backend reports the
        // aircon off. While it still reads `true`, the wait goes on.
        waitFor { GoogleHomeBackend.state(user, "ac1")?.getAsJsonObject("state")?.get("on")?.asBoolean?.takeIf { !it } }

        // The backend drops what it held for the user.
        GoogleHomeBackend.forget()
        listener.onMasterDataUpdate(house(AirconPowerState.on))
        // The next house update has to send the device list again, so the wait lasts until the
        // list is no longer empty.
        assertEquals(setOf("ac1", "ac1_z01", "l1"), waitFor { GoogleHomeBackend.devices(user).keys.takeIf { it.isNotEmpty() } })
    }

    @Test
    @Config(application = FullProductTabletApp::class, qualifiers = "w1280dp-h800dp-land-mdpi")
    fun advancedSetupsSwitchTurnsGoogleHomeOffAndOnAndAsksFirstWhenAccountsArePaired() {
        val activity = startOnline().get()
        val koin = GlobalContext.get()
        val store = koin.get<SharedPreferencesStore>()
        val subject = koin.get<GoogleHomeRegistry>().getGoogleHomeEnabledSubject()
        // Kept so the test can check that switching Google Home leaves the remote setting
        // unchanged.
        val remote = store.isRemoteEnabled()
        // No paired account: switching off clears at once.
        synchronized(MasterStore::class.java) { MasterStore.getInstance().noOfPairedAccounts.set(0L) }
        // Moves to the aircon tab and then to the launcher tab, and opens settings each time. The
        // button it returns is looked up again, so its state is the one the screen shows now.
        fun toggle(): ViewPowerToggleButton {
            for (id in intArrayOf(R.id.tab_aircon, R.id.tab_launcher)) activity.findViewById<View>(id).performClick()
            ShadowLooper.idleMainLooper()
            (activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container)!!.requireView()).findViewById<View>(R.id.myview_settings).performClick()
            ShadowLooper.idleMainLooper()
            return activity.findViewById(R.id.btnToggleGoogleHome)
        }
        toggle().performClick()
        // With no paired accounts, the switch-off takes effect at once, in the store and in the
        // subject.
        assertEquals(listOf(false, false, remote), listOf(store.isGoogleHomeEnabled(), subject.value, store.isRemoteEnabled()))
        assertEquals(ViewPowerToggleButton.STATE_OFF, toggle().state)
        toggle().performClick()
        assertEquals(listOf(true, true), listOf(store.isGoogleHomeEnabled(), subject.value))

        // Two accounts paired in the cloud: switching off asks first; Cancel keeps them, Clear unlinks them.
        val uid = CloudSupport.signedIn()
        // A second database, reached by its own URL, holds the links.
        val cloud = FirebaseDatabase.getInstance("https://remote-two.example/").reference
        for (link in listOf("link1", "link2")) cloud.child("links").child(link).child("tspId").setValue(uid)
        // The count sits under the uid's first character and then the uid, the same layout
        // `CloudSupport` uses for `data/${rid[0]}/$rid`.
        cloud.child("linksByTspId").child(uid.substring(0, 1)).child(uid).child("noOfPairedAccounts").setValue(2)
        fun links(): Int {
            // Stays null until the single read calls back. If the read is cancelled, it stays null
            // and `waitFor` fails after 20 s.
            var count: Int? = null
            cloud.child("links").addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) { count = snapshot.children.count() }
                override fun onCancelled(error: DatabaseError) {}
            })
            return waitFor { count }
        }
        val button = toggle()
        // The screen has to show the two paired accounts before the switch is pressed.
        waitFor { activity.findViewById<TextView>(R.id.noOfPairedAccountsValueText).text.toString().takeIf { it == "2" } }
        // Presses the switch, checks that the confirmation dialog's title is the one asked for,
        // and answers with the button `answer`.
        fun switchOff(answer: Int) {
            button.performClick()
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals("clear google home/alexa accounts", dialog.findViewById<TextView>(R.id.dialog_title).text.toString())
            dialog.findViewById<View>(answer).performClick()
            ShadowLooper.idleMainLooper()
        }
        switchOff(R.id.btnCancel)
        // Cancel leaves the switch on, Google Home enabled and both links in place.
        assertEquals(listOf(ViewPowerToggleButton.STATE_ON, true, 2), listOf(button.state, store.isGoogleHomeEnabled(), links()))
        switchOff(R.id.btnDelete)
        // Clear turns the switch off, disables Google Home and shows 0 paired accounts.
        assertEquals(listOf(ViewPowerToggleButton.STATE_OFF, false, "0"),
            listOf(button.state, store.isGoogleHomeEnabled(), activity.findViewById<TextView>(R.id.noOfPairedAccountsValueText).text.toString()))
        // The links are deleted in the cloud later than the screen changes, so the test waits for
        // the count to reach 0.
        waitFor { links().takeIf { it == 0 } }
    }

    /** Of grouped zones the zone followed is published; its follower (following = 1) is left out with a warning. */
    @Test
    fun leavesOutTheZoneThatFollowsAnother() {
        val house = house(AirconPowerState.on).apply {
            // Zone 2 follows zone 1, so `buildDevicesAndStates` has to skip zone 2.
            aircons["ac1"]!!.zones!!["z02"] = Zone().apply { number = 2; name = "Kitchen"; state = ZoneState.open; value = 50; following = 1 }
        }
        val warnings = ArrayList<String>()
        // `first` of the result holds the devices; the warnings go into `warnings`.
        val devices = GlobalContext.get().get<GoogleHomeService2>().buildDevicesAndStates(warnings, house).first
        assertEquals(listOf("ac1", "ac1_z01", "l1"), devices.map { it.id })
        assertEquals(listOf("Zone name \"Kitchen\" is a follower - cannot add"), warnings)
    }

    /**
     * A house with one aircon, one zone and one light. The zones are held in a `TreeMap`, so they
     * stay ordered by key.
     */
    private fun house(power: AirconPowerState) = MasterData().apply {
        aircons["ac1"] = Aircon().apply {
            info.name = "Living"
            info.state = power
            info.mode = AirconMode.cool
            info.fan = FanSpeed.low
            zones = TreeMap(mapOf("z01" to Zone().apply { number = 1; name = "Lounge"; state = ZoneState.open; value = 50 }))
        }
        myLights.lights["l1"] = Light().apply { name = "Porch"; type = 3; state = LightState.on }
    }
}

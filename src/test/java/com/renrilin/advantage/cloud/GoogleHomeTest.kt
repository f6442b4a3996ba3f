package com.renrilin.advantage.cloud

import android.content.Context
import android.content.ContextWrapper
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.MyApp
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.data.Light
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.data.Zone
import com.renrilin.advantage.di.AppFeature
import com.renrilin.advantage.googlehome.GoogleHomeService
import com.renrilin.advantage.libraryairconlightjson.AirconMode
import com.renrilin.advantage.libraryairconlightjson.AirconPowerState
import com.renrilin.advantage.libraryairconlightjson.FanSpeed
import com.renrilin.advantage.libraryairconlightjson.LightState
import com.renrilin.advantage.libraryairconlightjson.ZoneState
import com.renrilin.advantage.systemlistener.SystemListener
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Ignore
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.GoogleHomeBackend
import java.util.TreeMap

/** The house mirrored to Google Home once the app is signed in to the cloud. */
@RunWith(RobolectricTestRunner::class)
class GoogleHomeTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Ignore("KNOT: failed when the knot landed; the owner makes it pass and removes this")
    @Test
    fun sendsDevicesAndStatesAndResendsDevicesTheBackendMisses() {
        GoogleHomeBackend.start()
        val network = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(network).setNetworkCapabilities(network.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        Robolectric.buildActivity(ActivityMain::class.java).setup()
        val koin = GlobalContext.get()
        val listener = koin.get<SystemListener>()
        // Google Home is a feature of the full product (package myair5), not of this flavour.
        MyApp.appContext = object : ContextWrapper(app) { override fun getPackageName() = "com.renrilin.advantage.myair5" }
        val feature = AppFeature(koin.get())
        GoogleHomeService(koin.get(), feature, listener, koin.get(), koin.get())
        MyApp.appContext = app

        listener.onMasterDataUpdate(house(AirconPowerState.on))
        waitFor { GoogleHomeBackend.state("ac1") }
        assertEquals(setOf("ac1", "ac1_z01", "l1"), GoogleHomeBackend.devices().keys)
        assertEquals("Lounge", GoogleHomeBackend.devices()["ac1_z01"]!!["name"].asString)

        GoogleHomeBackend.forget()
        val sent = GoogleHomeBackend.deviceListsReceived
        listener.onMasterDataUpdate(house(AirconPowerState.off))
        waitFor { GoogleHomeBackend.deviceListsReceived.takeIf { it > sent } }
        assertEquals(setOf("ac1", "ac1_z01", "l1"), GoogleHomeBackend.devices().keys)
        listener.onMasterDataUpdate(house(AirconPowerState.on))
        waitFor { GoogleHomeBackend.state("ac1")?.getAsJsonObject("state")?.get("on")?.asBoolean?.takeIf { it } }
    }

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

    private fun <T> waitFor(value: () -> T?): T {
        repeat(200) { value()?.let { return it }; Thread.sleep(50) }
        fail("timed out")
        throw AssertionError()
    }
}

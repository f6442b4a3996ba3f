package com.renrilin.advantage.uart

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.AdvancedSetupFragment
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.uart.TabletApp.Companion.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * The technician's activation code on the wall tablet, from the app's start: it reaches the
 * control board (the stand-in) as a JZ23 frame, and the lock stays as the board reports it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TabletApp::class, qualifiers = "w1280dp-h800dp-land-mdpi")
class ActivationCodeTest {
    private val board get() = (RuntimeEnvironment.getApplication() as TabletApp).board
    private lateinit var controller: ActivityController<ActivityMain>

    private fun status() = synchronized(MasterStore::class.java) { MasterStore.getInstance().getAircon("ac1")?.info?.activationCodeStatus }

    private fun screen(): View {
        ShadowLooper.idleMainLooper()
        return controller.get().supportFragmentManager.findFragmentById(R.id.main_fragment_container)!!.requireView()
    }

    private fun View.click(id: Int): View = apply { findViewById<View>(id).performClick() }.let { screen() }

    @After
    fun stop() {
        controller.pause().stop().destroy()
    }

    @Test
    fun anUnlockCodeReachesTheBoardAndTheExpiredUnitStaysExpired() {
        board.activationCodeStatus = Aircon.ActivationCodeStatus.expired.value
        controller = Robolectric.buildActivity(ActivityMain::class.java).setup()
        waitFor("the unit expired on the screen") { status() == Aircon.ActivationCodeStatus.expired }
        screen().click(R.id.preloading_ok_button) // the what's-new page the tablet starts with
        controller.get().findViewById<View>(R.id.tab_aircon).performClick()
        val setup = screen().click(R.id.btnAirconSetup).click(R.id.btnAdvancedSetup)
        assertTrue(controller.get().supportFragmentManager.findFragmentById(R.id.main_fragment_container) is AdvancedSetupFragment)
        val code = setup.click(R.id.btnEnterActivationCode).findViewById<EditText>(R.id.editActivationCode)
        code.setText("4821")
        code.onEditorAction(EditorInfo.IME_ACTION_DONE)
        val frame = "070100000" + "09" + "02" + "4821"
        waitFor("the JZ23 frame at the board") { board.received.any { it.startsWith(frame) } }
        ShadowLooper.idleMainLooper()
        assertEquals(Aircon.ActivationCodeStatus.expired.value, board.activationCodeStatus)
        assertEquals(Aircon.ActivationCodeStatus.expired, status())
    }
}

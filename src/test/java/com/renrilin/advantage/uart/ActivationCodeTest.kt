/*
 * Robolectric tests that run the wall-tablet app (TabletApp) from startup against the board object
 * it holds, then check what the board receives. Each test builds ActivityMain, waits until the
 * store reflects the board, and taps through to advanced setup. The wizard test follows started
 * intents from one screen to the next and builds each activity with next(). The activation test
 * types a code and watches the board's received frames. Every controller built is kept, and stop()
 * destroys them newest first.
 */
package com.renrilin.advantage.uart

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.AdvancedSetupFragment
import com.renrilin.advantage.config.ActivityTSAdvancedMenu
import com.renrilin.advantage.config.ActivityTSBalanceZones
import com.renrilin.advantage.config.ActivityTSLaunch
import com.renrilin.advantage.config.ActivityTSPassword
import com.renrilin.advantage.config.ActivityTSSender
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.uart.TabletApp.Companion.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The technician's activation code and wizard on the wall tablet, from the app's start: the code
 * reaches the control board (the stand-in) as a JZ23 frame, and the lock stays as the board
 * reports it; the wizard's dampers reach it too.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TabletApp::class, qualifiers = "w1280dp-h800dp-land-mdpi")
class ActivationCodeTest {
    /**
     * Read from the running application on each use, so it is always the board of the current
     * test's app.
     */
    private val board get() = (RuntimeEnvironment.getApplication() as TabletApp).board
    private lateinit var controller: ActivityController<ActivityMain>
    /**
     * Every activity that next() builds, kept so stop() can tear it down.
     */
    private val wizard = ArrayList<ActivityController<out Activity>>()

    /**
     * Null until ac1 is in the store.
     */
    private fun status() = synchronized(MasterStore::class.java) { MasterStore.getInstance().getAircon("ac1")?.info?.activationCodeStatus }

    private fun screen(): View {
        // Runs pending main-looper tasks so the fragment the last click asked for is committed
        // before it is read.
        ShadowLooper.idleMainLooper()
        return controller.get().supportFragmentManager.findFragmentById(R.id.main_fragment_container)!!.requireView()
    }

    /**
     * Returns the screen shown after the click, since the click may have replaced the fragment.
     */
    private fun View.click(id: Int): View = apply { findViewById<View>(id).performClick() }.let { screen() }

    /** The screen [from] opened, started as Android would. */
    private inline fun <reified T : Activity> next(from: Activity): T {
        var intent: Intent? = null
        // nextStartedActivity takes the intent off the list. It is captured here so the check and
        // the build below use the same one.
        waitFor("the next screen") { shadowOf(from).nextStartedActivity?.also { intent = it } != null }
        assertEquals(T::class.java.name, intent!!.component!!.className)
        // Built from the started intent, so the new activity gets the same extras Android would
        // give it.
        return Robolectric.buildActivity(T::class.java, intent).setup().also { wizard.add(it) }.get()
    }

    /**
     * Returns the same activity, so a call can chain clicks and then pass the activity to next().
     */
    private fun Activity.click(id: Int): Activity = apply { findViewById<View>(id).performClick() }

    @After
    fun stop() {
        // Newest first, so each screen is destroyed before the one that started it, and
        // ActivityMain last.
        wizard.reversed().forEach { it.pause().stop().destroy() }
        controller.pause().stop().destroy()
    }

    @Test
    fun theAirconSetupOpensTheTechniciansWizardWhoseDampersReachTheBoard() {
        controller = Robolectric.buildActivity(ActivityMain::class.java).setup()
        // The same zone count as the board means the board's data has reached the store.
        waitFor("the board's zones on the screen") {
            synchronized(MasterStore::class.java) { MasterStore.getInstance().getAircon("ac1")?.zones?.size == board.noOfZones }
        }
        screen().click(R.id.preloading_ok_button)
        controller.get().findViewById<View>(R.id.tab_aircon).performClick()
        val setup = screen().click(R.id.btnAirconSetup).click(R.id.btnAdvancedSetup)
        assertEquals(View.VISIBLE, setup.findViewById<View>(R.id.layoutTechSetup).visibility)
        setup.click(R.id.btnTechSetup)
        val password = next<ActivityTSPassword>(controller.get())
        val typed = password.findViewById<EditText>(R.id.dealerPassword)
        typed.setText("12345")
        // A wrong password clears the field and opens nothing.
        assertEquals("", typed.text.toString())
        assertNull(shadowOf(password).nextStartedActivity)
        typed.setText("22369")
        // Entering the right password opens the launch screen, whose Advanced button leads to the
        // menu.
        val menu = next<ActivityTSAdvancedMenu>(next<ActivityTSLaunch>(password).click(R.id.buttonAdvanced))
        val balance = next<ActivityTSBalanceZones>(menu.click(R.id.buttonBalanceZones))
        // Lowering the max damper and pressing done goes through the sender screen back to the
        // menu.
        next<ActivityTSAdvancedMenu>(next<ActivityTSSender>(balance.click(R.id.buttonLessMax).click(R.id.buttonDoneNext)))
        // the store sends a second after the last change
        waitFor("zone 1's max damper at the board") { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); board.zones[0].maxDamper == 95 }
    }

    @Test
    fun anUnlockCodeReachesTheBoardAndTheExpiredUnitStaysExpired() {
        // Set before the activity starts, so the first status the app reads is already expired.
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
        // The frame is matched by prefix only, so whatever follows the code is not checked.
        val frame = "070100000" + "09" + "02" + "4821"
        waitFor("the JZ23 frame at the board") { board.received.any { it.startsWith(frame) } }
        ShadowLooper.idleMainLooper()
        // After the frame is handled, the board keeps its own status instead of taking the code.
        assertEquals(Aircon.ActivationCodeStatus.expired.value, board.activationCodeStatus)
        // The store shows the board's status, not the code typed on the screen.
        assertEquals(Aircon.ActivationCodeStatus.expired, status())
    }
}

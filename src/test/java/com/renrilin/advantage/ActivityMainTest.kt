package com.renrilin.advantage

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renrilin.advantage.aircon.AirconHelpFragment
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.lights.LightsHelpFragment
import com.renrilin.advantage.things.ThingsHelpFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ActivityMainTest {
    private fun start(intent: Intent? = null): ActivityMain =
        Robolectric.buildActivity(ActivityMain::class.java, intent).setup().get()

    private fun ActivityMain.shown(): Fragment? {
        ShadowLooper.idleMainLooper()
        return supportFragmentManager.findFragmentById(R.id.main_fragment_container)
    }

    @Test
    fun launcherActivityStarts() {
        val activity = start()
        assertTrue(activity.window.decorView.isAttachedToWindow)
        assertTrue(activity.shown() is ChooseSystemFragment)
    }

    /** Each tag of screens.md whose class is in the build opens that class. */
    @Test
    fun eachTagOpensItsScreen() {
        val activity = start()
        mapOf(
            "FragmentLoading" to LoadingFragment::class.java,
            "FragmentUpdateWallScreen" to UpgradeTspFragment::class.java,
        ).forEach { (tag, screen) ->
            activity.handleAction(tag, 0)
            assertEquals(tag, screen, activity.shown()?.javaClass)
        }
    }

    @Test
    fun demoExtraShowsTheDemoHouse() {
        SharedPreferencesStore.setDemoMode(RuntimeEnvironment.getApplication(), 8)
        val activity = start(Intent().putExtra("DEMO_MODE", "true"))
        synchronized(MasterStore::class.java) {
            val data = MasterStore.getInstance().masterData
            assertEquals(4, data.aircons.size)
            assertTrue(data.myLights.lights!!.isNotEmpty())
            assertTrue(data.myThings.things!!.isNotEmpty())
        }
        listOf(R.id.tab_aircon, R.id.tab_lights, R.id.tab_things).forEach {
            assertEquals(View.VISIBLE, activity.findViewById<View>(it).visibility)
        }
    }

    @Test
    fun helpButtonPicksThePageOfTheScreen() {
        val activity = start()
        mapOf(
            "FragmentLoading" to HelpFragment::class.java,
        ).forEach { (tag, help) ->
            activity.handleAction(tag, 0)
            activity.findViewById<View>(R.id.main_help_button).performClick()
            assertEquals(tag, help, activity.shown()?.javaClass)
        }
    }

    @Test
    fun backReturnsToTheScreenBefore() {
        val activity = start()
        activity.handleAction("FragmentLoading", 0)
        activity.handleActionWithExtra("FragmentUpdateWallScreen", 0, "app")
        activity.findViewById<View>(R.id.main_help_button).performClick()
        activity.onBackPressed()
        assertTrue(activity.shown() is UpgradeTspFragment)
        activity.onBackPressed()
        assertTrue(activity.shown() is LoadingFragment)
    }

    @Test
    fun remoteConnectionIssueIsShownByItsCode() {
        val activity = start()
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
            Intent("com.renrilin.advantage.remoteConnectionIssueUpdate").putExtra("errorCode", 1))
        ShadowLooper.idleMainLooper()
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertEquals(activity.getString(R.string.shell_remote_offline), message.text.toString())
    }
}

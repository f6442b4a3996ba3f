package com.renrilin.advantage

import android.content.Intent
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ActivityMainTest {
    @Test
    fun launcherActivityStarts() {
        val controller = Robolectric.buildActivity(ActivityMain::class.java).setup()
        assertTrue(controller.get().window.decorView.isAttachedToWindow)
    }

    @Test
    fun remoteConnectionIssueIsShownByItsCode() {
        val activity = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
            Intent("com.renrilin.advantage.remoteConnectionIssueUpdate").putExtra("errorCode", 1))
        ShadowLooper.idleMainLooper()
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertEquals(activity.getString(com.renrilin.advantage.ezone.R.string.shell_remote_offline), message.text.toString())
    }
}

package com.renrilin.advantage

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivityMainTest {
    @Test
    fun launcherActivityStarts() {
        val controller = Robolectric.buildActivity(ActivityMain::class.java).setup()
        assertTrue(controller.get().window.decorView.isAttachedToWindow)
    }
}

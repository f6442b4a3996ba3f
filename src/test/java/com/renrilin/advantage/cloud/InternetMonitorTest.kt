/*
 * Checks that the connectivity monitor held by Koin switches between Connected and NotConnected as
 * Robolectric's shadow ConnectivityManager gains and loses Wi-Fi capabilities. The RxJava
 * computation scheduler is replaced by a TestScheduler, so the periodic check only runs when the
 * test advances virtual time. reports() also polls against a real-time deadline, because the
 * probe's result arrives on another thread. The hook is installed before the monitor is fetched
 * and the activity is built, so that work scheduled from then on uses the test clock.
 */
package com.renrilin.advantage.cloud

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.connectivity.ConnectionStatus
import com.renrilin.advantage.connectivity.InternetMonitor
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.LoopbackServer
import java.util.concurrent.TimeUnit

/** The internet check, every 10 s while the app is in front, reaching the loopback server. */
@RunWith(RobolectricTestRunner::class)
class InternetMonitorTest {
    /**
     * Virtual time: it moves only when advanceTimeBy is called, so the check never runs on its
     * own.
     */
    private val clock = TestScheduler()

    /**
     * Clears the computation-scheduler hook, so later tests in the same JVM get RxJava's real
     * scheduler rather than this test's stalled clock.
     */
    @After
    fun restoreClock() = RxJavaPlugins.setComputationSchedulerHandler(null)

    @Test
    fun goesOfflineWithTheNetworkAndOnlineAgain() {
        LoopbackServer.start()
        // This must come before Koin hands out the monitor and the activity starts, or anything
        // they schedule on the computation scheduler would run on real time.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        val monitor = GlobalContext.get().get<InternetMonitor>()
        val network = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        // The active network now reports a Wi-Fi transport, which is what the first Connected
        // state is expected to follow.
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, wifi)
        Robolectric.buildActivity(ActivityMain::class.java).setup()
        reports(monitor, ConnectionStatus.Connected)

        // Null capabilities mean the active network reports no transport at all, which should
        // drive the monitor to NotConnected.
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, null)
        reports(monitor, ConnectionStatus.NotConnected)

        shadowOf(network).setNetworkCapabilities(network.activeNetwork, wifi)
        reports(monitor, ConnectionStatus.Connected)
    }

    /** Moves the check's clock on, 10 s at a time, until the monitor reports [state] (up to 20 s; the probe runs on its own thread). */
    private fun reports(monitor: InternetMonitor, state: ConnectionStatus) {
        // The deadline is real time. Each loop advances the virtual clock by 10 s and sleeps 20
        // ms, so it can make roughly 1000 passes before giving up.
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
        while (monitor.connectionState.value != state && System.nanoTime() < end) {
            clock.advanceTimeBy(10, TimeUnit.SECONDS)
            Thread.sleep(20)
        }
        // This is checked after the loop, so a missed deadline fails with the expected and actual
        // states instead of hanging.
        assertEquals(state, monitor.connectionState.value)
    }
}

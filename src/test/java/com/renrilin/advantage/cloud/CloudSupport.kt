package com.renrilin.advantage.cloud

import android.content.Context
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.HardwareDetector
import com.renrilin.advantage.firebase.FireAuthManager
import com.renrilin.advantage.firebase.SyncState
import org.junit.Assert.fail
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.concurrent.TimeUnit

/** What the cloud tests share: the app started online, as a phone or as the wall tablet. */
object CloudSupport {
    val app: Context get() = RuntimeEnvironment.getApplication()

    /** Starts ActivityMain on a Wi-Fi network, so the app signs in to the cloud; gives its controller. */
    fun startOnline(tablet: Boolean = false): ActivityController<ActivityMain> {
        if (tablet) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.renrilin.advantage.aaservice2" })
            GlobalContext.get().get<HardwareDetector>().refresh(app)
        }
        val network = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(network).setNetworkCapabilities(network.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        return Robolectric.buildActivity(ActivityMain::class.java).setup()
    }

    /** The signed-in state once the app has signed in and knows its system. */
    fun synced(): SyncState.Synced = waitFor { GlobalContext.get().get<FireAuthManager>().authStateSubject.value as? SyncState.Synced }

    /** Waits up to 20 s (running the main thread's work and moving the app's clock on) until value gives non-null. */
    fun <T> waitFor(value: () -> T?): T {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
        while (System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            value()?.let { return it }
            Thread.sleep(20)
        }
        fail("timed out")
        throw AssertionError()
    }
}

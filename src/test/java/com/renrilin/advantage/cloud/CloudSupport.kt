package com.renrilin.advantage.cloud

import android.content.Context
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.Gson
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.HardwareDetector
import com.renrilin.advantage.StoredSystems
import com.renrilin.advantage.data.DeviceRecord
import com.renrilin.advantage.firebase.AuthState
import com.renrilin.advantage.firebase.FireAuth
import com.renrilin.advantage.firebase.FireAuthManager
import com.renrilin.advantage.firebase.SyncState
import com.renrilin.advantage.jsondata.MasterStore
import org.junit.Assert.fail
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.AirconSystem
import standin.LoopbackServer
import java.util.concurrent.TimeUnit

/** What the cloud tests share: the app started online, as a phone or as the wall tablet. */
object CloudSupport {
    val app: Context get() = RuntimeEnvironment.getApplication()

    /** The activity startOnline started last (to send it to the background and back). */
    lateinit var started: ActivityController<ActivityMain>

    /** Starts ActivityMain on a Wi-Fi network, so the app signs in to the cloud; gives its controller. */
    fun startOnline(tablet: Boolean = false): ActivityController<ActivityMain> {
        // The app signs in only once its internet check reaches a host: here the loopback server.
        LoopbackServer.start()
        if (tablet) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.renrilin.advantage.aaservice2" })
            GlobalContext.get().get<HardwareDetector>().refresh(app)
        }
        val network = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(network).setNetworkCapabilities(network.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        return Robolectric.buildActivity(ActivityMain::class.java).setup().also { started = it }
    }

    /** The user id the app signed in to the cloud with. */
    fun signedIn(): String = waitFor { (GlobalContext.get().get<FireAuth>().userSubject.value as? AuthState.LoggedIn)?.userId }

    /**
     * A phone that holds the system [name] (remote id [rid]) and finds no system on its network,
     * started online; once [beforePick] has run, the system's cloud copy is published as its wall
     * tablet keeps it (the stand-in system's document, this phone a friend, [system] over its
     * system part, [data] beside it) and the system picked on the system list. Gives the activity
     * once the system's data is in.
     */
    fun pickThroughTheCloud(rid: String, name: String, system: Map<String, Any?> = emptyMap(), data: Map<String, Any?> = emptyMap(),
                            beforePick: () -> Unit = {}): ActivityMain {
        LoopbackServer.register(AirconSystem.HOST) { LoopbackServer.Reply(404, "text/plain", "no system") }
        StoredSystems.getInstance(app).apply { clearSystems(app); putSystem(app, "mid-$rid", DeviceRecord("10.0.0.9", name, rid, "15.1476")) }
        // The store outlives a test's app: this one starts from an empty store, as a new process does.
        synchronized(MasterStore::class.java) { MasterStore.getInstance().apply { stores.clearAllDataStores(); reset() } }
        val activity = startOnline().get()
        val uid = signedIn()
        @Suppress("UNCHECKED_CAST")
        val document = Gson().fromJson(AirconSystem::class.java.getResourceAsStream("aircon-system.json")!!.reader(), Map::class.java) as MutableMap<String, Any?>
        (document["system"] as MutableMap<String, Any?>).putAll(system + mapOf("rid" to rid, "deviceIdsV2" to mapOf(uid to "token")))
        beforePick()
        FirebaseDatabase.getInstance().getReference("data/${rid[0]}/$rid").setValue(document + data + ("online" to true))
        activity.window.decorView.shownText(name)!!.performClick()
        ShadowLooper.idleMainLooper()
        // The system's data from the cloud (its remote id is the test's alone)
        waitFor { synchronized(MasterStore::class.java) { MasterStore.getInstance().masterData.system.rid }?.takeIf { it == rid } }
        return activity
    }

    /** The text view showing [text], under this view. */
    fun View.shownText(text: String): View? = when {
        this is TextView && isShown && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).shownText(text) }
        else -> null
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

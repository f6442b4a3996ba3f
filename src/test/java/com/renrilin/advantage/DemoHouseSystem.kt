package com.renrilin.advantage

import android.app.Activity
import android.content.Context
import android.os.Looper
import com.google.gson.Gson
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.jsondata.MasterStore
import java.net.URLDecoder
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import org.robolectric.Shadows.shadowOf
import standin.LoopbackServer

/** The demo house's system, at ConfigSyncer's address (192.168.0.2) on the loopback server. */
object DemoHouseSystem {
    /** Answers each command "ok" and keeps it in [sent] as "<path>?<decoded query>". */
    fun listen(sent: MutableCollection<String>) {
        LoopbackServer.start()
        LoopbackServer.register("192.168.0.2:80") { r ->
            sent.add(r.path + "?" + URLDecoder.decode(r.query ?: "", "UTF-8"))
            LoopbackServer.Reply(200, "text/plain", "ok")
        }
    }

    /**
     * Other tests' wall tablets, still running in this JVM, send their system data to the app's
     * data receiver: [activity]'s app, a phone on the demo house, takes none. What one sent while
     * the app was starting is taken in before this returns, so the demo data applied next wins.
     */
    fun ignoreOtherTablets(activity: Activity) {
        shadowOf(activity.application).registeredReceivers.map { it.broadcastReceiver }.filterIsInstance<ReceiverDataUartOld>()
            .forEach { activity.application.unregisterReceiver(it) }
        shadowOf(Looper.getMainLooper()).idle()
        val parser = ReceiverDataUartOld::class.java.getDeclaredField("executor").apply { isAccessible = true }.get(null) as Executor
        CompletableFuture.runAsync({}, parser).get()
    }

    /** A document from the system with [change] made to a copy of the house, as [context]'s app takes it in. */
    fun sends(context: Context, change: MasterData.() -> Unit) = synchronized(MasterStore::class.java) {
        val next = Gson().fromJson(Gson().toJson(MasterStore.getInstance().masterData), MasterData::class.java)
        next.change()
        MasterStore.getInstance().updateMasterData(context, next, true)
    }
}

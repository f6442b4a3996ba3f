package com.renrilin.advantage.data

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.JsonParseException
import com.renrilin.advantage.OutgoingAddress
import timber.log.Timber
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

/** A system this phone knows: where it was found and what it is called. */
class DeviceRecord(
    @JvmField var ip: String?,
    @JvmField var name: String?,
    @JvmField var rid: String?,
    @JvmField var myAppRev: String?
) {
    /** Takes the other record's known values; true when any differed. */
    fun compareAndUpdate(other: DeviceRecord): Boolean {
        var changed = false
        other.ip?.let { if (it != ip) { ip = it; changed = true } }
        other.name?.let { if (it != name) { name = it; changed = true } }
        other.rid?.let { if (it != rid) { rid = it; changed = true } }
        other.myAppRev?.let { if (it != myAppRev) { myAppRev = it; changed = true } }
        return changed
    }
}

/**
 * The systems seen on the network but not (yet) the one connected to, keyed by their mid. A
 * newly seen system is announced with the local broadcast systemDiscovered.
 */
class DataCache {
    private val systems = LinkedHashMap<String, MasterData>()

    val keys: List<String>
        get() = synchronized(systems) { ArrayList(systems.keys) }

    fun get(key: String?): MasterData? = synchronized(systems) { systems[key] }

    /**
     * Looks for systems on the network: the address the outgoing-address setting names is asked
     * for its document (getSystemData), and a system that answers is kept. Without the setting
     * nothing is asked.
     */
    fun discover(context: Context) {
        val app = context.applicationContext
        val address = OutgoingAddress.setting?.let { OutgoingAddress.host(it) } ?: return
        Thread {
            val reply = AirconDevice.dataHttpRequestScan(address).request(4500) ?: return@Thread
            val data = try {
                DataMerge.gson.fromJson(String(reply), MasterData::class.java)
            } catch (e: JsonParseException) {
                null
            }
            if (data?.system?.mid != null) update(app, data, address)
        }.start()
    }

    /** Keeps the system's latest document; path is the address it came from. */
    fun update(context: Context, masterData: MasterData, path: String?) {
        val key = masterData.system.mid ?: path ?: return
        if (masterData.wifiIpAddress == null) masterData.wifiIpAddress = path
        val isNew = synchronized(systems) { systems.put(key, masterData) == null }
        if (isNew)
            LocalBroadcastManager.getInstance(context)
                .sendBroadcast(Intent("com.renrilin.advantage.systemDiscovered"))
    }
}

/**
 * One request to a system on the network: "http://<ipAddress>:<port>/<messageRequest>?<content>".
 */
class AirconDevice(
    @JvmField var messageRequest: String?,
    @JvmField var messageContent: String?
) {
    @JvmField var ipAddress: String = "0.0.0.0"
    @JvmField var macAddress: String? = null
    @JvmField var port: String = "80"
    @JvmField var retryMessageSend = true

    fun updateIpAddress(ipAddress: String) {
        this.ipAddress = ipAddress
    }

    /**
     * The request's URL, its query quoted for HTTP, pointed at this machine when the
     * outgoing-address setting is on.
     */
    val url: String
        get() {
            val query = messageContent?.takeIf { it.isNotEmpty() }
            val uri = URI("http", null, ipAddress, port.toIntOrNull() ?: 80, "/$messageRequest", query, null)
            return OutgoingAddress.url(uri.toASCIIString())
        }

    /** Sends the request; the body of the answer, or null when none came within the timeout. */
    fun request(timeoutMs: Int): ByteArray? = try {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = timeoutMs
        connection.readTimeout = timeoutMs
        connection.inputStream.use { it.readBytes() }
    } catch (e: IOException) {
        Timber.d("%s to %s failed: %s", messageRequest, ipAddress, e.message)
        null
    }

    companion object {
        /** The request that asks a system at the address for its whole document. */
        @JvmStatic
        fun dataHttpRequestScan(ipAddress: String?): AirconDevice =
            AirconDevice("getSystemData", "").also { it.ipAddress = ipAddress ?: "0.0.0.0" }
    }
}

/** The master scenes, by their fixed ids. */
enum class SceneType(val id: String) { SCENE_MY_SUNSET("s4") }

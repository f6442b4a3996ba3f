package com.renrilin.advantage.uart

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.renrilin.advantage.IntentActions
import com.renrilin.advantage.MyApp
import com.renrilin.advantage.data.MasterData
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

/**
 * The tablet's JSON side. Runs the requests the app and remote devices make (the local
 * "sendJsonMessageRequest" broadcast), one at a time, through HandlerAircon; takes the AA
 * service's info and backup messages; and pushes the system data to the app's screens after each
 * change (pushUpdate: saved, then sent as the "getSystemData" reply that ReceiverDataUartOld
 * loads).
 */
class JsonMessageHandler private constructor() {
    /** Set while a request is being applied. */
    @JvmField
    val busy = AtomicBoolean(false)

    /** Whether the last system data the app received came as JSON. */
    @JvmField
    val isJson = AtomicBoolean(false)

    private val gson = Gson()
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val pending = ArrayList<Future<*>>()

    private val context: Context
        get() = MyApp.appContext

    /**
     * Queues one request, such as "setAircon" with "json={...}" or "setRemoveDevice" with
     * "id=...".
     */
    fun handleRequest(context: Context, request: String, params: String?, doSanitising: Boolean) {
        synchronized(pending) {
            pending.removeAll { it.isDone }
            pending.add(executor.submit { runRequest(context, request, params ?: "", doSanitising) })
        }
    }

    private fun runRequest(context: Context, request: String, params: String, doSanitising: Boolean) {
        val handler = HandlerAircon.getInstance()
        val json = if (params.startsWith("json=")) params.substring("json=".length) else params
        busy.set(true)
        try {
            when (request) {
                "setAircon" -> handler.processDataMessageFromJSON(json, doSanitising)
                "setMySystem" -> handler.processSystemMessageFromJSON(json, doSanitising)
                "setAirconSnapShot" -> handler.processSnapshotMessageFromJSON(json, doSanitising)
                "setRFPairing" -> handler.sendJz55PairingCommand(context, json)
                "setRFCalibration" -> handler.sendJz57Command(context, json)
                "setActivation" -> handler.sendJz23Command(context, json)
                "setRemoveDevice" -> handler.removeDevice(parseParams(params))
                "setFcmToken" -> handler.updateFcmToken(parseParams(params))
                else -> Timber.d("Request $request is not handled on this tablet")
            }
        } catch (e: DataException) {
            Timber.w("Request $request refused: ${e.message}")
        } catch (e: JsonParseException) {
            Timber.w("Request $request has unreadable JSON: ${e.message}")
        } finally {
            busy.set(false)
        }
    }

    /** "a=1&b=2" as a map; values are URL-decoded. */
    private fun parseParams(params: String): Map<String, String> =
        params.split('&').filter { it.contains('=') }.associate {
            it.substringBefore('=') to (Uri.decode(it.substringAfter('=')) ?: "")
        }

    /**
     * The AA service's info, a JSON object: "tspIp" is the tablet's address; "uid", "fcmToken",
     * "deviceName" and "notificationVersion" register a device that reached the service.
     */
    fun handleServiceInfo(context: Context, message: String) {
        val info = try {
            gson.fromJson(message, JsonObject::class.java)
        } catch (e: JsonParseException) {
            Timber.w("Unreadable aaServiceInfo: $message")
            return
        } ?: return
        val handler = HandlerAircon.getInstance()
        info.get("tspIp")?.takeIf { it.isJsonPrimitive }?.let { handler.updateTspIp(it.asString) }
        val uid = info.get("uid")?.takeIf { it.isJsonPrimitive }?.asString
        val fcmToken = info.get("fcmToken")?.takeIf { it.isJsonPrimitive }?.asString
        if (!uid.isNullOrEmpty() && fcmToken != null) {
            handler.registerDevice(
                uid, fcmToken,
                info.get("deviceName")?.takeIf { it.isJsonPrimitive }?.asString ?: "",
                info.get("notificationVersion")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
            )
        }
    }

    /** The backup of the system the AA service keeps: merged into the aircons known here. */
    fun handleBackupMessage(context: Context, message: String) {
        val backup = try {
            gson.fromJson(message, MasterData::class.java)
        } catch (e: JsonParseException) {
            Timber.w("Unreadable backupMessage")
            return
        } ?: return
        HandlerAircon.getInstance().mergeMasterData(backup)
    }

    /** Drops the requests not yet started. */
    fun clear() {
        synchronized(pending) {
            pending.forEach { it.cancel(false) }
            pending.clear()
        }
    }

    /**
     * Saves [masterData] and pushes it to the app's screens. Called with the AirconDataHolder lock
     * held: the data is copied as JSON here, and the screens load it on their own thread.
     */
    fun pushUpdate(masterData: MasterData, reason: String) {
        AirconDataHolder.save(context)
        Timber.d("System data changed: $reason")
        val intent = Intent(IntentActions.getMessageFromCbAction())
            .setPackage(context.packageName)
            .putExtra(IntentActions.getGetDataRequestAction(), "getSystemData")
            .putExtra(IntentActions.getMessageFromCbAction(), gson.toJson(masterData).toByteArray())
        context.sendBroadcast(intent)
    }

    companion object {
        private val handler = JsonMessageHandler()

        @JvmStatic
        fun getInstance(context: Context?): JsonMessageHandler = handler
    }
}

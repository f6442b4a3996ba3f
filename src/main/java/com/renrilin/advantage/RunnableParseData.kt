package com.renrilin.advantage

import android.content.Context
import com.renrilin.advantage.data.AirconDevice
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.libraryairconlightjson.EventLogger
import com.renrilin.advantage.uart.AirconDataHolder
import com.renrilin.advantage.uart.AirconSender
import timber.log.Timber
import java.lang.ref.WeakReference

/**
 * Parses a received JSON or XML message and either loads it into the
 * system data or acts on the request it carries.
 */
class RunnableParseData : Runnable {
    // uses weak reference to a Context, instead of a strong reference
    private var contextRef: WeakReference<Context>? = null
    private var message: ByteArray? = null

    // silent flag passed on to the JSON loader
    private var silent = false
    private var device: AirconDevice? = null

    private var debug = false


    companion object {
        private val TAG = RunnableParseData::class.java.name
        /**
         * Shared by every instance and fetched once, by the first constructor that takes a
         * context; the debug-only constructor never sets it.
         */
        private var sender : AirconSender? = null
    }
    /**
     * Leaves context and message null, so run() returns at once until updateMessage supplies them.
     */
    constructor(debug: Boolean) {
        this.debug = debug
    }
    constructor(context: Context, message: ByteArray?, device: AirconDevice?) {
        contextRef = WeakReference(context)
        this.message = message
        this.device = device
        if (sender == null)
            sender = AirconSender.getInstance()
    }

    constructor(context: Context, message: ByteArray?, device: AirconDevice?, silent : Boolean) {
        contextRef = WeakReference(context)
        this.message = message
        this.device = device
        this.silent = silent
        if (sender == null)
            sender = AirconSender.getInstance()
    }

    /**
     * Reuses this instance for a new message; device is cleared, while silent and debug keep their
     * values.
     */
    fun updateMessage(context: Context, message: ByteArray) {
        contextRef = WeakReference(context)
        this.message = message
        this.device = null
        if (sender == null)
            sender = AirconSender.getInstance()
    }

    override fun run() {
        val message = this.message
        // Anything of two bytes or fewer, including "{}", is dropped before any parsing.
        if (message == null || message.size <= 2) {
            Timber.tag(TAG).w("Invalid string received")
            return
        }
        Timber.d("RunnableParseData running.")
        val xmlReader = XmlTagReader()
        // data changed flag read inside the synchronised block
        var sysData = false
        // JSON loading and the dataChanged read share the MasterStore class lock, which is also
        // taken when sysType is set for type 10.
        synchronized(MasterStore::class.java) {
            val masterStore = MasterStore.getInstance()
            // Is this the beginning of a JSON system data message
            if (message[0] == '{'.code.toByte() && message.last() == '}'.code.toByte()) {
                // This is a json message
                val ipAddress = device?.ipAddress
                try {
                    contextRef?.get()?.let { context ->
                        masterStore.loadFromJson(context,
                            String(message), ipAddress, silent, debug)
                    }
                } catch (c: ClassCastException) {
                    AppUtils.logFatalErrorMessage(c, String(message))
                }
                // JSON messages never reach the XML handling, even when the context is gone and
                // nothing was loaded.
                return
            } else if (xmlReader.indexOfCanTag(message) != -1) {
                // CAN message - only logged
                Timber.d("DBG rxed CAN=${String(message)}.")
                return
            }
            // Captured under the lock; getSystemData below is only acted on when this was false.
            sysData = masterStore.dataChanged
        }

        // Is the XML tag have a start and end?
        if (!xmlReader.containsTag(message, "iZS10.3".toByteArray())) {
            Timber.i("XML failed - no start and stop tags ${String(message)}")
            EventLogger.getInstance().logEvent("app_error", String(message))
            return
        }
        // extract the request string from the xml
        val request : String? = try {
            xmlReader.getString(message, "request".toByteArray())
        } catch (e: IllegalArgumentException) {
            AppUtils.logFatalErrorMessage(e, "XML failed - no request string")
            null
        }
        if (request == null) {
            Timber.i("XML failed - no request string")
            EventLogger.getInstance().logEvent("app_error", String(message))
            return
        }
        // Only messages that carry a request string are logged as "app" events.
        EventLogger.getInstance().logEvent("app", String(message))
        val macAddress = try {
            xmlReader.getString(message, "mac".toByteArray())
        } catch (e: IllegalArgumentException) {
            AppUtils.logErrorMessage(e, "RunnableParseData - XML - failed to parse mac")
            null
        }

        val authenticated = try {
            xmlReader.getInt(message, "authenticated".toByteArray())
        } catch (e: IllegalArgumentException) {
            AppUtils.logErrorMessage(e, "RunnableParseData - XML - failed to parse mac")
            null
        }

        // Only an explicit 0 stops here; a missing or unparsable value is null and falls through
        // to the request handling.
        if ((authenticated != null) && (authenticated == 0)) {
            // not authenticated
            if (macAddress == null) {
                Timber.i("XML failed - no mac address - most probably a myair1")
                // With no mac in the reply, the device's IP address is stored as its mac address.
                device?.let { it.macAddress = it.ipAddress }
            }
            return
        }
        // now that the request string is extracted
        // we need to do different actions depending on the request
        if (request.contains("login")) {
            // if the success bit is set then get data
            if ((authenticated != null) && (authenticated == 1)) {
                val ipAddress = device?.ipAddress ?: return
                Timber.i("Got login authentication, sending getSystemData request to $ipAddress")
                // send a request to get the data
                val aircon = AirconDevice.dataHttpRequestScan(ipAddress)
                aircon.port = "80"
                contextRef!!.get()?.let { context ->
                    val task = ProbeTask(context, aircon, 4500, false)
                    // The probe runs on its own thread so this runnable does not wait on the HTTP
                    // request.
                    val httpThread = Thread(task)
                    httpThread.start()
                }
            }
        } else if (request.contains("getSystemData") && !sysData){
            Timber.i("Received getSystemData XML: ${String(message)}")
            val type : Int? = try {
                xmlReader.getInt(message, "type".toByteArray())
            } catch (e: IllegalArgumentException) {
                AppUtils.logFatalErrorMessage(e, "RunnableParseData - XML - Failed to parse system type")
                // abort
                null
            }
            // nothing to do - failed to parse type
            if (type == null)
                return
            // Stops quietly if the context has been collected.
            val context = contextRef!!.get() ?: return
            // types 13 to 18 update the wall screen
            if ((type == 13) ||
                (type == 14) ||
                (type == 15) ||
                (type == 16) ||
                (type == 17) ||
                (type == 18)) {
                if (context is ActivityMain) {
                    AppUtils.dispatchActivityActionWithExtra(
                        context, "FragmentUpdateWallScreen", 0, "xml")
                }
            } else if (type == 10) {
                // launch the separate zone10 app if it is installed and matches
                val activityMain = ActivityMain.mainRef!!.get() ?: return
                val baseIntent = activityMain.packageManager.getLaunchIntentForPackage(
                    "com.renrilin.advantage.zone10bw"
                )
                if (baseIntent != null) {
                    val appReady = ActivityMain.sysTypeName
                    if (appReady != null && appReady.contains("zone10")) {
                        activityMain.startActivity(baseIntent)
                        // This app's task is closed once the other app is launched, and nothing
                        // else is done for this message.
                        activityMain.finishAndRemoveTask()
                        return
                    }
                }
                // otherwise mark the system as zone10 and show the incompatible screen
                synchronized(MasterStore::class.java) {
                    MasterStore.getInstance().d.system.sysType =  "zone10"
                }
                AppUtils.dispatchActivityAction(activityMain, "FragmentInCompatible", 0)
            } else {
                // synchronised on the data holder while the message is sent
                synchronized(AirconDataHolder::class.java) {
                    val data = AirconDataHolder.getMasterData(context)
                    sender!!.send(context, data, request, message)
                }
            }
            // Unknown request type
        } else {
            Timber.i("Request : $request do not know what to do with it!")
        }
    }
}

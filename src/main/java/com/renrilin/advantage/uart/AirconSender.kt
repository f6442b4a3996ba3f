package com.renrilin.advantage.uart

import android.content.Context
import android.content.Intent
import com.renrilin.advantage.IntentActions
import com.renrilin.advantage.XmlTagReader
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.data.MasterData
import com.google.gson.Gson
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

/**
 * The aircon changes for a system that speaks XML over HTTP through the AA service rather than
 * CAN. While such a system is the one answering (canSendHttpData), each change goes to the
 * service as a "setAircon" request; once the control board is heard on CAN, nothing goes this way.
 */
class AirconSender private constructor() {
    private val gson = Gson()

    fun sendAircon(context: Context, aircon: Aircon) {
        if (!canSendHttpData.get()) return
        val uid = aircon.info.uid ?: return
        val json = gson.toJson(mapOf(uid to aircon))
        val intent = Intent(IntentActions.getMessageToCbAction())
        intent.putExtra(IntentActions.getMessageToCbAction(), "setAircon?json=$json")
        context.sendBroadcast(intent)
    }

    fun send(context: Context, aircon: Aircon) = sendAircon(context, aircon)

    fun queueAircon(context: Context, aircon: Aircon) = sendAircon(context, aircon)

    /**
     * An XML reply from the AA service to [action]: the system answering is an XML one, so
     * changes go to it over HTTP from now on.
     */
    fun processXmlMessage(context: Context, masterData: MasterData, action: String, message: ByteArray) {
        val request = try {
            XmlTagReader().getString(message, "request".toByteArray())
        } catch (e: IllegalArgumentException) {
            null
        }
        Timber.d("XML reply to $action, request $request")
        canSendHttpData.set(true)
    }

    /** The XML system data of a system that this app does not show itself. */
    fun send(context: Context, masterData: MasterData, request: String, message: ByteArray) =
        processXmlMessage(context, masterData, request, message)

    companion object {
        private val sender = AirconSender()

        /** False once the control board is heard on CAN. */
        @JvmField
        val canSendHttpData = AtomicBoolean(true)

        /** Cleared when a cbType 4 board or a CBZL system reports. */
        @JvmField
        val editHaveRx = AtomicBoolean(false)

        @JvmStatic
        fun getInstance(): AirconSender = sender
    }
}

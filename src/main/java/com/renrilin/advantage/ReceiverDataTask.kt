/*
 * Handles one data reply from the UART service on the single background thread that
 * ReceiverDataUartOld hands it to. It reads the request name and the message bytes from the intent
 * extras, and logs and drops the reply if either is missing. A getSystemData reply starting with
 * '{' is flagged as JSON, sets MasterStore's data state and is parsed by the shared
 * RunnableParseData. A reply to getSystemData, or to one of the fixed clock, zone and schedule
 * requests, that starts with '<' is processed as XML by AirconSender while the AirconDataHolder
 * class lock is held.
 */
package com.renrilin.advantage

import android.content.Context
import android.content.Intent
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.uart.AirconDataHolder
import com.renrilin.advantage.uart.AirconSender
import com.renrilin.advantage.uart.JsonMessageHandler
import timber.log.Timber

class ReceiverDataTask(private val intent: Intent, private val context: Context) : Runnable {

    /**
     * The requests other than getSystemData whose XML replies are processed; a reply to any other
     * request name is ignored. Zones 1 to 10 and schedules 1 to 5 are listed one by one, so any
     * other number needs its own entry.
     */
    private val xmlCommands = setOf(
        "getClock",
        "getZoneData?zone=1",
        "getZoneData?zone=2",
        "getZoneData?zone=3",
        "getZoneData?zone=4",
        "getZoneData?zone=5",
        "getZoneData?zone=6",
        "getZoneData?zone=7",
        "getZoneData?zone=8",
        "getZoneData?zone=9",
        "getZoneData?zone=10",
        "getScheduleData?schedule=1",
        "getScheduleData?schedule=2",
        "getScheduleData?schedule=3",
        "getScheduleData?schedule=4",
        "getScheduleData?schedule=5"
    )
    override fun run() {
        val getDataAction = intent.getStringExtra(IntentActions.getGetDataRequestAction())
        if (getDataAction == null) {
            // error
            Timber.tag(ReceiverDataUartOld.logTag).w("Warning empty get_data_request from aaService received")
            return
        }

        val byteArray = intent.getByteArrayExtra(IntentActions.getMessageFromCbAction())
        if (byteArray == null) {
            // no message - error
            Timber.tag(ReceiverDataUartOld.logTag).w("Warning empty message from aaService received - $getDataAction")
            return
        }

        when (getDataAction) {
            // system data arrives either as JSON or as XML
            "getSystemData" -> {
                val jsonMessageHandler = JsonMessageHandler.getInstance(context)
                // getOrNull keeps an empty array from throwing: it takes the non-JSON branch and
                // then fails the '<' check too, so nothing is processed.
                if (byteArray.getOrNull(0) == '{'.code.toByte()) {
                    jsonMessageHandler.isJson.set(true)
                    // The tablet's whole data, as it holds it from the board: MasterStore applies
                    // it from here on (not the DataCache of systems found), and FirebaseComms'
                    // full push may run.
                    MasterStore.dataState.set(3)
                    // The message is handed to the shared parser before run() is called, so these
                    // two calls must stay in this order.
                    ReceiverDataUartOld.serviceLock.updateMessage(context, byteArray)
                    ReceiverDataUartOld.serviceLock.run()
                } else {
                    jsonMessageHandler.isJson.set(false)
                }

                // A reply that passed the '{' check cannot start with '<', so a JSON reply never
                // reaches the XML path.
                if (byteArray.getOrNull(0) == '<'.code.toByte()) {
                    Timber.d("XML message received $getDataAction")
                    // Other code that locks on the same class cannot touch the data object while
                    // this XML is applied to it.
                    synchronized(AirconDataHolder::class.java) {
                        AirconDataHolder.getData(context).apply {
                            AirconSender.getInstance().processXmlMessage(context, this, getDataAction, byteArray)
                        }
                    }
                }
            }
                else -> {
                    // Set membership is an exact string match, so "getZoneData?zone=11" or any
                    // other spelling of a listed request is ignored.
                    if (getDataAction in this.xmlCommands) {
                        if (byteArray.getOrNull(0) == '<'.code.toByte()) {
                            Timber.d("XML message received $getDataAction")
                            synchronized(AirconDataHolder::class.java) {
                                AirconDataHolder.getData(context).apply {
                                    AirconSender.getInstance().processXmlMessage(context, this, getDataAction, byteArray)
                                }
                            }
                        }
                    }
                }
        }
    }
}

/*
 * Holds one shared handler for aircon data that builds hex-text command messages from aircon
 * fields and applies sensor-pairing requests to the in-memory MasterData. Each command builder
 * joins fixed two-character fields with values formatted as uppercase two-digit hex.
 * processSensorPairing finds the stored aircon by uid and walks the requested zones. It gathers a
 * space-separated batch of JZ32 messages and collects zone changes in a fresh Aircon. It then
 * sends the batch through AirconNotifier and passes the changes to applyAirconUpdate.
 */
package com.renrilin.advantage.uart

import android.content.Context
import com.renrilin.advantage.MyApp
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.data.AirconInfo
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.data.MyGarageControllers
import com.renrilin.advantage.data.System
import com.renrilin.advantage.data.Zone
import com.renrilin.advantage.libraryairconlightjson.FanSpeed
import timber.log.Timber
import java.util.ArrayList
import java.util.Locale
import java.util.TreeMap

class HandlerAircon(private val context: Context) : BaseHandler() {
    companion object {
        @Volatile
        private var instance: HandlerAircon? = null

        @JvmStatic
        fun getInstance(): HandlerAircon {
            // The first read skips locking once the instance exists. The second check inside
            // synchronized stops two threads that both saw null from each creating a handler, and
            // @Volatile makes the assigned instance visible to other threads.
            return instance ?: synchronized(this) {
                // Built with the application context from MyApp, not a caller-supplied context.
                instance ?: HandlerAircon(MyApp.getAppContext()).also { instance = it }
            }
        }

        @JvmStatic
        fun toPrimitiveInt(integer: Int?): Int {
            return roundTo0or5toNearest5(integer)
        }
    }

    private val aircons: TreeMap<String, Aircon> = TreeMap()

    @JvmField
    val dataStore: ResponseParser = ResponseParser()

    private fun setMyGarageControllers(myGRC: MyGarageControllers) {
        // Locking the DataStore class object makes the read, the field assignment and both sync
        // updates one unit for any other code that locks the same object.
        synchronized(DataStore::class.java) {
            val myData = DataStore.readData(context)
            myData.myGarageRFControllers = myGRC
            DeviceSync.getDeviceSyncManager(context).updateMasterSync(myData, "updateMyGarageControllers")
            MasterSync.getInstance().setLatestMasterSync(MyApp.getAppContext(), myData)
        }
    }

    private fun ensureShowMeasuredTemp(data: MasterData) {
        val system: System = data.system
        // Only null is replaced; an existing true or false is left as it is.
        if (system.showMeasuredTemp == null) system.showMeasuredTemp = false
    }

    private fun updateAirconByUid(myData: MasterData, dataAircon: Aircon): Boolean {
        val aircon = myData.getAirconByUid(dataAircon.info.uid)
        // Returns false when no stored aircon has this uid; otherwise returns whatever update
        // reports, with null passed for the other three arguments.
        return aircon != null && aircon.update(null, dataAircon, null, null)
    }

    private fun buildActivationCommand(info: AirconInfo): String {
        // Returns an empty string if any of the three required fields is null, so callers must
        // treat "" as failure. Example: code value 10, unlockCode "A1B2" and time 30 give "0A",
        // "A1", "B2", "1E" in that order.
        var message = ""
        message += if (hasCbType4(info.uid)) "08" else "07"
        message += "01"
        message += "00000"
        message += "09" //JZ23
        if (info.setActivationCode != null) message += String.format(
            Locale.ENGLISH,
            "%02X",
            info.setActivationCode!!.value
        ) else {
            Timber.d("Error in generating JZ23-setActivationCode is null");
            return ""
        }
        if (info.unlockCode != null) {
            // unlockCode needs at least four hex characters, or substring or toInt(16) throws.
            // Reformatting turns lowercase into uppercase, so "a1b2" is sent as "A1B2".
            message += String.format(Locale.ENGLISH, "%02X", info.unlockCode!!.substring(0, 2).toInt(16))
            message += String.format(Locale.ENGLISH, "%02X", info.unlockCode!!.substring(2, 4).toInt(16))
        } else {
            Timber.d("Error in generating JZ23-unlockCode is null");
            return ""
        }
        if (info.setActivationTime != null) message += String.format(
            Locale.ENGLISH,
            "%02X",
            info.setActivationTime
        ) else {
            Timber.d("Error in generating JZ23-setActivationTime is null");
            return ""
        }
        message += "000000"
        return message
    }

    private fun buildJz55Command(airconUid: String, zone: Int, dataHeader: Int, value: Int?): String {
        var message = ""
        // Only headers 0x81 and 0x82 take the leading "07"; every other header takes "08".
        message += if (dataHeader == 0x82 || dataHeader == 0x81) "07" else "08"
        message += "01"
        message += airconUid
        message += "26" //JZ55
        // %02X only pads and never truncates, so a zone above 255 widens the field, e.g. 256
        // becomes "100".
        message += String.format(Locale.ENGLISH, "%02X", zone)
        message += String.format(Locale.ENGLISH, "%02X", dataHeader)
        message += String.format(Locale.ENGLISH, "%02X", value)
        message += "00000000"
        Timber.d("JZ55:$message")
        return message
    }

    private fun buildJz57Command(airconUid: String, zone: Int, dataHeader: Int, instruction: Int): String {
        var message = ""
        message += "08"
        message += "01"
        message += airconUid
        message += "27" //JZ57
        message += String.format(Locale.ENGLISH, "%02X", zone)
        // The instruction byte comes before the header here, the reverse of the header-then-value
        // order in buildJz55Command.
        message += String.format(Locale.ENGLISH, "%02X", instruction)
        message += String.format(Locale.ENGLISH, "%02X", dataHeader)
        message += "00000000"
        Timber.d("JZ57:$message")
        return message
    }

    private fun buildSystemInfoCommand(info: AirconInfo): String {
        var message = ""
        message += if (hasCbType4(info.uid)) "08" else "07"
        message += "01"
        message += info.uid
        message += "01"
        message += "11"
        message += String.format(Locale.ENGLISH, "%02X", info.noOfZones)
        message += String.format(Locale.ENGLISH, "%02X", info.noOfConstants)
        message += String.format(Locale.ENGLISH, "%02X", info.constant1)
        message += String.format(Locale.ENGLISH, "%02X", info.constant2)
        message += String.format(Locale.ENGLISH, "%02X", info.constant3)
        // A local copy lets the null check smart-cast the mutable property. Only an exact 0 gives
        // "00"; null or any other value gives "01".
        val filterCleanStatus = info.filterCleanStatus
        message += if (filterCleanStatus != null && filterCleanStatus == 0) "00" else "01"
        return message
    }

    @Throws(DataException::class)
    private fun processSensorPairing(myData: MasterData, data: Aircon?) {
        // A null request or request uid throws DataException before any stored data is touched.
        if (data == null || data.info.uid == null) {
            Timber.d("Incoming DataAircon is null or has null aircon uid!, cannot process sensor pairing message request");
            throw DataException("Incoming DataAircon is null or has null aircon uid!, cannot process sensor pairing message request")
        }
        val myAircon = myData.getAirconByUid(data.info.uid) //the existing aircon in memory
        if (myAircon == null || myAircon.info.uid == null) {
            Timber.d("No aircon found in memory, can't generate CAN from JSON")
            // this aircon is not known, abort
            throw DataException("No aircon found with uid " + data.info.uid + " in memory, please check if the uid is correct.")
        }
        // Starts with only the uid, so the object passed to applyAirconUpdate carries just the
        // zone fields set in the loop below.
        val airconUpdate: Aircon = Aircon(myAircon.info.uid)

        // if sensor zones found
        if (data.zones!!.size != 0) {
            val jz32sToSend = StringBuffer()
            var anyJz32 = false
            for (i in data.zones!!.keys) {
                val zone = data.zones!![i]!!
                zone.setNumberFromKey(i)
                val myZone = myAircon.zones!![i]
                // Zones missing from the stored aircon are skipped and do not count toward
                // anyJz32.
                if (myZone == null) {
                    continue
                }

                if (zone.sensorUid.isNullOrEmpty()) {
                    //if there is no sensor id, clear the local sensor data and send out a message for this zone
                    myZone.clearSensorData()
                    val jz32 = ApiClient.getInstance().createJz32(myAircon.info.uid, zone)
                    // A space is added only before the second and later messages, giving "A B C"
                    // with no leading separator.
                    if (anyJz32) jz32sToSend.append(" ")
                    jz32sToSend.append(jz32)
                    Timber.d("Generating JZ32 with blank sensorUid for Aircon UID - " + data.info.uid + " - zone " + zone.number + ":" + jz32)
                } else {
                    //send out the current sensor id for this zone
                    if (zone.sensorUid != "000000") {

                        //Clear any old mappings of the same sensor id we are trying to update
                        for (j in myAircon.zones!!.keys) {
                            // Keeps each sensor uid on only one zone. If the same sensor is
                            // already stored on another zone, that zone's sensor data is cleared
                            // first.
                            if (j != zone.zoneKey) {
                                val otherZone = myAircon.zones!![j]!!
                                if (otherZone.sensorUid != null && otherZone.sensorUid.equals(zone.sensorUid)) {
                                    otherZone.clearSensorData()
                                }
                            }
                        }
                        // Only the sensor uid and major revision go into the update; other zone
                        // fields stay unset.
                        val zoneToUpdate = Zone(i)
                        zoneToUpdate.sensorUid = zone.sensorUid
                        zoneToUpdate.sensorMajorRev = zone.sensorMajorRev
                        airconUpdate.zones!![i] = zoneToUpdate
                    }
                    val jz32 = ApiClient.getInstance().createJz32(myAircon.info.uid, zone)
                    if (anyJz32) jz32sToSend.append(" ")
                    jz32sToSend.append(jz32)
                    Timber.d("Generating JZ32 for Aircon UID - " + data.info.uid + " - zone " + zone.number + ":" + jz32)
                    // "000000" still sends a JZ32 but records no mapping and clears the stored
                    // zone.
                    if (zone.sensorUid == "000000")
                        myZone.clearSensorData() // 'zone' is not active, clear local data
                }
                if (zone.following != null || zone.followers != null) {
                    // Reuses the Zone made in the sensor step if there is one, so follow data
                    // merges into it instead of replacing it.
                    val theZone = airconUpdate.zones!![i] ?: Zone(i)
                    if (zone.following != null) theZone.following = zone.following
                    if (zone.followers != null) {
                        // The followers are copied into a new list, so the update does not share
                        // the request's list.
                        theZone.followers = ArrayList()
                        for (x in zone.followers!!) {
                            theZone.followers!!.add(x)
                        }
                    }
                    airconUpdate.zones!![i] = theZone
                }
                // Set after every zone that was not skipped, whichever branch built its message.
                anyJz32 = true
            }
            if (anyJz32) {
                val airconNotifier = AirconNotifier.getInstance()
                Timber.d("Sending Sensor Pairing CAN messages (JZ32s) - $jz32sToSend")
                // The whole batch goes out in one call.
                airconNotifier.sendCanMessages(context, jz32sToSend.toString())
            }
        }
        // Runs even when no zone was processed.
        applyAirconUpdate(myData, myAircon, airconUpdate)
    }

    private fun findAircon(myData: MasterData, theirUid: String): Aircon? {
        // Looks up by map key first and falls back to a uid search.
        var aircon = myData.aircons[theirUid]
        /*
        find uid if ac1,ac2,ac3,ac4 wasnt used
         */
        if (aircon == null) {
            aircon = myData.getAirconByUid(theirUid)
            if (aircon != null) Timber.d("Warning getting aircon via uid not ac1-4")
        }
        return aircon
    }

    private fun canPairSensor(aircon: Aircon, zone: Zone): Boolean {
        // Unknown firmware gives false. Major 7 fails, 8.15 fails, and 8.16 or major 9 passes. A
        // passing aircon then also needs the zone to be myZone and to differ from constant1,
        // constant2 and constant3.
        return if (aircon.info.cbFWRevMajor == null ||
            aircon.info.cbFWRevMinor == null
        ) false
        else if (aircon.info.cbFWRevMajor!! <= 8 &&
            (aircon.info.cbFWRevMajor == null || aircon.info.cbFWRevMajor != 8 ||
                    aircon.info.cbFWRevMinor!! < 16)
        ) false
        else (aircon.info.myZone != null &&
                aircon.info.myZone == zone.number) && zone.number != aircon.info.constant1 &&
                zone.number != aircon.info.constant2 && zone.number != aircon.info.constant3
    }

    private fun isFanAutoTransition(oldAircon: Aircon, newAircon: Aircon): Boolean {
        // Because && binds tighter than ||, this is true in three cases. The fan leaves autoAA,
        // the new fan is autoAA, or aaAutoFanModeEnabled was true and the new fan is auto.
        return ((oldAircon.info.fan != null) && oldAircon.info.fan == FanSpeed.autoAA
                && newAircon.info.fan != FanSpeed.autoAA) ||
                (newAircon.info.fan != null) && newAircon.info.fan == FanSpeed.autoAA ||
                (oldAircon.info.aaAutoFanModeEnabled != null) && oldAircon.info.aaAutoFanModeEnabled == true
                && newAircon.info.fan == FanSpeed.auto
    }
}

/*
 * Checks each incoming aircon CAN message and rejects it if its header or UID is wrong. It then
 * decodes the sub-type at position 9 into a fresh AirconInfo and merges the result into the shared
 * aircon data held by AirconDataHolder. All reads and writes of that shared data happen inside one
 * lock on the AirconDataHolder class. Version messages can create aircon objects, mark what the
 * system contains and send a JZ18 reply. Pairing and calibration responses go out as local
 * broadcasts. Any message left with a non-empty status string is passed to FallbackCanHandler.
 */
package com.renrilin.advantage.uart

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.data.SystemData
import com.renrilin.advantage.data.Zone
import com.renrilin.advantage.libraryairconlightjson.FanSpeed
import com.renrilin.advantage.libraryairconlightjson.AirconMode
import com.renrilin.advantage.libraryairconlightjson.AirconPowerState
import com.renrilin.advantage.libraryairconlightjson.Features
import com.renrilin.advantage.libraryairconlightjson.TimeUtils
import java.util.TreeMap
import java.util.concurrent.atomic.AtomicReference
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.data.AirconInfo
import com.renrilin.advantage.data.GarageController
import com.google.gson.Gson
import timber.log.Timber
import org.koin.java.KoinJavaComponent

/**
 * The constructor is private, so instances can only be made from inside this class or its
 * companion object.
 */
class HandlerAircon private constructor() : BaseHandler() {
    /**
     * The application context, read once from the App singleton. It is used for data-holder
     * lookups, saving and local broadcasts.
     */
    private val context: Context = App.getInstance()
    /**
     * Aircons keyed by UID and kept in sorted key order; this map is separate from master.aircons.
     */
    private val aircons: TreeMap<String, Aircon> = TreeMap()
    private val gson: Gson = Gson()

    /**
     *  handle a CAN message
     * @param message CAN message
     * @return true if handled, false if not able to
     */
    fun handleCanMessage(message: String): Boolean {
        // Header checks return false without using the fallback handler. Position 0 must hold "07"
        // or "08", and position 2 must hold "03" or "04".
        if (!(hasByteAt(message, 0, "07") || hasByteAt(message, 0, "08"))) {
            Timber.d("Rejected can message - incorrect system type $message")
            return false
        }
        if (!(hasByteAt(message, 2, "03") || hasByteAt(message, 2, "04"))) {
            Timber.d("Rejected can message - incorrect device type $message")
            return false
        }
        // A UID made only of "00" at positions 4, 6 and 7 is rejected before parsing, so no aircon
        // object is ever created for it.
        if (hasByteAt(message, 4, "00") && hasByteAt(message, 6, "00") && hasByteAt(message, 7, "00")) {
            Timber.d("Rejected can message - UID is zero! - $message")
            return false
        }

        // parseUid returns null for a UID it cannot read, and that case also returns false.
        val uid = parseUid(message, 4) ?: run {
            Timber.d("Rejected CB status message - invalid UID")
            return false
        }
        // This check only logs; the "08" branch below does the actual parsing of the error code.
        if (hasByteAt(message, 9, "08")) {
            Timber.d("Error message received")
        }
        // detect error broadcast message
        var errorBroadcast = hasByteAt(message, 0, "08")
        // Every read and change of the master data below happens while holding this class-level
        // lock. The early returns inside the block release it.
        synchronized(AirconDataHolder::class.java) {
            // The master object is shared and changed in place, so changes are visible to other
            // holders before saveCurrentMaster is called.
            val master = AirconDataHolder.getmyAircons(context)
            // create local aircon status object
            val dataAircon = AirconInfo()
            // see if there are extra aircons on a one aircon only system
            master.oneAirconOnly = !Features.hasCBZL()
            // The mid is taken from a "0a" message before the single-aircon check below, so a UID
            // message can set the mid it is then compared against.
            if (hasByteAt(message, 9, "0a")) { // check sub byte direct
                val systemData = SystemData()
                val statusMessage = parseCbUidMessage(systemData, message)
                if (statusMessage == "") { // cb uid message
                    master.system.mid = systemData.mid
                }
            }
            // Messages with "08" at position 0 skip the single-aircon check. On a single-aircon
            // system, any non-error message whose UID differs from a known mid returns true with
            // no further processing. For example, if mid is "A" and the message UID is "B", the
            // message is swallowed.
            if (!errorBroadcast) { // skip if error broadcast
                master.multipleAirconDetectedOnOneAirconOnlySystem = false // default to not detected
                if (master.oneAirconOnly) {
                    val currentMid = master.system.mid
                    if (currentMid != null && currentMid != uid) { // make sure to allow matching mid
                        master.multipleAirconDetectedOnOneAirconOnlySystem = true
                        Timber.d("Warning extra cb7 detected but configured to only show one")
                        return true
                    }
                }
            }
            // get memory object matching this UID
            var aircon = master.getAirconByUid(uid)
            // create mem aircon object if needed
            if (aircon == null &&
                hasByteAt(message, 9, "06") && parseVersionMessage(
                    dataAircon,
                    message
                ) == ""
            ) { // this is a cb7 JZ17 message
                // A version message from an unknown UID with cbType 5 gets a plain Aircon that is
                // not added to master.aircons. Its UID is stored in lastMessage, and
                // errorBroadcast is set so the null check below does not end processing.
                if (dataAircon.cbType != null && dataAircon.cbType!!.toInt() == 5) {
                    aircon = Aircon(uid)
                    lastMessage.set(uid)
                    errorBroadcast = true
                } else {
                    Timber.d("DBG DB dataAircon mem object is created by JZ17, for uid $uid")
                    // For other cbTypes, the factory builds the object. It is then added to
                    // master, the list is re-sorted and all aircons are refreshed, before the
                    // version branch below fills in its data.
                    aircon = AirconFactory.getInstance(context).createAircon(
                        context,
                        uid
                    )
                    master.aircons.put(uid, aircon) // add to list
                    master.sortAircons(false)
                    refreshAllAircons(context)
                    if (aircon.info.quietNightModeIsRunning == true) {
                        aircons[uid] = KoinJavaComponent.get(SharedPreferencesStore::class.java).getAirconConfig(context, uid)
                    }
                    // If MyFan is running, the fan is set to autoAA. The JZ15 branch then carries
                    // autoAA over every reported fan speed.
                    if (aircon.info.myFanSpeedIsRunning == true) {
                        aircon.info.fan = FanSpeed.autoAA
                    }
                }
            }
            // A UID with no stored object and no version message to create one is acknowledged
            // with true but ignored. Such a message is not passed to the fallback handler.
            if (aircon == null && !errorBroadcast) { // did we fail to get object?
                Timber.d("DBG DB dataAircon mem object is null, for uid $uid")
                return true
            }
            // Cleared for every message that gets past the UID and single-aircon checks, whether
            // or not its sub-type is recognised.
            AirconSender.canSendHttpData.set(false)
            if (aircon != null) {
                // refresh expiry time
                if (hasCbType4(aircon.info.uid)) {
                    // The expiry is pushed forward on each message. For example, if now() returns
                    // 1000, expireTime becomes 1260 when hasCbType4 is true and 1080 otherwise.
                    aircon.info.expireTime = TimeUtils.now() + 260
                } else
                    aircon.info.expireTime =
                        TimeUtils.now() + 80
            }

            //check if it's JZ15 uart command received
            var statusMessage: String
            val handled: Boolean
            // Exactly one branch runs, chosen by the sub-type at position 9. The branches that set
            // handled to true merge dataAircon below. The "0a", "12" and parse-failure paths
            // return directly. The remaining branches set statusMessage to "Invalid" so the
            // message also reaches the fallback handler.
            if (hasByteAt(message, 9, "05")) {
                statusMessage = validateCbStatus(dataAircon, message)
                if (statusMessage != "") {
                    Timber.d("Invalid CB JZ15 msg - $statusMessage")
                    // we will not process data as checksum is or data is not useful
                    return false
                }
                // Once the reported state matches on or off, the pending countdown for that
                // transition is cleared.
                if (dataAircon.state === AirconPowerState.on) {
                    dataAircon.countDownToOn = 0
                }
                if (dataAircon.state === AirconPowerState.off) {
                    dataAircon.countDownToOff = 0
                }
                if (aircon != null) {
                    // The stored autoAA fan and myAuto mode take precedence over what the unit
                    // reports. The reported mode is kept in myAutoModeCurrentSetMode, and the
                    // displayed mode is forced to myauto.
                    if (aircon.info.fan === FanSpeed.autoAA) {
                        dataAircon.fan = FanSpeed.autoAA
                    }
                    if (aircon.info.myAutoModeIsRunning == true) {
                        // keep existing mode
                        if (dataAircon.mode != null) {
                            dataAircon.myAutoModeCurrentSetMode = dataAircon.mode
                        }
                        dataAircon.mode = AirconMode.myauto
                    }
                }
                // Only JZ15 messages from a cbType 4 aircon clear editHaveRx; the CBZL overlay
                // path below clears it for every handled message.
                if (aircon != null && aircon.info.cbType != null && aircon.info.cbType!!.toInt() == 4
                ) {
                    DeviceSync.editHaveRx.set(false)
                }
                Timber.tag(TAG).i(
                    "Valid CB JZ15 message. UID - " + dataAircon.uid
                            + " systemOn - " + dataAircon.state + " systemMode - " + dataAircon.mode + " systemFAN - " + dataAircon.fan +
                            " setTemp - " + dataAircon.setTemp + " unitControlTempSet - " + dataAircon.myZone +
                            " freshAirStatus - " + dataAircon.freshAirStatus + " rfSysID - " + dataAircon.rfSysID
                )
                handled = true
            } else if (hasByteAt(
                    message,
                    9,
                    "06"
                )
            ) { // version and CB type message
                // Version messages from an unknown UID were already parsed once into dataAircon
                // during object creation; here they are parsed again into the same object.
                statusMessage = parseVersionMessage(dataAircon, message)
                if (statusMessage == "") {
                    // hasAircons becomes true, and the other system flags default to false only
                    // when they are still null, so flags already set by other handlers are kept.
                    master.system.hasAircons = true
                    if (master.system.hasLights == null) {
                        master.system.hasLights = false
                    }
                    if (master.system.hasThings == null) {
                        master.system.hasThings = false
                    }
                    if (master.system.hasThingsLight == null) {
                        master.system.hasThingsLight = false
                    }
                    if (master.system.hasThingsBOG == null) {
                        master.system.hasThingsBOG = false
                    }
                    if (dataAircon.cbType != null) {
                        // For cbType 3, the CBZL feature decides the outcome. Without it, the
                        // system is marked as aircon-only. With it, hasAircons is set to false, so
                        // the merge below goes through the CBZL overlay.
                        if (dataAircon.cbType!!.toInt() == 3) {
                            if (!Features.hasCBZL()) {
                                master.system.hasAircons = true
                                master.system.hasThings = false
                                master.system.hasLights = false
                                master.system.hasThingsLight = false
                                master.system.hasThingsBOG = false
                            } else
                                master.system.hasAircons = false
                        }
                        // cbType 4 or 5 always marks the system as split type. Any other cbType
                        // clears the flag only when master has no split aircon. For example,
                        // cbType 2 with one split aircon present leaves the flag unchanged.
                        if (dataAircon.cbType != null && dataAircon.cbType!!.toInt() != 4 && dataAircon.cbType != null && dataAircon.cbType!!
                                .toInt() != 5
                        ) {
                            if (!master.containsSplitAircon()) {
                                master.system.splitTypeSystem = false
                            }
                        } else {
                            master.system.splitTypeSystem = true
                        }
                    }
                    // This runs after the system flags are updated, so processMasterData sees the
                    // new values.
                    processMasterData(master)
                    // clean up aircon name for use
                    if (aircon!!.info.name == null || aircon.info.name!!.length == 0 ||
                        aircon.info.name == "AC??"
                    ) {
                        // A null, empty or "AC??" name is replaced with "AC"; any other stored
                        // name is copied so the merge below keeps it.
                        dataAircon.name = "AC"
                    } else {
                        dataAircon.name = aircon.info.name
                    }
                    dataAircon.enabled = true
                    Timber.tag(TAG).i(
                        "Valid CB JZ17 message. UID - " + dataAircon.uid + " CB FW Major - " + dataAircon.cbFWRevMajor
                                + " CB FW Minor - " + dataAircon.cbFWRevMinor + " CB Type - " + dataAircon.cbType + " rfFWMajorRev - " + dataAircon.rfFWRevMajor
                    )
                    // determine queue status
                    val queue = dataAircon.cbType != null && dataAircon.cbType!!.toInt() == 4
                    // broadcast RF device update
                    if (dataAircon.cbType != null && dataAircon.cbType!!.toInt() == 5) {
                        // Only cbType 5 version messages broadcast RFDeviceUpdate. The broadcast
                        // carries the UID and cbType.
                        Timber.d("RFDeviceUpdate broadcast")
                        val intentResponse = Intent("com.renrilin.advantage.RFDeviceUpdate")
                        intentResponse.putExtra("uid", uid)
                        intentResponse.putExtra("cbType", dataAircon.cbType)
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intentResponse)
                    }
                    // send JZ18 to this aircon
                    val setRequest =
                        buildAirconSetRequest(dataAircon, queue)
                    // The JZ18 reply goes into CanMessageQueue for cbType 4 and is sent at once
                    // for all other types. A null request is only logged, and the message still
                    // counts as handled.
                    if (setRequest != null) {
                        if (queue) {
                            Timber.d("Now queueing JZ18 to this aircon " + dataAircon.uid)
                            KoinJavaComponent.get(CanMessageQueue::class.java).enqueue(setRequest)
                        } else {
                            Timber.d("Now sending JZ18 to this aircon " + dataAircon.uid)
                            CanMessageSender.getInstance()
                                .sendMessage(context, setRequest)
                        }
                    } else {
                        Timber.d("JZ18 msg is null!!!")
                    }
                    handled = true
                } else {
                    Timber.d("Invalid CB JZ17 msg - $statusMessage")
                    // we will not process data as checksum is or data is not useful
                    return false
                }
            } else if (hasByteAt(
                    message,
                    9,
                    "01"
                )
            ) { // zone count and constants message
                // Zone counts are checked only when the aircon already has a zone map and the
                // reported count differs from the map size.
                statusMessage = applyCbStatus(dataAircon, message)
                if (statusMessage == "") {
                    // apply new number of zones if needed
                    val currentZonesTreemap = aircon?.zones
                    if (currentZonesTreemap != null && dataAircon.noOfZones != null &&
                        currentZonesTreemap.size != dataAircon.noOfZones!!.toInt()
                    ) {
                        // Keys above the reported count up to 10 are removed. For example, with
                        // noOfZones 6 and 8 stored zones, keys for zones 7 to 10 are removed,
                        // leaving 6.
                        val start = dataAircon.noOfZones!!.toInt() + 1
                        for (i in start..10) { // clear surplus zones
                            currentZonesTreemap.remove(Zone.getZoneKey(i))
                        }
                    }
                    Timber.tag(TAG).i(
                        "Valid CB JZ7 message. UID - " + dataAircon.uid
                                + " noOfZones - " + dataAircon.noOfZones + " noOfConstants - " + dataAircon.noOfConstants +
                                " constant1 - " + dataAircon.constant1 + " constant2 - " + dataAircon.constant2 + " constant3 - " + dataAircon.constant3 +
                                " filterCleanStatus - " + dataAircon.filterCleanStatus
                    )
                    handled = true
                } else {
                    Timber.d("Invalid CB JZ7 msg - $statusMessage")
                    // we will not process data as checksum is or data is not useful
                    return false
                }
            } else if (hasByteAt(
                    message,
                    9,
                    "02"
                )
            ) { // unit type and activation code status message
                // Unit type and activation code status are parsed into dataAircon and applied only
                // through the merge below.
                statusMessage = parseUnitTypeMessage(dataAircon, message)
                if (statusMessage == "") {
                    Timber.tag(TAG).i(
                        "Valid CB JZ9 message. UID - " + dataAircon.uid + " unitType - " + dataAircon.unitType + " activationCodeStatus - " + dataAircon.activationCodeStatus
                    )
                    handled = true
                } else {
                    Timber.d("Invalid CB JZ9 msg - $statusMessage")
                    return false // we will not process data as checksum is or data is not useful
                }
            } else if (hasByteAt(
                    message,
                    9,
                    "08"
                )
            ) { // error code message
                statusMessage = parseCbStatusMessage(dataAircon, message)
                if (statusMessage == "") {
                    // stuff will be handled further down where content is copied into mem object
                    if (aircon != null && aircon.info.cbType != null && aircon.info.cbType!!.toInt() == 3) {
                        // For cbType 3 aircons on a CBZL system, the reported error code is
                        // blanked before merging.
                        if (Features.hasCBZL()) {
                            dataAircon.airconErrorCode = ""
                        }
                    }
                    Timber.tag(TAG).i(
                        "Valid CB JZ22 message. UID - " + dataAircon.uid
                                + " error code - " + dataAircon.airconErrorCode
                    )
                    handled = true
                } else {
                    Timber.d("Invalid CB JZ22 msg - $statusMessage")
                    return false // we will not process data as checksum is or data is not useful
                }
            } else if (hasByteAt(message, 9, "0a")) { // check sub byte direct
                // This second "0a" pass saves the parsed system data. The master is saved only
                // when saveSystemData reports a change, and the message returns true without any
                // merge.
                val systemData = SystemData()
                val statusMessage = parseCbUidMessage(systemData, message)
                if (statusMessage == "") { // cb uid message
                    // save if system data changed
                    if (saveSystemData(master, systemData)) {
                        DeviceSync.getInstance(context).saveCurrentMaster(master, "handlerAirconCan")
                    }
                } else {
                    Timber.d("Invalid CB JZ24 msg - $statusMessage")
                    return false // we will not process data as checksum is or data is not useful
                }
                return true
            } else if (hasByteAt(
                    message,
                    9,
                    "12"
                )
            ) { // sensor pairing message
                // Both values must parse before the length check. A message of 17 characters or
                // fewer is rejected because the sensor UID occupies positions 11 to 16.
                val infoByte = parseIntAt(message, 17)
                val sensorMajorRev = parseIntAt(message, 19)
                if (infoByte == null || sensorMajorRev == null) {
                    Timber.d("Invalid CB JZ33 message - unable to parse infoByte or sensorMajorRev")
                    return false
                }
                if (message.length <= 17) {
                    Timber.d("Invalid CB JZ33 message, message too short! unable to get sensor UID")
                    return false
                }
                val sensorUid = message.substring(11, 17)
                // The sensor UID must not be "000000", and bit 0x40 of the info byte must be set.
                // For example, an info byte of 0x41 passes, but 0x01 is rejected.
                if (sensorUid == "000000" || infoByte and 0x40 != 0x40) {
                    Timber.d("Invalid CB JZ33 message, sensor UID is 000000!!")
                    return false
                }
                Timber.d(
                    "Valid CB JZ33 message. Sensor uid: " + sensorUid + ", info byte: " + Integer.toHexString(
                        infoByte
                    )
                )
                // A valid pairing message is broadcast with the aircon UID, the sensor UID and its
                // major revision, and then returns true.
                val intentResponse = Intent("com.renrilin.advantage.zoneSensorPairingMessageReceived")
                intentResponse.putExtra("airconUid", uid)
                intentResponse.putExtra("sensorUid", sensorUid)
                intentResponse.putExtra("sensorMajorRev", sensorMajorRev)
                val bm = LocalBroadcastManager.getInstance(context)
                bm.sendBroadcast(intentResponse)
                return true
            } else if (hasByteAt(
                    message,
                    9,
                    "13"
                )
            ) { // JZ35 message
                // The info byte is only logged, and a successful parse triggers a refresh of all
                // aircons. The message is then still passed to the fallback handler.
                val infoByte = parseIntAt(message, 11)
                if (infoByte != null) {
                    Timber.d("Valid CB JZ35 message received, info byte (hex): " + Integer.toHexString(infoByte))
                    refreshAllAircons(context)
                } else {
                    Timber.d("Invalid CB JZ35 message - unable to parse infoByte!")
                }
                statusMessage = "Invalid"
                handled = false
            } else if (hasByteAt(
                    message,
                    9,
                    "26"
                )
            ) { // RF Device pairing message response
                Timber.d("JZ56 received")

                // Each field is nullable, and a field that cannot be parsed is sent as null in the
                // broadcast extras.
                val pairingStatus: Int? = parseIntAt(message, 11) ?: null
                Timber.d("pairingStatus = $pairingStatus")

                val rfDeviceType: Int? = parseIntAt(message, 13) ?: null
                Timber.d("rfDeviceType = $rfDeviceType")

                val channelNo: Int? = parseIntAt(message, 15) ?: null
                Timber.d("channelNo = $channelNo")

                // At least 23 characters are needed to read the device UID at positions 17 to 22.
                // A shorter message returns false, so it never reaches the fallback handler.
                if (message.length < 23) {
                    Timber.d("Invalid CB JZ56 message, message too short! unable to get RF device UID")
                    return false
                }
                val _rfdeviceUid = message.substring(17, 23)
                // The first of the six characters is dropped, so the device UID has five
                // characters.
                val rfdeviceUid = _rfdeviceUid.substring(1)
                Timber.d("deviceUID = $rfdeviceUid")
                // rfDeviceType 4 is sent as a zone sensor pairing broadcast. Every other type,
                // including null, is sent as a generic RF device pairing broadcast after
                // type-specific logging.
                if (rfDeviceType == null || rfDeviceType.toInt() != 4) {
                    if (rfDeviceType == null || rfDeviceType.toInt() != 2) {
                        if (rfDeviceType == null || rfDeviceType.toInt() != 128) {
                            if (rfDeviceType == null || rfDeviceType.toInt() != 3) {
                                Timber.d("JZ56 rxed from rfDeviceType=$rfDeviceType")
                            } else {
                                Timber.d("JZ56 from RF Aircon Split rxed")
                            }
                        } else {
                            Timber.d("JZ56 from RF Garage Sensor rxed")
                        }
                    } else {
                        Timber.d("JZ56 from RF Garage Controller rxed")
                        // A garage controller is added only when pairingStatus is 2. The
                        // controller list is pushed to updateGarageControllers only if
                        // addGarageController returns true.
                        if (pairingStatus != null && pairingStatus.toInt() == 2) {
                            if (master.myGarageRFControllers.addGarageController(
                                    GarageController(rfdeviceUid)
                                )
                            ) {
                                Timber.d("update due to garage controller added")
                                updateGarageControllers(master.myGarageRFControllers)
                            }
                        }
                    }
                    // The generic broadcast carries the originating aircon UID, status, type,
                    // channel and the five-character device UID.
                    val intentResponse =
                        Intent("com.renrilin.advantage.RFDevicePairingMessageReceived")
                    intentResponse.putExtra("RFDeviceOriginUid", uid)
                    intentResponse.putExtra("pairingStatus", pairingStatus)
                    intentResponse.putExtra("rfDeviceType", rfDeviceType)
                    intentResponse.putExtra("channelNo", channelNo)
                    intentResponse.putExtra("RFDeviceUid", rfdeviceUid)
                    val bm = LocalBroadcastManager.getInstance(context)
                    bm.sendBroadcast(intentResponse)
                } else {
                    // The zone sensor broadcast uses the same values under different extra keys
                    // and leaves out rfDeviceType.
                    val intentResponse =
                        Intent("com.renrilin.advantage.zoneSensorRFPairingMessageReceived")
                    intentResponse.putExtra("airconUid", uid)
                    intentResponse.putExtra("pairingStatus", pairingStatus)
                    intentResponse.putExtra("channelNo", channelNo)
                    intentResponse.putExtra("sensorUid", rfdeviceUid)
                    val bm = LocalBroadcastManager.getInstance(context)
                    bm.sendBroadcast(intentResponse)
                }
                // The pairing response is broadcast but not merged, and the "Invalid" status
                // forwards it to the fallback handler as well.
                statusMessage = "Invalid"
                handled = false
            } else if (hasByteAt(
                    message,
                    9,
                    "27"
                )
            ) { // RF Device calibration message reponse
                Timber.d("JZ58 received")

                // Calibration values are parsed without any length check, and nulls are passed
                // through in the broadcast.
                val calibrationStatus: Int? = parseIntAt(message, 11) ?: null
                Timber.d("calibrationStatus = $calibrationStatus")

                val rfDeviceType: Int? = parseIntAt(message, 13) ?: null
                Timber.d("rfDeviceType = $rfDeviceType")

                val channelNo: Int? = parseIntAt(message, 15) ?: null
                Timber.d("channelNo = $channelNo")

                val intentResponse =
                    Intent("com.renrilin.advantage.RFDeviceCalibrationMessageReceived")
                intentResponse.putExtra("RFDeviceOriginUid", uid)
                intentResponse.putExtra("calibrationStatus", calibrationStatus)
                intentResponse.putExtra("rfDeviceType", rfDeviceType)
                intentResponse.putExtra("channelNo", channelNo)
                val bm = LocalBroadcastManager.getInstance(context)
                bm.sendBroadcast(intentResponse)
                // The calibration response is also forwarded to the fallback handler after it is
                // broadcast.
                statusMessage = "Invalid"
                handled = false
            } else {
                // message is aircon related but not recognised here
                statusMessage = "Invalid"
                // Unrecognised sub-types are left unmerged and passed to the fallback handler.
                handled = false
            }
            // The reported data is merged into the stored aircon here. The master is saved only
            // when updateAirconInfo reports a change.
            if (handled) { // if used
                //copy data into aircon objects
                var updateRequired = false
                // hasAircons is unwrapped with !!, so this relies on it having been set, for
                // example by a version message.
                if (master.system.hasAircons!!) {
                    if (updateAirconInfo(aircon, dataAircon)) {
                        updateRequired = true
                    }
                } else { // overlay intoAirconinfo
                    // When the system is not marked as having aircons, updateForCBZL first copies
                    // the reported data into a fresh AirconInfo, and that copy is merged instead.
                    val tempDataAircon = AirconInfo()
                    tempDataAircon.updateForCBZL(dataAircon)
                    if (updateAirconInfo(aircon, tempDataAircon)) {
                        updateRequired = true
                    }
                    DeviceSync.editHaveRx.set(false)
                }
                // Saving only on change avoids a master save for every repeated status message.
                if (updateRequired) {
                    DeviceSync.getInstance(context).saveCurrentMaster(master, "handlerAirconCan")
                }
            }
            // An empty status means a branch parsed the message successfully. A non-empty status
            // leaves the lock and goes to the fallback handler.
            if (statusMessage.isEmpty()) {
                return true
            }
        } // end sync
        // pass unhandled messages on
        return FallbackCanHandler.getInstance().handleCanMessage(context, message)
    }

    /**
     * Shared state kept for all callers of the class.
     */
    companion object {
        //singleton
        private var instance: HandlerAircon? = null
        /**
         * Holds the UID of the last cbType 5 device that got an unlisted Aircon object. It is
         * atomic so other threads can read it without taking the lock.
         */
        val lastMessage = AtomicReference("")

        private val TAG = HandlerAircon::class.java.simpleName
    }
}

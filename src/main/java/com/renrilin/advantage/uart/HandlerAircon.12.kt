/*
 * Turns app requests into aircon UART commands and keeps shared master data up to date for
 * registered devices, aircons and light alarms. Each command sender parses a JSON string with
 * Gson, builds one or more command strings through builders on BaseHandler, and passes a non-empty
 * result to AirconNotifier. Methods that read or change master data load it from DataStore inside
 * a lock on the DataStore class, so they cannot interleave with each other. Changed data is then
 * pushed through DeviceSync, and registerDevice also sends a local broadcast. Light state is held
 * in the ResponseParser field, which runLightAlarms clears and refreshes.
 */
package com.renrilin.advantage.uart

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.FirebaseComms
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.data.Jz55Request
import com.renrilin.advantage.data.Jz57Request
import com.renrilin.advantage.data.LightScene
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.data.SnapshotData
import com.renrilin.advantage.data.SystemData
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator
import com.luckycatlabs.sunrisesunset.dto.Location
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import org.koin.java.KoinJavaComponent
import timber.log.Timber

/**
 * Create it through getInstance so that every caller shares one handler and one ResponseParser.
 */
class HandlerAircon(private val context: Context, controlTempChecker: ControlTempChecker?) : BaseHandler(){

    /**
     * serializeNulls only changes Gson output, and this instance is used only for parsing, so null
     * and missing JSON fields read the same way.
     */
    private val gson: Gson = GsonBuilder().serializeNulls()
        .create()

    @JvmField
    val dataStore = ResponseParser(controlTempChecker)

    companion object {
        private const val MAX_RETRIES = 10
        private const val MAX_HEAT_SETPOINT = 24.5f

        private var instance: HandlerAircon? = null

        private var checkingExpiry = false

        // Create a method that returns the instance of this document, always call this method to get instance of this
        // class
        fun getInstance(context: Context, controlTempChecker: ControlTempChecker?): HandlerAircon {
            // Only the first call builds the handler, so a later call's context and checker are
            // ignored.
            if (instance == null) {
                instance = HandlerAircon(context, controlTempChecker)
            }
            return instance!!
        }

    }

    /**
     * Builds a SystemData holding only the lists and maps that need to change, and saves it only
     * if something differs. Each rebuilt collection puts this uid's entry first and then copies
     * every other existing entry, so other devices keep their values.
     */
    fun registerDevice(uid: String, fcmToken: String, deviceName: String, notificationVersion: String) {
        synchronized(DataStore::class.java) {
            val masterData: MasterData = DataStore.load(context)
            var changed = false
            val systemData = SystemData()

            // An unknown uid yields a new id list of uid plus all old ids; for example ["b"] plus
            // new "a" becomes ["a","b"].
            if (!(masterData.system.deviceIds != null && masterData.system.deviceIds!!.contains(uid))) {
                changed = true
                systemData.deviceIds = ArrayList()
                systemData.deviceIds!!.add(uid)
                if (masterData.system.deviceIds != null) {
                    systemData.deviceIds!!.addAll(masterData.system.deviceIds!!)
                }
            }

            // deviceIdsV2 is made non-null on the loaded data first, so the key and token checks
            // below cannot hit a null map.
            if (masterData.system.deviceIdsV2 == null) {
                masterData.system.deviceIdsV2 = HashMap()
            }
            if (!(masterData.system.deviceIdsV2!!.containsKey(uid) && masterData.system.deviceIdsV2!!.containsKey(
                    uid
                ) && masterData.system.deviceIdsV2!![uid] == fcmToken)
            ) {
                changed = true
                if (systemData.deviceIdsV2 == null) {
                    systemData.deviceIdsV2 = HashMap()
                }
                systemData.deviceIdsV2!![uid] = fcmToken
                if (masterData.system.deviceIdsV2 != null) {
                    for (key in masterData.system.deviceIdsV2!!.keys) {
                        if (key != uid) {
                            systemData.deviceIdsV2!![key] = masterData.system.deviceIdsV2!![key]
                        }
                    }
                }
            }

            if (!(masterData.system.deviceNames != null && masterData.system.deviceNames!!.containsKey(uid) && masterData.system.deviceNames!![uid] == deviceName)) {
                changed = true
                systemData.deviceNames = HashMap()
                systemData.deviceNames!![uid] = deviceName
                if (masterData.system.deviceNames != null) {
                    for (key in masterData.system.deviceNames!!.keys) {
                        if (key != uid) {
                            systemData.deviceNames!![key] = masterData.system.deviceNames!![key]
                        }
                    }
                }
            }

            // A device that registers again is taken off the deleted list by editing the loaded
            // master data directly, not through SystemData.
            if (masterData.system.deletedDevices != null && masterData.system.deletedDevices!!.containsKey(uid)) {
                changed = true
                masterData.system.deletedDevices!!.remove(uid)
            }

            if (!(masterData.system.deviceNotificationVersion != null && masterData.system.deviceNotificationVersion!!.containsKey(
                    uid
                ) && masterData.system.deviceNotificationVersion!!.containsKey(uid)
                        && masterData.system.deviceNotificationVersion!![uid] == notificationVersion)
            ) {
                changed = true
                systemData.deviceNotificationVersion = HashMap()
                systemData.deviceNotificationVersion!![uid] = notificationVersion
                if (masterData.system.deviceNotificationVersion != null) {
                    for (key in masterData.system.deviceNotificationVersion!!.keys) {
                        if (key != uid) {
                            systemData.deviceNotificationVersion!![key] =
                                masterData.system.deviceNotificationVersion!![key]
                        }
                    }
                }
            }

            if (changed) {
                // Sync and broadcast happen only when saveSystemData reports success; an unchanged
                // registration does nothing.
                if (saveSystemData(masterData, systemData)) {
                    DeviceSync.getInstance(context).sync(masterData, "addClientRecord")

                    val broadcaster = LocalBroadcastManager.getInstance(context)
                    broadcaster.sendBroadcast(Intent("com.renrilin.advantage.remoteDataUpdate"))
                }
            }
        }
    }

    /**
     * Rounds the given time to the nearest quarter hour, moving it by at most 7 minutes,
     * and clears the seconds and milliseconds.
     */
    fun alignToQuarterHour(baseTime: Date): Calendar {
        val calendar = Calendar.getInstance()
        calendar.time = baseTime
        val minutes = calendar[Calendar.MINUTE]

        // Determine the offset to the nearest quarter-hour
        val offset = minutes % 15
        // Example: 10:22 has offset 7 and moves back to 10:15, and 10:23 has offset 8 and moves
        // forward to 10:30. At 10:53 the +7 passes through Calendar.add, which carries into the
        // hour and gives 11:00.
        val adjustment = if (offset < 8) -offset else 15 - offset

        // Apply the adjustment
        calendar.add(Calendar.MINUTE, adjustment)

        // Clear seconds and milliseconds to ensure alignment
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0

        return calendar
    }

    fun sendJz23Command(
        context: Context,
        data: String?
    ): String {

        // The JSON is parsed into an Aircon, and the activation command is built from its info
        // section.
        val destObject = gson.fromJson(
            data,
            Aircon::class.java
        )

        var command = buildActivationCommand(destObject.info)
        // An empty command is logged and not sent, but the parsed aircon is still passed to
        // AirconSender below.
        if (command.isNotEmpty()) {
            AirconNotifier.getInstance().send(context, command)
            Timber.d("Sending JZ23 to UID - ${destObject.info.uid}:${command}")
        } else {
            Timber.d("Invalid JZ23 generated, ignoring request to send")
        }

        AirconSender.getInstance().send(context, destObject)

        // The returned string can be empty when no valid command was built.
        return command
    }

    @Throws(DataException::class)
    fun refreshAllAircons(context: Context?) {
        // Holds the DataStore lock while processSensorPairing runs on each aircon in the loaded
        // master data.
        synchronized(DataStore::class.java) {
            val masterData = DataStore.load(context)
            for (aircon in masterData.aircons.values) {
                processSensorPairing(masterData, aircon)
            }
        }
    }

    /**
     * Finds an aircon name that is not already in use.
     */
    fun findFreeAirconName(allKnownAircons: Map<String, Aircon>): String? {
        // Scans from 100 down to 1, so the first match is the highest "Aircon N" in use, and the
        // result is N+1. Gaps are never filled: with "Aircon 1" and "Aircon 3" the result is
        // "Aircon 4". With no match the loop ends at 1 with no hit, giving "Aircon 1".
        var name = 100
        var airconMatch = false

        // Count down to find the highest numbered "Aircon" name already in use; the next number is free
        for (changingName in name downTo 1) {
            name = changingName

            airconMatch = false

            for (checkAircon in allKnownAircons.values) {
                val checkName = checkAircon.info.name
                if (checkName != null && checkName == "Aircon $name") {
                    airconMatch = true
                    break
                }
            }
            if (airconMatch) {
                break
            }
        }

        var matchName = name
        // If "Aircon 100" exists, the result is 101, which means no free name, and null is
        // returned.
        if (airconMatch) matchName++

        return if (matchName != 101) "Aircon $matchName" else null
    }

    fun sendJz57Command(context: Context, data: String?): String {
        var send = false
        val command = StringBuffer()

        val destObject = gson.fromJson(
            data,
            Jz57Request::class.java
        )
        // Gson returns null for null or empty input, so the result is an empty string and nothing
        // is sent.
        if (destObject != null) {
            val cmd = buildJz57Command(
                destObject.uid,
                destObject.calibrationControl,
                destObject.upDownPosition,
                destObject.channelNo
            )
            if (cmd.isNotEmpty()) {
                command.append(cmd)
                Timber.d("Sending JZ57(2) to UID - ${destObject.uid}:${cmd}")
                send = true
            } else {
                Timber.d("Invalid JZ57(2) generated, ignoring request to send")
            }
        }

        if (send) {
            AirconNotifier.getInstance().send(context, command.toString())
        }

        return command.toString()
    }

    /**
     * Calculates the sunset time for the current date and formats it.
     */
    fun formatSunset(latitude: Double, longitude: Double): String {
        // Sunset is computed for today in the device's default time zone, so both the date and the
        // clock time depend on the device settings.
        val location = Location(latitude, longitude)
        // Use the current system timezone
        val timeZone: TimeZone = TimeZone.getDefault()
        val sunTimes = SunriseSunsetCalculator(location, timeZone)

        val calendar = Calendar.getInstance()
        val sunsetCalendar = sunTimes.getOfficialSunsetCalendarForDate(calendar)

        // Uses a 12-hour format in the US locale, so the output looks like "07:42 PM" whatever the
        // device language.
        val sdf = SimpleDateFormat("hh:mm a", Locale.US)
        return sdf.format(sunsetCalendar.time)
    }

    fun sendJz55PairingCommand(context: Context, data: String?): String {
        var send = false
        val command = StringBuffer()

        val destObject = gson.fromJson(
            data,
            Jz55Request::class.java
        )
        if (destObject != null) {
            val cmd = buildJz55Command(
                destObject.uid,
                destObject.pairingControl,
                destObject.rfDeviceType,
                destObject.zoneChannelNo
            )
            // The JZ55 builder can return null as well as an empty string, so both count as an
            // invalid command.
            if (!cmd.isNullOrEmpty()) {
                command.append(cmd)
                Timber.d("Sending JZ55(2) to UID - ${destObject.uid}:${cmd}")
                send = true
            } else {
                Timber.d("Invalid JZ55(2) generated, ignoring request to send")
            }
        }

        if (send) {
            AirconNotifier.getInstance().send(context, command.toString())
        }

        return command.toString()
    }


    /**
     * Each aircon for which needsRefresh is true is passed to MasterDataStore.onAirconExpired and
     * then disabled. Sorting and one sync run only if at least one aircon expired.
     */
    fun checkExpiredAircons(context: Context) {
        synchronized(DataStore::class.java) {
            val masterData = DataStore.load(context)
            var detectedExpired = false
            Timber.d("DBG checkTimer called")

            for (key in masterData.aircons.keys) {
                val aircon = masterData.aircons[key]
                if (needsRefresh(aircon)) {
                    Timber.d(
                        """


!!!!!!!!!!!!!!!!!!!Aircon is expired!!!!!!!!!!!!!!!!!!!!!!!!!! key:$key(${aircon!!.info.uid})


                """.trimIndent()
                    )
                    Timber.d("Aircon is expired - " + key)
                    MasterDataStore.getInstance(context).onAirconExpired(context, aircon.info.uid, aircon)
                    // The aircon is disabled after the expiry callback, so the callback still sees
                    // it enabled.
                    aircon.info.enabled = false
                    detectedExpired = true
                }
            }

            if (detectedExpired) {
                masterData.sortAircons(false)

                DeviceSync.getInstance(context).sync(masterData, "Timer")
            }
        }
    }

    /**
     * Builds a JZ55 command for every non-null zone of the parsed aircon and joins them, in map
     * order, into one string sent in a single notifier call. For example, three zones give three
     * commands joined end to end.
     */
    fun sendZoneCommands(context: Context, data: String?, pairing: Boolean): String {
        var send = false
        val command = StringBuffer()
        val destObject = gson.fromJson(
            data,
            Aircon::class.java
        )
        val aircon = destObject
        for (key in aircon.zones!!.keys) {
            val zone = aircon.zones!![key]
            if (zone != null) {
                // Build the JZ55 command for this zone
                var cmd: String? = if (pairing) {
                    // Apart from the zone number, the only argument that changes is the pairing
                    // flag: 1 when pairing and 0 otherwise.
                    buildJz55Command(
                        aircon.info.uid,
                        1,
                        129,
                        zone.number
                    )
                } else {
                    buildJz55Command(
                        aircon.info.uid,
                        0,
                        129,
                        zone.number
                    )
                }
                if (!cmd.isNullOrEmpty()) {
                    command.append(cmd)
                    Timber.d("Sending JZ55 to UID - ${aircon.info.uid}:${cmd}")
                    send = true
                } else {
                    Timber.d("Invalid JZ55 generated, ignoring request to send")
                }
            }
        }
        if (send) {
            AirconNotifier.getInstance().send(context, command.toString())
        }

        return command.toString()
    }

    /**
     * Fires every light alarm scheduled for the current minute of the current weekday, in the
     * order given by alarmsOrder. Returns true only when lights were cleared and refreshLights
     * then reports success.
     */
    fun runLightAlarms(
        context: Context,
    ): Boolean {
        var isUpdated = false

        val now = Calendar.getInstance()
        val toBeStarted = SnapshotData.getCurrentMinutesOfTheDay(now)
        val today = now[Calendar.DAY_OF_WEEK]

        synchronized(DataStore::class.java) {
            val masterData = DataStore.load(context)

            for (elementSceneId in masterData.myLights.alarmsOrder!!) {
                val scheduledScene = masterData.myLights.getAlarm(elementSceneId)
                if (LightScene.sceneIsScheduledAtGivenTime(
                        scheduledScene,
                        today,
                        toBeStarted
                    )
                    == SnapshotData.StartTime.startTimeIsScheduled
                ) {
                    // Clears each of the scene's lights from the ResponseParser before the scene
                    // runs. A scene with no non-null lights leaves isUpdated false.
                    for (element in scheduledScene!!.lights!!.values.filterNotNull()) {

                        dataStore.removeLight(element.id)
                        isUpdated = true
                    }

                    // The scene is serialized with a plain Gson after its timer flag is turned
                    // off, so the copy passed to SceneRunner carries timerEnabled false and leaves
                    // out null fields.
                    scheduledScene.timerEnabled = false
                    val sceneJson = Gson().toJson(scheduledScene)
                    val runner = SceneRunner.getInstance()
                    try {
                        runner.runScene(context, sceneJson)
                    } catch (e: DataException) {
                        AppUtils.logErrorMessage(e)
                    }

                    val comms: FirebaseComms = KoinJavaComponent.get(FirebaseComms::class.java)
                    comms.sendLogEntry(
                        "Light alarm start, " + scheduledScene.id + " - " + scheduledScene.name,
                        "T"
                    )

                }
            }
            if (isUpdated) {
                if (dataStore.refreshLights(context)) {
                    // Returning here leaves the synchronized block, which releases the DataStore
                    // lock.
                    return true
                }
            }
        }
        return false

    }

}

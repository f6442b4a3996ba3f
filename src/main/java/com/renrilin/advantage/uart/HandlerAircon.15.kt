/*
 * Decodes control-board status and version messages into an AirconInfo, saves changed aircon data,
 * builds the system flags, and runs time-driven work: scheduled aircon plans and the sunset scene.
 * Each parse method checks every field before writing any of them and returns the collected error
 * text, which is empty on success. Both scheduling methods take the current minute of the day and
 * weekday from a fresh Calendar and read master data while holding a lock on AirconDataHolder's
 * class. They then send messages through AirconNotifier, AirconSender or SceneRunner and log
 * through FirebaseComms.
 */
package com.renrilin.advantage.uart

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.renrilin.advantage.FirebaseComms
import com.renrilin.advantage.VersionCheckThread
import com.renrilin.advantage.aircon.AirconFunctions
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.data.AirconInfo
import com.renrilin.advantage.data.LightScene
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.data.SceneType
import com.renrilin.advantage.data.SnapshotData
import com.renrilin.advantage.data.SystemData
import com.renrilin.advantage.libraryairconlightjson.AirconMode
import com.renrilin.advantage.libraryairconlightjson.AirconPowerState
import com.renrilin.advantage.libraryairconlightjson.FanSpeed
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean
import org.koin.java.KoinJavaComponent
import timber.log.Timber

/**
 * Class to handle aircon requests and messages.
 * This creates the aircon req strings and parses the returned aircon messages.
 */
class HandlerAircon(private val context: Context) : BaseHandler() {

    /**
     * Holds the time whose minute of the day becomes the sunset scene's start time; while it is
     * null, checkSunsetSchedule does nothing.
     */
    private var calendar: Calendar? = null

    companion object {
        private var flag = false

        /**
         * Shared by every instance; while it is true, processMasterData reports that no update is
         * needed, whatever the version checker says.
         */
        @JvmField
        val busy = AtomicBoolean(false)
    }

    /**
     * Returns true only when aircon is non-null and info.update reports a change, and only then
     * saves the aircon under its uid. airconInfo must be non-null whenever aircon is, or the !!
     * throws.
     */
    fun updateAirconInfo(aircon: Aircon?, airconInfo: AirconInfo?): Boolean {
        aircon?.apply {
            if (info.update(airconInfo!!, null)) {
                //save amended aircon data
                MasterDataStore.getInstance(context).saveAircon(context, this.info.uid, this)
                return true
            }
        }
        // A null aircon, or an update that changes nothing, returns false and saves nothing.
        return false
    }

    fun processMasterData(masterData: MasterData): Boolean {
        val system = SystemData()
        val updater: VersionCheckThread = VersionCheckThread.getInstance(context)
        // Both conditions must hold, so while busy is set the update check's answer is ignored.
        system.needsUpdate =
            !busy.get() && updater.isUpdateAvailable(context)
        return saveSystemData(masterData, system)
    }

    //parses and updates air con data
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun parseStatusMessage(dataAirconInfo: AirconInfo, message: String?): String {
        // Errors accumulate across all fields, and nothing is written unless every field is valid,
        // so a message is applied whole or not at all.
        var errors = ""

        //uid             [4]
        val uid = parseString(message!!, 4)

        //uid
        if (uid == null) {
            errors += "Rejected CB status message - invalid UID\n"
        }

        //State          [11] 0=?, 1=? (device on or off)
        val powerState = parseInteger(message, 11)

        // Only 0 and 1 are accepted.
        if (powerState == null || powerState > 1 || powerState < 0) {
            errors += "Rejected CB status message - invalid systemON\n"
        }

        //MODE          [13] 0=N/A, 1=cool, 2=heat, 3=vent, 5=dry, 4=auto?
        val mode = parseInteger(message, 13)

        // Values 0 to 5 are accepted; below, 0 and 4 both become auto.
        if (mode == null || mode > 5 || mode < 0) {
            errors += "Rejected CB status message - invalid systemMODE\n"
        }


        //FanSpeed          [15]                  0=off, 1=low, 2=med, 3=high, 4=auto, 5=auto AA
        val fan = parseInteger(message, 15)

        // Only an upper bound of 5 is checked here.
        if (fan == null || fan > 5) {
            errors += "Rejected CB status message - invalid systemFAN\n"
        }

//Set Point       [17]                  2 * set point. 80 = 40 degrees.
        var setPoint = 0.0f
        // The raw value is twice the set point, so halving gives half-degree steps: a raw 45
        // becomes 22.5.
        val setPointRaw = parseInteger(message, 17)
        if (setPointRaw != null) {
            //note!!! shall we round it hmm??
            setPoint = (setPointRaw.toFloat()) / 2
        }

        // A raw value above 80 is rejected, which caps the set point at 40.0.
        if (setPointRaw == null || setPointRaw > 80) {
            errors += "Rejected CB status message - invalid setTemp\n"
        }

//                                        0-grille, 1-dmp1, 2-dmp2, 3-lod1, .4-lod2, 5-autoaa, 6-sp1,
        //                                        7-sp2, 8-sp3, 9-sp4, 10-sp5

        val myZone = parseInteger(message, 19)

        // Values up to 10 are accepted.
        if (myZone == null || myZone > 10) {
            errors += "Rejected CB status message - invalid unitControlTempSet\n"
        }

//                                        0-none, 1-off, 2-on

        val freshAirStatus = parseInteger(message, 21)

        // Values up to 2 are accepted; 2 becomes on below.
        if ((freshAirStatus == null) || (freshAirStatus > 2)) {
            errors += "Rejected CB status message - invalid freshAirStatus\n"
        }

        //RF Sys Internal ID        [23]
        val rfSysID = parseInteger(message, 23)

        // Values up to 16 are accepted.
        if (rfSysID == null || rfSysID > 16) {
            errors += "Rejected CB status message - invalid rfSysID\n"
        }

        if (errors == "") {
            // uid may change for unknown reasons
            if (dataAirconInfo.uid == null || dataAirconInfo.uid != uid) {
                dataAirconInfo.uid = uid
            }

            if (powerState != null && (dataAirconInfo.state == null || dataAirconInfo.state!!.value != powerState)) {
                // A value equal to off's value gives off and anything else gives on, so a message
                // with 1 turns the unit on.
                dataAirconInfo.state = when (powerState) {
                    AirconPowerState.off.value -> AirconPowerState.off
                    else -> AirconPowerState.on
                }
            }

            if (mode != null && (dataAirconInfo.mode == null || dataAirconInfo.mode!!.value != mode)) {
                // Codes 1, 2, 3 and 5 map directly; 0 and 4 both fall through to auto.
                dataAirconInfo.mode = when (mode) {
                    1 -> AirconMode.cool
                    2 -> AirconMode.heat
                    3 -> AirconMode.vent
                    5 -> AirconMode.dry
                    else -> AirconMode.auto
                }
            }

            if (fan != null && (dataAirconInfo.fan == null || dataAirconInfo.fan!!.value != fan)) {
                // Codes 0 to 4 map directly, and 5 falls through to autoAA.
                dataAirconInfo.fan = when (fan) {
                    0 -> FanSpeed.off
                    1 -> FanSpeed.low
                    2 -> FanSpeed.medium
                    3 -> FanSpeed.high
                    4 -> FanSpeed.auto
                    else -> FanSpeed.autoAA
                }
            }

            // The stored set temperature is replaced whenever it differs, for example with 22.5
            // from a raw 45.
            if (setPoint != dataAirconInfo.setTemp) {
                dataAirconInfo.setTemp = setPoint
            }

            if (dataAirconInfo.myZone == null || dataAirconInfo.myZone != myZone) {
                dataAirconInfo.myZone = myZone
            }

            if (freshAirStatus != null && (dataAirconInfo.freshAirStatus == null || dataAirconInfo.freshAirStatus!!.value != freshAirStatus)) {
                dataAirconInfo.freshAirStatus = when (freshAirStatus) {
                    0 -> Aircon.FreshAirStatus.none
                    1 -> Aircon.FreshAirStatus.off
                    else -> Aircon.FreshAirStatus.on
                }
            }

            if (dataAirconInfo.rfSysID == null || dataAirconInfo.rfSysID != rfSysID) {
                dataAirconInfo.rfSysID = rfSysID
            }
        } else {
            // A rejected message leaves dataAirconInfo untouched, and the errors are only logged
            // and returned.
            Timber.d(errors)
        }
        return errors
    }

    //runs the aircon plans scheduled for the current time
    fun runScheduledPlans(context: Context) {
        // Uses a local Calendar rather than the calendar field, so plans always match against the
        // current minute and weekday.
        val calendar = Calendar.getInstance()
        val startTime = SnapshotData.getCurrentMinutesOfTheDay(calendar)
        val dayOfTheWeek = calendar[Calendar.DAY_OF_WEEK]

        // Lock on the same class object as checkSunsetSchedule, so the two never read or change
        // master data at the same time.
        synchronized(AirconDataHolder::class.java) {
            val masterData: MasterData =
                AirconDataHolder.getMasterData(context)
            var allAirconsUnavailable = false

            val firebaseComms: FirebaseComms =
                KoinJavaComponent.get(FirebaseComms::class.java)
            // Availability is judged from the first aircon by key only. With no aircons, the flag
            // stays false.
            if (masterData.aircons.isNotEmpty()) {
                allAirconsUnavailable =
                    AirconFunctions.isAirconUnavailable(
                        masterData.aircons[masterData.aircons.firstKey()!!]
                    )
            }
            var stopTimeIsScheduled = false
            // Snapshots are looked up by the keys "p1" through "p" plus MAX_NO_SNAPSHOTS; absent
            // keys are skipped.
            for (snapshotIndex in 1..SnapshotData.MAX_NO_SNAPSHOTS) {
                val snapshot: SnapshotData? =
                    masterData.snapshots["p$snapshotIndex"]
                if (snapshot != null) {
                    when (snapshot.snapshotIsScheduledAtGivenTime(dayOfTheWeek, startTime)) {
                        // The first snapshot whose start time matches the current minute is run,
                        // and the method returns, so no later snapshot is checked.
                        SnapshotData.ScheduleEvent.startTimeIsScheduled -> {
                            Timber.d("DBG DB sending out CAN msgs from Scheduler")

                            // next send out the CANmsgs
                            snapshot.CANmsgs?.let {
                                for (rawMsg in it) {
                                    AirconNotifier.getInstance()
                                        .sendMessage(context, rawMsg)
                                }
                            }

                            // Throws if the snapshot's aircons map is null. Only the first indoor
                            // entry by key is sent.
                            if (snapshot.aircons!!.isNotEmpty()) {

                                val indoor = snapshot.aircons?.let {
                                    it[it.firstKey()]
                                }

                                indoor?.let {
                                    AirconSender.getInstance()
                                        .sendAircon(context, it)
                                    Timber.d("DBG DB alarm event running snapshot id:" + snapshot.snapshotId)
                                }

                                firebaseComms.sendLogEntry(
                                    "Aircon plan start, " + snapshot.snapshotId + " - " + snapshot.name,
                                    "T"
                                )
                            } else {
                                //snapshot with no aircon states selected
                                firebaseComms.sendLogEntry(
                                    "WARNING! Aircon plan start but aircons size is 0 (XML), " + snapshot.snapshotId + " - " + snapshot.name,
                                    "T"
                                )
                            }
                            // Returning here also skips the all-off step, even if a lower-numbered
                            // snapshot had already flagged a stop at this minute.
                            return
                        }

                        // The stop is only recorded here; the off commands go out after the loop,
                        // once in total however many snapshots stop at this minute.
                        SnapshotData.ScheduleEvent.stopTimeIsScheduled -> {
                            if (!allAirconsUnavailable) {
                                firebaseComms.sendLogEntry(
                                    "Aircon plan stop, " + snapshot.snapshotId + " - " + snapshot.name,
                                    "T"
                                )
                            }
                            stopTimeIsScheduled = true
                        }

                        else -> {}
                    }
                }
            }

            if (stopTimeIsScheduled) {

                // When the first aircon is unavailable, no stop is logged and no off command is
                // sent.
                if (!allAirconsUnavailable) {
                    // send all off command to all the airs
                    val items: Collection<Aircon?> = masterData.aircons.values
                    val list: MutableList<Aircon> =
                        ArrayList()
                    for (item in items) {
                        if (item != null) {
                            list.add(item)
                        }
                    }

                    // Each aircon gets two sends: a request string through AirconNotifier and a
                    // minimal Aircon through AirconSender.
                    for (aircon in list) {
                        // create string and send it
                        val newAirconProperties = Aircon()
                        // The request is built from a new Aircon updated from the stored one, and
                        // its state is set to off on that new object.
                        newAirconProperties.update(
                            null,
                            aircon,
                            null,
                            null
                        )

                        // changing power state of aircon
                        val info = newAirconProperties.info
                        info.state = AirconPowerState.off

                        //create and send string
                        AirconNotifier.getInstance()
                            .sendMessage(context, buildAirconRequest(info))

                        // Carries only the uid and the off state.
                        val aircon2 = Aircon()
                        aircon2.info.uid = aircon.info.uid
                        aircon2.info.state = AirconPowerState.off
                        AirconSender.getInstance()
                            .sendAircon(context, aircon2)
                    }
                }
            }
        }
    }

    /**
     * This parses for the CB and RF firmware versions
     * */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun parseVersionMessage(airconToUpdate: AirconInfo, message: String): String {
        // Same all-or-nothing rule as parseStatusMessage, but fields are only checked for null,
        // with no range limits.
        var errors = ""
        var uid: String?
        //UID
        uid = parseString(message, 4)
        if (uid == null) errors += "Rejected CB status message - invalid UID\n"

//CB FW Rev Major
        val cbFWMajor = parseInteger(message, 11)
        if (cbFWMajor == null) {
            errors += "Rejected CB status message - invalid CB FW Major\n"
        }

        //CB FW Rev Minor
        val cbFWMinor = parseInteger(message, 13)
        if (cbFWMinor == null) {
            errors += "Rejected CB status message - invalid CB FW Minor\n"
        }

        //CB Type
        val cbType = parseInteger(message, 15)
        if (cbType == null) {
            errors += "Rejected CB status message - invalid CB Type\n"
        }

        //RF FW Rev Major
        val rfFWMajor = parseInteger(message, 17)
        if (rfFWMajor == null) {
            errors += "Rejected CB status message - invalid RF FW Major\n"
        }

        if (errors != "") {
            Timber.d(errors)
            // Returns before any field is written, so a partly valid version message changes
            // nothing.
            return errors
        }
        // uid may change for unknown reasons
        if (airconToUpdate.uid == null || airconToUpdate.uid != uid) {
            // Each stored field is replaced whenever the parsed value differs.
            airconToUpdate.uid = uid
        }

        if (airconToUpdate.cbFWRevMajor == null || airconToUpdate.cbFWRevMajor != cbFWMajor) {
            airconToUpdate.cbFWRevMajor = cbFWMajor
        }
        if (airconToUpdate.cbFWRevMinor == null || airconToUpdate.cbFWRevMinor != cbFWMinor) {
            airconToUpdate.cbFWRevMinor = cbFWMinor
        }
        if (airconToUpdate.cbType == null || airconToUpdate.cbType != cbType) {
            airconToUpdate.cbType = cbType
        }
        if (airconToUpdate.rfFWRevMajor == null || airconToUpdate.rfFWRevMajor != rfFWMajor) {
            airconToUpdate.rfFWRevMajor = rfFWMajor
        }
        return errors
    }

    /**
     * Check if we have to run sunset scene
     * */
    fun checkSunsetSchedule(context: Context) {
        // Gives the current minute and weekday to test against. The calendar field supplies the
        // sunset time instead.
        val calendar = Calendar.getInstance()
        val startTime = SnapshotData.getCurrentMinutesOfTheDay(calendar)
        val dayOfTheWeek = calendar[Calendar.DAY_OF_WEEK]

        synchronized(AirconDataHolder::class.java) {
            val masterData: MasterData =
                AirconDataHolder.getMasterData(context)
            // Nothing runs until the calendar field has been set.
            if (null != this.calendar) {
                val firebaseComms: FirebaseComms =
                    KoinJavaComponent.get(FirebaseComms::class.java)
                //check if we have to run that
                val sceneId = SceneType.SCENE_MY_SUNSET.id

                // If master data has no sunset scene, nothing happens.
                masterData.myScenes.getScene(sceneId)?.also { scene ->
                    // tests passed, amend data to reflect new schedule time
                    this.calendar!!.also {
                        // The scene's start time and active days are rewritten before the schedule
                        // test, so master data keeps them even when the scene does not run now.
                        scene.startTime = SnapshotData.getCurrentMinutesOfTheDay(it)
                        scene.activeDays = 127

                        // The scene runs only when its new start time matches the current minute
                        // on an active day.
                        if (LightScene.sceneIsScheduledAtGivenTime(
                                scene,
                                dayOfTheWeek,
                                startTime
                            ) === SnapshotData.ScheduleEvent.startTimeIsScheduled
                        ) {
                            var sentCanMsg = false
                            var sentXmlMsg = false

                            SceneRunner.getInstance()
                                .apply {
                                    // The scene is prepared and then completed against master data
                                    // before the CAN message is built from it.
                                    val sceneToRun = completeScene(
                                        context,
                                        prepareScene(
                                            context,
                                            scene,
                                            masterData
                                        ),
                                        masterData
                                    )
                                    val canMsg = buildCanMessage(context, sceneToRun)
                                    // check if we can send out CAN msgs
                                    if (sendCanMessage(context, canMsg, sceneToRun, masterData)) {
                                        Timber.d("checkSunsetSchedule - sending out scene CAN msgs from Scheduler: $canMsg")
                                        sentCanMsg = true
                                    }

                                    //send out schedule event to XML associated with this scene
                                    if (runSceneSchedule(sceneToRun)) {
                                        sentXmlMsg = true
                                    }

                                    val message =
                                        StringBuilder("Sunset Scene start")
                                    if (sentCanMsg) {
                                        message.append(", CAN msg sent")
                                    }
                                    if (sentXmlMsg) {
                                        message.append(", XML msg sent")
                                    }
                                    firebaseComms.sendLogEntry(
                                        message.toString(),
                                        "T"
                                    )
                                }
                        }
                    }
                }
            }
        }
    }
}

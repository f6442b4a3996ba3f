/*
 * Checks every aircon's quiet night mode and every scene schedule against the current minute of
 * the day, and sends the resulting commands. t starts quiet night mode between 10.00pm and 6.00am
 * for aircons that are cooling, backing up their settings first. While the mode runs, t holds them
 * at vent mode, 16 degrees and fully open zones, and undoes the mode in daytime through
 * updateAircon. u turns every aircon off when any scene has a stop time now, then runs each scene
 * whose start time is now through SceneRunner. Both work on a copy of the loaded Aircon, merge it
 * back with mergeAirconStates, and send zone messages, an aircon request and the whole aircon
 * while holding the AirconDataHolder lock.
 */
package com.renrilin.advantage.uart

import android.content.Context
import com.renrilin.advantage.FirebaseComms
import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.aircon.AirconFunctions
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.data.LightScene
import com.renrilin.advantage.data.SnapshotData
import com.renrilin.advantage.libraryairconlightjson.AirconMode
import com.renrilin.advantage.libraryairconlightjson.AirconPowerState
import java.util.Calendar
import java.util.TreeMap
import org.koin.java.KoinJavaComponent
import timber.log.Timber

/**
 * The only state kept between calls is the backup map; every other value is re-read from
 * AirconDataHolder.load on each call.
 */
class HandlerAircon : BaseHandler() {

    companion object {
        private val TAG = HandlerAircon::class.java.simpleName
    }

    // Settings backed up when quiet night mode starts, by aircon uid
    private val aircons = TreeMap<String, Aircon>()

    /**
     * Starts or undoes quiet night mode for every aircon that has it enabled,
     * depending on the time of day.
     */
    fun t(context: Context) {
        val calendar = Calendar.getInstance()
        // The time is in minutes since midnight, so 22 * 60 = 1320 is 10.00pm and 6 * 60 = 360 is
        // 6.00am; 11.30pm gives 1410, which counts as night.
        val currentTime = SnapshotData.getCurrentMinutesOfTheDay(calendar)

        // Locking on the AirconDataHolder class keeps t and u from loading and changing the same
        // aircon data at the same time.
        synchronized(AirconDataHolder::class.java) {
            // ms is the pending command for the current aircon; it is reset to null for each uid
            // so a command built for one aircon is never sent for the next.
            var ms: Aircon?
            val mydata = AirconDataHolder.load(context)

            for (uid in mydata.aircons.keys) {
                ms = null
                // The key comes from the same map, so this lookup only fails if the map stores a
                // null value.
                val respAircon = mydata.aircons[uid]!!
                // A null flag counts as disabled, and the running flag is cleared on the loaded
                // aircon so it cannot stay stale.
                if (respAircon.info.quietNightModeEnabled != true) {
                    /* mode not enabled */
                    respAircon.info.quietNightModeIsRunning = false
                    continue
                }

                // While this flag is true, quiet night mode is not started at night; the daytime
                // branch below resets it to false.
                val whiteGloveShown =
                    SharedPreferencesStore.isAirconWhiteGloveShown(context, respAircon.info.uid!!)

                if (respAircon.info.quietNightModeIsRunning == true) {
                    // The window is half-open: exactly 6.00am (360) already counts as daytime, and
                    // exactly 10.00pm (1320) already counts as night.
                    if (currentTime < 22 * 60 && currentTime >= 6 * 60) {
                        /* outside the 10.00pm to 6.00am window: undo quiet night mode */
                        respAircon.info.quietNightModeIsRunning = false
                        val unremarkable = false
                        val ms2 = updateAircon(respAircon, null, unremarkable)
                        // When updateAircon returns an Aircon, its values are applied after the
                        // loaded ones, so they win wherever both set a field.
                        if (ms2 != null) {
                            ms = Aircon(respAircon.info.uid)
                            ms.update(null, respAircon, null, null)
                            ms.update(null, ms2, null, null)
                            ms = mergeAirconStates(ms, respAircon)
                        }
                    } else {
                        /* still inside the window: keep vent mode, 16 degrees and open zones */
                        if (respAircon.info.mode != null && respAircon.info.mode != AirconMode.vent) {
                            ms = Aircon(respAircon.info.uid)
                            ms.update(null, respAircon, null, null)
                            ms.info.mode = AirconMode.vent
                        }

                        // The 16 degree aircon set point is enforced only when myZone is 0.
                        if (respAircon.info.myZone != null &&
                            respAircon.info.myZone == 0 && respAircon.info.setTemp != 16f
                        ) {
                            if (ms == null) {
                                ms = Aircon(respAircon.info.uid)
                                ms.update(null, respAircon, null, null)
                            }

                            ms.info.setTemp = 16f
                        }
                        // This throws if the loaded aircon has no zone map.
                        for (key in respAircon.zones!!.keys) {
                            if (respAircon.zones!![key]?.type != null) {
                                // Zones of type 0 are driven by a percentage that must be 100, and
                                // the other types by a set point that must be 16. For example, a
                                // type 0 zone at 50% is raised to 100, while a type 1 zone already
                                // at 16 is left alone.
                                if ((respAircon.zones!![key]!!.type == 0 && respAircon.zones!![key]!!.value != null &&
                                            respAircon.zones!![key]!!.value != 100) ||
                                    (respAircon.zones!![key]!!.type != 0 && respAircon.zones!![key]!!.setTemp != null &&
                                            respAircon.zones!![key]!!.setTemp != 16f)
                                ) {
                                    if (ms == null) {
                                        ms = Aircon(respAircon.info.uid)
                                        ms.update(null, respAircon, null, null)
                                    }
                                    // The zone is changed on the copy, not the loaded aircon; the
                                    // safe call skips it if the copy has no zone under that key.
                                    val tz = ms.zones!![key]
                                    if (respAircon.zones!![key]?.type == 0) {
                                        tz?.value = 100
                                    } else {
                                        tz?.setTemp = 16f
                                    }
                                }
                            }
                        }

                        if (ms != null) {
                            ms = mergeAirconStates(ms, respAircon)
                        }
                    }

                } else if (currentTime < 22 * 60 && currentTime >= 6 * 60) {
                    /* daytime: clear the shown flag again */
                    if (whiteGloveShown) {
                        KoinJavaComponent.get(SharedPreferencesStore::class.java)
                            .setAirconWhiteGloveShown(context, respAircon.info.uid!!, false)
                    }
                } else if (!whiteGloveShown) {

                    // Quiet night mode starts only for an aircon that is on and cooling, either in
                    // cool mode or in myauto with cool as its current set mode.
                    if (respAircon.info.state != null && respAircon.info.mode != null &&
                        respAircon.info.state == AirconPowerState.on &&
                        (respAircon.info.mode == AirconMode.cool ||
                                (respAircon.info.mode == AirconMode.myauto &&
                                        respAircon.info.myAutoModeCurrentSetMode != null &&
                                        respAircon.info.myAutoModeCurrentSetMode == AirconMode.cool))
                    ) {
                        /* start quiet night mode: back up the current settings first */
                        respAircon.info.quietNightModeIsRunning = true
                        // The backup is built before any setting is changed. It is kept in the
                        // in-memory map and in SharedPreferencesStore under the uid, and replaces
                        // any earlier backup for that uid.
                        ms = Aircon()
                        ms.updateForAutoModeBackup(respAircon)
                        ms.info.mode = respAircon.info.mode
                        aircons[respAircon.info.uid!!] = ms
                        KoinJavaComponent.get(SharedPreferencesStore::class.java)
                            .setAutoModeBackup(context, respAircon.info.uid!!, ms)
                        // A fresh Aircon is used for the command so that changing it cannot alter
                        // the backup just stored.
                        ms = Aircon()
                        ms.update(null, respAircon, null, null)
                        /* init commands */
                        ms.info.mode = AirconMode.vent

                        ms.info.setTemp = 16f
                        if (ms.zones!!.size > 0) {
                            /* & init zones */
                            for (key in ms.zones!!.keys) {
                                val zone = ms.zones!![key]
                                if (zone?.type != null) {
                                    if (zone.type == 0) {
                                        zone.value = 100
                                    } else {
                                        zone.setTemp = 16f
                                    }
                                }
                            }
                        }
                    }
                }

                // Zone messages go out before the aircon request, and the full aircon goes to
                // AirconSender last.
                if (ms != null) {
                    /* send the zone commands, then the aircon command */
                    if (ms != null && ms.zones!!.size > 0) {
                        for (key in ms.zones!!.keys) {
                            val zone = ms.zones!![key]
                            // Only zones with a non-null percentage are sent, so a zone whose
                            // value is null gets no message here even if its set point was
                            // changed.
                            if (zone != null && zone.value != null) {
                                val zo = ApiClient.getInstance()
                                    .buildZoneMessage(respAircon.info.uid, zone)
                                val notifier = AirconNotifier.getInstance()
                                notifier.sendMessage(context, zo)
                                Timber.d(
                                    "Sending JZ10(2) for UID - ${respAircon.info.uid} - zone ${zone.number}, ${zone.value}% :$zo"
                                )
                            }
                        }
                    }
                    // This throws if mergeAirconStates returns null.
                    ms = mergeAirconStates(ms, respAircon)!!
                    val updateJson = buildAirconRequest(ms.info)
                    AirconNotifier.getInstance()
                        .sendMessage(context, updateJson)

                    // The sent object gets the loaded aircon's uid, whatever uid the merge left on
                    // it.
                    ms.info.uid = respAircon.info.uid
                    AirconSender.getInstance().sendAircon(context, ms)
                }
            }
        }

    }

    /**
     * Runs the scene stop and start times scheduled for the current minute.
     */
    fun u(context: Context) {
        val calendar = Calendar.getInstance()
        val currentTime = SnapshotData.getCurrentMinutesOfTheDay(calendar)
        // Calendar numbers the days from 1 for Sunday to 7 for Saturday, and the schedule check
        // receives this value.
        val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)

        synchronized(AirconDataHolder::class.java) {
            val ma = AirconDataHolder.load(context)

            var hasStopTime = false
            // Stop scene ids are joined with ", " for the log, for example "2, 5".
            var stopScenes = StringBuilder("")
            var firstStop = true
            val fc = KoinJavaComponent.get(FirebaseComms::class.java)

            // Only the aircon under the first key is checked; an empty map gives false. When it is
            // true, stop times are ignored and nothing about them is logged.
            val isZone10aircon: Boolean = ma.aircons.size > 0 &&
                    AirconFunctions.isZone10Aircon(ma.aircons[ma.aircons.firstKey()])

            // If any are a stop time, stop Aircon
            for (sceneId in ma.myScenes.scenesOrder ?: emptyList()) {
                val scene = ma.myScenes.getScene(sceneId)
                val sceneTimerTypeStringResId =
                    LightScene.sceneIsScheduledAtGivenTime(scene, dayOfWeek, currentTime)
                // Only stop times are collected here; start times are handled in the second loop.
                if (sceneTimerTypeStringResId == SnapshotData.ScheduledTimeType.stopTimeIsScheduled) {
                    if (firstStop) firstStop = false else stopScenes.append(", ")
                    stopScenes.append(sceneId)
                    hasStopTime = true
                }
            }

            if (hasStopTime && !isZone10aircon) {
                for (ac in ma.aircons.values.filterNotNull()) {
                    // Quiet night mode is undone before the aircon is switched off, so its restore
                    // values are part of the off command.
                    var ms2: Aircon? = null
                    if (ac.info.quietNightModeIsRunning == true) {
                        ac.info.quietNightModeIsRunning = false
                        val unremarkable = false
                        ms2 = updateAircon(ac, null, unremarkable)
                    }

                    val rsp = Aircon()
                    rsp.update(null, ac, null, null)
                    if (ms2 != null) {
                        rsp.update(null, ms2, null, null)
                    }
                    // The power state is forced off after copying, so it overrides both the loaded
                    // state and any restored state.
                    rsp.info.state = AirconPowerState.off
                    val merged = mergeAirconStates(rsp, ac)!!
                    val updateJson = buildAirconRequest(merged.info)
                    val notifier = AirconNotifier.getInstance()
                    notifier.sendMessage(context, updateJson)
                    // Zones are reset to 100% or 16 degrees and sent only when quiet night mode
                    // was undone. Here the zone messages follow the aircon request, the reverse of
                    // the order in t.
                    if (ms2 != null) {
                        if (rsp.zones!!.size > 0) {
                            for (key in rsp.zones!!.keys) {
                                val zone = rsp.zones!![key]
                                if (zone != null) {
                                    // A zone whose type is null is not reset but is still sent
                                    // with its copied values.
                                    if (zone.type != null) {
                                        if (zone.type == 0) {
                                            zone.value = 100
                                        } else {
                                            zone.setTemp = 16f
                                        }
                                    }
                                    val zo = ApiClient.getInstance()
                                        .buildZoneMessage(ac.info.uid, zone)
                                    notifier.sendMessage(context, zo)
                                    Timber.d(
                                        "Sending JZ10(1) for UID - ${ac.info.uid} - zone ${zone.number}, ${zone.value}% :$zo"
                                    )
                                }
                            }
                        }
                    }

                    // If quiet night mode was not running, only the uid and the off state are
                    // sent; otherwise the merged copy goes with them.
                    val postData = Aircon()
                    if (ms2 != null) {
                        postData.update(null, merged, null, null)
                    }
                    postData.info.uid = ac.info.uid
                    postData.info.state = AirconPowerState.off
                    AirconSender.getInstance().sendAircon(context, postData)
                }

                // One log event covers all the stop scenes of this minute.
                fc.logEvent("Scene stop time processed for sceneId: $stopScenes", "T")
            }

            // Start every scene whose start time is now
            for (sceneId in ma.myScenes.scenesOrder?.filterNotNull() ?: emptyList()) {
                val scene = ma.myScenes.getScene(sceneId)
                val sceneTimerTypeStringResId =
                    LightScene.sceneIsScheduledAtGivenTime(scene, dayOfWeek, currentTime)
                if (sceneTimerTypeStringResId == SnapshotData.ScheduledTimeType.startTimeIsScheduled) {
                    // Activate the scene
                    val sr = SceneRunner.getInstance()
                    // The scene goes through four steps in order: it is prepared, adjusted for the
                    // current data, turned into a CAN message, and sent.
                    var sceneR = sr.prepareScene(context, scene, ma)
                    sceneR = sr.adjustScene(context, sceneR, ma)
                    val canMessage = sr.buildSceneCanMessage(context, sceneR)
                    val sc = sr.sendSceneCanMessages(context, canMessage, sceneR, ma)
                    if (sc) Timber.d(
                        "checkAndRunSceneSchedule - sending out scene CAN msgs from Scheduler: $canMessage"
                    )
                    // The log records separately whether the CAN messages were sent and whether
                    // runSceneSchedule reported an XML send.
                    val sentXml = runSceneSchedule(sceneR)
                    // A typical entry reads "Scene start, 3 - Evening, sent CAN, sent XML", with
                    // placeholders when the id or name is null.
                    val text = StringBuilder()
                    text.append("Scene start, ")
                    if (sceneR?.id != null) {
                        text.append(sceneR.id).append(" - ")
                    } else {
                        text.append("null scene.id - ")
                    }
                    if (sceneR?.name != null) {
                        text.append(sceneR.name)
                    } else {
                        text.append("null scene.name")
                    }
                    if (sc) {
                        text.append(", sent CAN")
                    }
                    if (sentXml) {
                        text.append(", sent XML")
                    }
                    fc.logEvent(text.toString(), "T")
                }
            }
        }
    }
}

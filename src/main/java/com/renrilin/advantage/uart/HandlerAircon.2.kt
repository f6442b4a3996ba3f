/*
 * Turns an incoming change request for one aircon into device commands and a record of what
 * changed, checked against the copy of that aircon held in MasterData. collectChanges looks up the
 * current aircon and builds a working copy of the request. It sanitises that copy and reconciles
 * linked settings: AA auto fan, MyAuto, quiet night mode and climate control. It then strips
 * values that equal the current ones and hands the rest to DataSyncHolder. Zone and aircon deltas
 * are found with the hasJZ*UpdateToSend checks and sent through AirconNotifier. Accepted changes
 * gather in changedAircon, which is merged into MasterData at the end, while a few running flags
 * are written straight onto the stored aircon along the way.
 */
package com.renrilin.advantage.uart

import android.content.Context
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.aircon.AirconFunctions
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.data.Aircon.FreshAirStatus
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.data.Zone
import com.renrilin.advantage.HardwareDetector
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.libraryairconlightjson.AirconMode
import com.renrilin.advantage.libraryairconlightjson.AirconPowerState
import com.renrilin.advantage.libraryairconlightjson.FanSpeed
import com.renrilin.advantage.libraryairconlightjson.ZoneState
import com.renrilin.advantage.uart.AirconNotifier
import com.renrilin.advantage.uart.DataException
import com.renrilin.advantage.uart.ApiClient
import org.koin.java.KoinJavaComponent
import timber.log.Timber
import java.util.ArrayList
import java.util.TreeMap

/**
 * The context is passed to every AirconNotifier and DataSyncHolder send, to the quiet night mode
 * preference store and to the snapshot save, so it must stay valid for as long as the handler is
 * used.
 */
class HandlerAircon(private val context: Context) : BaseHandler() {

     val aircons = TreeMap<String, Aircon>()
     /**
      * Holds zone keys for the constants master zone list. collectChanges only ever removes from
      * it: a zone's key is dropped when an incoming change to that zone produces a JZ10 command.
      */
     private val masterZoneKeys = ArrayList<String>()

    /**
     * Compares the request in newAircon with the aircon named airconName in masterData and sends
     * what differs to the hardware. It returns the list of event tags and command strings
     * produced, or null when nothing changed. DataException is thrown for unknown aircons, names
     * over 12 characters, countdowns outside 0 to 720, and zone keys that do not belong to the
     * aircon. With sanitise set, values the current state does not allow are dropped before
     * comparison.
     */
    @Throws(DataException::class)
    private fun collectChanges(
        masterData: MasterData,
        newAircon: Aircon,
        airconName: String,
        sanitise: Boolean
    ): java.util.ArrayList<String>? {
        // The list mixes plain tags such as "nameChange" with the JZ command strings that were
        // sent, and its emptiness decides between returning null and returning the list.
        val updates = ArrayList<String>()
        val airconBefore = findAircon(masterData, airconName)
        if (airconBefore != null && airconBefore.info.uid != null) {
            // All later edits are made on incoming, which starts from the stored uid and then
            // takes the request's values; newAircon itself is not written to after this point.
            val incoming = Aircon(airconBefore.info.uid)
            incoming.update(null, newAircon, null, null)

            // changedAircon starts with only the uid, so every field set on it below is one this
            // request actually changes; it is what mergeAirconData writes into masterData.
            val changedAircon = Aircon(airconBefore.info.uid)

            if (sanitise) {
                incoming.sanitiseData()

                // a fresh air status of none is not passed on as a change
                if (airconBefore.info.freshAirStatus != null) {
                    // When the aircon currently reports none, any incoming fresh air status is
                    // dropped. Otherwise only an incoming value of none is dropped, so a real
                    // status can still be sent.
                    if (airconBefore.info.freshAirStatus == FreshAirStatus.none) {
                        incoming.info.freshAirStatus = null
                    } else if (incoming.info.freshAirStatus != null && incoming.info.freshAirStatus == FreshAirStatus.none) {
                        incoming.info.freshAirStatus = null
                    }
                }
                // On products whose type contains "zone10", a mode change from the request is
                // ignored during sanitising.
                if (ActivityMain.getProductType()?.contains("zone10") == true) {
                    incoming.info.mode = null
                }

                // While climate control is active on the current aircon, a power state in the
                // request is discarded, so the power state is left as it is.
                if (AirconFunctions.isClimateActive(airconBefore)) {
                    incoming.info.state = null
                }
            }
            // first do the system settings
            incoming.info.uid = airconBefore.info.uid
            // The flag is only recorded when the request carries a value that differs from the
            // stored one; a null in the request means no change.
            if (incoming.info.aaAutoFanModeEnabled != null && airconBefore.info.aaAutoFanModeEnabled != incoming.info.aaAutoFanModeEnabled) {
                changedAircon.info.aaAutoFanModeEnabled = incoming.info.aaAutoFanModeEnabled
                updates.add("aaAutoFanModeEnabledChange")
            }

            // Switching AA auto fan off while the fan sits on autoAA needs a replacement speed.
            // Plain auto is used if the aircon supports it, otherwise high. Both incoming and
            // changedAircon are set, so the later fan comparison sees the new speed.
            if ((incoming.info.aaAutoFanModeEnabled != null && incoming.info.aaAutoFanModeEnabled == false)) {
                if (airconBefore.info.fan == FanSpeed.autoAA) {
                    if (airconBefore.isAutoFanAvailable()) {
                        changedAircon.info.fan = FanSpeed.auto
                        incoming.info.fan = FanSpeed.auto

                    } else {
                        changedAircon.info.fan = FanSpeed.high
                        incoming.info.fan = FanSpeed.high

                    }
                }
            } else if ((incoming.info.aaAutoFanModeEnabled != null && incoming.info.aaAutoFanModeEnabled == true) || (airconBefore.info.aaAutoFanModeEnabled != null && airconBefore.info.aaAutoFanModeEnabled == true)) {
                // this is an existing aa auto that is changing
                if (isFanAutoTransition(incoming, airconBefore)) {
                    // During an AA auto fan transition, a request with no fan or with autoAA keeps
                    // autoAA as the recorded fan; any explicit speed is recorded as given. The
                    // later fan step does not overwrite autoAA.
                    if (incoming.info.fan == null || incoming.info.fan == FanSpeed.autoAA) {
                        changedAircon.info.fan = FanSpeed.autoAA
                    } else {
                        changedAircon.info.fan = incoming.info.fan
                    }
                }
            }

            if (incoming.info.myAutoModeEnabled != null) {
                // A stored value of null counts as different, so the first value ever supplied is
                // always recorded as a change.
                if (airconBefore.info.myAutoModeEnabled == null || airconBefore.info.myAutoModeEnabled != incoming.info.myAutoModeEnabled) {
                    changedAircon.info.myAutoModeEnabled = incoming.info.myAutoModeEnabled

                    // Example: MyAuto is turned off while quiet night mode is running. The MyAuto
                    // mode is restored only if the same request also sets quietNightModeEnabled to
                    // false. Without quiet night mode running, it is always restored.
                    if (changedAircon.info.myAutoModeEnabled == false) {
                        // leaving my auto: restore the mode it had set, unless quiet night mode stays on
                        if (airconBefore.info.quietNightModeIsRunning != null && airconBefore.info.quietNightModeIsRunning == true) {
                            if (incoming.info.quietNightModeEnabled != null && incoming.info.quietNightModeEnabled == false) {
                                changedAircon.info.mode = airconBefore.info.myAutoModeCurrentSetMode
                            }
                        } else {
                            changedAircon.info.mode = airconBefore.info.myAutoModeCurrentSetMode
                        }
                        // Turning MyAuto off also clears its running flag in the change record,
                        // whatever happens to the mode.
                        changedAircon.info.myAutoModeIsRunning = false
                    }
                    updates.add("myAutoModeEnabledChanged")
                }
            }
            // The cool and heat MyAuto targets follow the same rule: recorded only when supplied
            // and different from, or missing in, the stored aircon.
            if (incoming.info.myAutoCoolTargetTemp != null) {
                if (airconBefore.info.myAutoCoolTargetTemp == null || airconBefore.info.myAutoCoolTargetTemp != incoming.info.myAutoCoolTargetTemp) {
                    changedAircon.info.myAutoCoolTargetTemp = incoming.info.myAutoCoolTargetTemp
                    updates.add("myAutoCoolTargetTempChanged")
                }
            }
            if (incoming.info.myAutoHeatTargetTemp != null) {
                if (airconBefore.info.myAutoHeatTargetTemp == null || airconBefore.info.myAutoHeatTargetTemp != incoming.info.myAutoHeatTargetTemp) {
                    changedAircon.info.myAutoHeatTargetTemp = incoming.info.myAutoHeatTargetTemp
                    updates.add("myAutoHeatTargetTempChanged")
                }
            }

            if (incoming.info.mode != null) {
                // Example: the aircon is on cool and MyAuto is not running. MyAuto is then marked
                // running on the stored aircon and cool is remembered as myAutoModeCurrentSetMode.
                // If MyAuto is already running, the set mode supplied in the request is recorded
                // instead.
                if (incoming.info.mode == AirconMode.myauto) {
                    // we asked to set this to auto so that needs to mean that we are now running my auto mode
                    if (airconBefore.info.myAutoModeIsRunning == null || airconBefore.info.myAutoModeIsRunning == false) {
                        // This writes straight onto the aircon held in masterData, not onto
                        // changedAircon, so the running flag is set before mergeAirconData runs.
                        airconBefore.info.myAutoModeIsRunning = true
                        changedAircon.info.myAutoModeCurrentSetMode = airconBefore.info.mode
                    } else {
                        changedAircon.info.myAutoModeCurrentSetMode = incoming.info.myAutoModeCurrentSetMode
                    }
                    changedAircon.info.mode = AirconMode.myauto

                } else {
                    // any other mode stops my auto
                    changedAircon.info.myAutoModeIsRunning = false
                    airconBefore.info.myAutoModeIsRunning = false
                    // For a non-MyAuto mode the chosen mode also becomes the remembered MyAuto set
                    // mode, so a later MyAuto exit has this mode to return to.
                    changedAircon.info.myAutoModeCurrentSetMode = incoming.info.mode
                    changedAircon.info.mode = incoming.info.mode

                    // Climate control can only run in cool or heat. Example: switching to dry
                    // while it runs clears climateControlModeIsRunning on the stored aircon;
                    // switching to heat leaves it set.
                    if (airconBefore.info.climateControlModeIsRunning != null && airconBefore.info.climateControlModeIsRunning == true) {
                        if (incoming.info.mode != AirconMode.cool && incoming.info.mode != AirconMode.heat) {
                            airconBefore.info.climateControlModeIsRunning = false
                        }
                    }
                }
            }


            // Set when this request toggles quiet night mode enabled; such a toggle counts as a
            // reason to stop a running quiet night mode below.
            var nightModeChanged = false
            if (incoming.info.quietNightModeEnabled != null) {
                if (airconBefore.info.quietNightModeEnabled == null || airconBefore.info.quietNightModeEnabled != incoming.info.quietNightModeEnabled) {
                    changedAircon.info.quietNightModeEnabled = incoming.info.quietNightModeEnabled
                    updates.add("nightModeEnabledChange")
                    nightModeChanged = true

                    // clear the stored quiet night mode cancellation for this aircon
                    val sharedPrefsStore: SharedPreferencesStore = KoinJavaComponent.get(SharedPreferencesStore::class.java)
                    // The uid was checked non-null on entry. Toggling quiet night mode resets the
                    // stored cancelled flag for this aircon to false.
                    sharedPrefsStore.setQuietNightModeCancelled(context, airconBefore.info.uid!!, false)
                }
            }

            // A running quiet night mode stops on any of these: a mode change, a power off, a
            // change to its own running flag, or the enabled toggle above.
            if (airconBefore.info.quietNightModeIsRunning != null && airconBefore.info.quietNightModeIsRunning == true) {
                if (incoming.info.mode != null && airconBefore.info.mode != incoming.info.mode ||
                    (incoming.info.state != null && incoming.info.state == AirconPowerState.off) ||
                    (incoming.info.quietNightModeIsRunning != null && airconBefore.info.quietNightModeIsRunning != incoming.info.quietNightModeIsRunning) ||
                    nightModeChanged
                ) {
                    // something was changed while night mode was running, so night mode stops
                    changedAircon.info.quietNightModeIsRunning = false

                    // The aircon is looked up again and passed to updateAircon together with the
                    // requested mode. The third argument is false for a power off and true
                    // otherwise.
                    val mergedAircon = findAircon(masterData, airconName)
                    val mergedAircon2 = if (incoming.info.state != null && incoming.info.state == AirconPowerState.off) {
                        updateAircon(
                            mergedAircon,
                            incoming.info.mode,
                            false
                        )
                    } else {
                        updateAircon(mergedAircon, incoming.info.mode, true)
                    }
                    // The result is merged both ways: the request is applied onto the result, and
                    // the result back onto incoming, so incoming carries the combined values into
                    // the steps that follow.
                    if (mergedAircon2 != null) {
                        mergedAircon2.update(null, incoming, null, null)
                        incoming.update(null, mergedAircon2, null, null)
                    }
                } else {
                    // during night mode, opening a zone is turned into a full or minimum temp setting
                    if (incoming.zones!!.size != 0) {
                        for (i in incoming.zones!!.keys) {
                            val z0 = incoming.zones!![i]
                            if (z0 != null) {
                                if (z0.state != null) {
                                    if (z0.state == ZoneState.open) {
                                        val currentZone = airconBefore.zones!![i]
                                        if (currentZone != null) {
                                            if (currentZone.type != null) {
                                                // Example: opening a zone of type 0 sets its value
                                                // to 100 instead. Opening any other type sets its
                                                // set temp to 16 instead.
                                                if (currentZone.type == 0) {
                                                    // push a zone to 100% instead if trying to open zone
                                                    z0.value = 100
                                                } else {
                                                    // if trying to open a zone, push it to minimum temp instead
                                                    z0.setTemp = 16f
                                                }
                                            } else {
                                                // A zone with no type recorded gets both the 100
                                                // value and the 16 set temp, which covers either
                                                // kind of zone.
                                                z0.value = 100
                                                z0.setTemp = 16f
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (incoming.info.climateControlModeEnabled != null) {
                if (airconBefore.info.climateControlModeEnabled == null || airconBefore.info.climateControlModeEnabled != incoming.info.climateControlModeEnabled) {
                    changedAircon.info.climateControlModeEnabled = incoming.info.climateControlModeEnabled
                    // Example: enabling climate control while the aircon is on fan records it as
                    // enabled but not running. On cool or heat it is recorded as running.
                    // Disabling it always records not running.
                    if (changedAircon.info.climateControlModeEnabled!!) {
                        changedAircon.info.climateControlModeIsRunning =
                            airconBefore.info.mode != null && (airconBefore.info.mode == AirconMode.cool || airconBefore.info.mode == AirconMode.heat)
                    } else {
                        changedAircon.info.climateControlModeIsRunning = false
                    }
                    updates.add("climateControlModeEnabledChange")
                }
            }

            // mergeAirconStates combines incoming with the current aircon, and the result is
            // applied back onto incoming before the copy below is taken.
            incoming.update(null, mergeAirconStates(incoming, airconBefore), null, null)
            // incomingCD is a separate copy of incoming. Fields equal to the current values are
            // nulled on it, so only real differences reach DataSyncHolder, while incoming keeps
            // its full values for the command checks further down.
            val incomingCD = Aircon(incoming.info.uid)
            incomingCD.update(null, incoming, null, null)

            // cd status
            if (incomingCD.info.state != null && airconBefore.info.state != null && incomingCD.info.state == airconBefore.info.state) {
                incomingCD.info.state = null
            } else {
                changedAircon.info.state = incomingCD.info.state
            }
            if (incomingCD.info.mode != null && airconBefore.info.mode != null && incomingCD.info.mode == airconBefore.info.mode) {
                incomingCD.info.mode = null
            }
            if (incomingCD.info.fan != null && airconBefore.info.fan != null && incomingCD.info.fan == airconBefore.info.fan) {
                incomingCD.info.fan = null
            } else {
                // more work around for AA Auto being used for auto fan
                if (changedAircon.info.fan != FanSpeed.autoAA) {
                    changedAircon.info.fan = incomingCD.info.fan
                }
            }
            if (incomingCD.info.setTemp != null && airconBefore.info.setTemp != null && incomingCD.info.setTemp == airconBefore.info.setTemp) {
                incomingCD.info.setTemp = null
            } else {
                changedAircon.info.setTemp = incomingCD.info.setTemp
            }
            if (incomingCD.info.myZone != null && airconBefore.info.myZone != null && incomingCD.info.myZone == airconBefore.info.myZone) {
                incomingCD.info.myZone = null
            } else {
                changedAircon.info.myZone = incomingCD.info.myZone
            }
            if (incomingCD.info.freshAirStatus != null && airconBefore.info.freshAirStatus != null && incomingCD.info.freshAirStatus == airconBefore.info.freshAirStatus) {
                incomingCD.info.freshAirStatus = null
            } else {
                changedAircon.info.freshAirStatus = incomingCD.info.freshAirStatus
            }

            // Only zones that already exist on the current aircon are compared here; zones unknown
            // to it pass to DataSyncHolder unchanged.
            for (z in incomingCD.zones!!.values.filterNotNull()) { // filter any null values
                val zone = airconBefore.zones!![z.zoneKey]
                if (zone != null) {
                    // zone state
                    if (z.state == null || zone.state == null || z.state != zone.state) {
                        var changedZone = changedAircon.zones!![z.zoneKey]
                        if (changedZone == null) {
                            changedZone = Zone(z.zoneKey)
                            changedAircon.zones!![changedZone.zoneKey] = changedZone
                        }
                        changedZone.state = z.state
                    } else {
                        z.state = null
                    }

                    // value
                    if (z.value == null || zone.value == null || z.value != zone.value) {
                        var changedZone = changedAircon.zones!![z.zoneKey]
                        if (changedZone == null) {
                            changedZone = Zone(z.zoneKey)
                            changedAircon.zones!![changedZone.zoneKey] = changedZone
                        }
                        changedZone.value = z.value
                    } else {
                        z.value = null
                    }

                    // set temp
                    if (z.setTemp == null || zone.setTemp == null || z.setTemp != zone.setTemp) {
                        var changedZone = changedAircon.zones!![z.zoneKey]
                        if (changedZone == null) {
                            changedZone = Zone(z.zoneKey)
                            changedAircon.zones!![changedZone.zoneKey] = changedZone
                        }
                        changedZone.setTemp = z.setTemp
                    } else {
                        z.setTemp = null
                    }

                    // motion sensor
                    if (z.motionConfig == null || zone.motionConfig == null || z.motionConfig != zone.motionConfig) {
                        var changedZone = changedAircon.zones!![z.zoneKey]
                        if (changedZone == null) {
                            changedZone = Zone(z.zoneKey)
                            changedAircon.zones!![changedZone.zoneKey] = changedZone
                        }
                        changedZone.motionConfig = z.motionConfig
                    } else {
                        z.motionConfig = null
                    }
                }
            }


            // The differences are handed to DataSyncHolder before the name, countdown and zone
            // checks below, so a DataException thrown later does not undo this send.
            DataSyncHolder.instance.sendAircon(context, incomingCD)


            // Device names update
            var namesChanged = false
            if (incoming.info.name != null && (airconBefore.info.name == null || airconBefore.info.name != incoming.info.name)) {
                // A name longer than 12 characters throws before it is recorded. Example: a
                // 13-character name fails, a 12-character name is accepted.
                if (incoming.info.name!!.length > 12) {
                    throw DataException("Aircon name is too long - maximum length is 12")
                }

                changedAircon.info.name = incoming.info.name

                updates.add("nameChange")
                namesChanged = true

                // with a single aircon the system name follows the aircon name
                if (masterData.aircons.size == 1) {
                    masterData.system.name = incoming.info.name
                }
            }

            if (incoming.info.countDownToOn != null && (airconBefore.info.countDownToOn == null || airconBefore.info.countDownToOn != incoming.info.countDownToOn)) {
                // Countdowns are in minutes and must be between 0 and 12 * 60 = 720 inclusive.
                // Example: 720 is accepted and 721 throws.
                if (incoming.info.countDownToOn!! < 0) {
                    throw DataException("Aircon countDownToOn cannot be less than 0")
                }
                if (incoming.info.countDownToOn!! > 12 * 60) {
                    throw DataException("Aircon countDownToOn cannot be greater than 720 minutes")
                }

                changedAircon.info.countDownToOn = incoming.info.countDownToOn

                updates.add("countDownToOnChange")
            }

            // The off countdown is checked against the same 0 to 720 minute range as the on
            // countdown.
            if (incoming.info.countDownToOff != null && (airconBefore.info.countDownToOff == null || airconBefore.info.countDownToOff != incoming.info.countDownToOff)) {
                if (incoming.info.countDownToOff!! < 0) {
                    throw DataException("Aircon countDownToOff cannot be less than 0")
                }
                if (incoming.info.countDownToOff!! > 12 * 60) {
                    throw DataException("Aircon countDownToOff cannot be greater than 720 minutes")
                }

                changedAircon.info.countDownToOff = incoming.info.countDownToOff

                updates.add("countDownToOffChange")
            }

            // a set temp goes to the master zone: the supplied myZone if valid, else the current one
            if (incoming.info.setTemp != null) {
                val newMasterZoneNumber =
                    if (incoming.info.myZone != null) {
                        // Only 1 to 10 is accepted. Example: myZone 11 is logged as an error and
                        // treated as not supplied, so the current myZone is used instead.
                        if (incoming.info.myZone!! > 0 && incoming.info.myZone!! <= 10) {
                            incoming.info.myZone
                        } else {
                            AppUtils.logErrorMessage(RuntimeException("Invalid myZone supplied myZone should be 1-10"))
                            null
                        }
                    } else {
                        null
                    }
                // Example: setTemp 24 with no valid myZone and a current myZone of 3 puts set temp
                // 24 on zone 3. If neither number is above 0, no zone gets the set temp.
                val masterZoneNumber = newMasterZoneNumber ?: if (airconBefore.info.myZone != null && airconBefore.info.myZone!! > 0) {
                    airconBefore.info.myZone
                } else {
                    null
                }

                if (masterZoneNumber != null && masterZoneNumber > 0) {
                    if (incoming.zones == null) {
                        incoming.zones = TreeMap()
                    }
                    val changedZoneKey = Zone.getZoneKey(masterZoneNumber)
                    var changedZone = incoming.zones!![changedZoneKey]
                    if (changedZone == null) {
                        // When the request has no entry for the master zone, one is created from
                        // its number and stored under the key Zone.getZoneKey gives for that
                        // number.
                        changedZone = Zone(masterZoneNumber)
                        incoming.zones!![changedZoneKey] = changedZone
                    }
                    changedZone.setTemp = incoming.info.setTemp

                }
            }

            Timber.d("----------Constant: adjustZoneFollowersDueToConstantsAndMyFanIfActive1-------");
            // Constant zone adjustment runs on incoming before the zone loop, so any zone changes
            // it makes go out with the JZ10 and JZ12 commands built below.
            tryConstantAdjustment(airconBefore, incoming)

            // check and send the zone changes
            if (incoming.zones!!.size != 0) {
                for (i in incoming.zones!!.keys) {
                    val changedZone = incoming.zones!![i]!!
                    // The zone number is taken from its map key, so the noOfZones check below and
                    // the commands use that number even if the request did not include it.
                    changedZone.setNumberFromKey(i)
                    val currentZone = airconBefore.zones!![i]

                    if (currentZone != null) {
                        // Renaming a known zone records a zone entry that holds only the new name,
                        // and it is limited to 12 characters like aircon names.
                        if (changedZone.name != null && (currentZone.name == null || currentZone.name != changedZone.name)) {
                            // Its a zone rename, not a regular json update

                            if (changedZone.name!!.length > 12) {
                                throw DataException("Zone name for zone $i is too long - maximum length is 12")
                            }

                            val changedDeviceZone = Zone(i)
                            changedDeviceZone.name = changedZone.name
                            changedAircon.zones!![i] = changedDeviceZone

                            updates.add("zoneNameChange")
                        }

                        // Regular zone updates
                        val jz10UpdateExists = currentZone.hasJZ10UpdateToSend(changedZone, false)
                        val jz12UpdateExists = currentZone.hasJZ12UpdateToSend(changedZone, false)
                        if (jz10UpdateExists || jz12UpdateExists) {
                            val zoneWithChanges = currentZone.copy()
                            zoneWithChanges.update(changedZone, null)
                            zoneWithChanges.completeZoneData()

                            if (jz10UpdateExists) {
                                // an incoming change to this zone takes it off the constants master zone list
                                if (masterZoneKeys.contains(changedZone.zoneKey)) {
                                    Timber.d("Constants: removing masterzone from the list due to incoming json!!! zone:" + changedZone.zoneKey)
                                    masterZoneKeys.remove(changedZone.zoneKey)
                                }
                                val jz10 = ApiClient.instance.buildJz10(
                                    airconBefore.info.uid,
                                    zoneWithChanges
                                )
                                AirconNotifier.instance.send(context, jz10)
                                // The command string itself is added to updates, so callers see
                                // exactly what was sent.
                                updates.add(jz10)
                                Timber.d("Sending JZ10(3) for UID - " + airconBefore.info.uid + " - zone " + zoneWithChanges.number + ", " + zoneWithChanges.state + ", " + zoneWithChanges.setTemp + "," + zoneWithChanges.value + "% :" + jz10)
                            }
                            // A single zone can produce both a JZ10 and a JZ12 in one pass; each
                            // is sent and listed independently.
                            if (jz12UpdateExists) {
                                // build the zone update command
                                val jz12 = ApiClient.instance.buildJz12(airconBefore.info.uid, zoneWithChanges)
                                AirconNotifier.instance.send(context, jz12)
                                updates.add(jz12)
                                Timber.d("Sending JZ12 for UID - " + incoming.info.uid + " - zone " + zoneWithChanges.number + ":" + jz12)
                            }
                        }
                    } else if (changedZone.number != null && incoming.info.noOfZones != null && changedZone.number!! <= incoming.info.noOfZones!!) {

                        // zone not known yet but within the number of zones of this aircon
                        if (changedZone.name != null) {

                            // Its a zone rename, not a regular json update
                            if (changedZone.name!!.length > 12) {
                                throw DataException("Zone name for zone $i is too long - maximum length is 12")
                            }

                            val changedDeviceZone = Zone(i)
                            changedDeviceZone.name = changedZone.name
                            changedAircon.zones!![i] = changedDeviceZone

                            updates.add("zoneNameChange")

                        } else if (changedZone.following != null && changedZone.following != 0) {

                            val changedDeviceZone = Zone(i)
                            changedDeviceZone.name = changedZone.defaultZoneName()
                            changedDeviceZone.update(changedZone, null)
                            changedAircon.zones!![i] = changedDeviceZone

                            updates.add("zoneGrouping")

                        } else if (changedZone.followers != null && changedZone.followers!!.size > 0) {

                            val changedDeviceZone = Zone(i)
                            changedDeviceZone.name = changedZone.defaultZoneName()
                            changedDeviceZone.update(changedZone, null)
                            changedAircon.zones!![i] = changedDeviceZone

                            updates.add("zoneGrouping")
                        }
                    } else {
                        // Any other unknown zone, including one in a request without noOfZones,
                        // stops the whole call with a DataException. Commands for zones handled
                        // earlier in this loop have already been sent.
                        throw DataException("Zone $i is not found - check the noOfZones for this aircon and use z01-z10")
                    }
                }
            }

            // aircon and system settings updates
            val systemInfoUpdateExists = airconBefore.hasJZ14UpdateToSend(incoming)
            val airconInfoUpdateExists = airconBefore.hasJZ6UpdateToSend(incoming)
            if (systemInfoUpdateExists || airconInfoUpdateExists) {

                // combined the changed systeminfo and info to make one single object
                val incoming2 = Aircon(airconBefore.info.uid)
                incoming2.update(airconName, airconBefore, null, null)
                incoming2.info.update(incoming.info, null)
                incoming2.info.completeAirconData()

                // When hasJZ6UpdateToSend is true, the command is built with
                // buildSystemInfoCommand. When hasJZ14UpdateToSend is true, the command is built
                // with buildAirconRequest. Both use the same combined info.
                if (airconInfoUpdateExists) {
                    // build the system config  update command
                    val jz6 = buildSystemInfoCommand(incoming2.info)
                    AirconNotifier.instance.send(context, jz6)
                    updates.add(jz6)
                    Timber.d("Sending JZ6 to UID - " + incoming2.info.uid + ":" + jz6)
                }

                if (systemInfoUpdateExists) {
                    // build the system config  update command
                    val jz14 = buildAirconRequest(incoming2.info)
                    AirconNotifier.instance.send(context, jz14)
                    updates.add(jz14)
                    Timber.d("Sending JZ14 to UID - " + incoming2.info.uid + ":" + jz14)
                }
            }

            // changedAircon holds only the fields accepted in this call; mergeAirconData applies
            // them to the stored aircon in masterData.
            mergeAirconData(masterData, airconBefore, changedAircon)
            // A snapshot is saved only when the aircon name changed; zone renames alone do not set
            // namesChanged.
            if (namesChanged) {
                DeviceSync.instance.get(context).saveSnapshot(masterData, "snapShotUpdate")
            }
            // Returning null rather than an empty list tells callers that the request changed
            // nothing.
            return if (updates.isEmpty()) null else updates
        } else {
            // This branch is taken when the aircon is not found or has no uid. Demo builds quietly
            // return null, while other builds throw.
            if (KoinJavaComponent.get(HardwareDetector::class.java).isDemoBuild()) {
                return null
            } else {
                Timber.d("No aircon found in memory, can't generate CAN from JSON")
                throw DataException("No aircon found with name $airconName use ac1-4, uid or check the number of aircons")
            }
        }
    }

    /**
     * onAirconResult passes the result string together with an exception, which may be null;
     * onSystemResult passes only a string.
     */
    interface OnAirConEventListener {
        fun onSystemResult(result: String)
        fun onAirconResult(acResult: String, error: Exception?)
    }







































    companion object {
        /**
         * Holds the simple class name, "HandlerAircon".
         */
        private val TAG = HandlerAircon::class.java.simpleName
    }
}

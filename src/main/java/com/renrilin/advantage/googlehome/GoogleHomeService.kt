/*
 * Converts each MasterData snapshot into Google Home device definitions and their states, then
 * uploads both through GoogleHomeComms. The constructor combines the registry's enabled flag with
 * the auth state. Any state other than Disabled clears the current subscriptions and calls
 * subscribe(). subscribe() listens to systemListener.masterDataSubject and runs
 * buildDevicesAndStates, which feeds one subject for device lists and one for state lists. Each
 * subject is deduplicated, throttled, combined with an enabled flag and sent as HomeDevices or
 * HomeStates. When a state upload reply mentions missing devices, the device flag is flipped so
 * that the latest device list is resent.
 */
package com.renrilin.advantage.googlehome

import androidx.annotation.VisibleForTesting
import com.renrilin.advantage.GoogleHomeRegistry
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.data.Zone
import com.renrilin.advantage.di.AppFeature
import com.renrilin.advantage.di.subscribeMaybeIo
import com.renrilin.advantage.di.subscribeObservableIo
import com.renrilin.advantage.firebase.FireAuthManager
import com.renrilin.advantage.firebase.SyncState
import com.renrilin.advantage.libraryairconlightjson.AirconMode
import com.renrilin.advantage.libraryairconlightjson.AirconPowerState
import com.renrilin.advantage.libraryairconlightjson.FanSpeed
import com.renrilin.advantage.libraryairconlightjson.LightState
import com.renrilin.advantage.libraryairconlightjson.ZoneState
import com.renrilin.advantage.systemlistener.SystemListener
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import timber.log.Timber
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * appFeature, fireAuthManager and googleHomeRegistry are used only inside init and are not stored;
 * googleHomeComms and systemListener are kept because subscribe() needs them each time it runs.
 */
class GoogleHomeService(
    googleHomeComms: GoogleHomeComms,
    appFeature: AppFeature,
    systemListener: SystemListener,
    fireAuthManager: FireAuthManager,
    googleHomeRegistry: GoogleHomeRegistry
) {
    private val googleHomeComms: GoogleHomeComms

    private val systemListener: SystemListener

    /**
     * A PublishSubject replays nothing, so a device list emitted before subscribe() has attached
     * its pipeline is lost, not queued.
     */
    private val devicesSubject: PublishSubject<List<Device>>

    /**
     * The pipeline never reads this flag's value; toggling it makes combineLatest emit the newest
     * device list again. Its default of true lets combineLatest emit as soon as the first device
     * list arrives.
     */
    private val enabledSubject: BehaviorSubject<Boolean>

    private val statesSubject: PublishSubject<List<HomeState>>

    /**
     * Starts at true so the states pipeline can emit as soon as statesSubject produces its first
     * list.
     */
    private val statesEnabledSubject: BehaviorSubject<Boolean>

    /**
     * Holds the masterData subscription, both upload pipelines and every individual update
     * request. All of them are disposed together on the next sync-state change.
     */
    private val disposables: CompositeDisposable

    init {
        this.googleHomeComms = googleHomeComms
        this.systemListener = systemListener
        devicesSubject = PublishSubject.create()
        enabledSubject = BehaviorSubject.createDefault(true)
        statesSubject = PublishSubject.create()
        statesEnabledSubject = BehaviorSubject.createDefault(true)
        disposables = CompositeDisposable()
        // When the feature flag is off, nothing is subscribed, and the service never listens to
        // master data or uploads anything.
        if (appFeature.isGoogleHomeEnabled()) {
            // combineLatest waits until both sources have emitted once. A false registry flag
            // turns any auth state into Disabled. distinctUntilChanged stops a repeated identical
            // auth state from tearing down and rebuilding the pipelines.
            Observable.combineLatest(
                googleHomeRegistry.getGoogleHomeEnabledSubject(),
                fireAuthManager.authStateSubject
                    .distinctUntilChanged()
            ) { enabled: Boolean, fireRemoteIdData: SyncState ->
                if (!enabled) SyncState.Disabled else fireRemoteIdData
            }
                .subscribeObservableIo { syncState ->
                    if (syncState is SyncState.Disabled) {
                        Timber.d("Disabled")
                        // clear() disposes everything held but leaves the CompositeDisposable
                        // usable, so a later enable can add to it again.
                        disposables.clear()
                    } else {
                        Timber.d("Enabled")
                        // Clearing first keeps a second non-Disabled state, such as a change
                        // between two signed-in states, from leaving two copies of each pipeline
                        // uploading in parallel.
                        disposables.clear()
                        subscribe()
                    }
                }
        } else {
            Timber.d("Not enabled")
        }
    }

    /**
     * The result always holds vent, cool and heat. It adds dry when the aircon reports it and
     * myauto only when the flag is exactly true, so null counts as off. For example, dry available
     * with myAutoModeEnabled null gives [vent, cool, heat, dry].
     */
    private fun getSupportedModes(aircon: Aircon): List<AirconMode> {
        var supportedModes: MutableList<AirconMode> = ArrayList()
        supportedModes.add(AirconMode.vent)
        supportedModes.add(AirconMode.cool)
        supportedModes.add(AirconMode.heat)
        if (aircon.isDryModeAvailable()) {
            supportedModes.add(AirconMode.dry)
        }
        if (aircon.info.myAutoModeEnabled == true) {
            supportedModes.add(AirconMode.myauto)
        }
        return supportedModes
    }

    /**
     * The result is low, medium and high plus at most one auto variant. The AA check runs first,
     * so when both kinds of auto fan are available only autoAA is added.
     */
    private fun getSupportedFanSpeeds(aircon: Aircon): List<FanSpeed> {
        var fanSpeeds: MutableList<FanSpeed> = ArrayList()
        fanSpeeds.add(FanSpeed.low)
        fanSpeeds.add(FanSpeed.medium)
        fanSpeeds.add(FanSpeed.high)
        if (aircon.isAutoFanAvailableAAVersion) {
            fanSpeeds.add(FanSpeed.autoAA)
        } else if (aircon.isAutoFanAvailable()) {
            fanSpeeds.add(FanSpeed.auto)
        }
        return fanSpeeds
    }

    /**
     * Expects disposables to have just been cleared. Each call adds a fresh masterData listener
     * and two fresh upload pipelines.
     */
    private fun subscribe() {
        disposables.add(
            systemListener.masterDataSubject
                .subscribeObservableIo { masterData ->
                    workOutDevicesAndStates(masterData)
                })
        // distinctUntilChanged and throttleLatest sit before the combine, so an enabledSubject
        // toggle re-emits the last list even when it equals the previous one. throttleLatest
        // passes the first list at once, and within each 2-second window it keeps only the newest
        // list, emitted when the window ends.
        val devices = Observable.combineLatest(
            enabledSubject,
            devicesSubject.distinctUntilChanged()
                .throttleLatest(2, TimeUnit.SECONDS)
        ) { _: Boolean, list: List<Device> ->
            list
        }
        disposables.add(
            devices
                .subscribeObservableIo { homeDevices ->
                    Timber.d("deviceSubject triggered with $homeDevices")
                    // Each request's disposable stays in the composite until the next clear, so an
                    // in-flight upload is cancelled when sync is disabled.
                    disposables.add(
                        googleHomeComms.updateDevices(
                            HomeDevices(
                                devices = homeDevices
                            )
                        )
                            .subscribeMaybeIo { updateDevicesData ->
                                Timber.d("Successfully updated device $updateDevicesData")
                            })
                })

        // Same shape as the device pipeline: equal consecutive state lists are dropped, and bursts
        // are collapsed to at most one upload per 2 seconds.
        val states =
            Observable.combineLatest(
                statesEnabledSubject,
                statesSubject
                    .distinctUntilChanged()
                    .throttleLatest(2, TimeUnit.SECONDS)
            ) { _: Boolean, homeStatesList: List<HomeState> ->
                homeStatesList
            }
        disposables.add(
            states
                .subscribeObservableIo { homeStatesList ->
                    Timber.d("stateSubject triggered with $homeStatesList")
                    disposables.add(
                        googleHomeComms.updateStates(
                            HomeStates(
                                states = homeStatesList
                            )
                        )
                            .subscribeMaybeIo { updateStateData ->
                                Timber.d("Successfully updated state $updateStateData")
                                // Toggle the enabled flag so the device list is sent again
                                if (updateStateData.contains("missing devices")) {
                                    // A null value falls back to true, so the first toggle gives
                                    // false. Either way the value changes, which makes
                                    // combineLatest resend the current device list.
                                    enabledSubject.onNext(!(enabledSubject.value ?: true))
                                }
                            })
                })
    }

    /**
     * Warnings are gathered while the lists are built and logged only after both subjects have
     * been fed.
     */
    private fun workOutDevicesAndStates(masterData: MasterData) {
        Timber.d("workOutDevicesAndStates called")
        val warningMessages: MutableList<String> = ArrayList()
        val devicesAndStates = buildDevicesAndStates(warningMessages, masterData)
        // Devices are emitted before states, but each pipeline throttles on its own, so the order
        // in which the uploads arrive is not guaranteed.
        devicesSubject.onNext(devicesAndStates.first)
        statesSubject.onNext(devicesAndStates.second)
        for (warningMsg in warningMessages) {
            Timber.d(warningMsg)
        }
    }

    /**
     * Builds aircons with their zones, then lights, then things, then scenes. A name must be
     * unique across every kind of device: each candidate is checked against the names already
     * added, the first one wins, and later duplicates only add a warning. Aircons, zones, lights
     * and garage doors add a state, while scenes add only a device.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun buildDevicesAndStates(
        warnings: MutableList<String>,
        masterData: MasterData
    ): Pair<List<Device>, List<HomeState>> {
        // Lists for the device definitions
        val newDevices: MutableList<Device> = ArrayList()
        val newStates: MutableList<HomeState> = ArrayList()

        // An aircon entry is skipped without a warning when its key, fan, mode or name is null.
        masterData.aircons.entries.forEach { aircon ->
            if (aircon.key != null) {
                // Aircon state details
                val onOff = aircon.value?.info?.state == AirconPowerState.on
                val fanSpeed = aircon.value?.info?.fan
                val mode = aircon.value?.info?.mode

                if (fanSpeed != null && mode != null) {
                    // Retrieve the air conditioner name
                    val airconName = aircon.value?.info?.getAirconName()

                    // Only the exact name "AC" is renamed; every other name is used as it is.
                    if (airconName != null) {
                        // This overrides the name of the default device to be "Aircon"
                        val readableAirconName =
                            if (airconName == "AC") "Aircon"
                            else airconName

                        // The check covers everything added so far, including earlier aircons'
                        // zones, so an aircon named like an earlier zone is dropped.
                        if (newDevices.map { it.name }.contains(readableAirconName)) {
                            warnings.add("Aircon name \"$readableAirconName\" is a duplicate - cannot add")
                        } else {
                            // Stays 0 when no MyZone is set. With myZone set to 2, both
                            // temperatures come from zone 2. If that zone is missing, both become
                            // null instead of falling back to the aircon's target temperature.
                            var currentTemperature: Int? = 0
                            var targetTemp = aircon.value?.info?.myAirTargetTemperature

                            // When a MyZone is set, use that zone's temperatures
                            val currentZoneNum = aircon.value?.info?.myZone ?: 0
                            // A null myZone counts as 0, which means no MyZone.
                            if (currentZoneNum > 0) {
                                val myZone = aircon.value?.zones?.get(Zone.getZoneKey(currentZoneNum))
                                targetTemp = myZone?.setTemp
                                // roundToInt rounds halves up, so a measured temperature of 22.5
                                // is reported as 23.
                                currentTemperature = myZone?.measuredTemp?.roundToInt()
                            }

                            // Create our aircon device and state
                            newDevices.add(
                                DeviceFactory.aircon(
                                    aircon.key!!,
                                    readableAirconName,
                                    getSupportedFanSpeeds(aircon.value!!),
                                    getSupportedModes(aircon.value!!)
                                )
                            )
                            // The state's id is the same aircon key as the device's, which pairs
                            // them.
                            newStates.add(
                                StateFactory.airconState(
                                    aircon.key!!,
                                    onOff,
                                    fanSpeed,
                                    mode,
                                    targetTemp,
                                    currentTemperature
                                )
                            )

                            // Now for our aircon's zones
                            aircon.value?.zones?.entries?.forEach { zoneEntry ->
                                if (zoneEntry.key != null) {
                                    // Retrieve zone details
                                    val deviceId = "${aircon.key}_${zoneEntry.key!!}"
                                    val zoneName = zoneEntry.value?.name
                                    // Zone ids join the aircon key and the zone key with an
                                    // underscore, for example "ac1" and "z03" give "ac1_z03". This
                                    // keeps zones with the same key apart across aircons.
                                    if (zoneName != null) {
                                        // Zone names are checked against aircon, zone and all
                                        // earlier names, so a zone named the same as its own
                                        // aircon is dropped.
                                        if (newDevices.map { it.name }.contains(zoneName)) {
                                            warnings.add("Zone name \"$zoneName\" is a duplicate - cannot add")
                                        } else {
                                            val zoneNum = zoneEntry.value?.number
                                            // A zone without a number is skipped without a
                                            // warning.
                                            if (zoneNum != null) {
                                                val isOpen =
                                                    zoneEntry.value?.state == ZoneState.open

                                                // A zone is left out when it follows another (its
                                                // following is that zone's number, not 0); the zone
                                                // it follows is kept.
                                                if ((zoneEntry.value?.following ?: 0) != 0) {
                                                    warnings.add("Zone name \"$zoneName\" is a follower - cannot add")
                                                } else {
                                                    val zoneType = zoneEntry.value?.type
                                                    // A null or zero type is treated as a damper zone,
                                                    // and any positive type as a thermostat zone.
                                                    if ((zoneType ?: 0) > 0) {
                                                        // Thermostat zone
                                                        val zoneTargetTemp =
                                                            zoneEntry.value?.setTemp

                                                        // A thermostat zone without a set temperature is
                                                        // left out entirely, with no device, no state and no
                                                        // warning.
                                                        if (zoneTargetTemp != null) {
                                                            newDevices.add(
                                                                DeviceFactory.thermostatZone(
                                                                    deviceId,
                                                                    zoneName
                                                                )
                                                            )
                                                            newStates.add(
                                                                StateFactory.thermostatZoneState(
                                                                    deviceId,
                                                                    isOpen,
                                                                    zoneTargetTemp
                                                                )
                                                            )
                                                        }
                                                    } else {
                                                        // Damper zone
                                                        val open = zoneEntry.value?.value

                                                        // The zone's value, not its open/closed state, is
                                                        // what is passed as the third state argument. A null
                                                        // value drops the damper zone without a warning.
                                                        if (open != null) {
                                                            newDevices.add(
                                                                DeviceFactory.damperZone(
                                                                    deviceId,
                                                                    zoneName
                                                                )
                                                            )
                                                            newStates.add(
                                                                StateFactory.damperZoneState(
                                                                    deviceId,
                                                                    isOpen,
                                                                    open
                                                                )
                                                            )
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Light details
        masterData.myLights.lights?.forEach { light ->
            val deviceId = light.key
            // Entries with a null key, null data or null name are skipped without a warning.
            val lightData = light.value
            if (deviceId != null && lightData != null) {
                val lightName = lightData.name
                if (lightName != null) {
                    // Reachability is passed through unchanged into either kind of light state.
                    val reachable = lightData.reachable
                    if (newDevices.map { it.name }.contains(lightName)) {
                        warnings.add("Light name \"$lightName\" is a duplicate - cannot add")
                    } else {
                        // The relay flag takes priority: a type-2 light with relay true becomes a
                        // switch, not a dimmable light. Any type other than 2 or 3 without a relay
                        // is ignored without a warning.
                        if (lightData.type == 3 || lightData.relay == true) {
                            // Switch light
                            newDevices.add(
                                DeviceFactory.switchLight(
                                    deviceId,
                                    lightName
                                )
                            )
                            newStates.add(
                                StateFactory.switchLightState(
                                    deviceId,
                                    lightData.state == LightState.on,
                                    reachable
                                )
                            )
                        } else if (lightData.type == 2) {
                            // Dimmable light
                            val brightness = lightData.value
                            // A dimmable light with no brightness value is left out without a
                            // warning.
                            if (brightness != null) {
                                newDevices.add(
                                    DeviceFactory.dimmableLight(
                                        deviceId,
                                        lightName
                                    )
                                )
                                newStates.add(
                                    StateFactory.dimmableLightState(
                                        deviceId,
                                        lightData.state == LightState.on,
                                        brightness,
                                        reachable
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }

        // Garage door details
        masterData.myThings.things?.forEach { thing ->
            val deviceId = thing.key
            val thingData = thing.value
            // The thing's map key becomes the device id; a null key or null data skips it
            // silently.
            if (deviceId != null && thingData != null) {
                val thingName = thingData.name
                if (thingName != null) {
                    val mode = thingData.channelDipState
                    if (mode != null) {
                        val status = thingData.value
                        if (status != null) {
                            // The duplicate check runs only after name, mode and status are all
                            // present. Only mode 3 or 10 with a status of exactly 0 or 100 makes a
                            // garage door, so mode 3 with status 50 is skipped without a warning.
                            if (newDevices.map { it.name }.contains(thingName)) {
                                warnings.add("Thing name \"$thingName\" is a duplicate - cannot add")
                            } else if ((mode == 3 || mode == 10) && (status == 0 || status == 100)) {
                                // The security PIN is attached only when the system flag is
                                // exactly true; otherwise null is passed.
                                newDevices.add(
                                    DeviceFactory.garageDoor(
                                        deviceId,
                                        thingName,
                                        if (masterData.system.garageDoorSecurityPinEnabled == true) masterData.system.garageDoorSecurityPin else null
                                    )
                                )
                                // The same status value that passed the 0-or-100 test becomes the
                                // door's state.
                                newStates.add(StateFactory.garageDoorState(deviceId, status))
                            }
                        }
                    }
                }
            }
        }

        // Scene details
        masterData.myScenes.scenes?.values?.forEach { scene ->
            if (scene != null) {
                // Scenes use their own id field, not the map key, as the device id. They add no
                // state entry.
                val sceneId = scene.id
                val sceneName = scene.name
                if (sceneId != null && sceneName != null) {
                    if (newDevices.map { it.name }.contains(sceneName)) {
                        warnings.add("Scene name \"$sceneName\" is a duplicate - cannot add")
                    } else {
                        newDevices.add(
                            DeviceFactory.scene(
                                sceneId,
                                sceneName
                            )
                        )
                    }
                }
            }
        }

        // toList() returns copies, so callers hold fixed snapshots rather than the lists that were
        // being built.
        return Pair(newDevices.toList(), newStates.toList())
    }
}

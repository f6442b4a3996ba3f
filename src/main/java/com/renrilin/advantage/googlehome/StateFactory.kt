/*
 * Builds HomeState records from each device's live readings, with field names matching the kinds
 * DeviceFactory lists. Every builder hands named pairs to state, which turns them into the state's
 * map. Enums are sent as their names.
 */
package com.renrilin.advantage.googlehome

import com.renrilin.advantage.libraryairconlightjson.AirconMode
import com.renrilin.advantage.libraryairconlightjson.FanSpeed

/** The states of the devices DeviceFactory lists, under the same ids; null values are left out. */
object StateFactory {
    /**
     * Both temperatures are optional. With both null, the state carries only on, fanSpeed and
     * mode.
     */
    fun airconState(id: String, on: Boolean, fan: FanSpeed, mode: AirconMode, targetTemperature: Float?, currentTemperature: Int?) =
        state(id, "on" to on, "fanSpeed" to fan.name, "mode" to mode.name,
            "targetTemperature" to targetTemperature, "currentTemperature" to currentTemperature)

    fun thermostatZoneState(id: String, open: Boolean, targetTemperature: Float) =
        state(id, "open" to open, "targetTemperature" to targetTemperature)

    fun damperZoneState(id: String, open: Boolean, percent: Int) = state(id, "open" to open, "percent" to percent)

    /**
     * reachable is nullable, so a light whose reachability is unknown sends just its on value.
     */
    fun switchLightState(id: String, on: Boolean, reachable: Boolean?) = state(id, "on" to on, "reachable" to reachable)

    fun dimmableLightState(id: String, on: Boolean, brightness: Int, reachable: Boolean?) =
        state(id, "on" to on, "brightness" to brightness, "reachable" to reachable)

    /** status is the door's open percent: 0 closed, 100 open. */
    fun garageDoorState(id: String, status: Int) = state(id, "openPercent" to status)

    /**
     * Pairs whose value is null are dropped before associate runs, so the !! cannot throw. If a
     * key is repeated, associate keeps the last value.
     */
    private fun state(id: String, vararg values: Pair<String, Any?>) =
        HomeState(id, values.filter { it.second != null }.associate { it.first to it.second!! })
}

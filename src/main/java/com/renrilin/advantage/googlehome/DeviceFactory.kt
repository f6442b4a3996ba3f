/*
 * Builds the Device records for the Google Home device list, one function per kind, each stamping
 * its own type string. Only aircons, and garage doors that have a PIN, carry attributes; every
 * other kind sends the default empty map.
 */
package com.renrilin.advantage.googlehome

import com.renrilin.advantage.libraryairconlightjson.AirconMode
import com.renrilin.advantage.libraryairconlightjson.FanSpeed

/** The devices GoogleHomeService lists, one kind each. */
object DeviceFactory {
    /**
     * Enum constants go in by name and keep the caller's order, so listOf(low, high) becomes
     * ["low", "high"].
     */
    fun aircon(id: String, name: String, fanSpeeds: List<FanSpeed>, modes: List<AirconMode>) =
        Device(id, "aircon", name, mapOf("fanSpeeds" to fanSpeeds.map { it.name }, "modes" to modes.map { it.name }))

    fun thermostatZone(id: String, name: String) = Device(id, "thermostatZone", name)

    fun damperZone(id: String, name: String) = Device(id, "damperZone", name)

    fun switchLight(id: String, name: String) = Device(id, "switchLight", name)

    fun dimmableLight(id: String, name: String) = Device(id, "dimmableLight", name)

    /** A door with a security PIN asks for it before it moves. */
    fun garageDoor(id: String, name: String, pin: String?) =
        Device(id, "garageDoor", name, if (pin.isNullOrEmpty()) emptyMap() else mapOf("pin" to pin))

    fun scene(id: String, name: String) = Device(id, "scene", name)
}

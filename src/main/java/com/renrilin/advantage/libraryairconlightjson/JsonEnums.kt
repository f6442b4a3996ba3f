package com.renrilin.advantage.libraryairconlightjson

/*
 * The values the system's JSON carries for aircons, zones and lights. Gson maps each JSON string
 * to the constant of the same name, so the names are the wire values.
 */

enum class AirconMode { cool, heat, vent, dry, auto, myauto }

enum class AirconPowerState { on, off }

enum class FanSpeed { off, low, medium, high, auto, autoAA }

enum class ZoneState { open, close }

enum class LightState { on, off }

package com.renrilin.advantage.libraryairconlightjson

/*
 * The values the system's JSON carries for aircons, zones and lights. Gson maps each JSON string
 * to the constant of the same name, so the names are the wire values; value is the code the
 * control board's frames carry (myauto runs the board in auto).
 */

enum class AirconMode(val value: Int) { cool(1), heat(2), vent(3), dry(5), auto(4), myauto(4) }

enum class AirconPowerState(val value: Int) { on(1), off(0) }

enum class FanSpeed(val value: Int) { off(0), low(1), medium(2), high(3), auto(4), autoAA(5) }

enum class ZoneState { open, close }

enum class LightState { on, off }

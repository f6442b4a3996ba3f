package com.renrilin.advantage.aircon

/** Fixed values of the aircon screens. */
object AirconConstants {
    /** Step of a zone's damper percentage (the zone screen and the scene editor). */
    const val VALUE_STEP: Int = 5
    const val ZONE_VALUE_STEP: Int = VALUE_STEP
}

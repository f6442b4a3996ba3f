/*
 * Holds one light entry parsed from bridge JSON by Gson, with each JSON key mapped to a field
 * through its SerializedName annotation. The nested state and config objects are parsed into their
 * own types.
 */
package com.renrilin.advantage.thirdparty.hue

import com.google.gson.annotations.SerializedName

class HueLight {
    /**
     * Every field is nullable and starts as null, so a key missing from the JSON leaves its field
     * null.
     */
    @SerializedName("state")
    @JvmField
    var state: HueLightState? = null

    //    "type": "Extended color light",
    @SerializedName("type")
    @JvmField
    var type: String? = null

    @SerializedName("name")
    @JvmField
    var name: String? = null

    /**
     * Without JvmField and with a private setter, Java callers read this through a getter and
     * cannot assign it; Gson still fills it when parsing.
     */
    @SerializedName("modelid")
    var modelid: String? = null
        private set

    @SerializedName("uniqueid")
    @JvmField
    var uniqueid: String? = null

    @SerializedName("config")
    @JvmField
    var config: HueLightConfig? = null

    companion object {
        /**
         * These type strings are compile-time constants that can be compared against the type
         * field.
         */
        const val TYPE_STRING_EXTENDED_COLOR_LIGHT: String = "Extended color light"
        const val TYPE_STRING_COLOR_TEMPERATURE_LIGHT: String = "Color temperature light"
        const val TYPE_STRING_COLOR_LIGHT: String = "Color light"
        const val TYPE_STRING_DIMMABLE_LIGHT: String = "Dimmable light"
        const val TYPE_STRING_ON_OFF_LIGHT: String = "On off light"

        const val TYPE_STRING_ZLLSWITCH: String = "ZLLSwitch"
        const val TYPE_STRING_ZGPSWITCH: String = "ZGPSwitch"
        const val TYPE_STRING_ZLLPRESENCE: String = "ZLLPresence"
        const val TYPE_STRING_ZLLLIGHTLEVEL: String = "ZLLLightLevel"
        const val TYPE_STRING_ZLLTEMPERATURE: String = "ZLLTemperature"
    }
}

package com.renrilin.advantage.googlehome

import com.google.gson.annotations.SerializedName

/**
 * One thing of the house as Google Home lists it: its id (the aircon key, "<aircon>_<zone>", the
 * light, thing or scene id), its kind, its unique name and what it offers.
 */
data class Device(
    @SerializedName("id") val id: String,
    @SerializedName("type") val type: String,
    @SerializedName("name") val name: String,
    @SerializedName("attributes") val attributes: Map<String, Any> = emptyMap(),
)

/** The whole device list, sent at once (GoogleHomeComms.updateDevices). */
data class HomeDevices(@SerializedName("devices") val devices: List<Device>)

/*
 * Gson-annotated payload pairing app flavour and version numbers with a list of per-device state
 * maps.
 */
package com.renrilin.advantage.googlehome

import com.google.gson.annotations.SerializedName

/**
 * Kotlin callers need pass only states; the other fields default.
 */
data class HomeStates(
    @SerializedName("appFlavour") val appFlavour: String = "ezone",
    @SerializedName("appVersion") val appVersion: Int = 8476,
    @SerializedName("version") val version: Int = 2,
    @SerializedName("states") val states: List<HomeState>,
)

/** One device's state, under the id its Device has. */
data class HomeState(
    @SerializedName("id") val id: String,
    @SerializedName("state") val state: Map<String, Any>,
)

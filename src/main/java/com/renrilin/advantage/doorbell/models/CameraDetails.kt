package com.renrilin.advantage.doorbell.models

/** The tablet's cameras, as stored in the settings. */
data class CameraDetails(val cameras: List<CameraDetail> = emptyList())

/** The cameras a phone knows, per system. */
data class CameraPhoneStore(val store: Map<String, List<CameraDetail>> = emptyMap())

/** The door bell's client certificate, as stored in the settings. */
data class BosmaCertificate(val certificate: String? = null, val privateKey: String? = null)

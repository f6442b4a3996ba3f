package com.renrilin.advantage.doorbell.models

/** A camera as the system's myView lists it. */
data class CameraDetail(val id: String = "", val name: String? = null)

package com.renrilin.advantage.doorbell.models

/** A camera (door bell) the system has: its id and name. */
open class CameraData(var deviceId: String = "", var name: String? = "")

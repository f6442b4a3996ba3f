package com.renrilin.advantage.doorbell.models

/**
 * Both parameters default to empty strings, so an instance can be built with no arguments.
 */
open class CameraDataImport(
    deviceId : String="",
    name : String="",
) : CameraData() {
    /**
     * Creates a new default instance
     */
    fun copy(name: String) : CameraDataImport {
        return CameraDataImport()
    }
}

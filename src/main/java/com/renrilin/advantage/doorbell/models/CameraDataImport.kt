package com.renrilin.advantage.doorbell.models

/**
 * A camera's Firestore document; both fields default to empty strings, so an instance can be built
 * with no arguments.
 */
open class CameraDataImport(
    deviceId : String="",
    name : String?="",
) : CameraData(deviceId, name) {
    /**
     * The same camera under another name
     */
    fun copy(name: String?) : CameraDataImport {
        return CameraDataImport(deviceId, name)
    }
}

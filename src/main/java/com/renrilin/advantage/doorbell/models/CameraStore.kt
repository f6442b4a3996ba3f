/*
 * Maps camera details to CameraData, keeping only id and name.
 */
package com.renrilin.advantage.doorbell.models

val List<CameraDetail>.toCameraData: List<CameraData> get() =
    this.map { detail -> CameraData(detail.id, detail.name) }

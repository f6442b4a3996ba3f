package com.renrilin.advantage.data

import com.renrilin.advantage.doorbell.models.CameraDetail
import com.renrilin.advantage.locks.model.LockDetail

/** The "myView" section: the locks and cameras of the house. */
class MyViewData {
    @JvmField var locks: ArrayList<LockDetail>? = null
    @JvmField var cameras: ArrayList<CameraDetail>? = null
    @JvmField var lockMessage: String? = null
}

/** The cloud copy of a system: its sections plus whether the tablet is online. */
class DataSnapshotModel : MasterData() {
    @JvmField var online: Boolean? = null

    val masterData: MasterData
        get() = this
}

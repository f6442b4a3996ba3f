package com.renrilin.advantage.data

import java.util.TreeMap

/** An RF garage door controller, by its uid. */
class GarageController() {
    @JvmField var uid: String? = null
    @JvmField var name: String? = null

    constructor(uid: String?) : this() {
        this.uid = uid
    }
}

/** The paired RF garage controllers, in their order. */
class MyGarageRFControllers {
    @JvmField var garageControllers: TreeMap<String, GarageController?> = TreeMap()
    @JvmField var garageControllersOrder: ArrayList<String> = ArrayList()

    /** Adds a controller not yet known; true when it was added. */
    fun addGarageController(controller: GarageController): Boolean {
        val uid = controller.uid ?: return false
        if (garageControllers.containsKey(uid)) return false
        garageControllers[uid] = controller
        garageControllersOrder.add(uid)
        return true
    }

    /** Hears the controllers added, removed and changed, by their place in the order. */
    interface Listener {
        fun onMyGCAdded(name: String?, position: Int, count: Int)
        fun onMyGCRemoved(name: String?, position: Int, count: Int)
        fun onMyGCUpdated(name: String?, position: Int)
    }
}

typealias MyGarageControllersData = MyGarageRFControllers
typealias MyGarageControllers = MyGarageRFControllers

/** The "setRFPairing" request: pair (1), unpair (4) or cancel (0) a device type on a unit. */
class RfPairingCommand(
    @JvmField var uid: String?,
    @JvmField var pairingControl: Int?,
    @JvmField var rfDeviceType: Int?,
    @JvmField var zoneChannelNo: Int?
)

typealias Jz55Request = RfPairingCommand

/** The "setRFCalibration" request: calibrate a door's up or down position. */
class RfCalibrationCommand(
    @JvmField var uid: String?,
    @JvmField var calibrationControl: Int?,
    @JvmField var upDownPosition: Int?,
    @JvmField var channelNo: Int?
)

typealias Jz57Request = RfCalibrationCommand

package com.renrilin.advantage.data

/**
 * What one update of the master data changed: the local broadcasts the views need, and the
 * changed values under their paths for the cloud copy (updateChildren), plus values to set whole
 * (a null deletes the path).
 */
class UpdateBatch {

    class BroadcastInfo(
        @JvmField val broadcastString: String,
        @JvmField val airconKey: String? = null,
        @JvmField val zoneId: String? = null,
        @JvmField val snapshotId: String? = null
    )

    @JvmField
    val broadcastInfos = ArrayList<BroadcastInfo>()

    @JvmField
    val updateChildrenStore = HashMap<String, Any?>()

    private val setValueStore = HashMap<String, Any?>()
    private var path = "/"

    fun getSetValueStore(): HashMap<String, Any?> = setValueStore

    fun setPath(path: String) {
        this.path = path
    }

    fun updateSystemPath() {
        path = "/system/"
    }

    fun addSetValue(key: String, value: Any?) {
        setValueStore[path + key] = value
    }

    fun addChild(childPath: String?, value: Any?) {
        if (childPath != null) updateChildrenStore[childPath] = value
    }

    /** Adds a broadcast once; the same action for the same item is sent only once per update. */
    fun addBroadcast(info: BroadcastInfo) {
        if (broadcastInfos.none {
                it.broadcastString == info.broadcastString && it.airconKey == info.airconKey &&
                        it.zoneId == info.zoneId && it.snapshotId == info.snapshotId
            }) broadcastInfos.add(info)
    }
}

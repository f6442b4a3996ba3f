package com.renrilin.advantage.data

/**
 * The rows of the scene editor: editable copies of the scene's lights, things, aircons, monitors
 * and Sonos players, each group's header (types 1, 7, 23, 25) followed by its members.
 * enableInScene marks what the scene includes.
 */
class SceneStore2 {

    interface OnStoreItemChangeListener {
        fun onStoreItemMoved(requestApiValue: String?, oldPosition: Int, newPosition: Int)
        fun onStoreItemUpdated(position: Int)
        fun onStoreItemsAdded(requestApiValue: String?, position: Int, number: Int)
        fun onStoreItemsRemoved(requestApiValue: String?, position: Int, number: Int)
        fun requestScrollToPosition(position: Int)
    }

    private val rows = ArrayList<ThingItem>()
    private var listener: OnStoreItemChangeListener? = null

    fun setOnStoreItemChangeListener(listener: OnStoreItemChangeListener?) {
        this.listener = listener
    }

    /** Replaces the rows being edited. */
    fun setItemsForSceneEdit(items: List<ThingItem>) {
        val old = rows.size
        rows.clear()
        listener?.onStoreItemsRemoved(null, 0, old)
        rows.addAll(items)
        listener?.onStoreItemsAdded(null, 0, rows.size)
    }

    fun getItemAtPositionForSceneEdit(position: Int): ThingItem? = rows.getOrNull(position)

    fun getItemForSceneEdit(id: String?): ThingItem? = rows.firstOrNull { it.id == id }

    /** The members of a group: the rows after its header up to the next header. */
    fun getitemsInGroupFromEditSceneCollection(groupId: String): List<ThingItem> {
        val start = rows.indexOfFirst { it.id == groupId && isHeader(it) }
        if (start < 0) return emptyList()
        return rows.drop(start + 1).takeWhile { !isHeader(it) }
    }

    fun notifyItemInEditSceneUpdateListener(id: String) {
        val position = rows.indexOfFirst { it.id == id }
        if (position >= 0) listener?.onStoreItemUpdated(position)
    }

    /** A group counts as included while any of its members is; its header is redrawn on change. */
    fun checkAndUpdateGroupIncludedStateInEditSceneForAnItem(item: ThingItem) {
        val position = rows.indexOf(item)
        if (position < 0) return
        val headerPosition = (position downTo 0).firstOrNull { isHeader(rows[it]) } ?: return
        val header = rows[headerPosition]
        val included = getitemsInGroupFromEditSceneCollection(header.id ?: return).any { it.enableInScene == true }
        if (header.enableInScene != included) {
            header.enableInScene = included
            listener?.onStoreItemUpdated(headerPosition)
        }
    }

    private fun isHeader(item: ThingItem) = item.type in HEADER_TYPES

    fun clear() {
        setItemsForSceneEdit(emptyList())
    }

    companion object {
        private val HEADER_TYPES = setOf(1, 7, 23, 25)
    }
}

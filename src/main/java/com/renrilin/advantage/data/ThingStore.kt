/*
 * Each document is flattened into one map of rows by id (items) plus id lists that set the order:
 * sensorOrder, groupsOrder and each group's members. rebuildRows derives from these the visible
 * list (expanded) and the rename list, and tells the listeners. Local edits (toggling, moving,
 * adding, deleting) change the same lists without a new document, and the edits to membership or
 * state are sent back to the system with sendGroupThing. Documents that arrive while blocked or
 * moving wait in pendingData until setBlockItemUpdates(false) or the end of a move replays them.
 */
package com.renrilin.advantage.data

import android.content.Context
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.things.ThingFunctions

/**
 * The things tab's rows: the motion sensors first (type 21), then each group as a header (type 7)
 * followed, while expanded, by its things. Each update from the system changes the rows in place
 * and tells the rows that changed (thingDataUpdate / sensorDataUpdate with roomId), and the group
 * lists (thingGroupUpdate with groupId, thingGroupNameUpdate with roomId). The rename list holds
 * the sensors and things without headers. While updates are blocked the newest data waits.
 */
class ThingStore internal constructor(private val stores: DataStore?) {

    /**
     * In this class only rebuildRows and toggleExpandedGroup call this listener: a rebuild reports
     * every old row removed and then every new row added from position 0, and a toggle reports the
     * group's members at the row after its header.
     */
    interface OnThingChangeListener {
        fun onThingMoved(thingId: String?, fromPosition: Int, toPosition: Int)
        fun onThingUpdated(position: Int)
        fun onThingsAdded(thingId: String?, position: Int, itemsListAdded: Int)
        fun onThingsRemoved(thingId: String?, position: Int, itemsListRemoved: Int)
        fun requestScrollToPosition(position: Int)
    }

    /**
     * Whenever the rename list differs after a rebuild, onThingsRenameAdded is called with a null
     * id, position 0 and the whole new size.
     */
    interface OnThingRenameChangeListener {
        fun onThingRenameUpdated(position: Int)
        fun onThingsRenameAdded(thingId: String?, position: Int, itemsListAdded: Int)
    }

    @JvmField var onThingChangeListener: OnThingChangeListener? = null
    @JvmField var onThingRenameChangeListener: OnThingRenameChangeListener? = null
    /**
     * While true, rebuildRows still replaces the rows but does not call onThingChangeListener; the
     * rename listener is still called.
     */
    @JvmField var isThingsPaused = false

    private val items = HashMap<String, ThingItem>()
    private val sensorOrder = ArrayList<String>()
    private val groupsOrder = ArrayList<String>()
    /**
     * Holds every member of every group, collapsed or not; expanded holds only the members that
     * are visible.
     */
    private val groupMembers = HashMap<String, ArrayList<String>>()
    /**
     * Groups are expanded unless listed here, so a new group starts expanded. Neither updateItem
     * nor clear empties this set.
     */
    private val collapsedGroups = HashSet<String>()
    /**
     * Positions here are the things list's row positions: the sensors, then each header followed
     * by its members when it is expanded.
     */
    private var expanded = ArrayList<String>()
    private var renameRows = ArrayList<String>()
    private var blocked = false
    private var moving = false
    /**
     * Only the newest deferred document is kept; an older one waiting here is overwritten.
     */
    private var pendingData: MasterData? = null

    val numberOfSensorItems: Int
        get() = sensorOrder.size

    /** Lock rows come first after the sensors; this list shows none. */
    val numberOfLockItems: Int
        get() = 0

    fun setBlockItemUpdates(context: Context?, block: Boolean) {
        blocked = block
        // With a null context nothing is replayed, so the data keeps waiting until the next
        // unblock or the end of a move.
        if (!block && context != null) applyPending(context)
    }

    fun itemBeingMoved(context: Context, isMoving: Boolean, thingId: String?) {
        moving = isMoving
        // The replay still waits if updates are also blocked.
        if (!isMoving) applyPending(context)
    }

    private fun applyPending(context: Context) {
        if (blocked || moving) return
        pendingData?.let {
            pendingData = null
            updateItem(context, it, true)
        }
    }

    fun getItem(id: String?): ThingItem? = items[id]

    internal fun membersOf(groupId: String): List<String> = groupMembers[groupId].orEmpty()

    /**
     * Gives no sensors or headers; the groups come in the HashMap's order, not in groupsOrder.
     */
    internal fun allThings(): List<ThingItem> = groupMembers.values.flatten().mapNotNull { items[it] }

    fun numberOfExpandedItemsToShow(): Int = expanded.size

    fun getExpandedItemByPosition(position: Int): ThingItem? = expanded.getOrNull(position)?.let { items[it] }

    fun getExpandedItemPosition(id: String?): Int = expanded.indexOf(id)

    /**
     * An id that is not a known group also counts as expanded.
     */
    fun isGroupExpanded(groupId: String?): Boolean = groupId != null && !collapsedGroups.contains(groupId)

    fun numberOfGroups(): Int = groupsOrder.size

    fun getGroupByNumber(index: Int): ThingItem? = groupsOrder.getOrNull(index)?.let { items[it] }

    fun numberOfThingsRename(): Int = renameRows.size

    fun getThingIdRenameFromPosition(position: Int): String? = renameRows.getOrNull(position)

    /** The first garage door (controller setting 3 or 10) in the list, or null. */
    fun getFirstGarageItemIdFromTheItemList(): String? =
        expanded.firstOrNull { items[it]?.channelDipState == 3 || items[it]?.channelDipState == 10 }
            ?: items.values.firstOrNull { it.channelDipState == 3 || it.channelDipState == 10 }?.id

    /** Takes the things and sensors of a new document; notify sends the row broadcasts. */
    fun updateItem(context: Context, masterData: MasterData, notify: Boolean) {
        // For example, a document that arrives mid-drag is held here and applied, with notify
        // true, when itemBeingMoved(false) is called.
        if (blocked || moving) {
            pendingData = masterData
            return
        }
        // Collects the id of each row present in the new document; stored rows missing from it are
        // dropped further down by retainAll.
        val seen = HashSet<String>()
        val sensors = masterData.mySensors
        // A sensor listed in sensorsOrder without an entry is skipped, and an entry not listed in
        // sensorsOrder is never shown.
        val newSensors = sensors.sensorsOrder.orEmpty().filter { sensors.sensors?.get(it) != null }
        for (id in newSensors) {
            // The row gets a copy of the sensor, so later merges into the row do not touch the
            // document. The map key becomes the row's id.
            val row = ThingItem(DataMerge.copy(sensors.sensors!![id]!!))
            row.id = id
            if (takeRow(row) && notify) broadcast(context, ThingItem.SENSOR_DATA_UPDATE, "roomId", id)
            seen.add(id)
        }
        val things = masterData.myThings
        val newGroups = things.groupsOrder.orEmpty().filter { things.groups?.get(it) != null }
        for (groupId in newGroups) {
            val group = things.groups!![groupId]!!
            // Read before takeRow overwrites the stored name. A group seen for the first time has
            // no stored row, so a named group counts as renamed and also gets
            // thingGroupNameUpdate.
            val renamed = items[groupId]?.name != group.name
            val added = !groupsOrder.contains(groupId)
            // takeRow returns false for a new row, so a first-seen group or thing sends no
            // thingDataUpdate.
            if (takeRow(ThingItem(group)) && notify)
                broadcast(context, ThingItem.THING_DATA_UPDATE, "roomId", groupId)
            if (notify && (renamed || added)) {
                broadcast(context, THING_GROUP_UPDATE, "groupId", groupId)
                if (renamed) broadcast(context, "com.renrilin.advantage.thingGroupNameUpdate", "roomId", groupId)
            }
            seen.add(groupId)
            val members = ArrayList<String>()
            // A thing is shown only when its group's thingsOrder lists it and the document has its
            // entry.
            for (thingId in group.thingsOrder.orEmpty()) {
                val thing = things.things?.get(thingId) ?: continue
                val row = ThingItem(thing)
                row.id = thingId
                if (takeRow(row) && notify) broadcast(context, ThingItem.THING_DATA_UPDATE, "roomId", thingId)
                members.add(thingId)
                seen.add(thingId)
            }
            groupMembers[groupId] = members
        }
        // groupsOrder still holds the previous order here, so this finds the groups that have
        // gone; their rows leave items at retainAll.
        for (removed in groupsOrder.filter { !newGroups.contains(it) }) {
            groupMembers.remove(removed)
            if (notify) broadcast(context, THING_GROUP_UPDATE, "groupId", removed)
        }
        items.keys.retainAll(seen)
        sensorOrder.clear()
        sensorOrder.addAll(newSensors)
        groupsOrder.clear()
        groupsOrder.addAll(newGroups)
        rebuildRows()
        stores?.refreshFavourites(context)
    }

    /** Stores the row, or takes its values into the stored one; true when a stored row changed. */
    private fun takeRow(row: ThingItem): Boolean {
        // Every caller sets row.id before calling.
        val existing = items[row.id!!]
        if (existing == null) {
            items[row.id!!] = row
            return false
        }
        // The stored enableInScene is put back after the merge, so the incoming row cannot replace
        // it.
        val enabled = existing.enableInScene
        val changed = DataMerge.merge(existing, row, null, null)
        existing.enableInScene = enabled
        return changed
    }

    private fun rebuildRows() {
        // The rename list has the sensors and all group members, collapsed ones included, but no
        // headers.
        val rows = ArrayList<String>(sensorOrder)
        val rename = ArrayList<String>(sensorOrder)
        for (groupId in groupsOrder) {
            rows.add(groupId)
            val members = groupMembers[groupId].orEmpty()
            if (isGroupExpanded(groupId)) rows.addAll(members)
            rename.addAll(members)
        }
        val oldRename = renameRows
        renameRows = rename
        if (oldRename != rename) onThingRenameChangeListener?.onThingsRenameAdded(null, 0, rename.size)
        val old = expanded
        expanded = rows
        // When nothing changed or the list is paused, no callback is made, but expanded has
        // already been replaced.
        if (old == rows || isThingsPaused) return
        onThingChangeListener?.let {
            it.onThingsRemoved(null, 0, old.size)
            it.onThingsAdded(null, 0, rows.size)
        }
    }

    /** Expands or collapses a group; 1 when it is now expanded, 0 when collapsed. */
    fun toggleExpandedGroup(groupId: String?): Int {
        if (groupId == null) return 0
        val position = expanded.indexOf(groupId)
        val members = groupMembers[groupId].orEmpty()
        // remove returns true only when the group was collapsed, so the same call expands it. For
        // example, collapsing a header at row 2 that has 3 members removes rows 3 to 5.
        return if (collapsedGroups.remove(groupId)) {
            expanded.addAll(position + 1, members)
            onThingChangeListener?.onThingsAdded(groupId, position + 1, members.size)
            1
        } else {
            collapsedGroups.add(groupId)
            // This relies on the group's members being exactly the rows that follow its header.
            expanded.subList(position + 1, position + 1 + members.size).clear()
            onThingChangeListener?.onThingsRemoved(groupId, position + 1, members.size)
            0
        }
    }

    /** Sets every thing of a group up/on (3) or down/off (4) and sends the group as setGroupThing. */
    fun setGroupState(context: Context, groupId: String?, state: Int) {
        val header = items[groupId] ?: return
        // State 3 gives value 100 and on; any other value gives 0 and off.
        val value = if (state == 3) 100 else 0
        header.groupState = if (state == 3) OperationMode.on else OperationMode.off
        for (id in groupMembers[groupId].orEmpty()) {
            val item = items[id] ?: continue
            item.setItemValue(value)
            item.doUpdate(context)
        }
        header.doUpdate(context)
        val group = DataGroupThing(groupId)
        group.state = header.groupState
        // Only the id and state are sent; thingsOrder stays unset, so no membership goes with it.
        ThingFunctions.instance.sendGroupThing(context, group)
    }

    /** Recomputes the state of the thing's group from its things' values. */
    fun checkGroupState(context: Context, masterStore: MasterStore, thingId: String?) {
        // Finds the group that holds the thing, or takes the id itself when it is a group's id.
        val groupId = groupMembers.entries.firstOrNull { it.value.contains(thingId) }?.key
            ?: thingId?.takeIf { groupMembers.containsKey(it) } ?: return
        val header = items[groupId] ?: return
        // Things with no value are left out. For example, [0, 100] gives mixed, [50, 100] gives
        // on, and no values at all gives off.
        val values = groupMembers[groupId].orEmpty().mapNotNull { items[it]?.getItemValue() }
        val newState = when {
            values.isEmpty() || values.all { it == 0 } -> OperationMode.off
            values.all { it > 0 } -> OperationMode.on
            else -> OperationMode.mixed
        }
        if (header.groupState != newState) {
            header.groupState = newState
            header.doUpdate(context)
        }
    }

    /** Moves a thing to a row; it joins the group whose header is above that row. */
    fun updatePosition(context: Context, thingId: String, position: Int) {
        val from = expanded.indexOf(thingId)
        // With 2 sensors, rows 0 and 1 are sensors and row 2 is the first header, so only rows 3
        // up to size - 1 are accepted.
        if (from < 0 || position <= sensorOrder.size || position >= expanded.size) return
        val oldGroup = groupMembers.entries.firstOrNull { it.value.contains(thingId) }?.key
        expanded.removeAt(from)
        expanded.add(position, thingId)
        var groupId: String? = null
        val newMembers = HashMap<String, ArrayList<String>>()
        // Walks the visible rows after the sensors; each header starts the group that the
        // following rows join.
        for (id in expanded.drop(sensorOrder.size)) {
            if (groupsOrder.contains(id)) groupId = id
            else if (groupId != null) newMembers.getOrPut(groupId) { ArrayList() }.add(id)
        }
        // Only the old group and the new group are rebuilt and sent, once each even when they are
        // the same group.
        for (id in listOfNotNull(oldGroup, newMembers.entries.firstOrNull { it.value.contains(thingId) }?.key).distinct()) {
            // A collapsed group's members are not in expanded, so its stored members are kept and
            // put after anything dropped under its header.
            val hidden = if (isGroupExpanded(id)) emptyList() else groupMembers[id].orEmpty()
            val members = ArrayList(newMembers[id].orEmpty() + hidden)
            groupMembers[id] = members
            val group = DataGroupThing(id)
            group.thingsOrder = members
            ThingFunctions.instance.sendGroupThing(context, group)
        }
    }

    /** Adds a new group (its header row) at the end. */
    fun addGroup(group: ThingItem) {
        val id = group.id ?: return
        // Forces the header view type whatever the caller set.
        group.type = 7
        items[id] = group
        groupsOrder.add(id)
        groupMembers[id] = ArrayList()
        rebuildRows()
    }

    /** Removes a group; its things stay in the first group until the system says otherwise. */
    fun deleteGroup(context: Context, groupId: String) {
        // An unknown group is ignored, with no broadcast.
        if (!groupsOrder.remove(groupId)) return
        items.remove(groupId)
        val members = groupMembers.remove(groupId).orEmpty()
        // When no group is left, the members leave every list but stay in items.
        groupsOrder.firstOrNull()?.let { groupMembers[it]?.addAll(members) }
        rebuildRows()
        broadcast(context, THING_GROUP_UPDATE, "groupId", groupId)
    }

    /**
     * Keeps collapsedGroups, the blocked and moving flags and the listeners; the rebuild reports
     * the emptied rows.
     */
    fun clear() {
        items.clear()
        sensorOrder.clear()
        groupsOrder.clear()
        groupMembers.clear()
        pendingData = null
        rebuildRows()
    }

    companion object {
        const val THING_GROUP_UPDATE = "com.renrilin.advantage.thingGroupUpdate"
    }
}

package com.renrilin.advantage.data

import android.content.Context
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.libraryairconlightjson.LightState
import com.renrilin.advantage.lights.LightFunctions

/**
 * The lights tab's rows: each group as a header (a Light of type 1) followed, while the group is
 * expanded, by its lights (type 2 dimmable, 3 relay). Each update from the system changes the rows
 * in place and tells the rows that changed (lightDataUpdate with roomId, lightGroupUpdate with
 * groupId); the list's listener hears rows added, removed and moved. While updates are blocked
 * (after a tap, or during a drag) the newest data waits and is applied when they are unblocked.
 */
class LightStore internal constructor(private val stores: DataStore?) {

    interface LightChangeListener {
        fun onLightsAdded(id: String?, position: Int, number: Int)
        fun onLightsRemoved(id: String?, position: Int, number: Int)
        fun onLightMoved(id: String?, fromPosition: Int, toPosition: Int)
        fun onLightUpdated(position: Int)
        fun requestScrollToPosition(position: Int)
    }

    interface AlarmNameChangeListener {
        fun onAlarmNameChanged(name: String?)
    }

    private val lights = HashMap<String, Light>()
    private val groupsOrder = ArrayList<String>()
    private val groupMembers = HashMap<String, ArrayList<String>>()
    private val collapsedGroups = HashSet<String>()
    private var expanded = ArrayList<String>()
    private var listener: LightChangeListener? = null
    private var alarmNameChangeListener: AlarmNameChangeListener? = null
    private var blocked = false
    private var moving = false
    private var paused = false
    private var pendingData: MasterData? = null

    /** The number of lights in each group, by group id. */
    @JvmField
    val numberInGroup = HashMap<String, Int>()

    /** The rows of the alarm editor: every group and light, in the tab's order. */
    @JvmField
    val lightsAndGroupsForAlarm = ArrayList<Light>()

    fun setOnLightChangeListener(listener: LightChangeListener?) {
        this.listener = listener
    }

    fun setOnAlarmNameChangeListener(listener: AlarmNameChangeListener?) {
        alarmNameChangeListener = listener
    }

    fun setLightsPaused(paused: Boolean) {
        this.paused = paused
    }

    fun setBlockLightUpdates(context: Context, block: Boolean) {
        blocked = block
        if (!block) applyPending(context)
    }

    fun lightBeingMoved(context: Context, isMoving: Boolean, lightId: String?) {
        moving = isMoving
        if (!isMoving) applyPending(context)
    }

    private fun applyPending(context: Context) {
        if (blocked || moving) return
        pendingData?.let {
            pendingData = null
            updateLight(context, it)
        }
    }

    fun getLight(id: String?): Light? = lights[id]

    internal fun membersOf(groupId: String): List<String> = groupMembers[groupId].orEmpty()

    fun numberOfExpandedLightsToShow(): Int = expanded.size

    fun getExpandedLightByPosition(position: Int): Light? = expanded.getOrNull(position)?.let { lights[it] }

    fun getExpandedLightPosition(id: String?): Int = expanded.indexOf(id)

    fun isGroupExpanded(groupId: String?): Boolean = groupId != null && !collapsedGroups.contains(groupId)

    fun numberOfGroups(): Int = groupsOrder.size

    fun getGroupByNumber(index: Int): Light? = groupsOrder.getOrNull(index)?.let { lights[it] }

    fun getLightAtPositionForAlarmEdit(position: Int): Light? = lightsAndGroupsForAlarm.getOrNull(position)

    fun getLightForAlarmEdit(id: String): Light? = lightsAndGroupsForAlarm.firstOrNull { it.id == id }

    fun notifyAlarmNameChangeListener(name: String?) {
        alarmNameChangeListener?.onAlarmNameChanged(name)
    }

    fun notifyLightInEditAlarmUpdateListener(id: String) {
        lastContext?.let { broadcast(it, Light.LIGHT_DATA_UPDATE, "roomId", id) }
    }

    private var lastContext: Context? = null

    /** Takes the lights section of a new document. */
    fun updateLight(context: Context, masterData: MasterData) {
        lastContext = context.applicationContext
        if (blocked || moving) {
            pendingData = masterData
            return
        }
        val section = masterData.myLights
        val newOrder = section.groupsOrder.orEmpty().filter { section.groups?.get(it) != null }
        val seen = HashSet<String>()
        for (groupId in newOrder) {
            val group = section.groups!![groupId]!!
            val header = Light(groupId, group.name, group.state)
            header.value = group.value
            header.type = 1
            val groupChanged = lights[groupId]?.name != group.name || !groupsOrder.contains(groupId)
            if (takeRow(header, groupsOrder.contains(groupId)))
                broadcast(context, Light.LIGHT_DATA_UPDATE, "roomId", groupId)
            if (groupChanged)
                broadcast(context, "com.renrilin.advantage.lightGroupUpdate", "groupId", groupId)
            seen.add(groupId)
            val members = ArrayList<String>()
            for (lightId in group.lightsOrder.orEmpty()) {
                val light = section.lights?.get(lightId) ?: continue
                val copy = DataMerge.copy(light)
                copy.id = lightId
                if (copy.type == null) copy.workOutType()
                if (takeRow(copy, true)) broadcast(context, Light.LIGHT_DATA_UPDATE, "roomId", lightId)
                members.add(lightId)
                seen.add(lightId)
            }
            groupMembers[groupId] = members
            numberInGroup[groupId] = members.size
        }
        for (removed in groupsOrder.filter { !newOrder.contains(it) }) {
            groupMembers.remove(removed)
            numberInGroup.remove(removed)
            broadcast(context, "com.renrilin.advantage.lightGroupUpdate", "groupId", removed)
        }
        lights.keys.retainAll(seen)
        groupsOrder.clear()
        groupsOrder.addAll(newOrder)
        rebuildRows()
        stores?.refreshFavourites(context)
    }

    /** Stores the row or merges it into the stored one; true when a stored row changed. */
    private fun takeRow(row: Light, known: Boolean): Boolean {
        val existing = lights[row.id!!]
        if (existing == null) {
            lights[row.id!!] = row
            return known
        }
        return existing.update(null, row, null)
    }

    /** Recomputes the visible rows and tells the listener what moved in or out. */
    private fun rebuildRows() {
        val rows = ArrayList<String>()
        for (groupId in groupsOrder) {
            rows.add(groupId)
            if (isGroupExpanded(groupId)) rows.addAll(groupMembers[groupId].orEmpty())
        }
        lightsAndGroupsForAlarm.clear()
        for (groupId in groupsOrder) {
            lights[groupId]?.let { lightsAndGroupsForAlarm.add(DataMerge.copy(it)) }
            groupMembers[groupId]?.forEach { id -> lights[id]?.let { lightsAndGroupsForAlarm.add(DataMerge.copy(it)) } }
        }
        val old = expanded
        expanded = rows
        if (old == rows || paused) return
        listener?.let {
            it.onLightsRemoved(null, 0, old.size)
            it.onLightsAdded(null, 0, rows.size)
        }
    }

    /** Expands or collapses a group; 1 when it is now expanded, 0 when collapsed. */
    fun toggleExpandedGroup(groupId: String?): Int {
        if (groupId == null) return 0
        val position = expanded.indexOf(groupId)
        val members = groupMembers[groupId].orEmpty()
        return if (collapsedGroups.remove(groupId)) {
            expanded.addAll(position + 1, members)
            listener?.onLightsAdded(groupId, position + 1, members.size)
            1
        } else {
            collapsedGroups.add(groupId)
            expanded.subList(position + 1, position + 1 + members.size).clear()
            listener?.onLightsRemoved(groupId, position + 1, members.size)
            0
        }
    }

    /** Turns a whole group on (3) or off (4) and sends it to the system as setLightGroup. */
    fun setGroupState(context: Context, groupId: String?, state: Int) {
        val header = lights[groupId] ?: return
        val lightState = if (state == 3) LightState.on else LightState.off
        header.state = lightState
        for (id in groupMembers[groupId].orEmpty()) {
            val light = lights[id] ?: continue
            if (light.moduleType == "HUE" && light.reachable != true) continue
            light.state = lightState
            broadcast(context, Light.LIGHT_DATA_UPDATE, "roomId", id)
        }
        broadcast(context, Light.LIGHT_DATA_UPDATE, "roomId", groupId)
        val group = LightGroup(groupId)
        group.state = lightState
        LightFunctions.sharedInstance.sendSetLightGroup(context, group)
    }

    /** Recomputes the state of the light's group: on while any of its lights is on. */
    fun checkGroupState(context: Context, masterStore: MasterStore, lightId: String?) {
        val groupId = groupMembers.entries.firstOrNull { it.value.contains(lightId) }?.key ?: return
        val header = lights[groupId] ?: return
        val anyOn = groupMembers[groupId].orEmpty().any { lights[it]?.state == LightState.on }
        val newState = if (anyOn) LightState.on else LightState.off
        if (header.state != newState) {
            header.state = newState
            broadcast(context, Light.LIGHT_DATA_UPDATE, "roomId", groupId)
        }
    }

    /**
     * Moves a light to a row; it joins the group whose header is above that row. The changed
     * groups' orders go to the system as setLightGroup.
     */
    fun updatePosition(context: Context, lightId: String, position: Int) {
        val from = expanded.indexOf(lightId)
        if (from < 0 || position <= 0 || position >= expanded.size) return
        val oldGroup = groupMembers.entries.firstOrNull { it.value.contains(lightId) }?.key
        expanded.removeAt(from)
        expanded.add(position, lightId)
        var groupId: String? = null
        val newMembers = HashMap<String, ArrayList<String>>()
        for (id in expanded) {
            if (groupsOrder.contains(id)) groupId = id
            else if (groupId != null) newMembers.getOrPut(groupId) { ArrayList() }.add(id)
        }
        for (id in listOfNotNull(oldGroup, newMembers.entries.firstOrNull { it.value.contains(lightId) }?.key).distinct()) {
            val hidden = if (isGroupExpanded(id)) emptyList() else groupMembers[id].orEmpty()
            val members = ArrayList(newMembers[id].orEmpty() + hidden)
            groupMembers[id] = members
            numberInGroup[id] = members.size
            val group = LightGroup(id)
            group.lightsOrder = members
            LightFunctions.sharedInstance.sendSetLightGroup(context, group)
        }
    }

    /** Adds a new group (its header row) at the end. */
    fun addGroup(group: Light) {
        val id = group.id ?: return
        group.type = 1
        lights[id] = group
        groupsOrder.add(id)
        groupMembers[id] = ArrayList()
        numberInGroup[id] = 0
        rebuildRows()
    }

    /** Removes a group; its lights stay in the first group until the system says otherwise. */
    fun deleteGroup(groupId: String) {
        if (!groupsOrder.remove(groupId)) return
        lights.remove(groupId)
        val members = groupMembers.remove(groupId).orEmpty()
        numberInGroup.remove(groupId)
        groupsOrder.firstOrNull()?.let { first ->
            groupMembers[first]?.addAll(members)
            numberInGroup[first] = groupMembers[first]?.size ?: 0
        }
        rebuildRows()
    }

    fun clear() {
        lights.clear()
        groupsOrder.clear()
        groupMembers.clear()
        numberInGroup.clear()
        pendingData = null
        rebuildRows()
    }
}

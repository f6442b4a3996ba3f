/*
 * Keeps the ordered scene, alarm and monitor lists in step with each incoming system document.
 * OrderedStore.update compares the new order and items with what it holds. It first drops ids that
 * are gone, then rebuilds the order, adding new items, merging existing ones and reporting moved
 * ones. Each subclass forwards these added, removed and updated calls to its own listener.
 * SceneStore also keeps the scenes missing from the order as master scenes, rebuilt after each
 * update.
 */
package com.renrilin.advantage.data

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * A list of items kept in the system's order. Each update takes the new items, tells the list's
 * listener what was added, removed or changed, and sends the item's broadcast for each changed
 * item.
 */
abstract class OrderedStore<T : Any>(private val action: String, private val extra: String) {
    /**
     * Kept in step with order: update removes an id from both together, and after it each id in
     * order has an entry here.
     */
    protected val items = HashMap<String, T>()
    protected val order = ArrayList<String>()

    protected abstract fun added(id: String?, position: Int, count: Int)
    protected abstract fun removed(id: String?, position: Int, count: Int)
    protected abstract fun updated(id: String?, position: Int)

    protected fun update(context: Context, newOrder: List<String>?, newItems: Map<String, T?>?) {
        // An id counts only when newOrder lists it and newItems maps it to a non-null item, so an
        // id listed without an item is treated as removed.
        val ids = newOrder.orEmpty().filter { newItems?.get(it) != null }
        // Removing from the back keeps each reported position valid: with [a,b,c] where a and c
        // are gone, c goes at 2 before a at 0, so no later index is shifted by an earlier removal.
        for (id in order.filter { !ids.contains(it) }.reversed()) {
            val position = order.indexOf(id)
            order.removeAt(position)
            items.remove(id)
            removed(id, position, 1)
        }
        // Taken after the removals, so a surviving item keeps its index here: old [a,b,c], new
        // [b,c] gives oldOrder [b,c], and b at 0 is not reported as moved.
        val oldOrder = ArrayList(order)
        order.clear()
        order.addAll(ids)
        ids.forEachIndexed { position, id ->
            val item = newItems!![id]!!
            val existing = items[id]
            if (existing == null) {
                items[id] = DataMerge.copy(item)
                added(id, position, 1)
            } else if (DataMerge.merge(existing, item, null, null)) {
                updated(id, position)
                broadcast(context, action, extra, id)
            } else if (oldOrder.indexOf(id) != position) {
                updated(id, position)
            }
        }
    }

    fun size(): Int = order.size

    fun get(id: String?): T? = items[id]

    /**
     * Null for a position outside the order.
     */
    fun at(position: Int): T? = order.getOrNull(position)?.let { items[it] }

    /**
     * Calls no listener, so a listener sees no removals for the cleared items.
     */
    fun clear() {
        items.clear()
        order.clear()
    }
}

/** The scenes (myScenes), in order; the master scenes (MyUndo, MySunset ...) by id. */
class SceneStore : OrderedStore<LightScene>("com.renrilin.advantage.lightSceneUpdate", "sceneID") {
    interface SceneChangeListener {
        fun onSceneAdded(sceneId: String?, position: Int, count: Int)
        fun onSceneRemoved(sceneId: String?, position: Int, count: Int)
        fun onSceneUpdated(sceneId: String?, position: Int)
    }

    private var listener: SceneChangeListener? = null
    /**
     * Non-null scenes in myScenes.scenes that scenesOrder does not list, rebuilt from scratch on
     * each updateScene.
     */
    private val masterScenes = HashMap<String, LightScene>()

    fun setOnSceneChangeListener(listener: SceneChangeListener?) {
        this.listener = listener
    }

    override fun added(id: String?, position: Int, count: Int) { listener?.onSceneAdded(id, position, count) }
    override fun removed(id: String?, position: Int, count: Int) { listener?.onSceneRemoved(id, position, count) }
    override fun updated(id: String?, position: Int) { listener?.onSceneUpdated(id, position) }

    fun updateScene(context: Context, masterData: MasterData) {
        // Must run before the rebuild below so order already holds the new ids; otherwise a scene
        // just added to the order would also land among the master scenes.
        update(context, masterData.myScenes.scenesOrder, masterData.myScenes.scenes)
        masterScenes.clear()
        masterData.myScenes.scenes?.forEach { (id, scene) ->
            if (scene != null && !order.contains(id)) masterScenes[id] = DataMerge.copy(scene)
        }
    }

    fun numberOfScenes(): Int = size()

    /**
     * Looks in the ordered list first, then among the master scenes.
     */
    fun getScene(id: String?): LightScene? = get(id) ?: masterScenes[id]

    fun getSceneAtPosition(position: Int): LightScene? = at(position)

    /** A master scene (one outside the user's list), such as MySunset. */
    fun getMasterScene(id: String?): LightScene? = masterScenes[id]
}

/** The light alarms (myLights.alarms), in order. */
class AlarmStore : OrderedStore<LightAlarm>("com.renrilin.advantage.lightAlarmUpdate", "alarmID") {
    interface AlarmChangeListener {
        fun onAlarmAdded(alarmId: String?, index: Int, numAdded: Int)
        fun onAlarmRemoved(alarmId: String?, index: Int, numRemoved: Int)
        fun onAlarmUpdated(alarmId: String?, index: Int)
    }

    private var listener: AlarmChangeListener? = null

    fun setOnAlarmChangeListener(listener: AlarmChangeListener?) {
        this.listener = listener
    }

    override fun added(id: String?, position: Int, count: Int) { listener?.onAlarmAdded(id, position, count) }
    override fun removed(id: String?, position: Int, count: Int) { listener?.onAlarmRemoved(id, position, count) }
    override fun updated(id: String?, position: Int) { listener?.onAlarmUpdated(id, position) }

    fun updateAlarm(context: Context, masterData: MasterData) {
        // Alarms come from myLights, not from a section of their own.
        update(context, masterData.myLights.alarmsOrder, masterData.myLights.alarms)
    }

    fun numberOfAlarms(): Int = size()

    fun getAlarm(id: String?): LightAlarm? = get(id)

    fun getAlarmAtPosition(position: Int): LightAlarm? = at(position)
}

/** The monitors (myMonitors), in order. */
class MonitorStore : OrderedStore<Monitor>("com.renrilin.advantage.monitorUpdate", "monitorId") {
    interface OnMonitorChangeListener {
        fun onMonitorAdded(sender: String?, position: Int, oldPosition: Int)
        fun onMonitorRemoved(sender: String?, position: Int, oldPosition: Int)
        fun onMonitorUpdated(sender: String?, position: Int)
    }

    private var listener: OnMonitorChangeListener? = null

    fun setOnMonitorChangeListener(listener: OnMonitorChangeListener?) {
        this.listener = listener
    }

    override fun added(id: String?, position: Int, count: Int) { listener?.onMonitorAdded(id, position, count) }
    override fun removed(id: String?, position: Int, count: Int) { listener?.onMonitorRemoved(id, position, count) }
    override fun updated(id: String?, position: Int) { listener?.onMonitorUpdated(id, position) }

    fun updateMonitor(context: Context, masterData: MasterData) {
        update(context, masterData.myMonitors.monitorsOrder, masterData.myMonitors.monitors)
    }

    fun numberOfMonitors(): Int = size()

    fun getMonitor(id: String?): Monitor? = get(id)

    fun getMonitorAtPosition(position: Int): Monitor? = at(position)
}

/** Sends a local broadcast with one string extra. */
internal fun broadcast(context: Context, action: String, extra: String, value: String?) {
    // Sent through LocalBroadcastManager, so only receivers registered in this app's process get
    // it; value may be null.
    val intent = Intent(action)
    intent.putExtra(extra, value)
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
}

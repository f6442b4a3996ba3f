package com.renrilin.advantage.data

import android.content.Context
import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.jsondata.MasterStore
import org.koin.java.KoinJavaComponent

/** One favourites row: its view type and the light or thing it shows. */
internal class FavouriteRow(val type: Int, val id: String, val light: Light?, val thing: ThingItem?)

/**
 * The pinned light groups (SharedPreferencesStore.isGroupPinned) as rows: each group's header
 * (type 4) then its lights (5 dimmable, 6 relay). Rows are read from the light store each time, so
 * they follow the pins; after each update the listener hears when the rows changed.
 */
class FavouritesList internal constructor(private val stores: DataStore) {

    interface OnFavouriteChangeListener {
        fun onFavouriteAdded(favParentId: String?, favouritePosition: Int, count: Int)
        fun onFavouriteRemoved(favParentId: String?, favouritePosition: Int, count: Int)
        fun onFavouriteUpdated(favParentId: String?, favouritePosition: Int)
        fun onFavouriteMoved(oldFavouritePosition: Int, newFavouritePosition: Int)
    }

    private var listener: OnFavouriteChangeListener? = null
    private var lastRows: List<String> = emptyList()

    fun setOnFavouriteChangeListener(listener: OnFavouriteChangeListener?) {
        this.listener = listener
        // A new listener starts from the rows as they are now (its adapter reads them live).
        if (listener != null) lastRows = rows().map { it.id }
    }

    internal fun rows(): List<FavouriteRow> = stores.lightFavouriteRows()

    fun numberOfFavourites(): Int = rows().size

    fun getFavouriteType(position: Int): Int = rows().getOrNull(position)?.type ?: 0

    fun getLightFavourite(position: Int): Light? = rows().getOrNull(position)?.light

    internal fun refresh() {
        val ids = rows().map { it.id }
        if (ids == lastRows) return
        val old = lastRows
        lastRows = ids
        listener?.let {
            it.onFavouriteRemoved(null, 0, old.size)
            it.onFavouriteAdded(null, 0, ids.size)
        }
    }
}

/**
 * My Place's rows: the pinned light groups (header 4, lights 5/6) and the pinned thing groups
 * (header 12, things in their favourite types), read from the stores each time.
 */
class MyPlaceFavourites internal constructor(private val stores: DataStore) {

    interface OnMyPlaceFavouriteChangeListener {
        fun onMyPlaceFavouriteAdded(areaId: String?, index: Int, count: Int)
        fun onMyPlaceFavouriteMoved(fromPosition: Int, toPosition: Int)
        fun onMyPlaceFavouriteRemoved(areaId: String?, index: Int, count: Int)
        fun onMyPlaceFavouriteUpdated(areaId: String?, index: Int)
    }

    @JvmField
    var onMyPlaceFavouriteChangeListener: OnMyPlaceFavouriteChangeListener? = null
    private var lastRows: List<String> = emptyList()

    private fun rows(): List<FavouriteRow> = stores.lightFavouriteRows() + stores.thingFavouriteRows()

    fun numberOfMyPlaceFavourites(): Int = rows().size

    fun getMyPlaceFavouriteType(position: Int): Int = rows().getOrNull(position)?.type ?: 0

    fun getLightFavourite(position: Int): Light? = rows().getOrNull(position)?.light

    fun getThingFavourite(position: Int): ThingItem? = rows().getOrNull(position)?.thing

    /** How many groups (light and thing) are pinned. */
    fun getNumbersOfFavouriteGroup(context: Context, masterStore: MasterStore): Int =
        rows().count { it.type == 4 || it.type == 12 }

    internal fun refresh() {
        val ids = rows().map { it.id }
        if (ids == lastRows) return
        val old = lastRows
        lastRows = ids
        onMyPlaceFavouriteChangeListener?.let {
            it.onMyPlaceFavouriteRemoved(null, 0, old.size)
            it.onMyPlaceFavouriteAdded(null, 0, ids.size)
        }
    }
}

/**
 * The dimmable lights and things whose dim offset (the lowest level, 1..10) the technician sets.
 * Lights are items of itemType 1, things of itemType 2.
 */
class DimOffsetSettingStore internal constructor(private val stores: DataStore) {
    @JvmField
    val dataStoreItemsDimmableList = ArrayList<ThingItem>()

    fun initList() {
        dataStoreItemsDimmableList.clear()
        val lightStore = stores.lightStore
        for (i in 0 until lightStore.numberOfGroups()) {
            val groupId = lightStore.getGroupByNumber(i)?.id ?: continue
            for (id in lightStore.membersOf(groupId)) {
                val light = lightStore.getLight(id) ?: continue
                if (light.type == 2) dataStoreItemsDimmableList.add(ThingItem(light))
            }
        }
        stores.thingStore.allThings().filter { it.type == 19 }.forEach {
            dataStoreItemsDimmableList.add(DataMerge.copy(it))
        }
    }

    fun getItemAtPositionForDimOffsetSetup(position: Int): ThingItem? = dataStoreItemsDimmableList.getOrNull(position)
}

/** All the stores the views read, as MasterStore.stores. */
class DataStore {
    @JvmField val lightStore = LightStore(this)
    @JvmField val thingStore = ThingStore(this)
    @JvmField val lightScenes = SceneStore()
    @JvmField val lightAlarms = AlarmStore()
    @JvmField val monitorStore = MonitorStore()
    @JvmField val sceneStore = SceneStore2()
    @JvmField val lightFavourites = FavouritesList(this)
    @JvmField val myPlaceFavourites = MyPlaceFavourites(this)
    @JvmField val dimOffsetSettingStore = DimOffsetSettingStore(this)

    private var appContext: Context? = null

    private val preferences: SharedPreferencesStore
        get() = KoinJavaComponent.get(SharedPreferencesStore::class.java)

    internal fun lightFavouriteRows(): List<FavouriteRow> {
        val context = appContext ?: return emptyList()
        val rows = ArrayList<FavouriteRow>()
        for (i in 0 until lightStore.numberOfGroups()) {
            val group = lightStore.getGroupByNumber(i) ?: continue
            if (!preferences.isGroupPinned(context, group.id!!)) continue
            rows.add(FavouriteRow(4, group.id!!, group, null))
            for (id in lightStore.membersOf(group.id!!)) {
                val light = lightStore.getLight(id) ?: continue
                rows.add(FavouriteRow(if (light.type == 3) 6 else 5, id, light, ThingItem(light)))
            }
        }
        return rows
    }

    internal fun thingFavouriteRows(): List<FavouriteRow> {
        val context = appContext ?: return emptyList()
        val rows = ArrayList<FavouriteRow>()
        for (i in 0 until thingStore.numberOfGroups()) {
            val group = thingStore.getGroupByNumber(i) ?: continue
            if (!preferences.isThingGroupPinned(context, group.id!!)) continue
            rows.add(FavouriteRow(12, group.id!!, null, group))
            for (id in thingStore.membersOf(group.id!!)) {
                val thing = thingStore.getItem(id) ?: continue
                rows.add(FavouriteRow(thing.getFavouriteType(), id, null, thing))
            }
        }
        return rows
    }

    /** Called by the light and thing stores after each update. */
    internal fun refreshFavourites(context: Context) {
        appContext = context.applicationContext
        lightFavourites.refresh()
        myPlaceFavourites.refresh()
    }

    /** Empties every store, as before connecting to another system. */
    fun clearAllDataStores() {
        lightStore.clear()
        thingStore.clear()
        lightScenes.clear()
        lightAlarms.clear()
        monitorStore.clear()
        sceneStore.clear()
        dimOffsetSettingStore.dataStoreItemsDimmableList.clear()
    }
}

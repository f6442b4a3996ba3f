/*
 * Lists the scenes as a grid of tiles and shows an editor for one scene over it. Opening the
 * editor builds copied rows from MasterStore (sceneRows), gives that same rows list to
 * sceneStore.setItemsForSceneEdit, and shows it through one of two edit adapters. Save turns the
 * included rows back into a LightScene (sceneFromRows) and sends it. Both Save and Back close the
 * editor, which clears the scene store and the rows. Store access happens under the MasterStore
 * class lock. The edit adapter listens to its store only while the editor is open and the fragment
 * is resumed.
 */
package com.renrilin.advantage.scenes

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.AdvantageActivity
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.data.DataMerge
import com.renrilin.advantage.data.DataThing
import com.renrilin.advantage.data.Light
import com.renrilin.advantage.data.LightScene
import com.renrilin.advantage.data.Monitor
import com.renrilin.advantage.data.ThingItem
import com.renrilin.advantage.data.Zone
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.lights.LightFunctions
import com.renrilin.advantage.lights.SceneTilesFragment
import com.renrilin.advantage.lights.LightScenesAdapter
import com.renrilin.advantage.sonos.SonosManager
import org.koin.java.KoinJavaComponent
import java.util.TreeMap

/**
 * The scenes: their tiles (LightScenesAdapter; a tile runs its scene) and the scene editor. The
 * editor shows editable copies of the house's aircons, light groups, thing groups, monitors and
 * Sonos players (SceneStore2's edit rows, through SceneEditMonitorAdapter, or SceneEditAdapter
 * when the house has no monitors), set to the scene's values and included where the scene has
 * them; Save sends the included rows as the scene (setLightScene). Opened with a scene id as its
 * extra (the lights scenes' pencil), the screen starts in that scene's editor.
 */
class FragmentThingsScenes : SceneTilesFragment(), View.OnClickListener {
    private var scenesAdapter: LightScenesAdapter? = null
    private lateinit var editLayout: View
    private lateinit var editView: RecyclerView
    private lateinit var nameEdit: EditText
    /**
     * Holds either adapter type; registerEditListener picks the calls to make by checking that
     * type.
     */
    private var editAdapter: RecyclerView.Adapter<*>? = null
    /**
     * Non-null only while the editor is open, which is how onResume knows to listen again.
     */
    private var editedScene: LightScene? = null
    /**
     * One list object is reused: it is cleared and refilled in place, so the adapter, the scene
     * store and sceneFromRows all see the same rows.
     */
    private val rows = ArrayList<ThingItem>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_things_scenes, container, false)
        val scenesView = view.findViewById<RecyclerView>(R.id.recycler_view_things_scenes)
        scenesView.layoutManager = GridLayoutManager(requireContext(), columns())
        scenesAdapter = LightScenesAdapter(0, ContextCompat.getColor(requireContext(), R.color.mylights_background),
            ContextCompat.getColor(requireContext(), R.color.grey), this)
        scenesView.adapter = scenesAdapter
        editLayout = view.findViewById(R.id.scene_edit_layout)
        editView = view.findViewById(R.id.recycler_view_scene_edit)
        nameEdit = view.findViewById(R.id.scene_edit_name)
        view.findViewById<View>(R.id.btnSave).setOnClickListener(this)
        // Back shares onClick with Save; only Save sends anything, and both close the editor.
        view.findViewById<View>(R.id.btnBack).setOnClickListener(this)
        // A scene id left in the extra holder opens that scene's editor at once, and the holder is
        // set to null in the same call. An id that matches no scene leaves just the tiles showing.
        AdvantageActivity.getExtraHolder().getAndSet(null)?.let { sceneId ->
            synchronized(MasterStore::class.java) { MasterStore.getInstance().stores.lightScenes.getScene(sceneId) }
                ?.let { edit(it) }
        }
        return view
    }

    private fun columns() = resources.getInteger(
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) R.integer.number_things_horizontal
        else R.integer.number_things_portrait)

    override fun onResume() {
        super.onResume()
        scenesAdapter?.registerSceneListener()
        scenesAdapter?.notifyDataSetChanged()
        // After a pause, the edit adapter's listener comes back only if the editor was open.
        if (editedScene != null) registerEditListener(true)
    }

    override fun onPause() {
        super.onPause()
        scenesAdapter?.unregisterSceneListener()
        registerEditListener(false)
    }

    private fun registerEditListener(register: Boolean) {
        // The when has no else branch, so with no editor adapter (null) nothing is registered or
        // unregistered.
        when (val adapter = editAdapter) {
            is SceneEditMonitorAdapter -> if (register) adapter.registerStoreListener() else adapter.unregisterStoreListener()
            is SceneEditAdapter -> if (register) adapter.registerStoreListener() else adapter.unregisterStoreListener()
        }
    }

    override fun showEditDialog(index: Int) {
        // An index with no scene leaves the editor as it is.
        sceneAt(index)?.let { edit(it) }
    }

    /** Opens the editor on the scene's rows. */
    private fun edit(scene: LightScene) {
        // The old adapter's listener is dropped before the adapter is replaced, so only one edit
        // adapter listens at a time.
        registerEditListener(false)
        editedScene = scene
        nameEdit.setText(scene.name)
        rows.clear()
        synchronized(MasterStore::class.java) {
            val masterStore = MasterStore.getInstance()
            rows.addAll(sceneRows(masterStore, scene))
            masterStore.stores.sceneStore.setItemsForSceneEdit(rows)
        }
        val layoutManager = GridLayoutManager(requireContext(), columns())
        // Any monitor row (type 22) selects SceneEditMonitorAdapter, otherwise SceneEditAdapter is
        // used. For example, a house with two aircons and no monitors gets SceneEditAdapter.
        val adapter: RecyclerView.Adapter<*> =
            if (rows.any { it.type == 22 }) SceneEditMonitorAdapter(layoutManager, rows) else SceneEditAdapter(layoutManager, rows)
        editView.layoutManager = layoutManager
        editView.adapter = adapter
        editAdapter = adapter
        registerEditListener(true)
        // The editor layout is shown over the tiles; the tiles view itself is not hidden.
        editLayout.visibility = View.VISIBLE
    }

    private fun closeEdit() {
        // The listener is removed before the adapter reference is dropped, because once
        // editAdapter is null registerEditListener can no longer reach it.
        registerEditListener(false)
        editAdapter = null
        editView.adapter = null
        editedScene = null
        synchronized(MasterStore::class.java) { MasterStore.getInstance().stores.sceneStore.clear() }
        rows.clear()
        editLayout.visibility = View.GONE
    }

    override fun onClick(v: View) {
        // Only Save builds and sends the scene; the rows are read under the lock because the scene
        // store shares that list.
        if (v.id == R.id.btnSave) editedScene?.let { scene ->
            val saved = synchronized(MasterStore::class.java) { sceneFromRows(scene) }
            LightFunctions.sharedInstance.setLightScene(requireContext(), saved)
        }
        closeEdit()
    }

    /**
     * The editor's rows: each aircon (18); each light group's header (1) and lights (2 dimmable,
     * 3 relay); each thing group's header (7) and things; the monitors (header 23, rows 22); the
     * Sonos players found (header 25, rows 24). Each row is a copy holding the scene's value where
     * the scene has the item (then it is included), else the house's; a header is included while
     * any of its rows is.
     */
    private fun sceneRows(masterStore: MasterStore, scene: LightScene): List<ThingItem> {
        val list = ArrayList<ThingItem>()
        val stores = masterStore.stores
        // Null aircon entries are skipped. Each row holds a copy, and the scene's aircon is merged
        // into that copy, so the live aircon is left unchanged.
        for ((key, live) in masterStore.masterData.aircons) {
            if (live == null) continue
            val row = ThingItem()
            row.id = key
            row.name = live.info.name
            row.type = 18
            row.aircon = live.copy()
            val sceneAircon = scene.aircons?.get(key)
            if (sceneAircon != null) DataMerge.merge(row.aircon!!, sceneAircon, null, null)
            row.enableInScene = sceneAircon != null
            list.add(row)
        }
        for (i in 0 until stores.lightStore.numberOfGroups()) {
            // Group numbers with no group are skipped, and a group whose id is null throws here.
            val group = stores.lightStore.getGroupByNumber(i) ?: continue
            val members = stores.lightStore.membersOf(group.id!!).mapNotNull { stores.lightStore.getLight(it) }.map { light ->
                val row = ThingItem(light)
                val sceneLight = light.id?.let { scene.lights?.get(it) }
                if (sceneLight != null) {
                    // Only the scene's non-null fields replace the house values. For example, a
                    // scene light that is on with a null value gives a row that is on with the
                    // house's current value.
                    row.state = sceneLight.state ?: row.state
                    row.itemValue = sceneLight.value ?: row.itemValue
                }
                row.enableInScene = sceneLight != null
                row
            }
            // The light group's header is forced to type 1 before the group is added.
            addGroup(list, ThingItem(group).also { it.type = 1 }, members)
        }
        for (i in 0 until stores.thingStore.numberOfGroups()) {
            val group = stores.thingStore.getGroupByNumber(i) ?: continue
            val members = stores.thingStore.membersOf(group.id!!).mapNotNull { stores.thingStore.getItem(it) }.map { thing ->
                val row = DataMerge.copy(thing)
                val sceneThing = thing.id?.let { scene.things?.get(it) }
                if (sceneThing != null) {
                    row.itemValue = sceneThing.value ?: row.itemValue
                    // A scene thing's value and dim percent replace the copy's only where they are
                    // non-null.
                    row.dimPercent = sceneThing.dimPercent ?: row.dimPercent
                }
                row.enableInScene = sceneThing != null
                row
            }
            addGroup(list, DataMerge.copy(group), members)
        }
        val monitors = (0 until stores.monitorStore.numberOfMonitors()).mapNotNull { stores.monitorStore.getMonitorAtPosition(it) }.map { monitor ->
            val row = ThingItem()
            row.id = monitor.id
            row.name = monitor.name
            row.type = 22
            row.monitor = DataMerge.copy(monitor)
            val sceneMonitor = monitor.id?.let { scene.monitors?.get(it) }
            // Only the enabled flag comes from the scene; every other field stays as the house
            // monitor has it.
            if (sceneMonitor != null) row.monitor!!.monitorEnabled = sceneMonitor.monitorEnabled
            row.enableInScene = sceneMonitor != null
            row
        }
        addGroup(list, header(MONITORS_ID, getString(R.string.things_scene_monitors), 23), monitors)
        // With no device list the players come out empty, so no Sonos header is added. Players
        // always start excluded, whatever the scene holds.
        val players = KoinJavaComponent.get<SonosManager>(SonosManager::class.java).sonosDevices().value.orEmpty().map { sonos ->
            val row = ThingItem()
            row.id = sonos.udn
            row.name = sonos.roomName
            row.type = 24
            row.sonos = sonos.copy(playInScene = false)
            row.enableInScene = false
            row
        }
        addGroup(list, header(SONOS_ID, getString(R.string.launcher_sonos_title), 25), players)
        return list
    }

    private fun header(id: String, name: String, type: Int): ThingItem {
        val row = ThingItem()
        row.id = id
        row.name = name
        row.type = type
        return row
    }

    private fun addGroup(list: MutableList<ThingItem>, header: ThingItem, members: List<ThingItem>) {
        // A group with no rows adds no header at all. Otherwise the header is included if any row
        // is: for example, three lights with one of them included give an included header.
        if (members.isEmpty()) return
        header.enableInScene = members.any { it.enableInScene == true }
        list.add(header)
        list.addAll(members)
    }

    /** The scene as edited: its own settings and name, with the included rows' values. */
    private fun sceneFromRows(original: LightScene): LightScene {
        val scene = LightScene(original.id)
        // A blank name keeps the original. For example, "  " trims to empty, so the scene keeps
        // its old name.
        scene.name = nameEdit.text.toString().trim().ifEmpty { original.name }
        // The scene's timing settings are carried over unchanged; the editor has no rows for them.
        scene.activeDays = original.activeDays
        scene.startTime = original.startTime
        scene.timerEnabled = original.timerEnabled
        scene.myTimeEnabled = original.myTimeEnabled
        scene.airconStopTime = original.airconStopTime
        scene.airconStopTimeEnabled = original.airconStopTimeEnabled
        val included = rows.filter { it.enableInScene == true }
        scene.aircons = TreeMap(included.filter { it.type == 18 }.associate { it.id!! to sceneAircon(it.aircon!!) })
        // Light group headers (type 1) are left out, so only single lights with their state and
        // value are saved.
        scene.lights = TreeMap(included.filter { it.itemType == ThingItem.ITEM_LIGHT && it.type != 1 }.associate {
            it.id!! to Light(it.id, null, it.state).also { light -> light.value = it.itemValue }
        })
        // Thing group headers (type 7) are left out, and a dim percent is kept only for type 19
        // rows.
        scene.things = TreeMap(included.filter { it.itemType == ThingItem.ITEM_THING && it.type != 7 }.associate {
            it.id!! to DataThing(it.id).also { thing ->
                thing.value = it.itemValue
                if (it.type == 19) thing.dimPercent = it.dimPercent
            }
        })
        // Each saved monitor keeps only its id and its enabled flag.
        scene.monitors = HashMap(included.filter { it.type == 22 }.associate {
            it.id!! to Monitor().also { monitor ->
                monitor.id = it.id
                monitor.monitorEnabled = it.monitor!!.monitorEnabled
            }
        })
        return scene
    }

    /** What a scene keeps of an aircon: its settings and each zone's, not its readings. */
    private fun sceneAircon(edited: Aircon): Aircon {
        // Only the aircon's and zones' settings are copied onto a new Aircon built from the uid;
        // the readings are not carried over.
        val aircon = Aircon(edited.info.uid)
        aircon.info.name = edited.info.name
        aircon.info.state = edited.info.state
        aircon.info.mode = edited.info.mode
        aircon.info.fan = edited.info.fan
        aircon.info.setTemp = edited.info.setTemp
        aircon.info.myZone = edited.info.myZone
        aircon.info.freshAirStatus = edited.info.freshAirStatus
        edited.zones?.forEach { (key, zone) ->
            if (zone == null) return@forEach
            // Null zones and zones with no number are skipped rather than saved.
            val saved = Zone(zone.number ?: return@forEach)
            saved.state = zone.state
            saved.value = zone.value
            saved.setTemp = zone.setTemp
            saved.motionConfig = zone.motionConfig
            // Each zone is saved under the same key it had in the edited aircon.
            aircon.zones!![key] = saved
        }
        return aircon
    }

    companion object {
        /**
         * These are the fixed ids of the two made-up headers for the monitors and Sonos groups.
         */
        private const val MONITORS_ID = "monitors"
        private const val SONOS_ID = "sonos"
    }
}

/*
 * Shows the pinned light groups in a grid and the light alarms in a list, and can swap the list
 * for an editor where one light is picked for an alarm. A tap on an alarm row or its button marks
 * that alarm's current light in the light store's shared lightsAndGroupsForAlarm list, builds a
 * new AlarmLightsAdapter over that list and has the store report name changes to this fragment.
 * Save reads the first marked light back out of the same list and sends a new alarm holding just
 * that light, then closeAlarmEdit drops both listeners and shows the list again. Every access to
 * MasterStore's stores happens while holding the MasterStore class lock.
 */
package com.renrilin.advantage.lights

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.BaseControlFragment
import com.renrilin.advantage.data.Light
import com.renrilin.advantage.data.LightAlarm
import com.renrilin.advantage.data.LightStore
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.libraryairconlightjson.LightState
import java.util.TreeMap

/**
 * The lights home: the pinned groups with their lights (LightsAdapter) and the light alarms
 * (LightAlarmAdapter). An alarm's button opens its light picker (AlarmLightsAdapter, one light
 * per alarm); Save sends the alarm with the light picked.
 */
class FragmentLightsSummary : BaseControlFragment(), LightAlarmViewHolder.AlarmListener,
    LightStore.AlarmNameChangeListener, View.OnClickListener {
    /**
     * Both list adapters are made in onCreateView, so the lifecycle methods reach them through
     * safe calls.
     */
    private var favouritesAdapter: LightsAdapter? = null
    private var alarmsAdapter: LightAlarmAdapter? = null
    /**
     * Replaced each time the picker opens; null until the first alarm is opened.
     */
    private var alarmLightsAdapter: AlarmLightsAdapter? = null
    private lateinit var alarmsView: RecyclerView
    private lateinit var alarmEditView: View
    private lateinit var alarmLightsView: RecyclerView
    private lateinit var alarmNameView: TextView
    /**
     * Non-null exactly while the editor is open; closeAlarmEdit and onClick use it as that flag.
     */
    private var editedAlarm: LightAlarm? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_lights_summary, container, false)
        val favourites = view.findViewById<RecyclerView>(R.id.recycler_view_lights_summary)
        // The column count is read from the orientation each time the view is made, so a rotated
        // screen gets its own count.
        favourites.layoutManager = GridLayoutManager(requireContext(), columns())
        favouritesAdapter = LightsAdapter()
        favourites.adapter = favouritesAdapter
        alarmsView = view.findViewById(R.id.recycler_view_light_alarms)
        alarmsView.layoutManager = LinearLayoutManager(requireContext())
        alarmsAdapter = LightAlarmAdapter(0, ContextCompat.getColor(requireContext(), R.color.mylights_background),
            ContextCompat.getColor(requireContext(), R.color.grey), this)
        alarmsView.adapter = alarmsAdapter
        alarmEditView = view.findViewById(R.id.alarm_edit_layout)
        alarmLightsView = view.findViewById(R.id.recycler_view_alarm_lights)
        alarmNameView = view.findViewById(R.id.alarm_edit_name)
        // Save is the only view wired to onClick, which is why onClick never checks the view id.
        view.findViewById<View>(R.id.btnSave).setOnClickListener(this)
        return view
    }

    private fun columns() = resources.getInteger(
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) R.integer.number_lights_horizontal
        else R.integer.number_lights_portrait)

    override fun onResume() {
        super.onResume()
        // Listeners are on only between onResume and onPause; the refresh after registering shows
        // any changes made while paused.
        favouritesAdapter?.registerFavouriteListener()
        alarmsAdapter?.registerAlarmListener()
        favouritesAdapter?.notifyDataSetChanged()
        alarmsAdapter?.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
        favouritesAdapter?.unregisterFavouriteListener()
        alarmsAdapter?.unregisterAlarmListener()
        // The editor does not outlive a pause: closing it here also releases the picker's listener
        // and the store's name listener.
        closeAlarmEdit()
    }

    /**
     * A tap on an alarm row opens the same picker as the alarm's button.
     */
    override fun onAlarmSelected(position: Int) = onSceneButtonPressed(position)

    /** Opens the light picker for the alarm at [groupPosition], its current light marked. */
    override fun onSceneButtonPressed(groupPosition: Int) {
        synchronized(MasterStore::class.java) {
            val stores = MasterStore.getInstance().stores
            // A position with no alarm returns from the whole method, so nothing is marked and the
            // editor stays closed.
            val alarm = stores.lightAlarms.getAlarmAtPosition(groupPosition) ?: return
            editedAlarm = alarm
            for (light in stores.lightStore.lightsAndGroupsForAlarm)
                // Each light is marked by whether the alarm's lights map has its id, and a null
                // map marks none. For example, an alarm holding only "a1" marks row a1 and clears
                // every other row, while type 1 rows keep their flag.
                if (light.type != 1) light.enableInScene = alarm.lights?.containsKey(light.id) == true
            // With this listener set, picking a light renames the alarm through
            // onAlarmNameChanged.
            stores.lightStore.setOnAlarmNameChangeListener(this)
            alarmNameView.text = alarm.name
            val manager = GridLayoutManager(requireContext(), columns())
            alarmLightsAdapter = AlarmLightsAdapter(manager, stores.lightStore.lightsAndGroupsForAlarm)
            alarmLightsView.layoutManager = manager
            alarmLightsView.adapter = alarmLightsAdapter
            alarmLightsAdapter!!.registerLightListener()
        }
        // The views swap only after the lock is released and only when an alarm was found.
        alarmsView.visibility = View.GONE
        alarmEditView.visibility = View.VISIBLE
    }

    /** The light picked names the alarm. */
    override fun onAlarmNameChanged(name: String?) {
        alarmNameView.text = name
    }

    /** Save: the alarm goes to the system with the light picked, switched on as before. */
    override fun onClick(v: View) {
        val alarm = editedAlarm ?: return
        synchronized(MasterStore::class.java) {
            val picked = MasterStore.getInstance().stores.lightStore.lightsAndGroupsForAlarm
                .firstOrNull { it.type != 1 && it.enableInScene == true } ?: return
            // The new light keeps the state and value of the alarm's first existing light. For
            // example, a light that was off at 40 gives an off light at 40, and an alarm with no
            // lights gives on at 100.
            val before = alarm.lights?.values?.firstOrNull()
            val light = Light(picked.id, null, before?.state ?: LightState.on)
            light.value = before?.value ?: 100
            // The alarm sent is built new and carries only the id, the name shown and the one
            // picked light.
            val changed = LightAlarm()
            changed.id = alarm.id
            changed.name = alarmNameView.text.toString()
            // The picked row's id must be non-null, or this line throws.
            changed.lights = TreeMap<String, Light?>(mapOf(picked.id!! to light))
            LightFunctions.sharedInstance.setLightAlarm(requireContext(), changed)
        }
        closeAlarmEdit()
    }

    private fun closeAlarmEdit() {
        // This guard lets onPause call it when no editor is open; a second call does nothing.
        if (editedAlarm == null) return
        editedAlarm = null
        alarmLightsAdapter?.unregisterLightListener()
        synchronized(MasterStore::class.java) {
            MasterStore.getInstance().stores.lightStore.setOnAlarmNameChangeListener(null)
        }
        alarmEditView.visibility = View.GONE
        alarmsView.visibility = View.VISIBLE
    }
}

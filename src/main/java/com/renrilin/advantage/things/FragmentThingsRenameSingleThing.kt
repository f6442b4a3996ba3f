/*
 * Reads the thing's current name from the thing store when the view is made and shows it as both
 * the title and the edit text. The keyboard's Done action reuses onClick, so it saves as Save
 * does. Every read and write of the store happens under the MasterStore class lock, which
 * FragmentThingsSummary also takes.
 */
package com.renrilin.advantage.things

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.renrilin.advantage.AdvantageActivity
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.BaseControlFragment
import com.renrilin.advantage.data.DataSensor
import com.renrilin.advantage.data.ThingItem
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore

/**
 * Renames one thing or sensor, the one whose id the screen was opened with: a sensor through
 * setSensor, a thing through setThing (ThingFunctions.clearThingValueAndType, which sends the
 * name without a value). Save or Done and Back return to the rename list.
 */
class FragmentThingsRenameSingleThing : BaseControlFragment(), View.OnClickListener {
    private lateinit var nameEdit: EditText
    /**
     * Taken from the activity's extra holder when the view is made; onClick looks the item up by
     * it again.
     */
    private var thingId: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_things_rename_single_thing, container, false)
        thingId = AdvantageActivity.getExtraHolder().get()
        nameEdit = view.findViewById(R.id.thing_rename_edit)
        synchronized(MasterStore::class.java) {
            val name = MasterStore.getInstance().stores.thingStore.getItem(thingId)?.name
            view.findViewById<TextView>(R.id.thing_name).text = name
            nameEdit.setText(name)
        }
        nameEdit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) onClick(nameEdit)
            // Returning false leaves the action unconsumed, so the keyboard's own Done handling
            // still runs.
            false
        }
        view.findViewById<View>(R.id.btnSave).setOnClickListener(this)
        view.findViewById<View>(R.id.btnBack).setOnClickListener(this)
        return view
    }

    override fun onClick(v: View) {
        val name = nameEdit.text.toString().trim()
        // Back never saves, and an empty or blank name saves nothing, though the screen still
        // leaves. For example, "  Porch " is saved as "Porch".
        if (v.id != R.id.btnBack && name.isNotEmpty()) {
            synchronized(MasterStore::class.java) {
                val item = MasterStore.getInstance().stores.thingStore.getItem(thingId)
                // An unchanged name sends nothing. The store item takes the new name before either
                // send path runs.
                if (item != null && item.name != name) {
                    item.name = name
                    if (item.itemType == ThingItem.ITEM_SENSOR) {
                        // The sensor sent carries only the id and the name, and the item's own
                        // sensor copy gets the name too.
                        val sensor = DataSensor()
                        sensor.id = item.id
                        sensor.name = name
                        item.sensor?.name = name
                        ThingFunctions.getInstance().sendSensor(requireContext(), sensor)
                        item.doUpdate(requireContext())
                    } else {
                        ThingFunctions.getInstance().clearThingValueAndType(requireContext(), item)
                    }
                }
            }
        }
        // Runs after the lock is released, on every click.
        AppUtils.dispatchActivityAction(activity, "FragmentThingsRename", 0)
    }
}

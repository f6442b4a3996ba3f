/*
 * Loads the plan held in MasterStore.snapshotTemplate into a name field, two time pickers, seven
 * day toggles and an enabled switch, all under the MasterStore class lock. Times are stored as
 * minutes since midnight and days as a seven-bit mask. Save converts the widgets back into those
 * forms, writes them into the same template object and passes it to AirconFunctions.saveSnapshot.
 * The enabled switch only changes a field until save copies that field into the plan.
 */
package com.renrilin.advantage.aircon

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.ToggleButton
import com.renrilin.advantage.BaseControlFragment
import com.renrilin.advantage.TouchInterceptTimePicker
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore

/**
 * Edits the plan in MasterStore.snapshotTemplate (tag FragmentProgramSetTime): name, start and
 * stop time, days and whether it is enabled. Save stores and sends it, delete removes it; both
 * return to the plans.
 */
class FragmentProgramSetTime : BaseControlFragment(), ToggleSwitchView.OnCheckedChangeListener {
    private lateinit var nameEdit: EditText
    private lateinit var startPicker: TouchInterceptTimePicker
    private lateinit var stopPicker: TouchInterceptTimePicker
    /**
     * Set from the plan in onCreateView and changed by the switch. It starts as true.
     */
    private var enabled = true

    /** Day buttons in the plan's bit order: bit 0 Sunday … bit 6 Saturday. */
    private val dayIds = intArrayOf(R.id.daySunday, R.id.dayMonday, R.id.dayTuesday, R.id.dayWednesday,
        R.id.dayThursday, R.id.dayFriday, R.id.daySaturday)

    /**
     * Read anew on each access, so it returns whatever template MasterStore holds at that moment.
     */
    private val template get() = MasterStore.getInstance().snapshotTemplate

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_program_set_time, container, false)
        nameEdit = view.findViewById(R.id.programNameEdit)
        startPicker = view.findViewById(R.id.startTimePicker)
        stopPicker = view.findViewById(R.id.stopTimePicker)
        synchronized(MasterStore::class.java) {
            val plan = template
            nameEdit.setText(plan.name)
            // A missing start or stop time shows as 0, which is 12:00 AM in the 12-hour view.
            setTime(startPicker, plan.startTime ?: 0)
            setTime(stopPicker, plan.stopTime ?: 0)
            val days = plan.activeDays ?: 0
            // Example: activeDays 62 (bits 1 to 5) checks Monday to Friday.
            dayIds.forEachIndexed { bit, id -> view.findViewById<ToggleButton>(id).isChecked = days and (1 shl bit) != 0 }
            // A null enabled counts as enabled; only false disables the plan.
            enabled = plan.enabled != false
            view.findViewById<TextView>(R.id.programSummary).text = plan.summary
            // Aircons that take only a start time hide the stop time row.
            if (AirconFunctions.isStartTimeOnly(MasterStore.getInstance().getCurrentAircon())) {
                view.findViewById<View>(R.id.stopTimeLayout).visibility = View.GONE
            }
            // Delete is offered only when the template's id is already among the stored snapshots,
            // that is, when the plan has been saved before.
            val stored = plan.snapshotId != null && MasterStore.getInstance().masterData.snapshots.containsKey(plan.snapshotId)
            view.findViewById<View>(R.id.btnDelete).visibility = if (stored) View.VISIBLE else View.GONE
        }
        val enabledSwitch = view.findViewById<ToggleSwitchView>(R.id.programEnabledSwitch)
        enabledSwitch.setChecked(enabled)
        enabledSwitch.setOnCheckedChangeListener(this)
        view.findViewById<View>(R.id.btnSave).setOnClickListener { save(view) }
        view.findViewById<View>(R.id.btnDelete).setOnClickListener { delete() }
        view.findViewById<View>(R.id.btnBack).setOnClickListener { requireActivity().onBackPressed() }
        return view
    }

    private fun setTime(picker: TouchInterceptTimePicker, minutes: Int) {
        picker.setIs24HourView(false)
        // Example: 450 minutes gives hour 7, minute 30.
        picker.hour = minutes / 60
        picker.minute = minutes % 60
    }

    override fun onCheckedChanged(v: ToggleSwitchView?, isChecked: Boolean) {
        enabled = isChecked
    }

    private fun save(view: View) {
        synchronized(MasterStore::class.java) {
            val plan = template
            // An empty name is never saved: the plan keeps its name.
            nameEdit.text.toString().let { if (it.isNotBlank()) plan.name = it }
            // Example: hour 19 and minute 45 give 1185 minutes.
            plan.startTime = startPicker.hour * 60 + startPicker.minute
            plan.stopTime = stopPicker.hour * 60 + stopPicker.minute
            var days = 0
            // Rebuilds the mask from the toggles, and with no toggle checked it is 0.
            dayIds.forEachIndexed { bit, id -> if (view.findViewById<ToggleButton>(id).isChecked) days = days or (1 shl bit) }
            plan.activeDays = days
            plan.enabled = enabled
            // The template is changed in place before saveSnapshot receives it.
            AirconFunctions.saveSnapshot(plan)
        }
        // Leaves the screen only after the lock is released.
        requireActivity().onBackPressed()
    }

    private fun delete() {
        synchronized(MasterStore::class.java) {
            val id = template.snapshotId
            // The id goes to AirconFunctions first, then MasterStore removes its own entry, both
            // inside one hold of the lock.
            AirconFunctions.deleteSnapshot(id)
            MasterStore.getInstance().deleteSnapshot(id, true)
        }
        requireActivity().onBackPressed()
    }
}

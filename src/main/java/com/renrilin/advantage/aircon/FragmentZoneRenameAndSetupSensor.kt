/*
 * Shows one zone, the store's selected zone or zone 1 when none is selected. The screen has a
 * numbered title, a read-only summary of the zone's sensor and an edit box holding its name. Every
 * zone read and the rename go through ZoneHelper. Save renames only when the trimmed text is
 * non-empty, and it closes the screen either way.
 */
package com.renrilin.advantage.aircon

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.renrilin.advantage.BaseControlFragment
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore

/**
 * One zone of zone setup (tag FragmentZoneRenameAndSetupSensor), MasterStore.selectedZone: its
 * name, renamed through ZoneHelper, and its sensor.
 */
class FragmentZoneRenameAndSetupSensor : BaseControlFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_zone_rename, container, false)
        // The read is done under the MasterStore class lock, and the fallback of 1 applies only
        // when selectedZone is null.
        val zone = synchronized(MasterStore::class.java) { MasterStore.getInstance().selectedZone } ?: 1
        val nameEdit = view.findViewById<EditText>(R.id.zoneNameEdit)
        view.findViewById<TextView>(R.id.titleTxt).text = getString(R.string.zoneNumberTitle, zone)
        view.findViewById<TextView>(R.id.zoneSensorText).text = sensorText(zone)
        // A missing zone leaves the box empty, and sensorText gives it a blank summary.
        if (!ZoneHelper.isZoneMissing(zone)) nameEdit.setText(ZoneHelper.getZoneName(zone))
        view.findViewById<View>(R.id.btnSave).setOnClickListener {
            // An empty name is never saved: the zone keeps its name.
            val name = nameEdit.text.toString().trim()
            if (name.isNotEmpty()) ZoneHelper.renameZone(zone, name)
            requireActivity().onBackPressed()
        }
        view.findViewById<View>(R.id.btnBack).setOnClickListener { requireActivity().onBackPressed() }
        return view
    }

    /**
     * Builds one line for the sensor kind (type 2 shows the measured temperature, any other type
     * shows no sensor). It adds a line with the sensor id and RSSI when an id exists, then one
     * warning line per error flag, all joined by newlines; a missing zone gives an empty string.
     */
    private fun sensorText(zone: Int): String {
        if (ZoneHelper.isZoneMissing(zone)) return ""
        val lines = ArrayList<String>()
        if (ZoneHelper.getZoneType(zone) == 2) {
            lines.add(getString(R.string.zoneSensorTemperature, ZoneHelper.getMeasuredTemp(zone)))
        } else {
            lines.add(getString(R.string.zoneNoSensor))
        }
        ZoneHelper.getSensorUid(zone)?.let { lines.add(getString(R.string.zoneSensorId, it, ZoneHelper.getRssi(zone))) }
        if (ZoneHelper.hasErrorA(zone)) lines.add(getString(R.string.tsTempSensorClash))
        if (ZoneHelper.hasErrorB(zone)) lines.add(getString(R.string.tsLowBatteryWarning))
        return lines.joinToString("\n")
    }
}

/*
 * Lists the selected aircon's zones as rows built from view_zone_row, skipping missing zones.
 * refresh() rebuilds the whole list from AirconFunctions and ZoneHelper. Each row control changes
 * its zone through ZoneHelper or AirconFunctions and then calls refresh(), so after a tap the list
 * is redrawn from stored state rather than by patching one row. The zone setup button hands off to
 * the activity with FragmentZoneSetup.
 */
package com.renrilin.advantage.aircon

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.ezone.R

/**
 * The zones of the selected aircon (tag FragmentZones), one row each through ZoneHelper: open or
 * close, set temperature (sensor zones) or damper % up and down, MyZone, motion.
 */
class FragmentZones : AirconUpdatesFragment() {
    private lateinit var zoneList: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_zones, container, false)
        zoneList = view.findViewById(R.id.zoneList)
        view.findViewById<View>(R.id.btnBack).setOnClickListener { requireActivity().onBackPressed() }
        view.findViewById<View>(R.id.btnZoneSetup).setOnClickListener {
            AppUtils.dispatchActivityAction(activity, "FragmentZoneSetup", 0)
        }
        return view
    }

    /**
     * zoneList is set in onCreateView, so this must not run before it. Zones are numbered from 1
     * to noOfZones, so a count of 0 gives an empty list.
     */
    override fun refresh() {
        AirconFunctions.refresh()
        // All rows are removed first, so repeated refreshes never duplicate rows.
        zoneList.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        for (zone in 1..AirconFunctions.noOfZones) {
            if (ZoneHelper.isZoneMissing(zone)) continue
            val row = inflater.inflate(R.layout.view_zone_row, zoneList, false)
            bindRow(row, zone)
            zoneList.addView(row)
        }
    }

    private fun bindRow(row: View, zone: Int) {
        // Type 2 zones show a set temperature and the MyZone button; every other type shows a
        // percentage value.
        val isTemperatureZone = ZoneHelper.getZoneType(zone) == 2
        row.findViewById<TextView>(R.id.txtZoneName).text = ZoneHelper.getZoneName(zone)
        val open = row.findViewById<TextView>(R.id.btnZoneOpen)
        open.text = if (ZoneHelper.isOpen(zone)) "open" else "closed"
        open.isSelected = ZoneHelper.isOpen(zone)
        open.setOnClickListener { ZoneHelper.toggleState(zone); refresh() }
        val value = row.findViewById<TextView>(R.id.txtZoneValue)
        value.text = if (isTemperatureZone) "${ZoneHelper.getSetTemp(zone).toInt()}°" else "${ZoneHelper.getValue(zone)}%"
        row.findViewById<View>(R.id.btnZonePlus).setOnClickListener {
            // The shown text, such as 22° or 50%, is handed over as the current value for the
            // step.
            ZoneHelper.adjustTempUp(zone, value.text.toString()); refresh()
        }
        row.findViewById<View>(R.id.btnZoneMinus).setOnClickListener {
            ZoneHelper.adjustTempDown(zone, value.text.toString()); refresh()
        }
        val myZone = row.findViewById<ImageView>(R.id.btnMyZone)
        // INVISIBLE rather than GONE keeps the row's layout the same for zones without the button.
        myZone.visibility = if (isTemperatureZone) View.VISIBLE else View.INVISIBLE
        myZone.setImageResource(if (AirconFunctions.myZone == zone) R.drawable.myzoneenabled else R.drawable.myzonedisabled)
        myZone.setOnClickListener { AirconFunctions.setMyZone(zone); refresh() }
        val motion = row.findViewById<ImageView>(R.id.btnZoneMotion)
        val motionSetting = ZoneHelper.getMotion(zone)
        // A motion setting of 0 hides the button; 1 shows it as enabled, and any other non-zero
        // value shows it as disabled.
        motion.visibility = if (motionSetting != 0) View.VISIBLE else View.INVISIBLE
        motion.setImageResource(if (motionSetting == 1) R.drawable.motionenabled else R.drawable.motiondisabled)
        motion.setOnClickListener { ZoneHelper.toggleMode(zone); refresh() }
    }
}

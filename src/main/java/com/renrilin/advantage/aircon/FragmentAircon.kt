/*
 * Builds the selected aircon's control screen and routes every button through one onClick. Link
 * buttons dispatch to another screen by tag, while mode and fan buttons write to AirconFunctions
 * and then redraw. refresh reads everything again from AirconFunctions and sets the selected
 * state, visibility and colours; the base class also calls it on resume and on each data
 * broadcast. The power button and the thermometer report through their own listeners, and the
 * thermometer listener also supplies canSetTemperature, isReadOnly and isLocked.
 */
package com.renrilin.advantage.aircon

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.libraryairconlightjson.AirconMode
import com.renrilin.advantage.libraryairconlightjson.FanSpeed

/**
 * The aircon screen (tag FragmentAircon): power, mode, fan and set temperature of the selected
 * aircon, all through AirconFunctions, with links to its zones, plans, monitors, setup and the aircon list.
 */
class FragmentAircon : AirconUpdatesFragment(), View.OnClickListener, ViewPowerToggleButton.OnChangeListener,
    ViewThermometer.TemperatureChangeListener {

    private lateinit var nameText: TextView
    private lateinit var powerButton: ViewPowerToggleButton
    private lateinit var thermometer: ViewThermometer
    private lateinit var temperatureText: ViewTemperatureText
    /**
     * Kept so that refresh and onClick can look up buttons by id after creation.
     */
    private lateinit var root: View

    /**
     * Insertion-ordered maps from button id to the value that button selects. The same maps drive
     * click handling and the selected state in refresh.
     */
    private val modes = linkedMapOf(
        R.id.btnModeCool to AirconMode.cool, R.id.btnModeHeat to AirconMode.heat, R.id.btnModeFan to AirconMode.vent,
        R.id.btnModeDry to AirconMode.dry, R.id.btnModeMyAuto to AirconMode.myauto)
    private val fans = linkedMapOf(
        R.id.btnFanLow to FanSpeed.low, R.id.btnFanMedium to FanSpeed.medium, R.id.btnFanHigh to FanSpeed.high)
    /**
     * Button id to the screen tag that AppUtils.dispatchActivityAction opens.
     */
    private val links = mapOf(
        R.id.btnZones to "FragmentZones", R.id.btnPlans to "FragmentPrograms",
        R.id.btnAircons to "FragmentMultipleAircon", R.id.btnAirconMonitors to "FragmentAirconMonitors",
        R.id.btnAirconSetup to "FragmentAirconsSetup")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = inflater.inflate(R.layout.fragment_aircon, container, false)
        nameText = root.findViewById(R.id.txtAirconName)
        powerButton = root.findViewById(R.id.btnAirconPower)
        powerButton.onChangeListener = this
        thermometer = root.findViewById(R.id.thermometer)
        thermometer.setOnTemperatureChangeListener(this)
        temperatureText = root.findViewById(R.id.temperatureText)
        // One listener covers every mode, fan and link button, plus the auto fan button, which is
        // in none of the maps.
        for (id in modes.keys + fans.keys + links.keys + R.id.btnFanAuto) root.findViewById<View>(id).setOnClickListener(this)
        return root
    }

    /** The mode the unit runs in: MyAuto runs one of the others. */
    private fun runningMode(): AirconMode = AirconFunctions.airconMode.let {
        // Example: mode myauto with myAutoModeCurrentSetMode heat gives heat, so the power button
        // and the colours show heat while the mode buttons still select MyAuto.
        if (it == AirconMode.myauto) AirconFunctions.myAutoModeCurrentSetMode else it
    }

    /**
     * Cool, and any mode not listed, get the cool colour.
     */
    private fun modeColour(mode: AirconMode): Int = ResourcesCompat.getColor(resources, when (mode) {
        AirconMode.heat -> R.color.heat
        AirconMode.vent -> R.color.fan
        AirconMode.dry -> R.color.dry
        else -> R.color.cool
    }, null)

    /** The auto fan this unit offers: the board's own (MyAuto fan) when enabled, else the unit's. */
    private fun autoFan(): FanSpeed = if (AirconFunctions.isAutoFanModeEnabled()) FanSpeed.autoAA else FanSpeed.auto

    override fun refresh() {
        AirconFunctions.refresh()
        val mode = AirconFunctions.airconMode
        nameText.text = AirconFunctions.selectedAirconName
        powerButton.state = if (AirconFunctions.isAirconOn) ViewPowerToggleButton.STATE_ON else ViewPowerToggleButton.STATE_OFF
        powerButton.setMode(runningMode())
        // Mode buttons select the stored mode itself, so MyAuto stays selected while it runs
        // another mode.
        for ((id, m) in modes) root.findViewById<View>(id).isSelected = m == mode
        root.findViewById<View>(R.id.btnModeDry).visibility = if (AirconFunctions.isDryModeAvailable()) View.VISIBLE else View.GONE
        root.findViewById<View>(R.id.btnModeMyAuto).visibility = if (AirconFunctions.isMyAutoModeEnabled) View.VISIBLE else View.GONE
        val fan = AirconFunctions.getFanMode()
        for ((id, f) in fans) root.findViewById<View>(id).isSelected = f == fan
        val auto = root.findViewById<TextView>(R.id.btnFanAuto)
        // Either auto variant selects the auto button, whichever one the unit reports.
        auto.isSelected = fan == FanSpeed.auto || fan == FanSpeed.autoAA
        // Labelled with the MyAuto fan string only when autoFan would send autoAA; otherwise it
        // shows the literal text auto.
        auto.text = if (autoFan() == FanSpeed.autoAA) getString(R.string.myAutoFanSpeedString) else "auto"
        // Shown when either kind of auto fan exists.
        auto.visibility = if (AirconFunctions.isAutoFanAvailable() || AirconFunctions.isAutoFanModeEnabled()) View.VISIBLE else View.GONE
        val setTemp = AirconFunctions.getSetTemp()
        // isReadOnly uses runningMode, so a MyAuto unit that is running fan-only also disables the
        // thermometer.
        thermometer.setDisabled(isReadOnly(), setTemp)
        thermometer.setProgressColour(modeColour(runningMode()))
        temperatureText.setText(setTemp.toString())
        temperatureText.setTextColor(modeColour(runningMode()))
        // The text is empty when the aircon has no MyZone.
        temperatureText.myZoneText = if (AirconFunctions.hasMyZone) "MyZone is " + AirconFunctions.getMyZoneName() else ""
    }

    override fun onStateChanged(view: ViewPowerToggleButton) {
        // Turns the unit on or off to match the button's new state.
        AirconFunctions.setAirconEnabled(view.state == ViewPowerToggleButton.STATE_ON)
    }

    override fun onClick(v: View) {
        // Link buttons leave the screen and return early, so refresh is skipped for them.
        links[v.id]?.let {
            AppUtils.dispatchActivityAction(activity, it, 0)
            return
        }
        modes[v.id]?.let { AirconFunctions.airconMode = it }
        fans[v.id]?.let { AirconFunctions.setFanMode(it) }
        // Sends whichever auto fan autoFan picks at the moment of the click.
        if (v.id == R.id.btnFanAuto) AirconFunctions.setFanMode(autoFan())
        // Redraws at once instead of waiting for the next data broadcast.
        refresh()
    }

    override fun onTemperatureChanged(thermometer: ViewThermometer?, temperature: Float) {
        // The thermometer's float is truncated, so 22.7 becomes 22, both for the value sent and
        // for the text shown.
        AirconFunctions.setTargetTemperature(temperature.toInt())
        temperatureText.setText(temperature.toInt().toString())
    }

    /**
     * Only a lower bound is checked: any value at or above AirconFunctions.getMinimumTemperature
     * is allowed.
     */
    override fun canSetTemperature(temperature: Int): Boolean = temperature >= AirconFunctions.getMinimumTemperature()

    /** Fan-only mode has no set temperature; nor has a unit that takes none. */
    override fun isReadOnly(): Boolean = !AirconFunctions.isTemperatureControlAvailable() || runningMode() == AirconMode.vent

    /**
     * This screen never reports itself as locked.
     */
    override fun isLocked(): Boolean = false
}

/*
 * Shows and edits one aircon's settings inside a scene being edited: power, set temperature, mode,
 * fan speed, up to ten zone rows and fresh air. bind(position) only records the scene item's id
 * and the zone area's visibility; refresh() then looks that item up and calls bindItem, which
 * redraws through updateModeButtons, updateFanSpeed, updateZones/updateZone and setPowerState.
 * Every click, power-toggle and fan-speed callback re-fetches the scene item by itemId under the
 * MasterStore class lock, writes the change into that item's aircon, and redraws the views it
 * affects. Two copies are read: the scene item's aircon holds the edited values, and
 * MasterStore.getAircon(itemId) supplies zone type, following, myZone range and fan capabilities.
 * bind must therefore run before refresh or any callback, or itemId is still null.
 */
package com.renrilin.advantage.scenes

import android.os.Handler
import android.util.SparseArray
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ToggleButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.aircon.AirconConstants
import com.renrilin.advantage.aircon.AirconFunctions
import com.renrilin.advantage.aircon.ViewPowerToggleButton
import com.renrilin.advantage.aircon.ViewUserTouchArea
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.data.ThingItem
import com.renrilin.advantage.data.Zone
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.libraryairconlightjson.AirconMode
import com.renrilin.advantage.libraryairconlightjson.AirconPowerState
import com.renrilin.advantage.libraryairconlightjson.FanSpeed
import com.renrilin.advantage.libraryairconlightjson.ZoneState
import com.renrilin.advantage.lights.LightViewHolder
import com.renrilin.advantage.uart.HandlerAircon
import com.renrilin.advantage.AutoScaleEmojiTextView
import timber.log.Timber

/**
 * Acts as the click, power-toggle and fan-speed listener for every control in the row. Each
 * callback therefore branches on the calling view's id, or on its Int tag for zone controls.
 */
internal class AirconSceneViewHolder(view: View, viewType: Int) : LightViewHolder(view),
    ViewPowerToggleButton.OnChangeListener,
    ViewFanSpeedInEditScene.OnFanSpeedChangeListener {

    private val groupNameView: AutoScaleEmojiTextView = view.findViewById(R.id.aircon_group_name)
    /**
     * The layout may not contain this view, so it is nullable and bind checks it before use.
     */
    private val groupDivider: View? = view.findViewById(R.id.group_divider)
    /**
     * Its checked state is copied into the scene item's enableInScene and drives setEnabledState,
     * which dims and disables the whole row when unchecked.
     */
    private val enableCheckBox: CheckBox = view.findViewById(R.id.aircon_checkbox_image)
    /**
     * Hidden in init for the "ezone" and "zone10" flavors and for AppUtils.isAnywair().
     */
    private val titleCheckboxLayout: LinearLayout = view.findViewById(R.id.title_checkbox)

    /**
     * This layout and zonesLayout are dimmed through alpha by setEnabledState and setPowerState,
     * not hidden, so they keep their space.
     */
    private val modeLayout: ConstraintLayout = view.findViewById(R.id.airconModeLayout)
    private val zonesLayout: ConstraintLayout = view.findViewById(R.id.airconZonesLayout)
    private val modeTitleText: TextView = view.findViewById(R.id.modeTitleText)
    private val zonesTitleText: TextView = view.findViewById(R.id.zonesTitleText)

    /**
     * Its on/off state is written to the scene aircon's power state in onStateChanged, and
     * updateModeButtons reads that state to pick coloured or grey mode buttons.
     */
    private val powerButton: ViewPowerToggleButton = view.findViewById(R.id.airconOn)
    private val setTempLayout: ConstraintLayout = view.findViewById(R.id.setTempLayout)
    private val setTempText: TextView = view.findViewById(R.id.setTempText)

    private val tempMinusButton: Button = view.findViewById(R.id.buttonTempMinus)
    private val tempPlusButton: Button = view.findViewById(R.id.buttonTempPlus)

    /**
     * setPowerState dims this whole row of mode buttons to 0.3 alpha while the aircon is off.
     */
    private val modeButtonsLayout: LinearLayout = view.findViewById(R.id.modeButtons)
    private val coolButton: ToggleButton = view.findViewById(R.id.mode_cooling)
    private val heatButton: ToggleButton = view.findViewById(R.id.mode_heating)
    private val fourModeFanButton: ToggleButton = view.findViewById(R.id.mode_fan_four_mode)
    /**
     * Points at whichever of the two fan buttons is currently shown. init starts it on
     * fourModeFanButton, and bindItem swaps it to threeModeFanButton when neither myAuto nor dry
     * mode is available. updateModeButtons and setPowerState check or uncheck only the button this
     * field points at.
     */
    private var fanButton: ToggleButton
    private val threeModeFanButton: ToggleButton = view.findViewById(R.id.mode_fan_three_mode)
    private val dryButton: ToggleButton = view.findViewById(R.id.mode_dry)
    private val dryFiveModeButton: ToggleButton = view.findViewById(R.id.mode_dry_five_mode)

    private val myAutoButton: ToggleButton = view.findViewById(R.id.mode_my_auto)

    /**
     * Points at whichever dry button is shown: dryButton normally, or dryFiveModeButton when
     * myAuto is enabled. It starts on dryButton in init.
     */
    private var dryModeButton: ToggleButton

    private val fanSpeedView: ViewFanSpeedInEditScene = view.findViewById(R.id.fanSpeed)

    /**
     * These zone maps are keyed by zone number 1 to 10, as filled by bindZone, not by a 0-based
     * index. For example, zoneLayouts[9] and zoneLayouts[10] are the ninth and tenth rows, which
     * bindItem hides when fresh air is present.
     */
    private val zoneLayouts = SparseArray<LinearLayout>(10)
    private val zoneSeparators = SparseArray<View>(10)
    private val zoneNameLayouts = SparseArray<RelativeLayout>(10)
    private val zoneNameTexts = SparseArray<TextView>(10)
    private val zoneTempTexts = SparseArray<TextView>(10)
    private val zonePlusIcons = SparseArray<ImageView>(10)
    private val zoneMinusIcons = SparseArray<ImageView>(10)
    private val zonePlusLayouts = SparseArray<LinearLayout>(10)
    private val zoneMinusLayouts = SparseArray<LinearLayout>(10)
    private val zonePlusTouchAreas = SparseArray<ViewUserTouchArea>(10)
    private val zoneMinusTouchAreas = SparseArray<ViewUserTouchArea>(10)
    private val zoneStatusIcons = SparseArray<ImageView>(10)
    private val myZoneIcons = SparseArray<ImageView>(10)
    private val motionSensorIcons = SparseArray<ImageView>(10)
    private val zoneTouchAreas = SparseArray<Button>(10)
    /**
     * Holds the last zone that updateZone found to be the myZone; 0 means none has been seen yet.
     * onZoneTouch redraws this zone before the new one when the myZone moves.
     */
    private var selectedZone = 0
    private var airconMode: AirconMode? = null

    private val freshAirLayout: ConstraintLayout = view.findViewById(R.id.fresh_air_layout)
    private val freshAirButton: ViewPowerToggleButton = view.findViewById(R.id.btnFreshAir)
    /**
     * Set by bind from the scene item at this position. Every callback, capability check and the
     * MasterStore.getAircon lookups key on it.
     */
    private var itemId: String? = null

    /**
     * Wires the same listener onto every control and applies flavor-based visibility before any
     * data is bound.
     */
    init {
        enableCheckBox.setOnClickListener(this@AirconSceneViewHolder)
        // The extended touch area is only wired for the "myair5" flavor. onClick handles its id by
        // flipping the checkbox by hand.
        if (ActivityMain.getAppFlavor()?.contains("myair5") == true) {
            val extendedCheckboxTouchArea =
                view.findViewById<View>(R.id.title_checkbox_extended_touch_area)
            extendedCheckboxTouchArea.setOnClickListener(this@AirconSceneViewHolder)
        }
        // For these flavors the checkbox is hidden, and bindItem also forces enableInScene to
        // true, so the aircon always takes part in the scene.
        if (ActivityMain.getAppFlavor()?.contains("ezone") == true || AppUtils.isAnywair()) {
            titleCheckboxLayout.visibility = View.GONE
        } else if (ActivityMain.getAppFlavor()?.contains("zone10") == true) {
            titleCheckboxLayout.visibility = View.GONE
        }
        powerButton.setOnChangeListener(this@AirconSceneViewHolder)

        tempMinusButton.setOnClickListener(this@AirconSceneViewHolder)
        tempPlusButton.setOnClickListener(this@AirconSceneViewHolder)

        coolButton.setOnClickListener(this@AirconSceneViewHolder)
        heatButton.setOnClickListener(this@AirconSceneViewHolder)
        fourModeFanButton.setOnClickListener(this@AirconSceneViewHolder)
        // The initial fan and dry button choices hold only until bindItem picks the variants that
        // match the aircon's capabilities.
        fanButton = fourModeFanButton
        threeModeFanButton.setOnClickListener(this@AirconSceneViewHolder)
        dryButton.setOnClickListener(this@AirconSceneViewHolder)
        dryModeButton = dryButton

        dryFiveModeButton.setOnClickListener(this@AirconSceneViewHolder)

        myAutoButton.setOnClickListener(this@AirconSceneViewHolder)

        fanSpeedView.setOnChangeListener(this@AirconSceneViewHolder)

        // The "zone10" flavor hides the temperature and mode controls. The fan slider is made
        // INVISIBLE rather than GONE, so its space stays in the layout.
        if (ActivityMain.getAppFlavor()?.contains("zone10") == true) {
            setTempLayout.visibility = View.GONE
            modeButtonsLayout.visibility = View.GONE
            fanSpeedView.visibility = View.INVISIBLE
            modeTitleText.visibility = View.GONE
            modeLayout.visibility = View.GONE
        }

        // Registers the ten zone rows under keys 1 to 10. setControlsEnabled, setPowerState and
        // updateZones loop over exactly this range, so every key must be filled here.
        bindZone(view, 1, R.id.zone_1)
        bindZone(view, 2, R.id.zone_2)
        bindZone(view, 3, R.id.zone_3)
        bindZone(view, 4, R.id.zone_4)
        bindZone(view, 5, R.id.zone_5)
        bindZone(view, 6, R.id.zone_6)
        bindZone(view, 7, R.id.zone_7)
        bindZone(view, 8, R.id.zone_8)
        bindZone(view, 9, R.id.zone_9)
        bindZone(view, 10, R.id.zone_10)

        // Gives the fresh-air toggle the vent mode's look. Its on/off changes are written to
        // freshAirStatus in onStateChanged.
        freshAirButton.setMode(AirconMode.vent)
        freshAirButton.setOnChangeListener(this@AirconSceneViewHolder)
    }

    /**
     * Draws only the divider and the zone area's visibility for this position, and records itemId.
     * The aircon values are drawn later, when refresh calls bindItem.
     */
    override fun bind(position: Int) {
        if (groupDivider != null) {
            // Hides the divider above the first row, which has nothing above it to separate it
            // from.
            if (position == 0) {
                groupDivider.visibility = View.INVISIBLE
            } else {
                groupDivider.visibility = View.VISIBLE
            }
        }

        // Every MasterStore access in this class locks on the MasterStore class object, so the
        // reads here do not interleave with edits made by the callbacks.
        synchronized(MasterStore::class.java) {
            MasterStore.instance.stores.sceneStore
                .getItemAtPositionForSceneEdit(position)?.let {
                    itemId = it.id
                    // Aircons for which isCbTypeFour is true get no zone area or zone title. All
                    // others show both.
                    if (MasterStore.instance.isCbTypeFour(it.id)) {
                        zonesLayout.visibility = View.GONE
                        zonesTitleText.visibility = View.GONE
                    } else {
                        zonesLayout.visibility = View.VISIBLE
                        zonesTitleText.visibility = View.VISIBLE
                    }
                }
        }

    }

    /**
     * Each zone row repeats the same child ids, so every child is looked up inside that row's own
     * layout and stored under the zone number. The clickable children get the zone number as their
     * tag, which onClick uses to route them to onZoneTouch. For example, tapping the plus area in
     * zone_3 reaches onZoneTouch(v, item, 3).
     */
    private fun bindZone(view: View, zoneNumber: Int, zoneLayoutId: Int) {
        val zl = view.findViewById<LinearLayout>(zoneLayoutId)
        zoneLayouts.append(zoneNumber, zl)

        val nl: RelativeLayout = zl.findViewById(R.id.zonename)
        nl.tag = zoneNumber
        zoneNameLayouts.append(zoneNumber, nl)

        val t: Button = zl.findViewById(R.id.zoneButtonTouchArea)
        t.tag = zoneNumber
        t.setOnClickListener(this@AirconSceneViewHolder)
        zoneTouchAreas.append(zoneNumber, t)

        val ntxt: TextView = zl.findViewById(R.id.zonenametxt)
        zoneNameTexts.append(zoneNumber, ntxt)

        val ttxt: TextView = zl.findViewById(R.id.zoneTemp)
        ttxt.tag = zoneNumber
        zoneTempTexts.append(zoneNumber, ttxt)

        val minus: LinearLayout = zl.findViewById(R.id.zoneminus)
        minus.tag = zoneNumber
        zoneMinusLayouts.append(zoneNumber, minus)

        val minustxt: ImageView = zl.findViewById(R.id.zoneminustxt)
        zoneMinusIcons.append(zoneNumber, minustxt)

        val plus: LinearLayout = zl.findViewById(R.id.zoneplus)
        plus.tag = zoneNumber
        zonePlusLayouts.append(zoneNumber, plus)

        val plustxt: ImageView = zl.findViewById(R.id.zoneplustxt)
        zonePlusIcons.append(zoneNumber, plustxt)

        val separator = zl.findViewById<View>(R.id.zoneseparator)
        separator.tag = zoneNumber
        zoneSeparators.append(zoneNumber, separator)

        val statusImg: ImageView = zl.findViewById(R.id.imgConstantMyZoneMark)
        statusImg.tag = zoneNumber
        // Kept invisible until updateZone decides between the myZone icon, the constant-zone icon
        // or nothing.
        statusImg.visibility = View.INVISIBLE
        zoneStatusIcons.append(zoneNumber, statusImg)

        val motionsensor: ImageView = zl.findViewById(R.id.motionsensor)
        motionsensor.tag = zoneNumber
        motionsensor.setOnClickListener(this@AirconSceneViewHolder)
        // Starts GONE. updateZone shows it only for the "myair5" and "myair4" flavors.
        motionsensor.visibility = View.GONE
        motionSensorIcons.append(zoneNumber, motionsensor)

        val myzone: ImageView = zl.findViewById(R.id.myzone)
        myzone.tag = zoneNumber
        myzone.setOnClickListener(this@AirconSceneViewHolder)
        myZoneIcons.append(zoneNumber, myzone)

        val touchAreaZoneMinusButton: ViewUserTouchArea =
            zl.findViewById(R.id.touchAreaZoneMinusButton)
        touchAreaZoneMinusButton.tag = zoneNumber
        touchAreaZoneMinusButton.setOnClickListener(this@AirconSceneViewHolder)
        // Pairs each touch area with the visible minus or plus layout through setButtonLookLayout.
        // Both carry the same zone-number tag.
        touchAreaZoneMinusButton.setButtonLookLayout(minus)
        zoneMinusTouchAreas.append(zoneNumber, touchAreaZoneMinusButton)

        val touchAreaZonePlusButton: ViewUserTouchArea =
            zl.findViewById(R.id.touchAreaZonePlusButton)
        touchAreaZonePlusButton.tag = zoneNumber
        touchAreaZonePlusButton.setOnClickListener(this@AirconSceneViewHolder)
        touchAreaZonePlusButton.setButtonLookLayout(plus)
        zonePlusTouchAreas.append(zoneNumber, touchAreaZonePlusButton)
    }

    /**
     * Redraws the whole row from the scene item. It first sets the enabled state, then the power
     * button, then picks the mode button variants, then draws the set temperature, mode, fan,
     * zones and fresh air. Next it applies setPowerState, and finally runs updateModeButtons
     * again, so the mode buttons' checks and colours are last set by that method. item.aircon must
     * be non-null.
     */
    private fun bindItem(item: ThingItem) {
        Timber.d("Updating ${itemId}")

        groupNameView.text = item.aircon!!.info.name

        // The "ezone" flavor and isAnywair force enableInScene to true. Other flavors mirror the
        // stored value. If the stored value is null and no forcing applies, the checkbox and
        // enabled state keep whatever an earlier binding left.
        if (item.enableInScene != null) {
            if (ActivityMain.getAppFlavor()?.contains("ezone") == true || AppUtils.isAnywair()) {
                item.enableInScene = true
                enableCheckBox.isChecked = true
                setEnabledState(true, item.aircon!!.info.state)
            } else {
                enableCheckBox.isChecked = item.enableInScene!!
                setEnabledState(item.enableInScene!!, item.aircon!!.info.state)
            }
        } else if (ActivityMain.getAppFlavor()?.contains("ezone") == true || AppUtils.isAnywair()) {
            item.enableInScene = true
            enableCheckBox.isChecked = true
            setEnabledState(true, item.aircon!!.info.state)
        }

        item.aircon?.let {

            // Everything below needs a known power state. With a null state, nothing past the
            // enable handling is redrawn.
            it.info.state?.let { state ->
                if (it.info.state == AirconPowerState.on) {
                    // The power button's state is set before updateModeButtons runs, because that
                    // method picks coloured or grey button styles from powerButton.getState().
                    powerButton.setState(ViewPowerToggleButton.STATE_ON)
                } else {
                    powerButton.setState(ViewPowerToggleButton.STATE_OFF)
                }

                // Picks which fan and dry buttons are shown. With myAuto: myAuto, the four-mode
                // fan, and the five-mode dry button if dry is available. Without myAuto but with
                // dry: dryButton and the four-mode fan. With neither: the three-mode fan and no
                // dry button. The current reference is hidden before it is swapped, so only one
                // button of each pair stays visible.
                if (isMyAutoEnabled()) {
                    myAutoButton.visibility = View.VISIBLE

                    fanButton.visibility = View.GONE
                    fanButton = fourModeFanButton
                    fanButton.visibility = View.VISIBLE
                    fanButton.setOnClickListener(this@AirconSceneViewHolder)
                    if (isDryModeAvailable()) {
                        dryModeButton.visibility = View.GONE
                        dryModeButton = dryFiveModeButton
                        dryModeButton.visibility = View.VISIBLE
                        dryModeButton.setOnClickListener(this@AirconSceneViewHolder)
                    } else {
                        dryModeButton.visibility = View.GONE
                    }
                } else {
                    myAutoButton.visibility = View.GONE

                    if (isDryModeAvailable()) {
                        dryModeButton.visibility = View.GONE
                        dryModeButton = dryButton
                        dryModeButton.visibility = View.VISIBLE
                        dryModeButton.setOnClickListener(this@AirconSceneViewHolder)

                        fanButton.visibility = View.GONE
                        fanButton = fourModeFanButton
                        fanButton.visibility = View.VISIBLE
                        fanButton.setOnClickListener(this@AirconSceneViewHolder)
                    } else {
                        dryModeButton.visibility = View.GONE
                        fanButton.visibility = View.GONE
                        fanButton = threeModeFanButton
                        fanButton.visibility = View.VISIBLE
                        fanButton.setOnClickListener(this@AirconSceneViewHolder)
                    }
                }
                // Shows the myZone's or the aircon's set temperature in the header, depending on
                // myZone.
                updateMyZoneTemp(item)
                // A non-null mode tints the power button and checks the matching mode button.
                it.info.mode?.let { mode ->
                    powerButton.setMode(mode = it.info.mode!!)
                    updateModeButtons(it.info.mode)
                }
                it.info.fan?.let { fan ->
                    updateFanSpeed(item)
                }
                // Zone rows are only drawn when the zones map exists. Otherwise all rows keep
                // their previous contents.
                it.zones?.let { zones ->
                    updateZones(item)
                }
                // This runs after updateZones, so it overrides the visibility updateZones gave
                // rows 9 and 10. The fresh-air control takes their place whenever freshAirStatus
                // is anything other than none. When freshAirStatus is null, nothing here changes.
                it.info.freshAirStatus?.let { freshAirStatus ->
                    if (it.info.freshAirStatus != Aircon.FreshAirStatus.none) {
                        zoneLayouts[9].visibility = View.INVISIBLE
                        zoneLayouts[10].visibility = View.INVISIBLE
                        freshAirLayout.visibility = View.VISIBLE

                        if (it.info.freshAirStatus == Aircon.FreshAirStatus.on) {
                            freshAirButton.setState(ViewPowerToggleButton.STATE_ON)
                        } else {
                            freshAirButton.setState(ViewPowerToggleButton.STATE_OFF)
                        }
                    } else {
                        freshAirLayout.visibility = View.INVISIBLE
                    }
                }
                // Passes off = true for any state other than on, so the off branch of
                // setPowerState greys out the temperature, mode and zone displays.
                setPowerState(it.info.state != AirconPowerState.on, item.enableInScene)
                it.info.mode?.let { mode ->
                    updateModeButtons(it.info.mode)
                }

            }
        }
    }

    /**
     * A myZone above 0 shows that zone's setTemp. A myZone of 0 shows the aircon's own setTemp. A
     * null myZone leaves the header text unchanged. For example, myZone 3 with zone 3 at 22.0
     * shows 22 followed by the degree string.
     */
    private fun updateMyZoneTemp(item: ThingItem) {
        if (item.aircon!!.info.myZone != null) {
            val myZone = item.aircon!!.info.myZone!!
            if (myZone > 0) {
                val zone: Zone? = item.aircon!!.zones!![Zone.getZoneKey(item.aircon!!.info.myZone)]
                if (zone != null) {
                    showSetTemp(zone.setTemp)
                }
            } else if (item.aircon!!.info.setTemp != null) {
                showSetTemp(item.aircon!!.info.setTemp)
            }
        }
    }

    /**
     * Redraws one zone row. The zone's state, setTemp and value come from the scene copy, while
     * its type, motion, name, following and constant status come from the master aircon. The
     * results set the status icon, the myZone selector, the colours, the value text and the motion
     * icon. Rows without a zone entry in the scene copy are left unchanged.
     */
    private fun updateZone(item: ThingItem, zoneNumber: Int) {
        val zone: Zone? = item.aircon!!.zones!![Zone.getZoneKey(zoneNumber)]
        if (zone != null) {
            var zoneIsMyZone = false
            // Records the current myZone in selectedZone, so onZoneTouch can redraw it later when
            // the user picks another myZone.
            if (item.aircon!!.info.myZone != null && item.aircon!!.info.myZone == zoneNumber) {
                selectedZone = zoneNumber
                zoneIsMyZone = true
            }

            var airconIsOn = false
            if (item.aircon!!.info.state != null && item.aircon!!.info.state == AirconPowerState.on) {
                airconIsOn = true
            }

            // zReqPercentBool is set when the master zone's type is non-null and non-zero. It
            // selects the temperature text, the myZone icons and the motion icon below.
            // defaultBool is set when the master zone's motion value is non-zero.
            var zReqPercentBool = false
            var zReqTempBool = false
            var myZoneInRange = false
            var defaultBool = false

            synchronized(MasterStore::class.java) {
                MasterStore.instance.getAircon(itemId)?.let { mA ->
                    if (mA.info.myZone!! >= 1 && mA.info.myZone!! <= 10) {
                        myZoneInRange = true
                    }
                    mA.let {
                        mA.zones!![Zone.getZoneKey(zoneNumber)]?.run {
                            if (type != null && type != 0) {
                                zReqPercentBool = true
                            }
                            if (motion != null && motion != 0) {
                                defaultBool = true
                            }
                            if (name != null) {
                                zoneNameTexts[zoneNumber].text = name
                            }
                            // A zone that follows another zone stays visible but is drawn at 35%
                            // opacity and disabled, and its name becomes the leader's name plus "
                            // Group". For example, zone 4 following a zone named "Lounge" shows
                            // "Lounge Group".
                            if (following != null && following!! != 0) {
                                val followingZone: Zone? =
                                    mA.zones!![Zone.getZoneKey(following!!)]
                                if (followingZone != null) {
                                    zoneLayouts[zoneNumber].visibility = View.VISIBLE
                                    val hideFollowingTxt =
                                        followingZone.name + " Group"
                                    zoneNameTexts[zoneNumber].text = hideFollowingTxt

                                    val reducedOpacity: Float = 0.35F
                                    zoneLayouts[zoneNumber].alpha = reducedOpacity
                                    zoneLayouts[zoneNumber].isEnabled = false
                                    zoneLayouts[zoneNumber].isClickable = false
                                    zoneTouchAreas[zoneNumber].isEnabled = false
                                    zoneTouchAreas[zoneNumber].isClickable = false
                                }

                            }
                        }
                        // isZoneConstant decides whether the constant-zone icon is drawn in the
                        // branch below.
                        zReqTempBool = mA.isZoneConstant(zoneNumber)
                    }
                }
            }

            var imgSrc: Int
            // The status icon shows the myZone icon when this zone's type is set, myZone is in
            // range and this zone is the myZone. Otherwise, for a constant zone, it is white while
            // the aircon is on and the zone is open, and grey in every other case. Otherwise it is
            // hidden. A constant zone with a null state keeps its previous image but is made
            // visible.
            if (zReqPercentBool && myZoneInRange && zoneIsMyZone) {
                zoneStatusIcons[zoneNumber].setImageResource(R.drawable.myzone_icon_white)
                zoneStatusIcons[zoneNumber].visibility = View.VISIBLE

            } else if (zReqTempBool) {
                zone.state?.let { zoneState ->
                    if (airconIsOn) {
                        if (zoneState == ZoneState.open) {
                            imgSrc = R.drawable.constant_zone_icon_white
                            zoneStatusIcons[zoneNumber].setImageResource(imgSrc)
                        } else {
                            imgSrc = R.drawable.constant_zone_icon_grey
                            zoneStatusIcons[zoneNumber].setImageResource(imgSrc)
                        }
                    } else {
                        imgSrc = R.drawable.constant_zone_icon_grey
                        zoneStatusIcons[zoneNumber].setImageResource(imgSrc)
                    }
                }
                zoneStatusIcons[zoneNumber].visibility = View.VISIBLE

            } else {
                zoneStatusIcons[zoneNumber].visibility = View.INVISIBLE

            }
            // The myZone selector only appears on zones with a non-zero type, and only while the
            // master myZone is between 1 and 10. The current myZone gets the enabled image and the
            // others get the disabled one.
            if (zReqPercentBool) {
                if (myZoneInRange) {
                    val myZoneImage = if (zoneIsMyZone) {
                        R.drawable.myzoneenabled
                    } else {
                        R.drawable.myzonedisabled
                    }
                    myZoneIcons[zoneNumber].setImageResource(myZoneImage)
                    myZoneIcons[zoneNumber].visibility = View.VISIBLE

                } else {
                    myZoneIcons[zoneNumber].visibility = View.INVISIBLE
                }
            } else {
                myZoneIcons[zoneNumber].visibility = View.INVISIBLE
            }
            // The myZone is drawn as active even when its state is closed. Other zones are drawn
            // as active only when open. A null zone state skips all of this colour and text work.
            zone.state?.let { zoneState ->
                if (zoneState == ZoneState.open || zoneIsMyZone) {

                    // The colour mode defaults to cool. myauto resolves to its current set mode
                    // through getMyAutoMode, so a myauto scene whose current set mode is heat
                    // draws orange.
                    var mode: AirconMode? = AirconMode.cool
                    item.aircon!!.info.let { info ->
                        if (info.mode == AirconMode.myauto) {
                            mode = getMyAutoMode()
                        } else if (info.mode != null) {
                            info.mode?.let { mode = it }
                        }

                    }
                    // The myZone uses the dark background variants, or dark grey while the aircon
                    // is off. Other active zones use the pressed variants while on, and the plain
                    // pressed background while off. Any mode not listed falls back to blue.
                    if (zoneIsMyZone) {
                        if (airconIsOn) {
                            when (mode) {
                                AirconMode.cool -> {
                                    zoneNameLayouts[zoneNumber].setBackgroundResource(
                                        R.drawable.round_dark_blue_button
                                    )
                                }

                                AirconMode.heat -> {
                                    zoneNameLayouts[zoneNumber].setBackgroundResource(
                                        R.drawable.round_dark_orange_button
                                    )
                                }

                                AirconMode.vent -> {
                                    zoneNameLayouts[zoneNumber].setBackgroundResource(
                                        R.drawable.round_dark_green_button
                                    )
                                }

                                AirconMode.dry -> {
                                    zoneNameLayouts[zoneNumber].setBackgroundResource(
                                        R.drawable.round_dark_purple_button
                                    )
                                }

                                else -> {
                                    zoneNameLayouts[zoneNumber].setBackgroundResource(
                                        R.drawable.round_dark_blue_button
                                    )
                                }
                            }
                        } else {
                            zoneNameLayouts[zoneNumber].setBackgroundResource(
                                R.drawable.round_dark_grey_button
                            )
                        }
                    } else if (airconIsOn) {

                        when (mode) {
                            AirconMode.cool -> {
                                zoneNameLayouts[zoneNumber].setBackgroundResource(
                                    R.drawable.round_blue_button_pressed
                                )
                            }

                            AirconMode.heat -> {
                                zoneNameLayouts[zoneNumber].setBackgroundResource(
                                    R.drawable.round_orange_button_pressed
                                )
                            }

                            AirconMode.vent -> {
                                zoneNameLayouts[zoneNumber].setBackgroundResource(
                                    R.drawable.round_green_button_pressed
                                )
                            }

                            AirconMode.dry -> {
                                zoneNameLayouts[zoneNumber].setBackgroundResource(
                                    R.drawable.round_purple_button_pressed
                                )
                            }

                            else -> {
                                zoneNameLayouts[zoneNumber].setBackgroundResource(
                                    R.drawable.round_blue_button_pressed
                                )
                            }
                        }
                    } else {
                        zoneNameLayouts[zoneNumber].setBackgroundResource(
                            R.drawable.round_button_pressed
                        )
                    }
                    // The name text uses the main colour whenever the aircon is on or the zone is
                    // the myZone, and the off-state colour otherwise.
                    if (airconIsOn) {
                        zoneNameTexts[zoneNumber].setTextColor(
                            itemView.resources
                                .getColor(R.color.zones_main_text)
                        )
                    } else if (zoneIsMyZone) {
                        zoneNameTexts[zoneNumber].setTextColor(
                            itemView.resources
                                .getColor(R.color.zones_main_text)
                        )
                    } else {
                        zoneNameTexts[zoneNumber].setTextColor(
                            itemView.resources
                                .getColor(R.color.zones_main_text_off_state)
                        )
                    }
                    // Zones with a set type show their setTemp truncated to whole degrees, or 25
                    // when it is null. Other zones show their value as a percentage, or 5 when it
                    // is null. For example, setTemp 22.6 gives 22 plus the degree string, and
                    // value 45 gives 45 plus the percent string.
                    var ttxt: String
                    if (zReqPercentBool) {
                        ttxt = if (zone.setTemp != null) {
                            val tempText1 = zone.setTemp!!.toInt().toString()
                            val tempText2 = itemView.resources.getString(
                                R.string.setToTempUnitDegree
                            )
                            tempText1 + tempText2
                        } else {
                            val tempText1 = "25"
                            val tempText2 = itemView.resources.getString(
                                R.string.setToTempUnitDegree
                            )
                            tempText1 + tempText2
                        }
                    } else {
                        val tPer = if (zone.value != null) {
                            zone.value.toString()
                        } else {
                            "5"
                        }
                        ttxt =
                            tPer + itemView.resources.getString(R.string.percentString)
                    }
                    // A follower's text is replaced by its leader's figure. The leader's type
                    // comes from the master copy, and its setTemp or value from the scene copy.
                    // Unlike the check above, a null leader type selects the temperature text
                    // here.
                    synchronized(MasterStore::class.java) {
                        MasterStore.instance.getAircon(itemId)?.let { aircon ->
                            aircon.zones!![Zone.getZoneKey(zoneNumber)]?.run {
                                if (following != null && following!! != 0) {
                                    // following zone shows the value of the zone it follows
                                    val zoneSlave: Zone? =
                                        item.aircon!!.zones!![Zone.getZoneKey(
                                            following
                                        )]
                                    val zoneMaster: Zone? =
                                        aircon.zones!![Zone.getZoneKey(
                                            following
                                        )]
                                    if (zoneSlave != null && zoneMaster != null) {
                                        ttxt =
                                            if (zoneMaster.type == null || zoneMaster.type != 0) {
                                                if (zoneSlave.setTemp != null) {
                                                    val tempText1 =
                                                        zoneSlave.setTemp!!.toInt()
                                                            .toString()
                                                    val tempText2 =
                                                        itemView.resources.getString(
                                                            R.string.setToTempUnitDegree
                                                        )
                                                    tempText1 + tempText2
                                                } else {
                                                    val tempText1 = "25"
                                                    val tempText2 =
                                                        itemView.resources.getString(
                                                            R.string.setToTempUnitDegree
                                                        )
                                                    tempText1 + tempText2
                                                }

                                            } else {
                                                val tPer = if (zoneSlave.value != null) {
                                                    zoneSlave.value.toString()
                                                } else {
                                                    "5"
                                                }
                                                tPer + itemView.resources.getString(R.string.percentString)

                                            }
                                    }
                                }
                            }
                        }
                    }

                    // Active rows get full-opacity plus and minus controls with the normal
                    // background, undoing the half opacity used for closed zones and by
                    // setPowerState.
                    zoneTempTexts[zoneNumber].text = ttxt
                    zoneTempTexts[zoneNumber].setTextColor(
                        itemView.resources
                            .getColor(R.color.darkgrey)
                    )
                    zoneMinusLayouts[zoneNumber].visibility = View.VISIBLE
                    zoneMinusLayouts[zoneNumber].alpha = 1.0f

                    zonePlusLayouts[zoneNumber].visibility = View.VISIBLE
                    zonePlusLayouts[zoneNumber].alpha = 1.0f
                    zonePlusIcons[zoneNumber].visibility = View.VISIBLE
                    zoneMinusLayouts[zoneNumber].setBackgroundResource(R.drawable.round_button)
                    zonePlusLayouts[zoneNumber].setBackgroundResource(R.drawable.round_button)
                } else {
                    zoneNameLayouts[zoneNumber].setBackgroundResource(
                        R.drawable.round_button
                    )
                    zoneNameTexts[zoneNumber].setTextColor(
                        itemView.resources
                            .getColor(R.color.zones_main_text_off_state)
                    )
                    zoneMinusLayouts[zoneNumber].alpha = 0.5f
                    zonePlusLayouts[zoneNumber].alpha = 0.5f

                    zoneTempTexts[zoneNumber].text =
                        itemView.resources.getString(R.string.offString)
                    zoneTempTexts[zoneNumber].setTextColor(
                        itemView.resources
                            .getColor(R.color.zones_off_text)
                    )

                }
            }

            // Motion icons exist only for the "myair5" and "myair4" flavors. There they show for
            // zones with a set type and a non-zero motion value, and are INVISIBLE otherwise.
            // Other flavors make them GONE. The visibility checks skip writes that would not
            // change anything.
            val zoneMotionIcon = motionSensorIcons[zoneNumber]
            if (ActivityMain.getAppFlavor()?.contains("myair5") == true || ActivityMain.getAppFlavor()
                    ?.contains("myair4") == true
            ) {
                if (zReqPercentBool && defaultBool) {
                    if (zoneMotionIcon.visibility != View.VISIBLE) {
                        zoneMotionIcon.visibility = View.VISIBLE
                    }
                    // A motionConfig of 1 shows the disabled image, and any other value shows the
                    // enabled one. A null config keeps the current image.
                    zone.motionConfig?.let { config ->
                        if (config != 1) {
                            zoneMotionIcon.setImageResource(R.drawable.motionenabled)
                        } else {
                            zoneMotionIcon.setImageResource(R.drawable.motiondisabled)
                        }
                    }
                } else if (zoneMotionIcon.visibility != View.INVISIBLE) {
                    zoneMotionIcon.visibility = View.INVISIBLE
                }
            } else {
                zoneMotionIcon.visibility = View.GONE
            }
        }
    }

    /**
     * When the scene's mode is myauto, this runs onClick's mode_my_auto branch, which redraws the
     * mode buttons and every zone. The nested onClick takes the MasterStore lock again, which the
     * JVM allows because monitors are reentrant.
     */
    private fun syncMyAutoButton(item: ThingItem) {
        if (item.aircon!!.info.mode == AirconMode.myauto) {
            myAutoButton.callOnClick()
        }
    }


    /**
     * Pushes an edited zone onto each zone listed in its master followers. Missing type,
     * motionConfig and measuredTemp on the edited zone are first filled from the master zone. Its
     * demand is then computed by HandlerAircon.calculateZoneDemand and passed through
     * roundToNearestFive. That demand and the zone's state are written to each follower in the
     * scene copy, and the follower row is redrawn. The master aircon must exist.
     */
    private fun propagateZoneToFollowers(item: ThingItem, zone: Zone, zoneNumber: Int) {
        synchronized(MasterStore::class.java) {
            MasterStore.instance.run {
                val mA = getAircon(itemId)!!
                mA.zones!![Zone.getZoneKey(zoneNumber)]?.let {
                    if (it.followers != null && it.followers!!.size > 0) {
                        // Each follower entry is used directly as a key into both zone maps. The
                        // redraw uses the affected zone's own number, which must be non-null.
                        for (f in it.followers!!) {
                            val affected: Zone? = getAircon(itemId)!!.zones!![f]
                            if (affected != null) {
                                if (zone.type == null) {
                                    zone.type = it.type
                                }
                                if (zone.motionConfig == null) {
                                    zone.motionConfig = it.motionConfig
                                }
                                if (zone.measuredTemp == null) {
                                    zone.measuredTemp = it.measuredTemp
                                }

                                val newVal: Int =
                                    HandlerAircon.roundToNearestFive(
                                        HandlerAircon.calculateZoneDemand(
                                            getAircon(itemId),
                                            zone
                                        )
                                    )

                                item.aircon!!.zones!![f]?.run {
                                    value = newVal
                                    state = zone.state
                                    updateZone(item, affected.number!!)
                                }
                            }
                        }
                    }
                }
            }

        }
    }


    /**
     * Single click dispatcher for the row. Mode and temperature buttons are matched by view id.
     * Any view carrying an Int tag, which bindZone gives only to zone controls, is then forwarded
     * to onZoneTouch. A null itemId is logged as an exception and the click is dropped.
     */
    override fun onClick(v: View) {
        synchronized(MasterStore::class.java) {
            val id = itemId
            if (id != null) {
                MasterStore.instance.stores.sceneStore.getItemForSceneEdit(id)
                    ?.let { item ->
                        when (v.id) {
                            // By the time this listener runs, the checkbox has already toggled
                            // itself, so its new state is copied as is. The extended touch area
                            // below has to flip it by hand.
                            R.id.aircon_checkbox_image -> {
                                setEnabledState(enableCheckBox.isChecked, item.aircon!!.info.state)
                                item.enableInScene = enableCheckBox.isChecked
                                syncMyAutoButton(item)
                            }

                            R.id.title_checkbox_extended_touch_area -> {
                                enableCheckBox.isChecked = !enableCheckBox.isChecked
                                syncMyAutoButton(item)
                                setEnabledState(enableCheckBox.isChecked, item.aircon!!.info.state)
                                item.enableInScene = enableCheckBox.isChecked
                                syncMyAutoButton(item)
                            }

                            // A myZone above 0 lowers that zone's setTemp by 1 while it is above
                            // MIN_TEMP, then redraws the header and the zone. A myZone of 0 lowers
                            // the aircon's setTemp instead. A null myZone does nothing. For
                            // example, 17.0 becomes 16.0, and a further press leaves 16.0.
                            R.id.buttonTempMinus -> {
                                if (item.aircon!!.info.myZone != null) {
                                    if (item.aircon!!.info.myZone!! > 0) {
                                        val zone: Zone? =
                                            item.aircon!!.zones!![Zone.getZoneKey(
                                                item.aircon!!.info.myZone
                                            )]
                                        if (zone != null) {
                                            if (zone.setTemp != null) {
                                                if (zone.setTemp!! > MIN_TEMP) {
                                                    zone.setTemp = zone.setTemp!!.minus(1.0f)
                                                }
                                                showSetTemp(zone.setTemp)
                                                updateZone(item, item.aircon!!.info.myZone!!)
                                            }
                                        }
                                    } else if (item.aircon!!.info.setTemp != null) {
                                        if (item.aircon!!.info.setTemp!! > MIN_TEMP) {
                                            item.aircon!!.info.setTemp =
                                                item.aircon!!.info.setTemp!!.minus(1.0f)
                                        }
                                        showSetTemp(item.aircon!!.info.setTemp)
                                    }
                                    syncMyAutoButton(item)
                                }
                            }

                            // Mirrors the minus button. It raises by 1 while the value is below
                            // MAX_TEMP, so 31.0 becomes 32.0 and stays there.
                            R.id.buttonTempPlus -> {
                                if (item.aircon!!.info.myZone != null) {
                                    if (item.aircon!!.info.myZone!! > 0) {
                                        val zone: Zone? =
                                            item.aircon!!.zones!![Zone.getZoneKey(
                                                item.aircon!!.info.myZone
                                            )]
                                        if (zone != null) {

                                            if (zone.setTemp != null) {
                                                if (zone.setTemp!! < MAX_TEMP) {
                                                    zone.setTemp = zone.setTemp!!.plus(1.0f)
                                                }
                                                showSetTemp(zone.setTemp)
                                                updateZone(item, item.aircon!!.info.myZone!!)
                                            }
                                        }
                                    } else if (item.aircon!!.info.setTemp != null) {
                                        if (item.aircon!!.info.setTemp!! < MAX_TEMP) {
                                            item.aircon!!.info.setTemp =
                                                item.aircon!!.info.setTemp!!.plus(1.0f)
                                        }
                                        showSetTemp(item.aircon!!.info.setTemp)
                                    }
                                    syncMyAutoButton(item)
                                }
                            }

                            // updateModeButtons takes the new mode as an argument. The mode is
                            // written to the item before updateZones, because updateZone reads
                            // item.aircon.info.mode to choose zone colours.
                            R.id.mode_cooling -> {
                                updateModeButtons(AirconMode.cool)
                                item.aircon!!.info.mode = AirconMode.cool
                                updateZones(item)
                            }

                            R.id.mode_heating -> {
                                updateModeButtons(AirconMode.heat)
                                item.aircon!!.info.mode = AirconMode.heat
                                updateZones(item)
                            }

                            // Both fan button variants and both dry button variants map to the
                            // same mode, so whichever variant bindItem showed behaves the same.
                            R.id.mode_fan_four_mode, R.id.mode_fan_three_mode -> {
                                updateModeButtons(AirconMode.vent)
                                item.aircon!!.info.mode = AirconMode.vent
                                updateZones(item)
                            }

                            R.id.mode_dry, R.id.mode_dry_five_mode -> {
                                updateModeButtons(AirconMode.dry)
                                item.aircon!!.info.mode = AirconMode.dry
                                updateZones(item)
                            }

                            R.id.mode_my_auto -> {
                                updateModeButtons(AirconMode.myauto)
                                item.aircon!!.info.mode = AirconMode.myauto
                                updateZones(item)
                            }
                        }
                        // Zone controls have no entry in the when above, so they are handled only
                        // through this tag check.
                        if (v.tag is Int) {
                            onZoneTouch(v, item, v.tag as Int)
                        }

                    }
            } else {
                AppUtils.logException(
                    NullPointerException("ViewHolderAirconInEditScene - onClick - id is null")
                )
            }
        }

    }

    /**
     * Reads the master aircon's myAutoModeEnabled flag. A missing aircon or a null flag counts as
     * false.
     */
    private fun isMyAutoEnabled(): Boolean {
        synchronized(MasterStore::class.java) {
            MasterStore.instance.getAircon(itemId)?.let {
                it.info.myAutoModeEnabled?.let { enabled ->
                    return enabled
                }
            }
            return false
        }
    }

    /**
     * Asks the master aircon, and returns false when no aircon is stored under itemId.
     */
    private fun isDryModeAvailable(): Boolean {
        synchronized(MasterStore::class.java) {
            MasterStore.instance.getAircon(itemId)?.let {

                return it.isDryModeAvailable()
            }
            return false
        }
    }

    /**
     * Same pattern as isDryModeAvailable, for auto fan. updateFanSpeed uses it to choose three or
     * four slider labels.
     */
    private fun isAutoFanAvailable(): Boolean {
        synchronized(MasterStore::class.java) {
            MasterStore.instance.getAircon(itemId)?.let {

                return it.isAutoFanAvailable()
            }
            return false
        }
    }

    /**
     * Reads the master aircon's aaAutoFanModeEnabled flag. A missing aircon or a null flag gives
     * false.
     */
    private fun isAaAutoFanEnabled(): Boolean {
        synchronized(MasterStore::class.java) {
            MasterStore.instance.getAircon(itemId)?.let {
                it.info.aaAutoFanModeEnabled?.let { enabled ->
                    return enabled
                }
            }
            return false
        }
    }

    /**
     * Returns the master aircon's current myAuto set mode, or the master mode when that is null.
     * If no master aircon is stored under itemId, the final lookup throws.
     */
    private fun getMyAutoMode(): AirconMode? {
        synchronized(MasterStore::class.java) {
            MasterStore.instance.getAircon(itemId)?.let {
                it.info.myAutoModeCurrentSetMode?.let { mode ->
                    return mode
                }
            }
            return MasterStore.instance.getAircon(itemId)!!.info.mode
        }

    }

    /**
     * Sets both enabled and clickable on every mode button variant, shown or not, and on all ten
     * zone rows' controls. The power button is left to setEnabledState, and the fresh-air toggle
     * only gets isEnabled.
     */
    private fun setControlsEnabled(enabled: Boolean) {
        tempMinusButton.isEnabled = enabled
        tempMinusButton.isClickable = enabled
        tempPlusButton.isEnabled = enabled
        tempPlusButton.isClickable = enabled
        coolButton.isEnabled = enabled
        coolButton.isClickable = enabled
        heatButton.isEnabled = enabled
        heatButton.isClickable = enabled
        threeModeFanButton.isEnabled = enabled
        threeModeFanButton.isClickable = enabled
        fourModeFanButton.isEnabled = enabled
        fourModeFanButton.isClickable = enabled
        dryButton.isEnabled = enabled
        dryButton.isClickable = enabled
        dryFiveModeButton.isEnabled = enabled
        dryFiveModeButton.isClickable = enabled
        myAutoButton.isEnabled = enabled
        myAutoButton.isClickable = enabled
        fanSpeedView.isEnabled = enabled


        for (zoneNumber in 1..10) {
            zoneTouchAreas[zoneNumber].isEnabled = enabled
            zoneTouchAreas[zoneNumber].isClickable = enabled

            zoneMinusTouchAreas[zoneNumber].isEnabled = enabled
            zoneMinusTouchAreas[zoneNumber].isClickable = enabled

            zonePlusTouchAreas[zoneNumber].isEnabled = enabled
            zonePlusTouchAreas[zoneNumber].isClickable = enabled

            motionSensorIcons[zoneNumber].isEnabled = enabled
            motionSensorIcons[zoneNumber].isClickable = enabled

            myZoneIcons[zoneNumber].isEnabled = enabled
            myZoneIcons[zoneNumber].isClickable = enabled
        }
        freshAirButton.isEnabled = enabled

    }

    /**
     * Checks the button matching mode and unchecks the others. It tracks a colour for the set
     * temperature text, then styles every mode button in colour or in grey depending on the power
     * button's state. The fan slider is re-enabled at the start, so a lock from an earlier dry
     * pass is cleared before the dry branch may apply it again. mode must be non-null.
     */
    private fun updateModeButtons(mode: AirconMode?) {

        var drawableId: Int = R.color.mode_off_gradient_start
        fanSpeedView.isEnabled = true
        fanSpeedView.alpha = 1.0F
        fanSpeedView.setThumbVisible(true)
        powerButton.setModeNoAnimation(mode = mode!!)
        if (mode == AirconMode.cool) {
            coolButton.isChecked = true
            drawableId = R.color.cool
        } else {
            coolButton.isChecked = false
        }
        if (mode == AirconMode.heat) {
            heatButton.isChecked = true
            drawableId = R.color.heat
        } else {
            heatButton.isChecked = false
        }
        if (mode == AirconMode.vent) {
            fanButton.isChecked = true
            drawableId = R.color.fan
        } else {
            fanButton.isChecked = false
        }
        if (mode == AirconMode.dry) {
            // In dry mode, this looks up both the scene item and the master aircon's unit type to
            // decide whether the fan slider is locked to auto.
            synchronized(MasterStore::class.java) {
                MasterStore.instance.let { mstore ->
                    mstore.stores.sceneStore.getItemForSceneEdit(
                        itemId!!
                    )
                        ?.let { item ->
                            if (item.aircon != null) {
                                mstore.masterData.aircons.get(itemId)?.let { mAircon ->
                                    // unit type 38 runs dry mode with auto fan only
                                    if (mAircon.info.unitType != null && mAircon.info.unitType == 38) {
                                        item.aircon!!.info.fan = FanSpeed.auto
                                        updateFanSpeed(item)
                                        fanSpeedView.isEnabled = false
                                        fanSpeedView.alpha = 0.33F
                                        fanSpeedView.setThumbVisible(true)
                                    }
                                }
                            }
                        }
                }
            }
            dryModeButton.isChecked = true
            drawableId = R.color.dry
        } else {
            dryModeButton.isChecked = false
        }
        // The power button and the set temperature colour follow myAuto's current set mode. A mode
        // other than cool, heat, vent or dry falls back to cool.
        if (mode == AirconMode.myauto) {
            powerButton.setMode(getMyAutoMode()!!)

            myAutoButton.isChecked = true
            val myAutoLastMode = getMyAutoMode()
            drawableId = when (myAutoLastMode) {
                AirconMode.cool -> R.color.cool
                AirconMode.heat -> R.color.heat
                AirconMode.vent -> R.color.fan
                AirconMode.dry -> R.color.dry
                else -> {
                    R.color.cool
                }

            }
            // shownId is read now, not when the post runs, so the check inside the posted block
            // compares the row's later id with the one it had when the click was scheduled.
            val cp = this
            val shownId = itemId
            // When the stored mode is myauto but the myAuto button is hidden, a cool click is
            // posted 100 ms later. That click runs onClick, which rewrites the scene mode to cool;
            // it is dropped if the row shows another aircon by then.
            // Handler() binds to the calling thread's looper, so the click runs on that thread
            // after this pass returns.
            if (myAutoButton.visibility == View.GONE) {
                Handler().postDelayed({ if (cp.itemId == shownId) cp.coolButton.callOnClick() }, 100L)
            }

        } else {
            myAutoButton.isChecked = false
        }
        // Colours depend on the power button's state rather than the item's, which is why bindItem
        // sets that state before calling this method.
        if (powerButton.getState() == ViewPowerToggleButton.STATE_ON) {
            setTempColor(drawableId)
            coolButton.setBackgroundResource(R.drawable.left_blue_button)
            coolButton.setTextColor(
                ResourcesCompat.getColorStateList(
                    itemView.resources,
                    R.color.mode_text_colors,
                    null
                )
            )
            heatButton.setBackgroundResource(R.drawable.mode_heating_button)
            heatButton.setTextColor(
                ResourcesCompat.getColorStateList(
                    itemView.resources,
                    R.color.mode_text_colors,
                    null
                )
            )
            fourModeFanButton.setBackgroundResource(R.drawable.mode_fan_button)
            fourModeFanButton.setTextColor(
                ResourcesCompat.getColorStateList(
                    itemView.resources,
                    R.color.mode_text_colors,
                    null
                )
            )
            threeModeFanButton.setBackgroundResource(R.drawable.right_green_button)
            threeModeFanButton.setTextColor(
                ResourcesCompat.getColorStateList(
                    itemView.resources,
                    R.color.mode_text_colors,
                    null
                )
            )
            dryFiveModeButton.setBackgroundResource(R.drawable.mode_dry_middle_button)
            dryFiveModeButton.setTextColor(
                ResourcesCompat.getColorStateList(
                    itemView.resources,
                    R.color.mode_text_colors,
                    null
                )
            )
            dryButton.setBackgroundResource(R.drawable.right_purple_button)
            dryButton.setTextColor(
                ResourcesCompat.getColorStateList(
                    itemView.resources,
                    R.color.mode_text_colors,
                    null
                )
            )

            // The myAuto button's background follows myAuto's current set mode, and defaults to
            // the cooling style.
            val getAutoLastModeForColor = getMyAutoMode()
            when (getAutoLastModeForColor) {
                AirconMode.cool -> myAutoButton.setBackgroundResource(R.drawable.mode_my_auto_cooling_button)
                AirconMode.heat -> myAutoButton.setBackgroundResource(R.drawable.mode_my_auto_heating_button)
                AirconMode.vent -> myAutoButton.setBackgroundResource(R.drawable.mode_my_auto_fan_button)
                AirconMode.dry -> myAutoButton.setBackgroundResource(R.drawable.mode_my_auto_dry_button)
                else -> myAutoButton.setBackgroundResource(R.drawable.mode_my_auto_cooling_button)
            }
            myAutoButton.setTextColor(
                ResourcesCompat.getColorStateList(
                    itemView.resources,
                    R.color.mode_text_colors,
                    null
                )
            )


        } else { // off
            // While off, the set temperature uses the off colour, and every mode button gets a
            // plain background with dark grey text, whichever mode is checked.
            setTempColor(R.color.mode_off_gradient_start)
            coolButton.setBackgroundResource(R.drawable.left_button)
            coolButton.setTextColor(
                ResourcesCompat.getColor(
                    itemView.resources,
                    R.color.darkgrey,
                    null
                )
            )
            heatButton.setBackgroundResource(R.drawable.middle_button)
            heatButton.setTextColor(
                ResourcesCompat.getColor(
                    itemView.resources,
                    R.color.darkgrey,
                    null
                )
            )
            fourModeFanButton.setBackgroundResource(R.drawable.middle_button)
            fourModeFanButton.setTextColor(
                ResourcesCompat.getColor(
                    itemView.resources,
                    R.color.darkgrey,
                    null
                )
            )
            threeModeFanButton.setBackgroundResource(R.drawable.right_button)
            threeModeFanButton.setTextColor(
                ResourcesCompat.getColor(
                    itemView.resources,
                    R.color.darkgrey,
                    null
                )
            )
            dryFiveModeButton.setBackgroundResource(R.drawable.mode_dry_middle_button)
            dryFiveModeButton.setTextColor(
                ResourcesCompat.getColorStateList(
                    itemView.resources,
                    R.color.darkgrey,
                    null
                )
            )
            dryButton.setBackgroundResource(R.drawable.right_button)
            dryButton.setTextColor(
                ResourcesCompat.getColorStateList(
                    itemView.resources,
                    R.color.darkgrey,
                    null
                )
            )
            myAutoButton.setBackgroundResource(R.drawable.right_button)
            myAutoButton.setTextColor(
                ResourcesCompat.getColorStateList(
                    itemView.resources,
                    R.color.darkgrey,
                    null
                )
            )

        }
    }


    /**
     * Enabling restores the mode area, but restores the zone area only while the aircon is on, so
     * an off aircon keeps its zones dimmed. Disabling dims both areas to 0.3. The power button and
     * all other controls are then set to match enabled.
     */
    private fun setEnabledState(enabled: Boolean, mainOnOffState: AirconPowerState?) {
        if (enabled) {
            modeLayout.alpha = 1.0F
            modeTitleText.alpha = 1.0F
            if (mainOnOffState == AirconPowerState.on) {
                zonesLayout.alpha = 1.0F
                zonesTitleText.alpha = 1.0F
            }
        } else {
            modeLayout.alpha = 0.3F
            modeTitleText.alpha = 0.3F
            zonesLayout.alpha = 0.3F
            zonesTitleText.alpha = 0.3F
        }
        powerButton.isEnabled = enabled
        setControlsEnabled(enabled)
    }

    /**
     * The off branch shows "--" for the header and every zone, unchecks the shown mode buttons,
     * and dims the mode buttons, fan slider and zones. It resets all ten zone rows whether or not
     * a zone exists, hides the fresh-air toggle and disables the controls. The on branch restores
     * full opacity, and restores the zone area only when enabledInScene is true.
     */
    private fun setPowerState(off: Boolean, enabledInScene: Boolean?) {
        if (off) {
            setTempText.text = "--"
            setTempColor(R.color.mode_off_gradient_start)
            setTempLayout.alpha = 0.3F
            coolButton.isChecked = false
            heatButton.isChecked = false
            fanButton.isChecked = false
            dryModeButton.isChecked = false

            modeButtonsLayout.alpha = 0.3F
            fanSpeedView.setThumbVisible(false)
            fanSpeedView.alpha = 0.3F
            zonesLayout.alpha = 0.3F

            zonesTitleText.alpha = 0.3F

            for (zoneNumber in 1..10) {
                zoneNameLayouts[zoneNumber].setBackgroundResource(R.drawable.round_button)
                zoneNameTexts[zoneNumber].setTextColor(
                    itemView.resources
                        .getColor(R.color.zones_main_text_off_state)
                )
                zoneMinusLayouts[zoneNumber].alpha = 0.5f
                zonePlusLayouts[zoneNumber].alpha = 0.5f
                zoneTempTexts[zoneNumber].text = "--"
                zoneTempTexts[zoneNumber].setTextColor(
                    itemView.resources
                        .getColor(R.color.zones_off_text)
                )

                zoneStatusIcons[zoneNumber].visibility = View.INVISIBLE
                myZoneIcons[zoneNumber].visibility = View.INVISIBLE

                // Keeps the same split as updateZone: INVISIBLE for the "myair5" and "myair4"
                // flavors, and GONE for the others.
                if (ActivityMain.getAppFlavor()?.contains("myair5") == true || ActivityMain.getAppFlavor()
                        ?.contains("myair4") == true
                ) {
                    motionSensorIcons[zoneNumber].visibility = View.INVISIBLE
                } else {
                    motionSensorIcons[zoneNumber].visibility = View.GONE

                }
            }
            freshAirButton.visibility = View.INVISIBLE
            setControlsEnabled(false)

        } else {
            setTempLayout.alpha = 1.0F
            modeButtonsLayout.alpha = 1.0F
            fanSpeedView.setThumbVisible(true)
            fanSpeedView.alpha = 1.0F
            if (enabledInScene == true) {
                zonesLayout.alpha = 1.0F
                zonesTitleText.alpha = 1.0F

            }
            freshAirButton.visibility = View.VISIBLE
            setControlsEnabled(true)
        }
    }

    /**
     * Chooses slider labels first, then moves the slider to the item's fan speed. isCbTypeFour
     * aircons always get four labels, the last one localised. Others get four labels when auto fan
     * is available or AA auto fan is enabled, and three otherwise. mNumberOfLabels is checked so
     * the labels are only replaced when their count changes.
     */
    private fun updateFanSpeed(item: ThingItem) {
        val fan = item.aircon!!.info.fan
        if (AirconFunctions.isCbTypeFour(item.id)) {
            val autoFanString = fanSpeedView.resources.getString(R.string.myAutoFanSpeedString)
            fanSpeedView.setLabels(arrayOf<CharSequence>("low", "medium", "high", autoFanString))
        } else {
            if (isAutoFanAvailable() || isAaAutoFanEnabled()) {
                if (fanSpeedView.mNumberOfLabels != 4) {
                    fanSpeedView.setLabels(arrayOf<CharSequence>("low", "medium", "high", "auto"))
                }
            } else if (fanSpeedView.mNumberOfLabels != 3) {
                fanSpeedView.setLabels(arrayOf<CharSequence>("low", "medium", "high"))
            }
        }

        // auto is stored as autoAA when AA auto fan is enabled. autoAA falls back to auto when
        // only plain auto fan exists, and to high otherwise. For example, autoAA with neither
        // option leaves the slider at 2 and stores high. Fan speeds not listed leave the slider
        // where it was.
        when (fan) {
            FanSpeed.low -> fanSpeedView.setState(0)
            FanSpeed.medium -> fanSpeedView.setState(1)
            FanSpeed.high -> fanSpeedView.setState(2)
            FanSpeed.auto -> {
                if (isAaAutoFanEnabled()) {
                    item.aircon!!.info.fan = FanSpeed.autoAA
                }
                fanSpeedView.setState(3)
            }

            FanSpeed.autoAA -> {
                if (isAaAutoFanEnabled()) {
                    fanSpeedView.setState(3)
                } else {
                    if (isAutoFanAvailable()) {
                        fanSpeedView.setState(3)
                        item.aircon!!.info.fan = FanSpeed.auto
                    } else {
                        fanSpeedView.setState(2)
                        item.aircon!!.info.fan = FanSpeed.high
                    }
                }
            }

            else -> {}

        }
    }

    /**
     * Truncates toward zero through toInt, so 23.7 shows 23 followed by the degree string. The
     * value must be non-null.
     */
    private fun showSetTemp(setToTemp: Float?) {
        val tempString =
            setToTemp!!.toInt().toString() + itemView.resources.getString(R.string.setToTempUnitDegree)
        setTempText.text = tempString
    }

    /**
     * A power toggle writes on or off to the scene aircon, then rebinds the whole row, because
     * power changes the look of every section. A fresh-air toggle only stores freshAirStatus and
     * redraws nothing.
     */
    override fun onStateChanged(powerToggleButton: ViewPowerToggleButton) {
        synchronized(MasterStore::class.java) {
            val id = itemId
            if (id != null) {
                MasterStore.instance.stores.sceneStore.getItemForSceneEdit(id)
                    ?.let { item ->
                        when (powerToggleButton.id) {
                            R.id.airconOn -> {
                                item.aircon?.let {
                                    if (powerToggleButton.getState() == ViewPowerToggleButton.STATE_ON) {
                                        item.aircon!!.info.state = AirconPowerState.on
                                    } else {
                                        item.aircon!!.info.state = AirconPowerState.off
                                    }
                                    bindItem(item)
                                }
                            }

                            R.id.btnFreshAir -> {
                                item.aircon?.let {
                                    if (powerToggleButton.getState() == ViewPowerToggleButton.STATE_ON) {
                                        item.aircon!!.info.freshAirStatus =
                                            Aircon.FreshAirStatus.on
                                    } else {
                                        item.aircon!!.info.freshAirStatus =
                                            Aircon.FreshAirStatus.off
                                    }
                                }
                            }

                            else -> {}
                        }
                    }
            } else {
                AppUtils.logException(
                    NullPointerException("ViewHolderAirconInEditScene - onStateChanged - id is null")
                )
            }
        }

    }

    /**
     * Resolves the colour resource against the item view's resources and applies it to the set
     * temperature text.
     */
    private fun setTempColor(cr: Int) {
        val cl = ResourcesCompat.getColor(itemView.resources, cr, null)
        setTempText.setTextColor(cl)

    }

    /**
     * Maps slider positions 0, 1 and 2 to low, medium and high. Position 3 becomes autoAA only
     * when the master aircon's AA flag is true, and auto otherwise, including when that flag is
     * null. The master aircon must exist for position 3. Nothing is redrawn here.
     */
    override fun onFanSpeedChanged(seekvalue: Int) {
        synchronized(MasterStore::class.java) {
            MasterStore.instance.run {
                val id = itemId
                if (id != null) {
                    stores.sceneStore.getItemForSceneEdit(id)?.let { item ->
                        item.aircon?.let {
                            when (seekvalue) {
                                0 ->
                                    item.aircon!!.info.fan = FanSpeed.low

                                1 ->
                                    item.aircon!!.info.fan = FanSpeed.medium

                                2 ->
                                    item.aircon!!.info.fan = FanSpeed.high

                                3 -> {
                                    if (getAircon(itemId)!!.info.aaAutoFanModeEnabled != null) {
                                        if (getAircon(itemId)!!.info.aaAutoFanModeEnabled!!) {
                                            item.aircon!!.info.fan = FanSpeed.autoAA
                                        } else {
                                            item.aircon!!.info.fan = FanSpeed.auto
                                        }
                                    } else {
                                        item.aircon!!.info.fan = FanSpeed.auto
                                    }
                                }


                                else -> {
                                    // keep the current fan setting
                                }
                            }
                        }
                    }
                } else {
                    AppUtils.logException(
                        NullPointerException(
                            "ViewHolderAirconInEditScene - " +
                                    "onFanSpeedChanged - id is null"
                        )
                    )
                }
            }

        }
    }


    /**
     * Empty; unbinding this row releases nothing.
     */
    fun onUnbind() {

    }

    /**
     * Handles a tap on one zone's controls. Taps on a zone that follows another return straight
     * away, skipping syncMyAutoButton as well. The zone's type is read from the master copy to
     * decide whether plus and minus change setTemp or the percentage value. Zones missing from the
     * scene copy are ignored.
     */
    fun onZoneTouch(view: View, item: ThingItem, zoneNumber: Int) {
        val zone: Zone? = item.aircon!!.zones!![Zone.getZoneKey(zoneNumber)]
        if (zone != null) {
            var zoneRequestPercentage = false

            synchronized(MasterStore::class.java) {
                MasterStore.instance.getAircon(itemId)?.run {
                    zones!![Zone.getZoneKey(zoneNumber)]?.run {
                        if (type != null && type != 0) {
                            zoneRequestPercentage = true
                        }
                        if (following != null && following!! != 0) {
                            return
                        }
                    }
                }
            }

            when (view.id) {
                R.id.zoneButtonTouchArea -> {
                    // Tapping the row toggles it between open and closed, and a null state becomes
                    // closed. The myZone cannot be toggled, and nothing happens while myZone is
                    // null.
                    if (item.aircon!!.info.myZone != null && zoneNumber != item.aircon!!.info.myZone) {
                        if (zone.state != null) {
                            if (zone.state == ZoneState.open) {
                                zone.state = ZoneState.close
                            } else {
                                zone.state = ZoneState.open
                            }
                        } else {
                            zone.state = ZoneState.close
                        }
                        updateZone(item, zoneNumber)
                        propagateZoneToFollowers(item, zone, zoneNumber)
                    }
                }

                // Makes this zone the myZone and opens it if it was closed. The old myZone, still
                // held in selectedZone, is redrawn first so it loses its highlight. The new one is
                // then drawn, which updates selectedZone, and the header temperature follows it.
                R.id.myzone -> {
                    item.aircon!!.info.myZone = zoneNumber
                    if (zone.state != null) {
                        if (zone.state == ZoneState.close) {
                            zone.state = ZoneState.open
                        }
                    }
                    if (selectedZone != 0) {
                        // unselect previous my zone.
                        updateZone(item, selectedZone)
                    }
                    updateZone(item, zoneNumber)
                    updateMyZoneTemp(item)
                }

                // Both state and setTemp must be non-null for anything to happen. A closed zone is
                // only opened by the first press. After that, temperature zones rise by 1 up to
                // MAX_TEMP, and other zones rise by ZONE_VALUE_STEP while their value is below
                // 100.
                R.id.touchAreaZonePlusButton -> {
                    if (zone.state != null && zone.setTemp != null) {
                        if (zone.state == ZoneState.close) {
                            zone.state = ZoneState.open
                        } else {
                            if (zoneRequestPercentage) {
                                if (zone.setTemp!! < MAX_TEMP) {
                                    zone.setTemp = zone.setTemp!!.plus(1.0f)
                                }
                            } else {
                                if (zone.value!! < 100) {
                                    zone.value = zone.value!!
                                        .plus(AirconConstants.ZONE_VALUE_STEP)

                                }
                            }
                        }
                        updateZone(item, zoneNumber)
                        updateMyZoneTemp(item)
                        propagateZoneToFollowers(item, zone, zoneNumber)
                    }
                }

                // Mirrors the plus press. Temperature zones stop at MIN_TEMP, and percentage zones
                // only step down while their value is above 5.
                R.id.touchAreaZoneMinusButton -> {
                    if (zone.state != null && zone.setTemp != null) {
                        if (zone.state == ZoneState.close) {
                            zone.state = ZoneState.open
                        } else {
                            if (zoneRequestPercentage) {
                                if (zone.setTemp!! > MIN_TEMP) {
                                    zone.setTemp = zone.setTemp!!.minus(1.0f)
                                }
                            } else if (zone.value!! > 5) {
                                zone.value = zone.value!!
                                    .minus(AirconConstants.ZONE_VALUE_STEP)

                            }
                        }
                        updateZone(item, zoneNumber)
                        updateMyZoneTemp(item)
                        propagateZoneToFollowers(item, zone, zoneNumber)
                    }
                }

                // Flips motionConfig between 1 and 2. Any other non-null value becomes 1, and a
                // null config is left alone. For example, 2 becomes 1, 1 becomes 2, and 0 becomes
                // 1.
                R.id.motionsensor -> {
                    zone.motionConfig?.let {
                        if (zone.motionConfig != 1) {
                            zone.motionConfig = 1
                        } else {
                            zone.motionConfig = 2
                        }
                        updateZone(item, zoneNumber)
                    }
                }

                else -> {}
            }
            // Runs after every handled zone tap except those on follower zones, so a myauto scene
            // redraws its mode buttons and zones.
            syncMyAutoButton(item)
        }
    }

    /**
     * Shows rows 1 to the size of the zones map and hides the rest as INVISIBLE, so the layout
     * keeps its space. With 4 zones, rows 1 to 4 are drawn and rows 5 to 10 are hidden. This
     * assumes the zone keys run from 1 up to that size.
     */
    private fun updateZones(item: ThingItem) {
        for (zoneNumber in 1..10) {
            if (item.aircon!!.zones!!.size >= zoneNumber) {
                // zones exists in Aircon Object, show zone row
                zoneLayouts[zoneNumber].visibility = View.VISIBLE

                updateZone(item, zoneNumber)
            } else {
                // zones do not exist in Aircon Object, hide zone row
                zoneLayouts[zoneNumber].visibility = View.INVISIBLE
            }
        }
    }

    /**
     * itemId must already be set by bind. Sales demo mode forces the mode area visible, even where
     * init hid it for the "zone10" flavor. A missing scene item leaves the row as it is.
     */
    fun refresh() {
        synchronized(MasterStore::class.java) {
            MasterStore.instance.let { store ->
                val item = store.stores.sceneStore.getItemForSceneEdit(itemId!!)


                if (AirconFunctions.isSalesDemoMode(store.selectedAircon)) {
                    modeTitleText.visibility = View.VISIBLE
                    modeLayout.visibility = View.VISIBLE

                }

                if (item != null) {
                    bindItem(item)

                }
            }
        }
    }

    /**
     * MIN_TEMP and MAX_TEMP are the inclusive bounds that the header and zone temperature buttons
     * step within.
     */
    companion object {
        private val TAG: String = AirconSceneViewHolder::class.java.simpleName
        private val MIN_TEMP = 16.0f
        private val MAX_TEMP = 32.0f
    }
}

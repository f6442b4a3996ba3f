/*
 * Three toggle buttons act as a single choice among MyZone, climate control and MyAuto for the
 * current aircon. A click writes the two mode flags to MasterStore under its class lock, then
 * redraws the buttons with show, which checks exactly one of them. On resume the buttons are set
 * from AirconFunctions: the climate control button follows isMyZoneMode, and MyAuto is checked
 * only when that is false and MyMode is enabled.
 */
package com.renrilin.advantage

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ToggleButton
import androidx.fragment.app.Fragment
import com.renrilin.advantage.aircon.AirconFunctions
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.launcher.tools.Utility
import com.renrilin.advantage.launcher.views.LockableViewPager

/**
 * Drawer page 11: the MyComfort choice of the current aircon, as in the advanced setup: MyZone
 * (neither mode), climate control, or MyAuto (MyMode).
 */
class MyComfortFragment : Fragment() {
    fun newInstance(position: Int, pager: LockableViewPager?) =
        MyComfortFragment().apply { arguments = Bundle().apply { putInt(Utility.ARG_POSITION, position) } }

    /**
     * lateinit fields set in onCreateView, so show must not run before the view is created.
     */
    private lateinit var myZone: ToggleButton
    private lateinit var climateControl: ToggleButton
    private lateinit var myMode: ToggleButton

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.launcher_my_comfort, container, false)
        myZone = view.findViewById(R.id.myComfortMyZone)
        climateControl = view.findViewById(R.id.myComfortClimateControl)
        myMode = view.findViewById(R.id.myComfortMyMode)
        // Each button passes the flag pair for its choice: MyZone passes false and false, climate
        // control passes true and false, and MyAuto passes false and true.
        myZone.setOnClickListener { choose(climateControl = false, myAuto = false) }
        climateControl.setOnClickListener { choose(climateControl = true, myAuto = false) }
        myMode.setOnClickListener { choose(climateControl = false, myAuto = true) }
        return view
    }

    override fun onResume() {
        super.onResume()
        val aircon = AirconFunctions
        // Example: isMyZoneMode true and isMyModeEnabled true check climate control only, because
        // myAuto needs isMyZoneMode to be false.
        show(climateControl = aircon.isMyZoneMode(), myAuto = !aircon.isMyZoneMode() && aircon.isMyModeEnabled())
    }

    /** The mode switched off is cleared first, so climate control and MyAuto are never both on. */
    private fun choose(climateControl: Boolean, myAuto: Boolean) {
        synchronized(MasterStore::class.java) {
            val master = MasterStore.getInstance()
            if (climateControl) {
                master.setMyAutoModeEnabled(master.currentAirconKey, false)
                master.setClimateControlMode(master.currentAirconKey, true)
            } else {
                // Both MyZone and MyAuto land here. For MyZone, myAuto is false, so both flags end
                // up off.
                master.setClimateControlMode(master.currentAirconKey, false)
                master.setMyAutoModeEnabled(master.currentAirconKey, myAuto)
            }
        }
        // Redraws from the requested flags and does not read MasterStore again.
        show(climateControl, myAuto)
    }

    private fun show(climateControl: Boolean, myAuto: Boolean) {
        this.climateControl.isChecked = climateControl
        myMode.isChecked = myAuto
        // MyZone is checked only when neither of the other two is. No caller passes both flags
        // true, so exactly one button ends up checked.
        myZone.isChecked = !climateControl && !myAuto
    }
}

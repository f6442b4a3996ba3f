/*
 * Lets the user step the selected aircon's MyAuto cool and heat targets one degree at a time and
 * save them. Starting values come from the stored aircon when they form a valid pair, else 24 and
 * 20. Every button routes through onClick, which changes cool or heat, and then show() redraws
 * both labels. Save writes the pair with setMyAutoTargetTemps and closes, while back closes
 * without writing.
 */
package com.renrilin.advantage.aircon

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renrilin.advantage.BaseControlFragment
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore

/**
 * MyAuto's targets for the selected aircon (tag FragmentSetupMyAuto): it cools above the cool
 * target and heats below the heat target, which stays at least 2 degrees lower.
 */
class FragmentSetupMyAuto : BaseControlFragment(), View.OnClickListener {
    private lateinit var coolText: TextView
    private lateinit var heatText: TextView
    /**
     * These defaults stay when the stored targets are missing or less than 2 apart; for example,
     * stored 24 and 23 fail the check, so 24 and 20 are shown.
     */
    private var cool = 24
    private var heat = 20

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_setup_myauto, container, false)
        coolText = view.findViewById(R.id.myAutoCoolTargetText)
        heatText = view.findViewById(R.id.myAutoHeatTargetText)
        synchronized(MasterStore::class.java) {
            MasterStore.getInstance().selectedAircon?.info?.let {
                if (Aircon.isMyAutoRangeValid(it.myAutoCoolTargetTemp, it.myAutoHeatTargetTemp)) {
                    cool = it.myAutoCoolTargetTemp!!
                    heat = it.myAutoHeatTargetTemp!!
                }
            }
        }
        for (id in intArrayOf(R.id.btnCoolPlus, R.id.btnCoolMinus, R.id.btnHeatPlus, R.id.btnHeatMinus, R.id.btnSave, R.id.btnBack)) {
            view.findViewById<View>(id).setOnClickListener(this)
        }
        show()
        return view
    }

    private fun show() {
        val unit = getString(R.string.setToTempUnitDegree)
        coolText.text = "$cool$unit"
        heatText.text = "$heat$unit"
    }

    override fun onClick(v: View) {
        // The lower bound for heat is read again on every click; cool has no fixed lower bound and
        // only has to stay 2 above heat.
        val min = AirconFunctions.getMinimumTemperature().toInt()
        when (v.id) {
            // Raising cool or lowering heat only widens the gap, so these check just their bound:
            // at cool 32, plus leaves it at 32.
            R.id.btnCoolPlus -> cool = minOf(cool + 1, MAX_TEMPERATURE)
            // Lowering cool or raising heat narrows the gap, so each is refused when it would
            // leave less than 2 degrees: with cool 22 and heat 20, both cool minus and heat plus
            // do nothing.
            R.id.btnCoolMinus -> if (Aircon.isMyAutoRangeValid(cool - 1, heat)) cool--
            R.id.btnHeatPlus -> if (Aircon.isMyAutoRangeValid(cool, heat + 1)) heat++
            R.id.btnHeatMinus -> heat = maxOf(heat - 1, min)
            R.id.btnSave -> {
                synchronized(MasterStore::class.java) { MasterStore.getInstance().setMyAutoTargetTemps(null, cool, heat) }
                requireActivity().onBackPressed()
                // Returns before show(), since the fragment is leaving.
                return
            }
            R.id.btnBack -> {
                requireActivity().onBackPressed()
                return
            }
        }
        show()
    }

    companion object {
        private const val MAX_TEMPERATURE = 32
    }
}

/*
 * On each resume it reads the selected aircon again through AirconFunctions and lists its warnings
 * in one text field, one per line, or shows the no-warning text when there are none. One click
 * listener handles every button: back, filter reset (which is followed by a redraw), and the rest,
 * which open another screen by tag from links.
 */
package com.renrilin.advantage.aircon

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.BaseControlFragment
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore

/**
 * The selected aircon's setup (tag FragmentAirconsSetup), where its warning leads: what is wrong
 * (aircon or wall tablet error, zone sensors, filter), the filter reset, and the way to zone
 * setup, renaming and the aircon's options in advanced setup.
 */
class FragmentAirconsSetup : BaseControlFragment(), View.OnClickListener {
    private lateinit var root: View
    private val links = mapOf(
        R.id.btnZoneSetup to "FragmentZoneSetup", R.id.btnRenameAircon to "FragmentRenameAircon",
        R.id.btnAdvancedSetup to "FragmentAdvancedSetup")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = inflater.inflate(R.layout.fragment_aircons_setup, container, false)
        // Reset filter and back are not in links, and onClick handles them before falling through
        // to the link lookup.
        for (id in links.keys + R.id.btnResetFilter + R.id.btnBack) root.findViewById<View>(id).setOnClickListener(this)
        return root
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun refresh() {
        AirconFunctions.refresh()
        root.findViewById<TextView>(R.id.txtAirconName).text = AirconFunctions.selectedAirconName
        val warnings = ArrayList<String>()
        val errorCode = AirconFunctions.airconErrorCode
        // An empty code, "0000" and "00000" produce no aircon warning. Any other code is shown
        // inside the airconErrorWarning string.
        if (errorCode.isNotEmpty() && errorCode != "0000" && errorCode != "00000") {
            warnings.add(getString(R.string.airconErrorWarning, errorCode))
        }
        val tspError = AppUtils.getTspErrorCode(requireContext())
        // An empty code from AppUtils.getTspErrorCode means no wall tablet warning.
        if (tspError.isNotEmpty()) warnings.add(getString(R.string.tspErrorWarning, tspError))
        if (AirconFunctions.isZoneSetupNeeded()) warnings.add(getString(R.string.zoneErrorWarning))
        if (AirconFunctions.hasFilterWarning()) warnings.add(getString(R.string.filterWarning))
        // Warnings keep a fixed order: aircon, tablet, zones, filter.
        root.findViewById<TextView>(R.id.txtAirconWarnings).text =
            if (warnings.isEmpty()) getString(R.string.noAirconWarning) else warnings.joinToString("\n")
        // The reset button shows only while the filter warning does.
        root.findViewById<View>(R.id.btnResetFilter).visibility =
            if (AirconFunctions.hasFilterWarning()) View.VISIBLE else View.GONE
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnBack -> requireActivity().onBackPressed()
            R.id.btnResetFilter -> {
                // resetFilterClean runs under the MasterStore class lock with a null argument. The
                // refresh that follows hides the button if the warning has cleared.
                synchronized(MasterStore::class.java) { MasterStore.getInstance().resetFilterClean(null) }
                refresh()
            }
            else -> AppUtils.dispatchActivityAction(activity, links[v.id], 0)
        }
    }
}

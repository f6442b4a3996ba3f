/*
 * Inflates a plain text layout and fills it with AirconFunctions.getDiagnosticsInfo on every
 * resume, so the text is current each time the page comes into view.
 */
package com.renrilin.advantage

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.renrilin.advantage.aircon.AirconFunctions
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.launcher.tools.Utility
import com.renrilin.advantage.launcher.views.LockableViewPager

/** Drawer page 13 (advance info): the diagnostics text of the app, device and system. */
class SystemInfoFragment : Fragment() {
    /**
     * Builds a new instance that carries only the drawer position, under Utility.ARG_POSITION.
     */
    fun newInstance(position: Int, pager: LockableViewPager?) =
        SystemInfoFragment().apply { arguments = Bundle().apply { putInt(Utility.ARG_POSITION, position) } }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.launcher_system_info, container, false)

    override fun onResume() {
        super.onResume()
        // The ?. calls do nothing when the fragment has no view or the layout lacks the text
        // field.
        view?.findViewById<TextView>(R.id.systemInfoText)?.text = AirconFunctions.getDiagnosticsInfo(requireContext())
    }
}

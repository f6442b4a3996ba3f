/*
 * Shows the selected aircon's name in an edit box, and on save stores the trimmed new name through
 * MasterStore under its class lock and leaves the screen. Back leaves without saving.
 */
package com.renrilin.advantage.aircon

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.renrilin.advantage.BaseControlFragment
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore

/** Renames the selected aircon (tag FragmentRenameAircon). */
class FragmentRenameAircon : BaseControlFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_rename_aircon, container, false)
        val nameEdit = view.findViewById<EditText>(R.id.airconNameEdit)
        // Refreshing first means selectedAirconName reflects the current store when the box is
        // filled.
        AirconFunctions.refresh()
        nameEdit.setText(AirconFunctions.selectedAirconName)
        view.findViewById<View>(R.id.btnSave).setOnClickListener {
            val name = nameEdit.text.toString().trim()
            // Blank or all-space input skips both the write and the back step, so the screen stays
            // open until a non-empty name is typed.
            if (name.isNotEmpty()) {
                synchronized(MasterStore::class.java) { MasterStore.getInstance().setAirconName(null, name) }
                requireActivity().onBackPressed()
            }
        }
        view.findViewById<View>(R.id.btnBack).setOnClickListener { requireActivity().onBackPressed() }
        return view
    }
}

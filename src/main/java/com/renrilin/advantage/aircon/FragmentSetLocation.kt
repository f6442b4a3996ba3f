/*
 * Edits the system's postcode and country. Both are read from MasterStore under its class lock
 * when the view is built. On save they are written back and pushed with pushSystem(), the change
 * is announced through localBroadcaster, and the screen closes. A blank postcode blocks saving
 * entirely, but the country may be blank. Back closes without writing.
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

/** The system's postcode and country (tag FragmentSetLocation), sent with the system's data. */
class FragmentSetLocation : BaseControlFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_set_location, container, false)
        val postcodeEdit = view.findViewById<EditText>(R.id.postcodeEdit)
        val countryEdit = view.findViewById<EditText>(R.id.countryEdit)
        synchronized(MasterStore::class.java) {
            val system = MasterStore.getInstance().masterData.system
            postcodeEdit.setText(system.postCode)
            countryEdit.setText(system.country)
        }
        view.findViewById<View>(R.id.btnSave).setOnClickListener {
            val postcode = postcodeEdit.text.toString().trim()
            if (postcode.isNotEmpty()) {
                // Both fields are set and pushed inside one lock, so another holder of the
                // MasterStore class lock never sees the postcode changed without the country.
                synchronized(MasterStore::class.java) {
                    val master = MasterStore.getInstance()
                    master.masterData.system.postCode = postcode
                    master.masterData.system.country = countryEdit.text.toString().trim()
                    master.pushSystem()
                }
                // The notification runs after the lock is released, so listeners are not called
                // while it is held.
                localBroadcaster.notifyChanged()
                requireActivity().onBackPressed()
            }
        }
        view.findViewById<View>(R.id.btnBack).setOnClickListener { requireActivity().onBackPressed() }
        return view
    }
}

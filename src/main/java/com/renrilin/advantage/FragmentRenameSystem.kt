/*
 * Shows the system's current name from MasterStore in an edit field and, on Save, trims the entry,
 * writes it to MasterStore and pushes the system's settings. Reading the name and fetching the
 * MasterStore instance both happen under the MasterStore class lock, the same lock the other
 * screens take around the shared master data.
 */
package com.renrilin.advantage

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.launcher.tools.Utility
import com.renrilin.advantage.launcher.views.LockableViewPager

/** Drawer page 14: renames the system; Save sets the name and sends it with the system's settings. */
class FragmentRenameSystem : Fragment() {
    /**
     * Builds a fresh instance whose arguments carry only the drawer position, under
     * Utility.ARG_POSITION.
     */
    fun newInstance(position: Int, pager: LockableViewPager?) =
        FragmentRenameSystem().apply { arguments = Bundle().apply { putInt(Utility.ARG_POSITION, position) } }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.launcher_rename_system, container, false)
        val name = view.findViewById<EditText>(R.id.renameSystemName)
        synchronized(MasterStore::class.java) { name.setText(MasterStore.getInstance().masterData.system.name) }
        view.findViewById<View>(R.id.renameSystemSave).setOnClickListener {
            val newName = name.text.toString().trim()
            // An entry of only spaces trims to empty and is ignored, so this screen never stores
            // an empty name.
            if (newName.isNotEmpty()) {
                val masterStore = synchronized(MasterStore::class.java) { MasterStore.getInstance() }
                // The name is set before pushSystem, so the settings that are pushed carry the new
                // name.
                masterStore.setSystemName(newName)
                masterStore.pushSystem()
            }
        }
        return view
    }
}

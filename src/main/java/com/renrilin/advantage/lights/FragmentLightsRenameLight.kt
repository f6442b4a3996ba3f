package com.renrilin.advantage.lights

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.renrilin.advantage.AdvantageActivity
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.BaseControlFragment
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore

/**
 * Renames one light, the one whose id the screen was opened with (the wizard hands it on when the
 * light is switched at the wall), through LightFunctions.renameLight; back goes to the wizard.
 */
class FragmentLightsRenameLight : BaseControlFragment(), View.OnClickListener {
    private lateinit var nameEdit: EditText
    private var lightId: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_lights_rename_light, container, false)
        lightId = AdvantageActivity.getExtraHolder().get()
        nameEdit = view.findViewById(R.id.light_rename_edit)
        synchronized(MasterStore::class.java) {
            nameEdit.setText(MasterStore.getInstance().stores.lightStore.getLight(lightId)?.name)
        }
        nameEdit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) onClick(nameEdit)
            false
        }
        view.findViewById<View>(R.id.btnSave).setOnClickListener(this)
        view.findViewById<View>(R.id.btnBack).setOnClickListener(this)
        return view
    }

    /** Save (or Done) sends a new, non-empty name; either way the wizard is shown again. */
    override fun onClick(v: View) {
        val name = nameEdit.text.toString().trim()
        if (v.id != R.id.btnBack && name.isNotEmpty()) {
            synchronized(MasterStore::class.java) {
                val light = MasterStore.getInstance().stores.lightStore.getLight(lightId)
                if (light != null && light.name != name) {
                    light.name = name
                    LightFunctions.sharedInstance.renameLight(requireContext(), light)
                }
            }
        }
        AppUtils.dispatchActivityAction(activity, "FragmentLightsWizard", 0)
    }
}

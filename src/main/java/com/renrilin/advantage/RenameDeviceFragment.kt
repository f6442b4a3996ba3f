/*
 * Lets the user edit the device name. On resume it shows the keyboard and fills the field with the
 * current name, cut to 22 characters, with the cursor at the end. The IME Done action and the back
 * button both dispatch the action that returns to FragmentAdvancedSetup. onPause hides the
 * keyboard and saves the trimmed name, so every way out of the screen saves, while a blank entry
 * keeps the old name.
 */
package com.renrilin.advantage

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.renrilin.advantage.aircon.AirconFunctions
import com.renrilin.advantage.ezone.R

// Rename device sub-fragment
class RenameDeviceFragment : BaseControlFragment(), View.OnClickListener {
    /**
     * Set in onCreateView, which must run before onResume or onPause touches these fields.
     */
    private lateinit var edtDeviceName: EditText
    private lateinit var renameDeviceLayout: LinearLayout

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v =
            inflater.inflate(R.layout.fragment_rename_device, container, false)
        renameDeviceLayout =
            v.findViewById(R.id.layoutRenameDevice)
        edtDeviceName = v.findViewById(R.id.edtDeviceName)
        edtDeviceName.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            // Returning false leaves the editor's default Done handling in place. Leaving the
            // screen then saves the name through onPause.
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    AppUtils.dispatchActivityActionWithExtra(
                        activity,
                        "FragmentAdvancedSetup",
                        0,
                        SharedPreferencesStore.getActionExtra()
                    )
                }
                return false
            }
        })
        v.findViewById<View>(R.id.btnBack).setOnClickListener(this)
        return v
    }

    private fun saveDeviceName() {
        if (edtDeviceName.text != null) {
            // The trim drops spaces and control characters at both ends, so "  " becomes empty and
            // nothing is stored.
            val str = edtDeviceName.text.toString().trim { it <= ' ' }
            if (str.isNotEmpty()) SharedPreferencesStore.setDeviceName(
                activity,
                str
            )
        }
    }

    override fun onPause() {
        super.onPause()
        AppUtils.showKeyboard(context, edtDeviceName, false)
        saveDeviceName()
    }

    override fun onResume() {
        super.onResume()
        AppUtils.showKeyboard(context, edtDeviceName, true)
        var deviceName: String? = AirconFunctions.getDeviceName(requireContext())
        // Cuts the name to 22 characters: a 30-character name shows only its first 22. A null name
        // throws here.
        if (deviceName!!.length > 22) deviceName = deviceName.substring(0, 22)
        edtDeviceName.setText(deviceName)
        edtDeviceName.setSelection(deviceName.length)
        renameDeviceLayout.visibility = View.VISIBLE
    }

    /**
     * Only btnBack is wired to this listener.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnBack -> AppUtils.dispatchActivityActionWithExtra(
                activity,
                "FragmentAdvancedSetup",
                0,
                SharedPreferencesStore.getActionExtra()
            )
        }
    }
}

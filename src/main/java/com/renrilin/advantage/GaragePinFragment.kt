/*
 * Lets the user view and set a four-digit garage door security PIN held in the shared MasterStore
 * system data. onCreateView wires the PIN field and the Back and Save buttons, and onResume then
 * fills the field. onConfigurationChanged parks unsaved text in the store's hardwareId slot, so
 * the next onResume restores that text before falling back to the saved PIN. Save writes the PIN,
 * pushes the system data, broadcasts the update and returns to the advanced setup screen, while a
 * PIN of any other length opens an error dialog. All store access is wrapped in a lock on the
 * MasterStore class.
 */
package com.renrilin.advantage

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.text.method.SingleLineTransformationMethod
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.renrilin.advantage.di.LocalBroadcaster
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import org.koin.java.KoinJavaComponent.get

class GaragePinFragment : BaseControlFragment(), View.OnClickListener {

    companion object {
        private val TAG = GaragePinFragment::class.java.name
    }

    /**
     * Assigned in onCreateView, which must run before onResume, onClick or onConfigurationChanged
     * touch it.
     */
    private lateinit var editPin: EditText
    private var saveErrorDialog: Dialog? = null

    private fun dismissSaveErrorDialog() {
        if (saveErrorDialog != null) {
            saveErrorDialog!!.dismiss()
            saveErrorDialog = null
        }
    }

    // Display the PIN save error message
    private fun showSaveErrorDialog() {
        // Returns while a dialog is already showing, so repeated Save taps with a bad PIN do not
        // stack dialogs.
        if (saveErrorDialog != null && saveErrorDialog!!.isShowing) {
            return
        }
        saveErrorDialog = Dialog(requireActivity())
        saveErrorDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        saveErrorDialog!!.setContentView(R.layout.dialog_save_garage_pin_error_message)
        saveErrorDialog!!.window!!
            .setBackgroundDrawableResource(android.R.color.transparent)
        val ok = saveErrorDialog!!
            .findViewById<View>(R.id.buttonOk)
        ok.setOnClickListener { this@GaragePinFragment.dismissSaveErrorDialog() }
        saveErrorDialog!!.setCanceledOnTouchOutside(false)
        saveErrorDialog!!.show()
    }

    override fun onPause() {
        super.onPause()
        // Nulling the field here means the next error builds a fresh dialog.
        dismissSaveErrorDialog()
    }

    override fun onResume() {
        super.onResume()
        synchronized(MasterStore::class.java) {
            val appStore = MasterStore.getInstance()

            // First check the Application store for text saved from before a configuration change
            val hardwareId = appStore.hardwareId
            // Non-null text left by onConfigurationChanged wins over the stored PIN: an unsaved 12
            // is restored instead of the saved 1234. It is cleared right after, so it is used only
            // once.
            if (hardwareId != null) {
                editPin.setText(appStore.hardwareId)
                appStore.hardwareId = null
            } else if (appStore.masterData.system.garageDoorSecurityPin != null) {
                editPin.setText(appStore.masterData.system.garageDoorSecurityPin)
            } else {
                editPin.setText("")
            }
        }
    }

    override fun onClick(view: View) {
        val id = view.id

        if (id == R.id.btnBack) {

            AppUtils.dispatchActivityActionWithExtra(
                activity,
                "FragmentAdvancedSetup",
                0,
                SharedPreferencesStore.getActionExtra()
            )

        } else {

            if (id == R.id.btnSave) {

                // Store the changes
                if (editPin.text.toString().length == 4) {
                    // Reached only with exactly four characters, e.g. 1234; 123 or 12345 open the
                    // error dialog instead.
                    synchronized(MasterStore::class.java) {
                        val appStore = MasterStore.getInstance()
                        val system = appStore.masterData.system
                        system.garageDoorSecurityPin = editPin.text.toString()
                        // The PIN is written before pushSystem and the broadcast follows, so
                        // listeners hear of the update only after the new value is in place.
                        appStore.pushSystem()
                        val localBroadcaster: LocalBroadcaster = get(LocalBroadcaster::class.java)
                        localBroadcaster.sendSystemDataUpdate()
                        AppUtils.dispatchActivityActionWithExtra(
                            activity,
                            "FragmentAdvancedSetup",
                            0,
                            SharedPreferencesStore.getActionExtra()
                        )
                    }
                } else {
                    showSaveErrorDialog()
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        synchronized(MasterStore::class.java) {
            val appStore = MasterStore.getInstance()
            // Stores the current text, saved or not, for onResume to restore.
            appStore.hardwareId = editPin.text.toString()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_garage_door_pin_setup, container, false)

        //initialise controls from layout

        editPin = rootView.findViewById(R.id.editPin)
        editPin.transformationMethod = SingleLineTransformationMethod.getInstance()
        // On Done the soft keyboard is hidden; returning false leaves the action to default
        // handling too.
        editPin.setOnEditorActionListener { v: TextView, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(editPin.windowToken, 0)
            }
            false
        }

        val btnBack = rootView.findViewById<Button>(R.id.btnBack)
        btnBack.setOnClickListener(this)

        val btnSave = rootView.findViewById<Button>(R.id.btnSave)
        btnSave.setOnClickListener(this)

        return rootView
    }
}

/*
 * Shows the saved program snapshots in a grid, with one column in portrait and two in landscape,
 * and sends every tap or long press to openProgramDialog. For a slot that holds a snapshot,
 * addSnapshot copies it into MasterStore's shared snapshotTemplate and opens the set-time page.
 * For an empty slot, a dialog offers Add, Help and Cancel. Companion fields outlive the fragment
 * during the help page so that onResume can reopen the same slot, but only when shouldReopenDialog
 * is true, and this class only ever clears it. onResume registers the adapter's snapshot listener
 * and onPause unregisters it, so the two must stay paired.
 */
package com.renrilin.advantage.aircon

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.BaseControlFragment
import com.renrilin.advantage.data.SnapshotData
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.lights.LongPressTouchListener
import com.renrilin.advantage.lights.LongPressTouchListener2
import timber.log.Timber
import java.util.Calendar

/**
 * Displays the Programs List Page.
 * Tapping a program (snapshot) opens it for editing, tapping an empty slot offers to add a new one.
 */
class AirconProgramsFragment : BaseControlFragment(), LongPressTouchListener.LongPressCallback,
    LongPressTouchListener2.ClickListener {


    /**
     * These arrays are keyed by program slot; editIndex picks the entry in use, and 0 means no
     * name editor is open.
     */
    private val programNameViews = SparseArray<TextView>()
    private val programNameBackgrounds = SparseArray<LinearLayout>()
    private val programNameEditors = SparseArray<EditText>()
    /**
     * Both hideNameEditor and onPause reset this to 0 once the label is restored.
     */
    private var editIndex = 0
    /**
     * Keeps the dialog that is open so a new dialog or a pause can dismiss it first.
     */
    private var editDialog: Dialog? = null
    private var snapshotAdapter: ProgramListAdapter? = null
    



    /**
     * Inflates the programs list and sets up its grid and adapter.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_programs, container, false)
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.my_program_recycler_view)
        recyclerView.setHasFixedSize(true)

        // The span count is fixed when the view is inflated, so a rotation that recreates the view
        // picks the new count up.
        val numColumns =
            if (rootView.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) spanLandscape
            else spanPortrait
        recyclerView.layoutManager = GridLayoutManager(rootView.context, numColumns)

        // The adapter position is passed straight through as the program number.
        val listener = object : ViewHolderSnapshot.ProgramListener {
            override fun onProgramClick(position: Int) { openProgramDialog(position) }
        }

        snapshotAdapter = ProgramListAdapter(
            resources.getColor(R.color.white),
            resources.getColor(R.color.darkgrey),
            resources.getColor(R.color.lightgrey),
            listener
        )
        recyclerView.adapter = snapshotAdapter
        return rootView
    }

    /**
     * Only acts while the editor is visible, and hides the keyboard through the editor's window
     * token before the editor goes GONE; the label gets the template's name, not the stored
     * snapshot's.
     */
    private fun hideNameEditor() {
        if (editIndex != 0) {
            if (programNameEditors.get(editIndex).visibility == View.VISIBLE) {
                val imm =
                    requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(programNameEditors.get(editIndex).windowToken, 0)

                programNameEditors.get(editIndex).visibility = View.GONE
                val master = MasterStore.instance
                programNameViews.get(editIndex).text = master.snapshotTemplate.name
                programNameViews.get(editIndex).visibility = View.VISIBLE
                editIndex = 0
            }
        }
    }

    /**
     * Called when the user clicks on a plan.
     * An existing plan is opened for editing, an empty slot shows a dialog to add a new plan.
     */
  private fun openProgramDialog(programNo: Int) {
        // Kept in the companion so that onResume can reopen this same slot after the help page returns;
        // -1 means none.
        pendingProgramNo = programNo
        // Closing any earlier dialog stops two dialogs stacking; clearing helpOpened means only a
        // Help tap in this dialog can trigger a reopen.
        dismissDialog()
        helpOpened = false
        Timber.d("DBG DB showDialog programNo:$programNo")
        val dialog = Dialog(requireActivity())
        editDialog = dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_snapshot_edit)

        val window = dialog.window!!
        window.setBackgroundDrawableResource(android.R.color.transparent)

        val dialogTitle = dialog.findViewById<TextView>(R.id.dialog_title)
        
        // Locks the same monitor as the Add button so snapshot reads and template writes don't
        // interleave with other code holding this lock.
        synchronized(MasterStore::class.java) {
            val master = MasterStore.instance
            val snapshot = master.getSnapshotAt(programNo)

            // For an existing snapshot the dialog built above is never shown; addSnapshot goes
            // straight to the set-time page.
            if (snapshot != null) {
                editingSnapshotId = snapshot.snapshotId
                addSnapshot(master, editingSnapshotId)
            } else {
                editingSnapshotId = null
                dialogTitle.text = getString(R.string.EditNewSnapshotTitleString)
                
                val btnAdd = dialog.findViewById<Button>(R.id.btnAdd)
                btnAdd.visibility = View.VISIBLE
                // editingSnapshotId is null here, so addSnapshot searches for the first free "p"
                // id when the button is tapped.
                btnAdd.setOnClickListener {
                    synchronized(MasterStore::class.java) {
                        addSnapshot(MasterStore.instance, editingSnapshotId)
                    }
                }

                dialog.findViewById<View>(R.id.btnDelete).visibility = View.GONE
                dialog.findViewById<View>(R.id.btnEditProgram).visibility = View.GONE
                
                val btnHelp = dialog.findViewById<Button>(R.id.btnHelp)
                btnHelp.visibility = View.VISIBLE
                // The flag is set before navigation so onResume, returning from help, knows this
                // dialog should come back.
                btnHelp.setOnClickListener {
                    helpOpened = true
                    AppUtils.dispatchActivityAction(activity, "FragmentAirconHelp", 0)
                }

                dialog.findViewById<TextView>(R.id.renameDescription).setText(R.string.newPlanInstruction)

                dialog.findViewById<View>(R.id.btnCancel).setOnClickListener {
                    dismissAll()
                }

                // Outside touches are ignored, so Cancel, via dismissAll, is the way to close this
                // dialog.
                dialog.setCanceledOnTouchOutside(false)
                dialog.show()
            }
        }

    }



    /**
     * Copies the given plan, or initialises the next free one, into the snapshot template
     * and opens the set-time page.
     */
    private fun addSnapshot(master: MasterStore, readSnapshotId: String?) {
        var newSnapshotId: String? = readSnapshotId
        var newSnapshotNumber = 0
        var missingSnapshot = false
        var readSnapshot: SnapshotData? = null

        // A stale id that no longer maps to a snapshot falls through to the free-slot search
        // below.
        if (newSnapshotId != null) {
            readSnapshot = master.masterData.snapshots[newSnapshotId]
            if (readSnapshot == null) {
                newSnapshotId = null
            }
        }

        if (newSnapshotId == null) {
            // find next plan id
            for (i in 1..SnapshotData.MAX_NO_SNAPSHOTS) {
                readSnapshot = master.masterData.snapshots["p" + i]
                if (readSnapshot == null) {
                    missingSnapshot = true
                }
                if (missingSnapshot) {
                    newSnapshotId = "p" + i
                    newSnapshotNumber = i
                    break
                }
            }

        }

        if (newSnapshotId == null) {
            // none found
            newSnapshotNumber = 0
        }

        if (newSnapshotId == null && newSnapshotNumber == 0) {
            return  // shouldn't normally occur
        }

        // copy snapshot, or initialise new
        val mSnapshot = master.snapshotTemplate
        mSnapshot.snapshotId = newSnapshotId
        var nameFound = false

        // For an existing snapshot newSnapshotNumber stays 0, so a null stored name falls back to
        // "Plan 0".
        if (!missingSnapshot) {
            val snapshotName = readSnapshot!!.name
            if (snapshotName != null) {
                // edit existing plan
                mSnapshot.name = snapshotName
                nameFound = true
            }
        }

        if (!nameFound) {
            mSnapshot.enabled = true
            mSnapshot.name = "Plan " + newSnapshotNumber
        }

        // Start is the current time in minutes since midnight; at 23:30 it is 1410, and stop is
        // (1410 + 120) % 1440 = 90, which is 01:30.
        if (missingSnapshot) {
            // add new snapshot
            mSnapshot.startTime = Calendar.getInstance()[Calendar.HOUR_OF_DAY] * 60 + Calendar.getInstance()[Calendar.MINUTE]
            // Two hours later, past midnight wrapping to the next day's minutes.
            mSnapshot.stopTime = (mSnapshot.startTime!! + 120) % (24 * 60)
            mSnapshot.activeDays = 0
            mSnapshot.initialiseAirconsCollection(master.masterData.aircons)
            val selectedCity = ActivityMain.systemType()
            // The zone10e summary is built from the current aircon's data, and any other or null
            // system type uses the generic summary.
            if (selectedCity != null && selectedCity.contains("zone10")) {
                mSnapshot.summary = mSnapshot.generateSummaryForZone10e(
                    AirconFunctions.zone10eSummaryData(
                        master.currentAircon
                    )
                )
            } else {
                mSnapshot.summary = mSnapshot.generateSummary()
            }
        } else {
            // copy existing plan to snapshotTemplate
            mSnapshot.startTime = readSnapshot!!.startTime
            mSnapshot.stopTime = readSnapshot.stopTime
            mSnapshot.activeDays = readSnapshot.activeDays
            mSnapshot.summary = readSnapshot.summary
            mSnapshot.enabled = readSnapshot.enabled
        }
        // Navigation comes last so the template is fully filled before the set-time page opens.
        AppUtils.dispatchActivityAction(activity, "FragmentProgramSetTime", 0)
    }


    /**
     * This holds the id of the snapshot opened in the dialog, and is null for an empty slot.
     */
    private var editingSnapshotId: String? = null

    private fun dismissDialog() {
        if (editDialog != null) {
            editDialog!!.dismiss()
            editDialog = null
        }
    }

    private fun dismissAll() {
        dismissDialog()
        hideNameEditor()
    }

    /**
     * Counterpart of onResume: it stops the listener that onResume registers and puts any open
     * name editor back to its label.
     */
    override fun onPause() {
        super.onPause()
        // Unlike hideNameEditor, this skips the keyboard and the label text, but also shows the
        // slot's background again.
        snapshotAdapter!!.unregisterSnapshotListener()
        dismissDialog()
        if (editIndex != 0) {
            programNameEditors.get(editIndex).visibility = View.GONE
            programNameViews.get(editIndex).visibility = View.VISIBLE
            programNameBackgrounds.get(editIndex).visibility = View.VISIBLE
            editIndex = 0
        }
    }

    override fun onResume() {
        super.onResume()
        snapshotAdapter!!.registerSnapshotListener()
        // reopen the dialog when coming back from the help page
        if (shouldReopenDialog && helpOpened) {
            // A value of -1 means no slot was pending, so nothing reopens.
            if (pendingProgramNo != -1) {
                openProgramDialog(pendingProgramNo)
            }
        }
        // Clear state
        helpOpened = false
        shouldReopenDialog = false
        pendingProgramNo = -1
    }

    /**
     * A long press and a cancelled long press both open the same dialog for the slot.
     */
    override fun onLongPress(v: View?, position: Int) {
        Timber.d("DBG DB onItemLongClick event")
        openProgramDialog(position)
    }

    override fun onLongPressCancel(v: View, programNo: Int) {
        Timber.d("DBG DB onItemClick event")
        openProgramDialog(programNo)
    }

    /**
     * This closes the popup and any name editor, and returns true to mark the click as handled.
     */
    override fun onClick(v: View?): Boolean {
        Timber.d("DBG DB onclick event")
        // close dialog (popup)
        editDialog?.dismiss()
        hideNameEditor()
        return true
    }

    /**
     * The long click is consumed so nothing else handles it.
     */
    override fun onLongClick(v: View?): Boolean {
        Timber.d("DBG DB onLongClick event")
        return true
    }

    companion object {
        private val TAG = AirconProgramsFragment::class.java.simpleName
        val spanPortrait = 1    // snapshots/programs per row in portrait view
        val spanLandscape = 2   // snapshots/programs per row in landscape view

        @JvmField
        var shouldReopenDialog = false
        private var pendingProgramNo = -1
        private var helpOpened = false
    }
}

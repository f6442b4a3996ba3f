/*
 * Shows the list of remote device names in a RecyclerView and lets the user remove one after
 * confirming in a dialog. Each row's delete button goes through the static companion helpers,
 * which call back into the adapter to open the confirmation dialog and, on confirmation, remove
 * the device. Removal edits the MasterStore system data and the shown list together under a lock
 * on the MasterStore class. It then sends a setRemoveDevice message carrying the device id. At
 * most one dialog is referenced at a time.
 */
package com.renrilin.advantage

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import timber.log.Timber

/****************************************************************
Adapter that feeds device list for RemoteAccess remote devices
*****************************************************************/
class RemoteDeviceAdapter(mDataset: MutableList<String>) :
    RecyclerView.Adapter<RemoteDeviceAdapter.DeviceViewHolder>() {

    /**
     * The same list object passed in, not a copy, so removals also change the caller's list; its
     * indices must match the store's deviceIds.
     */
    private var devices: MutableList<String> = mDataset
    private var dialog: Dialog? = null

    companion object {
        private val TAG = RemoteDeviceAdapter::class.java.simpleName

        private fun onDeleteClicked(holder: DeviceViewHolder, adapter: RemoteDeviceAdapter, view: View) {
            // adapterPosition is read at click time, so it reflects removals made after this row
            // was bound.
            Timber.e("DBGSS onclick!!! pos:${holder.adapterPosition}")
            adapter.showRemoveConfirmDialog(view.context, holder.adapterPosition)
        }

        private fun onConfirmRemoveClicked(adapter: RemoteDeviceAdapter, position: Int, view: View) {
            adapter.hideDialog()
            adapter.removeDevice(view.context, position)
        }

        private fun onCancelClicked(adapter: RemoteDeviceAdapter, view: View) {
            adapter.hideDialog()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {

        val inflater = LayoutInflater.from(parent.context)
        val view =
            inflater.inflate(R.layout.layout_device_in_remote_access, parent, false)
        return DeviceViewHolder(view)
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        val deviceName = devices[position]
        holder.deviceName.text = deviceName

        holder.deleteButton.setOnClickListener { view ->
            onDeleteClicked(holder, this, view)
        }
    }

    override fun getItemCount(): Int {
        return devices.size
    }


    private fun removeDevice(context: Context, position: Int) {
        var id: String?
        synchronized(MasterStore::class.java) {
            try {
                val masterStore = MasterStore.getInstance()
                // The row index selects the id; a position outside deviceIds throws
                // IndexOutOfBoundsException, which is caught and logged below.
                id = masterStore.masterData.system.deviceIds!![position]
                // make sure the item id isn't already removed
                id?.takeIf {  devices.isNotEmpty() }?.let {
                    // deviceIds loses the entry by index, while deviceIdsV2 and deviceNames lose
                    // it by id. For position 1 of a, b, c, id b goes from all three and the second
                    // row disappears.
                    masterStore.masterData.system.deviceIds!!.removeAt(position)
                    masterStore.masterData.system.deviceIdsV2!!.remove(it)
                    masterStore.masterData.system.deviceNames!!.remove(it)
                    devices.removeAt(position)
                    notifyDataSetChanged()
                    // The message, id=b in that example, is sent only after the local lists and
                    // the view are updated.
                    AppUtils.sendJsonMessageWithSanitising(context,
                        "setRemoveDevice",
                        "id=$it"
                    )
                }
            } catch (e: IndexOutOfBoundsException) {
                Timber.e("IndexOutOfBoundsException exception")
            }
        }
    }

    private fun showRemoveConfirmDialog(context: Context, position: Int) {
        // Closing any earlier dialog first keeps the field pointing at the only one that can be
        // showing.
        dismissDialog()
        dialog = Dialog(context)
        dialog?.let { dialog->
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_snapshot_edit)
            dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)

            val title = dialog.findViewById(R.id.dialog_title) as TextView
            title.text = "remove device"

            val deleteButton = dialog.findViewById(R.id.btnDelete) as Button
            deleteButton.visibility = View.VISIBLE

            val editButton = dialog.findViewById(R.id.btnEditProgram) as Button
            editButton.visibility = View.GONE

            val description = dialog.findViewById(R.id.renameDescription) as TextView
            description.text = "this will delete this device, are you sure?"

            // Uses the position captured when the dialog opened.
            deleteButton.setOnClickListener {
                onConfirmRemoveClicked(this, position, it)
            }

            val cancel = dialog.findViewById(R.id.btnCancel) as Button
            cancel.text = "cancel"
            cancel.setOnClickListener {
                onCancelClicked(this, it)
            }

            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }
    }

    fun dismissDialog(){
        dialog?.dismiss()
        dialog = null
    }

    private fun hideDialog(){
        dismissDialog()
    }


    class DeviceViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {

        var deviceName: TextView = layout.findViewById(R.id.device_list)
        var deleteButtonLayout: View = layout.findViewById(R.id.delete_button_layout)
        var deleteButton: Button = layout.findViewById(R.id.btnDelete)
        var layoutView: View = layout

        /**
         * When AppUtils.isAnywair() is true the delete area is hidden, so rows offer no removal.
         */
        init {
            if(AppUtils.isAnywair()){
                deleteButtonLayout.visibility = View.GONE
            }
        }
    }
}

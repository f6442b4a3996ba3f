/*
 * Lists the system backups stored in MasterStore.backupStore, newest first, and lets the user
 * restore or delete each one. refresh() rebuilds the shared configs list from the store and tells
 * the adapter; it runs on resume, after a delete and on each backupDataUpdate broadcast while the
 * screen is resumed. Row taps reach the listener by position, which opens one confirmation dialog
 * at a time; the dialog's button either sends the backup to the system or removes it and
 * refreshes.
 */
package com.renrilin.advantage

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.data.BackupConfig
import com.renrilin.advantage.data.SystemData
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.google.gson.Gson

/**
 * The screen of "FragmentManageTspBackup" and "FragmentRestoreBackup": the system backups kept on
 * this device (MasterStore.backupStore, which BackupFunctions saves as system data arrives), newest
 * first. A row's view shows the backup's summary and restores it to the system; its delete removes
 * it. The list follows the backupDataUpdate broadcast.
 */
class BackupFragment : BaseControlFragment() {
    /**
     * The same list object the adapter shows, so a row position indexes it directly; only
     * refresh() refills it.
     */
    private val configs = ArrayList<BackupConfig>()
    private val functions = BackupFunctions()
    private var dialog: Dialog? = null

    private val listener = object : BackupDataAdapter.BackupViewHolder.BackupActionListener {
        override fun onViewClicked(position: Int) {
            // getOrNull ignores a position that no longer exists in the list, so a stale tap does
            // nothing.
            val config = configs.getOrNull(position) ?: return
            val summary = BackupFunctions.buildStyledSummary(context, functions.getBackupSummary(context, config))
            showDialog(config.systemName, summary, getString(R.string.restoreString)) { restore(config) }
        }

        override fun onDeleteClicked(position: Int) {
            val config = configs.getOrNull(position) ?: return
            showDialog(getString(R.string.advanced_backup_delete_title), getString(R.string.advanced_backup_delete_text), null) {
                // Removed under the MasterStore lock that refresh() also takes, then the list is
                // rebuilt from the store.
                synchronized(MasterStore::class.java) {
                    functions.removeBackupConfig(context, MasterStore.getInstance().backupStore, config)
                }
                refresh()
            }
        }
    }
    private val adapter = BackupDataAdapter(configs, listener)

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = refresh()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_backups, container, false)
        view.findViewById<RecyclerView>(R.id.backup_list).let {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = adapter
        }
        // Returns to the advanced setup screen with the extra saved in SharedPreferencesStore.
        view.findViewById<View>(R.id.btnBack).setOnClickListener {
            AppUtils.dispatchActivityActionWithExtra(activity, "FragmentAdvancedSetup", 0, SharedPreferencesStore.getActionExtra())
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        // Refreshing before registering picks up changes made while the screen was paused.
        refresh()
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(receiver, IntentFilter("com.renrilin.advantage.backupDataUpdate"))
    }

    override fun onPause() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver)
        // Dismissed here so the dialog does not outlive the resumed screen.
        dialog?.dismiss()
        super.onPause()
    }

    private fun refresh() {
        configs.clear()
        synchronized(MasterStore::class.java) {
            // Flattens the configs of every stored system into one list; a null map adds nothing.
            MasterStore.getInstance().backupStore.backups?.values?.forEach { configs.addAll(it.backupConfigs?.values.orEmpty()) }
        }
        // A missing lastUpdated sorts as 0, so it goes last: 300, null, 200 become 300, 200, null.
        configs.sortByDescending { it.lastUpdated ?: 0L }
        adapter.notifyDataSetChanged()
    }

    /** The backup's aircons and system name go to the system as the app's own changes do. */
    private fun restore(config: BackupConfig) {
        // A backup that cannot be parsed sends nothing and shows no toast.
        val backup = functions.parseMasterData(config) ?: return
        val context = requireContext()
        // Aircons are sent only when the backup has any, and the name only when it is not null;
        // the toast shows in every case that got this far.
        if (backup.aircons.isNotEmpty())
            AppUtils.sendJsonMessageWithSanitising(context, "setAircon", "json=" + Gson().toJson(backup.aircons))
        backup.system.name?.let {
            // A new SystemData carries only the name, so no other system field is sent.
            AppUtils.sendJsonMessageWithSanitising(context, "setMySystem", "json=" + SystemData().apply { name = it }.generateJSONString())
        }
        Toast.makeText(context, R.string.advanced_backup_restored, Toast.LENGTH_SHORT).show()
    }

    /** The dialog the app's other confirmations use: [action] on its button, which [actionText] names. */
    private fun showDialog(title: String?, text: CharSequence, actionText: String?, action: () -> Unit) {
        // At most one dialog is tracked, so onPause can dismiss it.
        dialog?.dismiss()
        val dialog = Dialog(requireContext()).also { dialog = it }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_snapshot_edit)
        dialog.findViewById<TextView>(R.id.dialog_title).text = title
        dialog.findViewById<TextView>(R.id.renameDescription).text = text
        dialog.findViewById<View>(R.id.btnEditProgram).visibility = View.GONE
        dialog.findViewById<Button>(R.id.btnDelete).let { button ->
            actionText?.let { button.text = it }
            button.setOnClickListener {
                // The dialog closes before the action runs.
                dialog.dismiss()
                action()
            }
        }
        dialog.findViewById<View>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }
}

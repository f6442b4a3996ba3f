/*
 * Shows saved backups as RecyclerView rows, each with a name, a summary, a relative "last updated"
 * age, and view and delete buttons. onBindViewHolder fills each row. A row is marked as the
 * current system when its hardware id and backup id both match the live master data, and that
 * row's delete control is hidden. Button taps go from the holder's onClick to the
 * BackupActionListener with the row's adapter position, so the caller decides what view and delete
 * do.
 */
package com.renrilin.advantage

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.data.BackupConfig
import com.renrilin.advantage.data.HardwareConfig
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.lights.LightViewHolder

internal class BackupDataAdapter(private val dataSet: ArrayList<BackupConfig>, private val backupListener: BackupDataAdapter.BackupViewHolder.BackupActionListener) :
    RecyclerView.Adapter<BackupDataAdapter.BackupViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BackupViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_backup_data, parent, false)
        return BackupViewHolder(view, backupListener)
    }

    override fun onBindViewHolder(holder: BackupViewHolder, position: Int) {
        val config = dataSet.get(position)
        val nowMillis = System.currentTimeMillis()
        // Elapsed milliseconds are cut to whole minutes by Long division, then bucketed as
        // minutes, hours, days, 31-day months and 12-month years. For example, 3000 minutes is not
        // under 120, so diffHours is 50; that is not under 48, so diffDays is 2 and the text reads
        // "2 days ago".
        val diffMinutes = (nowMillis - config.lastUpdated!!) / MILLIS_PER_MINUTE
        val lastUpdatedStr = when {
            diffMinutes == 0L -> "Last updated: Just now"
            diffMinutes == 1L -> "Last updated: 1 minute ago"
            diffMinutes < 60 -> "Last updated: $diffMinutes minutes ago"
            // Anything from 60 to 119 minutes reads as one hour, so the hour counts below start at
            // 2; likewise exactly 31 days is one month, and 62 days gives diffMonths 2.
            diffMinutes < 120 -> "Last updated: 1 hour ago"
            else -> {
                val diffHours = diffMinutes / 60
                when {
                    diffHours < 24 -> "Last updated: $diffHours hours ago"
                    diffHours < 48 -> "Last updated: 1 day ago"
                    else -> {
                        val diffDays = diffHours / 24
                        when {
                            diffDays < 31 -> "Last updated: $diffDays days ago"
                            diffDays == 31L -> "Last updated: 1 month ago"
                            else -> {
                                val diffMonths = diffDays / 31
                                when {
                                    diffMonths < 12 -> "Last updated: $diffMonths months ago"
                                    diffMonths == 12L -> "Last updated: 1 year ago"
                                    else -> "Last updated: ${diffMonths / 12} years ago"
                                }
                            }
                        }
                    }
                }

            }

        }
        val systemName = config.systemName
        // At most the first 5 characters of the backupId.
        val idPrefix = config.backupId!!.take(5)
        // The name is rebuilt on every bind, so a "(Current system)" suffix from a recycled row
        // never carries over.
        var nameStr = "$systemName[$idPrefix]"
        holder.nameText.text = nameStr
        holder.summaryText.text = config.summary
        holder.lastUpdatedText.text = lastUpdatedStr
        synchronized(MasterStore::class.java) {
            val master = MasterStore.getInstance()
            val hardwareId = HardwareConfig()
            hardwareId.updateFromMasterData(master.masterData)
            // The row is the current system only when the hardware id generated from the backup's
            // config equals the one generated from the live master data and the backup ids are
            // equal. The check runs while holding the MasterStore class lock.
            val matches = config.hardwareConfig!!.generateHardwareId().equals(
                hardwareId.generateHardwareId()
            ) && config.backupId.equals(master.masterData.system.backupId)
            holder.setDeleteEnabled(!matches)
            if (matches) {
                nameStr += " (Current system)"
                // Both branches set the colour because holders are recycled; without the else
                // branch, a reused row would keep the current-system colour.
                holder.nameText.setTextColor(MyApp.getAppContext().resources.getColor(R.color.setting))
                holder.nameText.text = nameStr
            } else {
                holder.nameText.setTextColor(MyApp.getAppContext().resources.getColor(R.color.darkgrey))
            }
        }
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    companion object {
        private const val MILLIS_PER_MINUTE = 60000
        private val TAG = BackupDataAdapter::class.java.simpleName
    }

    class BackupViewHolder internal constructor(itemView: View, private val listener: BackupActionListener?) : LightViewHolder(itemView) {

        /**
         * Left empty; onBindViewHolder sets this holder's views directly.
         */
        override fun bind(position: Int) {
        }

        /**
         * The current-system row gets false here, which hides the delete container and disables
         * its button together.
         */
        fun setDeleteEnabled(enabled: Boolean) {
            if (enabled) {
                deleteContainer.visibility = View.VISIBLE
            } else {
                // Note: Use INVISIBLE instead of GONE so that the view button does not change position
                deleteContainer.visibility = View.INVISIBLE
            }
            deleteButton.isEnabled = enabled
        }

        interface BackupActionListener {
            fun onDeleteClicked(position: Int)
            fun onViewClicked(position: Int)
        }

        val nameText: TextView = itemView.findViewById(R.id.txtBackupName)
        val summaryText: TextView = itemView.findViewById(R.id.txtSummary)
        val lastUpdatedText: TextView = itemView.findViewById(R.id.txtLastUpdated)
        private val viewButton: Button = itemView.findViewById(R.id.btnViewBackupData)
        private val deleteButton: Button = itemView.findViewById(R.id.btnDeleteBackupData)
        private val deleteContainer: ConstraintLayout = itemView.findViewById(R.id.imgDeleteBackupData)

        /**
         * This block must stay below the view properties. Kotlin runs initializers and init blocks
         * in declaration order, so above them the buttons would not be set yet.
         */
        init {
            viewButton.setOnClickListener(this)
            deleteButton.setOnClickListener(this)
        }

        /**
         * adapterPosition is RecyclerView.NO_POSITION (-1) when the row is no longer bound to an
         * item, and that value is passed to the listener as is.
         */
        override fun onClick(v: View) {
            when (v.id) {
                R.id.btnViewBackupData ->
                    if (listener != null) {
                        listener.onViewClicked(adapterPosition)
                    }
                R.id.btnDeleteBackupData ->
                    if (listener != null) {
                        listener.onDeleteClicked(adapterPosition)
                    }
            }
        }
    }
}

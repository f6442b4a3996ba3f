/*
 * Shows the monitors from the shared MasterStore as RecyclerView rows, plus one trailing row for
 * adding a monitor. Between startListening and stopListening the adapter is the store's change
 * listener and turns added, removed and updated events into RecyclerView notifications. Each
 * holder listens for update broadcasts only while it is attached to the window. Every store read
 * and listener change is synchronized on the MasterStore class.
 */
package com.renrilin.advantage.monitor

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.data.MonitorStore
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import timber.log.Timber

class MonitorAdapter(private val monitorListener: MonitorViewHolder.MonitorClickListener) :
    RecyclerView.Adapter<MonitorViewHolder>(), MonitorStore.OnMonitorChangeListener {

    companion object {
        private val TAG = MonitorAdapter::class.java.simpleName
    }

    override fun onBindViewHolder(holder: MonitorViewHolder, position: Int) {
        // Rows are reused, so add mode is reset to the monitor layout first; bind only records the
        // monitor id, and the visible content is filled on attach.
        holder.setAddMode(false)
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MonitorViewHolder {
        val rowView =
            LayoutInflater.from(parent.context).inflate(R.layout.layout_monitor_item, parent, false)
        return MonitorViewHolder(rowView, monitorListener)
    }


    /**
     * Attaching registers the holder's receiver and then fills the row from the store, so a
     * recycled holder is redrawn for its new position.
     */
    override fun onViewAttachedToWindow(holder: MonitorViewHolder) {
        holder.registerBroadcasts(holder.itemView.context)
    }
    override fun onViewDetachedFromWindow(holder: MonitorViewHolder) {
        holder.unregisterBroadcasts(holder.itemView.context)
    }

    /**
     * Registers this adapter as the store's change listener; stopListening passes null to clear
     * it, so the two calls should be paired.
     */
    fun startListening() {
        synchronized(MasterStore::class.java) {
            MasterStore.getInstance().stores.monitorStore.setOnMonitorChangeListener(this);
        }
    }

    fun stopListening() {
        synchronized(MasterStore::class.java) {
            MasterStore.getInstance().stores.monitorStore.setOnMonitorChangeListener(null);
        }
    }

    override fun onMonitorAdded(sender: String?, position: Int, oldPosition: Int) {
        Timber.d("Monitor added $sender at $position");
        notifyItemInserted(position);
    }

    override fun onMonitorRemoved(sender: String?, position: Int, oldPosition: Int) {
        Timber.d("Removing monitor $sender from $position");
        // A removal redraws every row instead of a single position.
        notifyDataSetChanged();
    }

    override fun onMonitorUpdated(sender: String?, position: Int) {
        Timber.d("Monitor updated $sender at $position");
        notifyItemChanged(position);
    }

    override fun getItemCount(): Int {
        // The count is read under the same lock as getMonitorAtPosition in bind, so both see one
        // store state. The last row is the add placeholder (hidden where monitors can't be edited).
        synchronized(MasterStore::class.java) {
            return MasterStore.getInstance().stores.monitorStore.numberOfMonitors() + 1
        }
    }
}

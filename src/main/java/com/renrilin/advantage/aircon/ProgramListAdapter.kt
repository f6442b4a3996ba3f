package com.renrilin.advantage.aircon

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.data.SnapshotData
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import timber.log.Timber

/**
 * Adapter for the snapshot grid. It shows one cell per stored snapshot, plus one empty cell for
 * adding a new snapshot until MAX_NO_SNAPSHOTS is reached. It updates through MasterStore snapshot
 * callbacks.
 */
class ProgramListAdapter(
    private val columns: Int,
    private val rows: Int,
    private val layoutMode: Int,
    private val programListener: ViewHolderSnapshot.ProgramListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), MasterStore.SnapshotListener {


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only ViewHolderSnapshot cells are bound. Any other holder type is left as it is.
        if ((holder as? ViewHolderSnapshot) == null) {
            return
        }
        holder.bind(position)
    }

    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        @Suppress("UNUSED_PARAMETER")
        viewType: Int
    ): RecyclerView.ViewHolder {
        val layout = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.view_one_program, viewGroup, false)
        return ViewHolderSnapshot(layout, columns, rows, layoutMode, programListener)
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        if ((holder as? ViewHolderSnapshot) == null) {
            return
        }
        // Holders listen only while attached, so off-screen cells get no updates.
        holder.register()
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        if ((holder as? ViewHolderSnapshot) == null) {
            return
        }

        holder.unregister()
    }

    // Number of items increases as snapshots are added.  View will show all the snapshots that
    // exist plus one to allow entry of a new one.
    override fun getItemCount(): Int {
        // This takes the same MasterStore class lock as listener registration, so the size is read
        // consistently with other store access.
        synchronized(MasterStore::class.java) {
            val snapshotIds= MasterStore.instance.snapshotIds
            val size = snapshotIds.size
            // up to the max number show free space for a new one.
            if (size < SnapshotData.MAX_NO_SNAPSHOTS){
                // With 3 snapshots below the maximum, this returns 4: the last cell is the empty
                // "add" slot.
                return size +1
            }
            return size
        }
    }


    fun registerSnapshotListener() {
        synchronized(MasterStore::class.java) {
            // The store holds a single listener, so this replaces any adapter registered before.
            MasterStore.instance.snapshotListener = this
        }
    }

    fun unregisterSnapshotListener() {
        synchronized(MasterStore::class.java) {
            MasterStore.instance.snapshotListener = null
        }
    }


    override fun onSnapshotInserted(snapshotId: String, position: Int, count: Int) {
        Timber.d("DBG DB Snapshot added $snapshotId at $position")
        // At this position the empty slot is replaced rather than followed by a new cell.
        // Inserting here would report one more item than getItemCount returns.
        if (position == SnapshotData.MAX_NO_SNAPSHOTS - 1){
            // final one - refresh it rather than insert, as the list cannot grow beyond MAX
            notifyItemChanged(position)
        }
        else {
            notifyItemRangeInserted(position, count)
        }
    }

    override fun onSnapshotRemoved(snapshotId: String, position: Int, count: Int) {
        Timber.d("DBG DB Removing snapshot $snapshotId from $position")
        notifyItemRangeRemoved(position, count)
        // A list that was full gets its empty "add" slot back at the end, so the count stays the same.
        if (MasterStore.instance.snapshotIds.size + count == SnapshotData.MAX_NO_SNAPSHOTS) {
            notifyItemInserted(SnapshotData.MAX_NO_SNAPSHOTS - 1)
        }
    }

    override fun onSnapshotReordered(from: Int, to: Int) {
        // nothing to do here.
        return
    }


    override fun onSnapshotChanged(snapshotId: String, position: Int) {
        Timber.d("DBG DB Snapshot updated due to $snapshotId at $position")
        notifyItemChanged(position)
    }


}

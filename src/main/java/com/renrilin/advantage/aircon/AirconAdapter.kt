/*
 * Shows one grid cell per aircon in the shared MasterStore and keeps the list in step with it. The
 * grid layout manager gets a span lookup at construction, so every aircon cell spans the whole
 * row. Once registerListener has made this adapter MasterStore's aircon listener, store callbacks
 * post a full rebind to the main thread. Each view holder registers its broadcasts only while
 * attached to the window. The item count and listener changes read or write MasterStore under the
 * lock on its class object.
 */
package com.renrilin.advantage.aircon

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import java.lang.ref.WeakReference

class AirconAdapter(private val layoutManager: GridLayoutManager) : RecyclerView.Adapter<AirconViewHolder>(),
        MasterStore.AirconListener {

    /**
     * Holds the grid manager only weakly, so this adapter-owned lookup does not keep the manager
     * alive by itself.
     */
    private val spanSizeLookup = AirconSpanSizeLookup()

    init {
        spanSizeLookup.setGridLayoutManager(layoutManager)
        // Must run before the grid lays out, or the manager falls back to its default span sizes.
        layoutManager.spanSizeLookup = spanSizeLookup
    }

    fun getLayoutManager(): GridLayoutManager {
        return layoutManager
    }

    override fun onBindViewHolder(holder: AirconViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): AirconViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.view_single_aircon, viewGroup, false)
        return AirconViewHolder(view)
    }

    override fun onViewAttachedToWindow(holder: AirconViewHolder) {
        holder.registerBroadcasts()
    }

    override fun onViewDetachedFromWindow(holder: AirconViewHolder) {
        holder.unregisterBroadcasts()
    }

    override fun onAirconsChanged() {
        // Store callbacks may arrive on any thread, so the rebind is posted to the main handler;
        // if there is no activity or handler, the update is dropped.
        ActivityMain.activity?.mainHandler?.post { notifyDataSetChanged() }
    }

    fun registerListener() {
        // Takes the same class-level lock that ZoneHelper and getItemCount use, so the swap cannot
        // interleave with other guarded store access.
        synchronized(MasterStore::class.java) {
            MasterStore.getInstance().setAirconListener(this)
        }
    }

    fun unregisterListener() {
        synchronized(MasterStore::class.java) {
            MasterStore.getInstance().setAirconListener(null)
        }
    }

    override fun onZoneChanged(airconUid: String, zoneIndex: Int) {

    }

    override fun onZoneMoved(fromIndex: Int, toIndex: Int) {
        ActivityMain.activity?.mainHandler?.post { notifyDataSetChanged() }
    }

    override fun onAirconsAdded() {
        ActivityMain.activity?.mainHandler?.post { notifyDataSetChanged() }
    }

    override fun requestScrollToPosition(position: Int) {
        // requestLayout follows the scroll so the grid re-measures at once instead of waiting for
        // the next layout pass.
        layoutManager.scrollToPosition(position)
        layoutManager.requestLayout()
    }

    override fun getItemCount(): Int {
        synchronized(MasterStore::class.java) {
            // Counts the aircons in the master data under the lock, so a concurrent store update
            // cannot change the size during the read.
            return MasterStore.getInstance().masterData.aircons.size
        }
    }

    private class AirconSpanSizeLookup : GridLayoutManager.SpanSizeLookup() {

        private var gridLayoutManagerRef: WeakReference<GridLayoutManager>? = null

        /**
         * Every position takes the full span count, which gives one aircon per row; with 3 spans
         * each cell gets 3. If the manager was never set or has been collected, each cell falls
         * back to 1 span.
         */
        override fun getSpanSize(position: Int): Int {
            if (gridLayoutManagerRef == null) {
                AppUtils.logFatalErrorMessage(RuntimeException(), "null gridLayoutManagerWeakReference")
            }
            val manager = gridLayoutManagerRef?.get()
            return manager?.spanCount ?: 1
        }

        fun setGridLayoutManager(gridLayoutManager: GridLayoutManager) {
            this.gridLayoutManagerRef = WeakReference(gridLayoutManager)
        }
    }
}

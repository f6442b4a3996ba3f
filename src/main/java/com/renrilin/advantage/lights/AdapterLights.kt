/*
 * Shows the light store's expanded list of lights in a grid RecyclerView and keeps the grid in
 * step with the store. registerLightListener sets this adapter as the store's change listener.
 * Each add, remove, move or update event becomes the matching RecyclerView notification, and if
 * that call throws IllegalStateException, a full refresh is posted to the main activity's handler
 * instead. Item count and view type are read from the store under the MasterStore class lock. The
 * nested span lookup asks the adapter for each row's type so that type 1 rows fill the grid. When
 * the drag helper is attached, a drop reaches onItemMoved, which writes the new position to the
 * store before notifying the move.
 */
package com.renrilin.advantage.lights

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.HardwareDetector
import com.renrilin.advantage.data.LightStore
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import org.koin.java.KoinJavaComponent.get
import timber.log.Timber
import java.lang.ref.WeakReference

/**
 * The layout manager is kept so its span lookup can be replaced at construction and so
 * requestScrollToPosition can scroll it.
 */
class AdapterLights(private val layoutManager: GridLayoutManager) :
    RecyclerView.Adapter<LightViewHolder>(), LightStore.LightChangeListener, LightDragCallback.ItemMoveListener {

    companion object {
        private val tag: String = AdapterLights::class.java.simpleName
    }

    /**
     * Holds only weak references back to this adapter and the layout manager, set by attach in the
     * init block below.
     */
    private final val gridSpanSizeLookup = GridSpanSizeLookup()

    init {
        // attach must run before the lookup is installed: while either reference is unset,
        // getSpanSize logs a fatal error and returns 1 for every row.
        gridSpanSizeLookup.attach(layoutManager, this)
        layoutManager.spanSizeLookup = gridSpanSizeLookup
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun postponeRefresh() {
        // THis method handles the rare case where more than one adapter update message
        // could be received (concurrently) and IllegalStateException could be thrown
        Timber.d( "Postponing data ")
        // Posting defers the full refresh to a later turn of the handler's queue, outside the
        // layout pass in which the direct notify threw; with no activity instance or no handler,
        // nothing is refreshed.
        val ma = ActivityMain.instance
        ma?.handler?.post { notifyDataSetChanged() }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The drag-to-reorder helper is attached only when the hardware detector reports the
        // service, so without it rows cannot be reordered by touch.
        val hardwareDetector: HardwareDetector = get(HardwareDetector::class.java)
        if (hardwareDetector.isAaServiceFound()) {
            val callback: ItemTouchHelper.Callback = LightDragCallback(this)
            val touchHelper = ItemTouchHelper(callback)
            touchHelper.attachToRecyclerView(recyclerView)
        }
    }

    override fun onBindViewHolder(holder: LightViewHolder, position: Int) {
        // Holders of any other class are left unbound.
        if (holder is LightViewHolder2)
            holder.bind(position)
        else if (holder is LightGroupViewHolder)
            holder.bind(position)
    }

    /**
     * dataValue is the view type from getItemViewType: 1 inflates the group header, 3 the relay
     * layout, and any other value the plain light layout, e.g. type 2 gets layout_light inside a
     * LightViewHolder2.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, dataValue: Int): LightViewHolder {
        val viewholder: LightViewHolder
        when (dataValue) {
            1 -> {
                val view: View = LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.layout_light_group_header, viewGroup, false)
                viewholder = LightGroupViewHolder(view, dataValue)
            }
            3 -> {
                val view: View = LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.layout_light_relay, viewGroup, false)
                viewholder = LightViewHolder2(view, dataValue)
            }
            else -> {
                val view: View = LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.layout_light, viewGroup, false)
                viewholder = LightViewHolder2(view, dataValue)
            }
        }

        return viewholder
    }

    override fun onViewAttachedToWindow(holder: LightViewHolder) {
        // Broadcast registration follows window attachment so only on-screen holders listen;
        // onViewDetachedFromWindow undoes it for the same holder class.
        if (holder is LightViewHolder2) holder.registerBroadcasts() else if (holder is LightGroupViewHolder) holder.register()
    }

    override fun onViewDetachedFromWindow(holder: LightViewHolder) {
        if (holder is LightViewHolder2) holder.unregisterBroadcasts() else if (holder is LightGroupViewHolder) holder.unregister()
    }

    // Event listeners for changes to data model
    override fun onLightsAdded(id: String?, position: Int, number: Int) {
        // A zero-length range is skipped so no empty notification is issued.
        if (number == 0) return
        Timber.d( "Adding $id to position $position number added $number")
        try {
            // we can get a Rare illegal state exception if we try an update the view
            // during the layout..
            notifyItemRangeInserted(position, number)
        } catch (e: IllegalStateException) {
           postponeRefresh()
        }
    }

    override fun onLightsRemoved(id: String?, position: Int, number: Int) {
        if (number == 0) return
        Timber.d( "Removing $id from position $position number removed $number")
        try {
            notifyItemRangeRemoved(position, number)
        } catch (e: IllegalStateException) {
            postponeRefresh()
        }
    }

    override fun onLightMoved(id: String?, fromPosition: Int, toPosition: Int) {
        // A move onto the same position would change nothing, so it is skipped.
        if (fromPosition == toPosition) return
        Timber.d( "Moving $id from $fromPosition to $toPosition"  )
        try {
            notifyItemMoved(fromPosition, toPosition)
        } catch (e: IllegalStateException) {
            postponeRefresh()
        }
    }

    override fun onLightUpdated(position: Int) {
        try {
            notifyItemChanged(position)
        } catch (e: IllegalStateException) {
            postponeRefresh()
        }
    }

    /**
     * Store changes reach this adapter only from this call until unregisterLightListener sets the
     * listener back to null.
     */
    fun registerLightListener() {
        synchronized(MasterStore::class.java) {
            val masterStore: MasterStore = MasterStore.instance
            masterStore.stores.lightStore.setOnLightChangeListener(this)
        }
    }

    fun unregisterLightListener() {
        synchronized(MasterStore::class.java) {
            val masterStore = MasterStore.instance
            masterStore.stores.lightStore.setOnLightChangeListener(null)
        }
    }

    override fun getItemCount(): Int {
        synchronized(MasterStore::class.java) {
            val masterStore = MasterStore.instance
            // This count and getItemViewType index the same expanded list, so positions agree
            // between them.
            return masterStore.stores.lightStore.numberOfExpandedLightsToShow()
        }
    }

    override fun requestScrollToPosition(position: Int) {
        layoutManager.scrollToPosition(position)
        layoutManager.requestLayout()
    }

    override fun getItemViewType(position: Int): Int {
        synchronized(MasterStore::class.java) {
            // Throws if the store has no expanded light at this position or its type is null; the
            // returned type drives both onCreateViewHolder and the span lookup.
            val expandedLight = MasterStore.instance.stores.lightStore.getExpandedLightByPosition(position)
            return expandedLight!!.type!!
        }
    }

    /**
     * Called by the drag callback with the drop position. Returns without change if the holder's
     * light is not in the store or its expanded position is negative; a drop at position 0 is
     * ignored, so nothing moves above the first row.
     */
    override fun onItemMoved(viewHolderLight: LightViewHolder2, position: Int) {

        synchronized(MasterStore::class.java) {
            val masterStore = MasterStore.instance
            val light = masterStore.stores.lightStore.getLight(viewHolderLight.getLightId()) ?: return

            if (position > 0) {
                val context: Context = viewHolderLight.itemView.context
                // Pause light updates while the move is in progress
                viewHolderLight.pauseLightUpdates(context)
                val fromPosition = masterStore.stores.lightStore.getExpandedLightPosition(viewHolderLight.getLightId())
                if (fromPosition < 0) {
                    Timber.d( "Moving light failed - no fromPosition")
                    return
                }
                Timber.d( "Moving light " + viewHolderLight.getLightId() + " to position "  + position)
                // The store is updated before notifyItemMoved so rebinding reads the new order,
                // e.g. dragging from row 4 to row 2 stores position 2, then moves row 4 to 2.
                masterStore.stores.lightStore.updatePosition(context, viewHolderLight.getLightId()!!, position)
                notifyItemMoved(fromPosition, position)
            }
        }
    }

    private class GridSpanSizeLookup : GridLayoutManager.SpanSizeLookup() {

        private var gridLayoutManagerRef: WeakReference<GridLayoutManager>? = null
        private var adapterRef: WeakReference<AdapterLights>? = null

        /**
         * Type 1 rows get the full span count, e.g. 3 on a three-column grid, so a group header
         * sits alone on its row; every other row takes one column.
         */
        override fun getSpanSize(position: Int): Int {
            if ((gridLayoutManagerRef == null) || (adapterRef == null)) {
                if (gridLayoutManagerRef == null) {
                    AppUtils.logFatalErrorMessage(RuntimeException(), "null gridLayoutManagerWeakReference")
                }
                if (adapterRef == null) {
                    AppUtils.logFatalErrorMessage(RuntimeException(), "null adapterLightsWeakReference")
                }
                return 1
            }

            val gridLayoutManager: GridLayoutManager? = gridLayoutManagerRef!!.get() as GridLayoutManager?
            val adapterLights: AdapterLights = adapterRef!!.get()!!
            // Type 1 rows span the whole grid
            return if (adapterLights.getItemViewType(position) == 1) {
                gridLayoutManager!!.spanCount
            } else 1
        }

        fun attach(
            gridLayoutManager: GridLayoutManager,
            adapterLights: AdapterLights
        ) {
            this.gridLayoutManagerRef = WeakReference(gridLayoutManager)
            this.adapterRef = WeakReference(adapterLights)
        }
    }
}

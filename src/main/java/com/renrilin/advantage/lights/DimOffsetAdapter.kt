/*
 * Lists the lights and other things offered for a dim offset setting as a grid of equal cells and
 * marks one row as selected. Choices are handed to an OnDimOffsetSelectedListener through each
 * holder. Like the alarm lights adapter, it turns light store change events into exact
 * RecyclerView notifications. When RecyclerView throws an IllegalStateException, it falls back to
 * a posted full refresh. View types come from the dim offset setting store under the MasterStore
 * class lock, while the count comes from the list passed in, so both must line up position by
 * position.
 */
package com.renrilin.advantage.lights

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.data.LightStore
import com.renrilin.advantage.data.ThingItem
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import timber.log.Timber

class DimOffsetAdapter(
    private val layoutManager: GridLayoutManager,
    private val lightsListEdit: ArrayList<ThingItem>,
    private val listener: OnDimOffsetSelectedListener

) :
    RecyclerView.Adapter<ViewHolderLightInDimOffset>(),
    LightStore.LightChangeListener {

    /**
     * Position of the highlighted row, or NO_POSITION (-1) when none is. Binding only reads it, so
     * after a change both the old and the new row need refreshSelection before they redraw.
     */
    @JvmField
    var selectedPosition = RecyclerView.NO_POSITION

    companion object {
        private val TAG: String = DimOffsetAdapter::class.java.simpleName
    }

    init {
        layoutManager.spanSizeLookup = DimOffsetSpanSizeLookup()

    }

    interface OnDimOffsetSelectedListener {
        fun onDimOffsetSelected(thing: ThingItem?)
    }

    /**
     * Every cell spans one column, so no item fills a row on its own.
     */
    private class DimOffsetSpanSizeLookup : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int = 1
    }

    /**
     * Posts a full refresh to the activity's main view so it runs after the current layout pass.
     * With no activity or main view, nothing is posted.
     */
    private fun retryLater() {
        Timber.d("Postponing data ")
        val activity = ActivityMain.getInstance()
        activity?.mainView?.post {
            notifyDataSetChanged()
        }
    }

    /**
     * Selection is recomputed on every bind, which matters because holders are recycled. With
     * selectedPosition 2, row 2 is marked selected with its name background shown, and every other
     * row is cleared.
     */
    override fun onBindViewHolder(holder: ViewHolderLightInDimOffset, position: Int) {

        holder.bindLightAtPosition(position, listener)
        holder.itemView.isSelected = selectedPosition == position
        holder.setNameBackgroundVisible(selectedPosition == position)
    }

    /**
     * Type 2 gets the light layout and any other type gets the thing layout. Both use the same
     * holder class, which is also handed this adapter.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolderLightInDimOffset {
        // view type 2: light
        if (viewType == 2) {
            val itemView = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.layout_light_in_dim_offset_edit, viewGroup, false)
            return ViewHolderLightInDimOffset(itemView, viewType, this)
        } else {
            val itemView = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.layout_thing_in_dim_offset_edit, viewGroup, false)
            return ViewHolderLightInDimOffset(itemView, viewType, this)
        }
    }

    /** Redraws the row at [position] (its selection shows or goes); nothing for no row. */
    fun refreshSelection(position: Int) {
        if (position != RecyclerView.NO_POSITION) notifyItemChanged(position)
    }

    override fun onViewAttachedToWindow(holder: ViewHolderLightInDimOffset) {
        holder.registerBroadcasts()
    }

    override fun onViewDetachedFromWindow(holder: ViewHolderLightInDimOffset) {
        holder.unregisterBroadcasts()
    }

    fun registerLightListener() {
        synchronized(MasterStore::class.java) {
            MasterStore.getInstance()!!.stores.lightStore
                .setOnLightChangeListener(this)
        }
    }

    fun unregisterLightListener() {
        synchronized(MasterStore::class.java) {
            MasterStore.getInstance()!!.stores.lightStore
                .setOnLightChangeListener(null)
        }
    }

    /**
     * Equal positions are ignored because nothing moved. The catch covers notifications refused
     * during layout or scroll.
     */
    override fun onLightMoved(title: String?, from: Int, to: Int) {
        if (from != to) {
            Timber.d("Moving $title from $from to $to")
            try {
                notifyItemMoved(from, to)
            } catch (e: IllegalStateException) { retryLater()}
        }
    }

    override fun onLightUpdated(position: Int) {
        try {
            notifyItemChanged(position)
        } catch (e: IllegalStateException) { retryLater()}
    }

    override fun onLightsAdded(title: String?, position: Int, numLightsAdded: Int) {
        if (numLightsAdded == 0) return
        Timber.d("Adding $title to position $position number added $numLightsAdded")
        try {
            notifyItemRangeInserted(position, numLightsAdded)
        } catch (e: IllegalStateException) { retryLater()}
    }

    override fun onLightsRemoved(title: String?, start: Int, itemCount: Int) {
        if (itemCount == 0) return
        Timber.d("Removing $title from position $start number removed $itemCount")
        try {
            notifyItemRangeRemoved(start, itemCount)
        } catch (e: IllegalStateException) { retryLater()}
    }

    override fun requestScrollToPosition(position: Int) {
        layoutManager.scrollToPosition(position)
        layoutManager.requestLayout()
    }

    override fun getItemCount(): Int = lightsListEdit.size

    /**
     * A null item or null type throws from the !! operators. The lock is the same one used when
     * the listener is set.
     */
    override fun getItemViewType(position: Int): Int {
        synchronized(MasterStore::class.java) {
            val item = MasterStore.getInstance()!!.stores.dimOffsetSettingStore
                .getItemAtPositionForDimOffsetSetup(position)
            return item!!.type!!
        }
    }


}

/*
 * Shows the lights chosen on the alarm edit screen in a grid, where group headers fill a whole row
 * and lights and relays take one cell each. While registered as the light store's change listener,
 * it turns store events into exact RecyclerView notifications. If RecyclerView refuses one with an
 * IllegalStateException, it posts a full refresh instead. The item count comes from the list
 * passed in, while view types are read from the light store under the MasterStore class lock, so
 * both must describe the same positions.
 */
package com.renrilin.advantage.lights

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.data.Light
import com.renrilin.advantage.data.LightStore
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import timber.log.Timber

class AlarmLightsAdapter(
    private val layoutManager: GridLayoutManager,
    private val lightsListEdit: ArrayList<Light>
) :
    RecyclerView.Adapter<LightViewHolder>(),
    LightStore.LightChangeListener {

    init {
        // Set here so the grid knows cell widths before the first layout. With spanCount 4, a
        // header returns 4 and a light returns 1, so each header sits alone on its row.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                var headerSpanSize = 1
                // group headers (view type 1) take the full row
                if (getItemViewType(position) == 1) {
                    headerSpanSize = layoutManager.spanCount
                }
                return (headerSpanSize)
            }
        }
    }


    /**
     * Falls back to a full redraw posted to the activity's main view, so it runs after the current
     * layout or scroll pass. If there is no activity or main view, nothing is posted and the
     * change is dropped here.
     */
    private fun retryLater() {
        Timber.d("Postponing data ")
        val activity = ActivityMain.getInstance()
        activity?.mainView?.post {
            notifyDataSetChanged()
        }
    }

    override fun onBindViewHolder(holder: LightViewHolder, position: Int) {
        if (holder is ViewHolderLight) {
            holder.bind(position)
        } else if (holder is LightGroupViewHolder2) {
            holder.bind(position)

        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): LightViewHolder {
        // view type 1: group header
        if (viewType == 1 ) {
            val itemView = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.layout_light_group_header_in_alarm_edit, viewGroup, false)
            return LightGroupViewHolder2(itemView, viewType)
        }
        // view type 3: relay
        if (viewType == 3 ) {
            val itemView = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.layout_light_relay_in_alarm_edit, viewGroup, false)
            return ViewHolderLight(itemView, viewType)
        }

        // Any view type other than 1 or 3 gets the plain light layout. Relays and plain lights
        // share ViewHolderLight and differ only in layout.
        val itemView = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.layout_light_in_alarm_edit, viewGroup, false)
        return ViewHolderLight(itemView, viewType)

    }

    /**
     * Attach and detach are paired, so only holders on screen keep their receivers registered.
     * Each branch needs its matching call in onViewDetachedFromWindow.
     */
    override fun onViewAttachedToWindow(holder: LightViewHolder) {
        if (holder is ViewHolderLight) {
            holder.registerBroadcasts()
        } else if (holder is LightGroupViewHolder2) {
            holder.registerReceivers()
        }
    }

    override fun onViewDetachedFromWindow(holder: LightViewHolder) {
        if (holder is ViewHolderLight) {
            holder.unregisterBroadcasts()
        } else if (holder is LightGroupViewHolder2) {
            holder.unregisterReceivers()
        }
    }

    fun registerLightListener() {
        synchronized(MasterStore::class.java) {
            MasterStore.getInstance()!!.stores.lightStore
                .setOnLightChangeListener(this)
        }
    }

    /**
     * Passes null, which clears the listener that registerLightListener set.
     */
    fun unregisterLightListener() {
        synchronized(MasterStore::class.java) {
            MasterStore.getInstance()!!.stores.lightStore
                .setOnLightChangeListener(null)
        }
    }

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
        // A zero count returns before notifying, so no empty range is sent.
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
     * Reads under the same MasterStore lock as the listener setup. A missing light or a null type
     * throws a NullPointerException from the !! operators.
     */
    override fun getItemViewType(position: Int): Int {
        synchronized(MasterStore::class.java) {
            val light = MasterStore.getInstance()!!.stores.lightStore
                .getLightAtPositionForAlarmEdit(position)
            return light!!.type!!
        }
    }
}

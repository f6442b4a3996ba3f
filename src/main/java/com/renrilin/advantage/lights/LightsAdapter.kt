/*
 * Turns the light favourites held in MasterStore into RecyclerView rows. The row count and each
 * row's view type are read from that list under the MasterStore class lock. The view type picks
 * the layout and holder class. Each holder listens for updates only while attached to the window.
 * After registerFavouriteListener, added and removed favourites become RecyclerView range
 * notifications.
 */
package com.renrilin.advantage.lights

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.data.FavouritesList
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import timber.log.Timber

class LightsAdapter :
    RecyclerView.Adapter<LightViewHolder>(), FavouritesList.OnFavouriteChangeListener {

    /**
     * Binding goes by the holder's runtime class: only LightGroupViewHolder and LightViewHolder2
     * rows get data, and the adapter position is used as the favourite index.
     */
    override fun onBindViewHolder(holder: LightViewHolder, favouritePosition: Int) {
        if (holder is LightGroupViewHolder)
            holder.bindFavourite(favouritePosition)
        else if (holder is LightViewHolder2)
            holder.bindFavourite(favouritePosition)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): LightViewHolder {
        // 4 is a light group, 6 is a relay, anything else is a light
        if (viewType == 4) {
            val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.layout_light_group_summary, viewGroup, false)
            return LightGroupViewHolder(
                view,
                viewType
            )
        } else if (viewType == 6) {
            val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.layout_light_relay_in_summary, viewGroup, false)
            return LightViewHolder2(
                view,
                viewType
            )
        } else {
            // Any type other than 4 or 6 uses the plain light layout, and the holder is given the
            // view type as well.
            val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.layout_light_in_summary, viewGroup, false)
            return LightViewHolder2(
                view,
                viewType
            )
        }
    }

    /**
     * Attach and detach calls pair up, so a scrolled-off row stops listening; group rows use
     * register and unregister, the other rows use broadcasts.
     */
    override fun onViewAttachedToWindow(holder: LightViewHolder) {
        if (holder is LightGroupViewHolder)
            holder.register()
        else if (holder is LightViewHolder2)
            holder.registerBroadcasts()
    }

    override fun onViewDetachedFromWindow(holder: LightViewHolder) {
        if (holder is LightGroupViewHolder)
            holder.unregister()
        else if (holder is LightViewHolder2)
            holder.unregisterBroadcasts()
    }

    /**
     * Sets this adapter as the favourites change listener; unregisterFavouriteListener passes null
     * to clear it.
     */
    fun registerFavouriteListener() {
        synchronized(MasterStore::class.java) {
            MasterStore.getInstance().stores.lightFavourites.setOnFavouriteChangeListener(this)
        }
    }

    fun unregisterFavouriteListener() {
        synchronized(MasterStore::class.java) {
            MasterStore.getInstance().stores.lightFavourites.setOnFavouriteChangeListener(null)
        }
    }

    /**
     * Ranges are forwarded unchanged, e.g. an add at position 2 with count 3 inserts rows 2, 3 and
     * 4.
     */
    override fun onFavouriteAdded(favParentId: String?, favouritePosition: Int, count: Int) {
        Timber.d("onFavouriteAdded")
        notifyItemRangeInserted(favouritePosition, count)
    }

    override fun onFavouriteRemoved(favParentId: String?, favouritePosition: Int, count: Int) {
        Timber.d("onFavouriteRemoved")
        notifyItemRangeRemoved(favouritePosition, count)
    }

    /**
     * Updates and moves are only logged; no rows are redrawn or moved here.
     */
    override fun onFavouriteUpdated(favParentId: String?, favouritePosition: Int) {
        Timber.d("onFavouriteUpdated")
    }

    override fun onFavouriteMoved(oldFavouritePosition: Int, newFavouritePosition: Int) {
        Timber.d("onFavouriteMoved")
    }

    /**
     * One row per favourite, with no extra add row, so an adapter position is a favourite index.
     */
    override fun getItemCount(): Int {
        synchronized(MasterStore::class.java) {
            return MasterStore.getInstance().stores.lightFavourites.numberOfFavourites()
        }
    }

    /**
     * The favourite's type becomes the view type that onCreateViewHolder switches on.
     */
    override fun getItemViewType(favouritePosition: Int): Int {
        // Retrieve the type of the favourite at the target position
        synchronized(MasterStore::class.java) {
            return MasterStore.getInstance().stores.lightFavourites
                .getFavouriteType(favouritePosition)
        }
    }

    companion object {
        private val TAG = LightsAdapter::class.java.simpleName
    }
}

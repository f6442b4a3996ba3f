/*
 * Drives the things summary list from the MyPlace favourites in MasterStore. The item count and
 * each position's view type are read live from myPlaceFavourites under the MasterStore class lock.
 * onCreateViewHolder maps each type to a layout and holder class, and binding dispatches on the
 * holder's class with the position. Holders register their broadcasts when attached to the window
 * and unregister them when detached. Once registerFavouriteListener is called, added and removed
 * favourites become range notifications, while moves and updates are only logged.
 */
package com.renrilin.advantage.things

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.data.MyPlaceFavourites
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.lights.LightViewHolder as BaseLightViewHolder
import timber.log.Timber

class ThingsSummaryAdapter : RecyclerView.Adapter<BaseLightViewHolder>(),
    MyPlaceFavourites.OnMyPlaceFavouriteChangeListener {

    override fun onBindViewHolder(holder: BaseLightViewHolder, position: Int) {
        // Each holder class binds itself from the position alone, and a holder of none of the four
        // classes is left unbound.
        if (holder is LightGroupViewHolder) {
            holder.selectFavourite(position)
        } else if (holder is LightViewHolder) {
            holder.bindFavouriteLight(position)
        } else if (holder is ThingViewHolder) {
            holder.selectFavouriteThing(position)
        } else if (holder is GroupThingViewHolder) {
            holder.bind(position)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): BaseLightViewHolder {
        val holder: BaseLightViewHolder
        // View types as reported by the favourites store
        when (viewType) {
            // Types 4, 5, 6 and 12 get dedicated layouts, and types 5 and 6 both build a
            // LightViewHolder on different layouts, each passing its viewType.
            4 -> {
                val v = LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.layout_light_group_in_myplace_summary, viewGroup, false)
                holder = LightGroupViewHolder(v, viewType)
            }

            6 -> {
                val v = LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.layout_light_relay_in_myplace_summary, viewGroup, false)
                holder = LightViewHolder(v, viewType)
            }

            5 -> {
                val v = LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.layout_light_in_myplace_summary, viewGroup, false)
                holder = LightViewHolder(v, viewType)
            }

            12 -> {
                val v = LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.layout_thing_group_in_summary, viewGroup, false)
                holder = GroupThingViewHolder(v)
            }

            else -> {
                // Every type not listed above, for example 7, is inflated as a thing and given a
                // ThingViewHolder with its type.
                val v = LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.layout_thing_in_summary, viewGroup, false)
                holder = ThingViewHolder(v, viewType)
            }

        }
        return holder
    }

    /**
     * Attach and detach are paired, so each holder's broadcasts stay registered only while its
     * view is on screen, using the same class checks as onBindViewHolder.
     */
    override fun onViewAttachedToWindow(holder: BaseLightViewHolder) {
        if (holder is LightGroupViewHolder) {
            holder.registerReceivers()
        } else if (holder is LightViewHolder) {
            holder.registerBroadcasts()
        } else if (holder is ThingViewHolder) {
            holder.registerBroadcasts()
        } else if (holder is GroupThingViewHolder) {
            holder.registerBroadcasts()
        }
    }

    override fun onViewDetachedFromWindow(holder: BaseLightViewHolder) {
        if (holder is LightGroupViewHolder) {
            holder.unregisterReceivers()
        } else if (holder is LightViewHolder) {
            holder.unregisterBroadcasts()
        } else if (holder is ThingViewHolder) {
            holder.unregisterBroadcasts()
        } else if (holder is GroupThingViewHolder) {
            holder.unregisterBroadcasts()
        }
    }

    fun registerFavouriteListener() {
        synchronized(MasterStore::class.java) {
            val stores = MasterStore.getInstance().stores
            // The favourites store has one listener slot, so this replaces any earlier listener.
            stores.myPlaceFavourites.onMyPlaceFavouriteChangeListener =
                this@ThingsSummaryAdapter
        }
    }

    fun unregisterFavouriteListener() {
        synchronized(MasterStore::class.java) {
            val stores = MasterStore.getInstance().stores
            // The slot is nulled whichever listener currently holds it.
            stores.myPlaceFavourites.onMyPlaceFavouriteChangeListener = null
        }
    }

    override fun onMyPlaceFavouriteAdded(areaId: String?, index: Int, count: Int) {
        Timber.d("onFavouriteAdded")
        // The index and count come straight from the store, so index 2 with count 3 inserts
        // positions 2 to 4, and areaId is not used.
        notifyItemRangeInserted(index, count)
    }

    override fun onMyPlaceFavouriteMoved(fromPosition: Int, toPosition: Int) {
        // Only logged, and no item notification is sent for the move.
        Timber.d("onFavouriteMoved")
    }

    override fun onMyPlaceFavouriteRemoved(areaId: String?, index: Int, count: Int) {
        Timber.d("onFavouriteRemoved")
        // The removed range must match what getItemCount reports afterwards, since the count is
        // read live from the store.
        notifyItemRangeRemoved(index, count)
    }

    override fun onMyPlaceFavouriteUpdated(areaId: String?, index: Int) {
        // Only logged, so the item at index is not rebound here.
        Timber.d("onFavouriteUpdated")
    }

    override fun getItemCount(): Int {
        synchronized(MasterStore::class.java) {
            val stores = MasterStore.getInstance().stores
            // The count is read under the lock on every call rather than cached, so it always
            // reflects the store's current list.
            return stores.myPlaceFavourites.numberOfMyPlaceFavourites()
        }
    }

    override fun getItemViewType(position: Int): Int {
        synchronized(MasterStore::class.java) {
            val stores = MasterStore.getInstance().stores
            // The type for a position comes from the favourites store and feeds the when in
            // onCreateViewHolder.
            return stores.myPlaceFavourites.getMyPlaceFavouriteType(position)
        }
    }

    companion object {
        private val TAG: String = ThingsSummaryAdapter::class.java.simpleName
    }
}

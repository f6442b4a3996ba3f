/*
 * Shows the garage controllers held in MasterStore's data subject in a RecyclerView, using one
 * view holder layout for the whole list depending on the app variant. The item count is read from
 * the store under a lock on the MasterStore class, and holders are handed only a position when
 * bound. Holders register broadcasts while attached to the window and unregister them when
 * detached. Store changes reach the list through the MyGarageRFControllers.Listener callbacks,
 * which become RecyclerView change notifications.
 */
package com.renrilin.advantage

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.data.MyGarageControllersData
import com.renrilin.advantage.data.MyGarageRFControllers
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import timber.log.Timber

class MyGarageControllersAdapter(private val myGCListener: StatusCallback) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), MyGarageRFControllers.Listener {
    companion object {
        private const val VIEW_TYPE_GROUP = 1
        private const val VIEW_TYPE_SINGLE = 2
    }

    /**
     * A missing subject value or controller list counts as zero items. The lock on the class
     * object is the same one PollingThread takes, so the count is read while no update holds that
     * lock.
     */
    override fun getItemCount(): Int = synchronized(MasterStore::class.java) {
        val data = MasterStore.getInstance().dataMyGarageControllersSubject.value as MyGarageControllersData?
        data?.garageControllers?.size ?: 0
    }

    /**
     * The type ignores position: every row uses the single layout when isAnywair is true and the
     * group layout otherwise.
     */
    override fun getItemViewType(position: Int): Int {
        return if (AppUtils.isAnywair()) {
            VIEW_TYPE_SINGLE
        } else {
                VIEW_TYPE_GROUP
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = when (viewType) {
            VIEW_TYPE_GROUP -> {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.view_holder_mygcontroller, viewGroup, false)
                MyGarageViewHolder(view, myGCListener)
            }
            VIEW_TYPE_SINGLE -> {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.view_holder_myg_controller_single, viewGroup, false)
                GarageViewHolder(view, myGCListener)
            }
            else -> {
                // Only the two types returned by getItemViewType can arrive here.
                throw IllegalArgumentException("Invalid view type")
            }
        }
        return holder
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is MyGarageViewHolder -> {
                holder.bind(position)
            }
            is GarageViewHolder -> {
                holder.bind(position)
            }
        }
    }

    /**
     * Registering on attach and unregistering on detach limits broadcast listening to holders on
     * screen. The two hooks must stay paired, or a recycled holder keeps its registration.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        when (holder) {
            is MyGarageViewHolder -> {
                holder.registerBroadcasts()
            }
            is GarageViewHolder -> {
                holder.registerBroadcasts()
            }
        }
    }
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        when (holder) {
            is MyGarageViewHolder -> {
                holder.unregisterBroadcasts()
            }
            is GarageViewHolder -> {
                holder.unregisterBroadcasts()
            }
        }
    }

    fun refreshControllers() {
        synchronized(MasterStore::class.java) {
            MasterStore.getInstance()
        }
    }
    fun resetControllers() {
        synchronized(MasterStore::class.java) {
            MasterStore.getInstance()
        }
    }

    /**
     * RecyclerView expects getItemCount to already include the inserted rows when this runs, so
     * the store must change before this listener is called.
     */
    override fun onMyGCAdded(name: String?, position: Int, count: Int) {
        Timber.i("MyGC added $name at $position")
        notifyItemRangeInserted(position, count)
    }

    override fun onMyGCRemoved(name: String?, position: Int, count: Int) {
        Timber.i("Removing MyGC $name from $position")
        notifyItemRangeRemoved(position, count)
    }

    /**
     * Only the one row is rebound.
     */
    override fun onMyGCUpdated(name: String?, position: Int) {
        Timber.i("MyGC updated $name at $position")
        notifyItemChanged(position)
    }
}

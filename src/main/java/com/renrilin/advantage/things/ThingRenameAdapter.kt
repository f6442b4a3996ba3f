/*
 * Backs the rename screen's list of things, with rows counted and typed from the thing store's
 * rename ordering under the MasterStore lock. getItemViewType maps each thing's fields to a view
 * type. onCreateViewHolder then splits that into a sensor row for type 21 and a thing row for
 * every other type, while binding and receiver registration dispatch on the holder class. After
 * registerRenameListener, the store reports updates and insertions through
 * OnThingRenameChangeListener, and any notify rejected with IllegalStateException falls back to a
 * posted full refresh.
 */
package com.renrilin.advantage.things

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.data.ThingStore
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.lights.LightViewHolder
import timber.log.Timber

class ThingRenameAdapter
constructor(): RecyclerView.Adapter<LightViewHolder>(),
    ThingStore.OnThingRenameChangeListener
{

    companion object {

        private val TAG = ThingRenameAdapter::class.java.simpleName

    }

    // if we get an exception because the data is being updated when the
    // recyclerview is being updated post this method until the data
    // update is complete.
    private fun postponeUpdate() {
        Timber.d("Postponing data ")
        // With no current ActivityMain nothing is posted, so the failed change is not replayed
        // here.
        ActivityMain.activity
            ?.let {
                val r = Runnable { notifyDataSetChanged() }
                it.mainHandler.post(r)
            }

    }

    // Holders of any other class are left unbound.
    override fun onBindViewHolder(holder: LightViewHolder, position: Int) {
        if (holder is ViewHolderThingInRename) {
            holder.bind(position)
        } else if (holder is ThingInRenameViewHolder) {
            holder.bind(position)

        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): LightViewHolder {
        // Only type 21 gets the sensor layout; every other type, including the fallback 8, becomes
        // a ViewHolderThingInRename that receives the type.
        return if (viewType == 21) {
            LayoutInflater.from(viewGroup.context).inflate(R.layout.layout_sensor_in_rename_screen, viewGroup, false)
                .let {
                    ThingInRenameViewHolder(it)
                }

        } else {
            LayoutInflater.from(viewGroup.context).inflate(R.layout.layout_thing_in_rename_screen, viewGroup, false)
                .let {
                    ViewHolderThingInRename(it, viewType)
                }
        }

    }

    // Registration here and removal in onViewDetachedFromWindow must stay paired for each holder
    // class.
    override fun onViewAttachedToWindow(holder: LightViewHolder) {
        if (holder is ViewHolderThingInRename) {
            holder.registerBroadcasts()
        } else if (holder is ThingInRenameViewHolder) {
            holder.register()
        }
    }

    override fun onViewDetachedFromWindow(holder: LightViewHolder) {
        if (holder is ViewHolderThingInRename) {
            holder.unregisterBroadcasts()
        } else if (holder is ThingInRenameViewHolder) {
            holder.unregister()
        }
    }

    fun registerRenameListener()
    {
     // Setting the listener replaces any earlier one; unregisterRenameListener clears it under the
     // same lock.
     synchronized(MasterStore::class.java) {
         MasterStore.instance.stores.thingStore.onThingRenameChangeListener = this
     }
    }
    fun unregisterRenameListener() {
        synchronized(MasterStore::class.java) {
            MasterStore.instance.stores.thingStore.onThingRenameChangeListener = null
        }
    }

    override fun onThingRenameUpdated(position: Int) {
        try {
            notifyItemChanged(position)
        } catch (e: IllegalStateException) {
            postponeUpdate()
        }
    }

    override fun onThingsRenameAdded(thingId: String?, position: Int, itemsListAdded: Int) {
        // Nothing is notified for an empty insertion.
        if (itemsListAdded == 0) {
            return
        }
        Timber.d("Adding $thingId to position $position number added $itemsListAdded")

        try {
            notifyItemRangeInserted(position, itemsListAdded)
        } catch (e: IllegalStateException) {
            postponeUpdate()
        }
    }


    override fun getItemCount(): Int {
        synchronized(MasterStore::class.java) {
            // getItemViewType looks each position up in the same store through
            // getThingIdRenameFromPosition, under the same lock.
            return MasterStore.instance.stores.thingStore.numberOfThingsRename()
        }
    }
    override fun getItemViewType(position: Int): Int {
        // synchronized so the data being inspected does not change while we are processing it
        synchronized(MasterStore::class.java) {
            val store = MasterStore.instance
            val thingId = store.stores.thingStore.getThingIdRenameFromPosition(position)
            thingId?.let { id ->
                val thing = store.stores.thingStore.getItem(id)
                thing?.let {
                    // Checks run in order, so itemType 4 wins over any channelDipState; for
                    // example, itemType 4 with channelDipState 2 gives 21, not 9. States 1 and 3
                    // share type 8, and a thing matching none of these gives 11 when buttonType is
                    // "openClose" and 10 otherwise.
                    if (thing.itemType != null && thing.itemType == 4) {
                        return 21
                    } else if (thing.channelDipState == 1) {
                        return 8
                    }  else if (thing.channelDipState == 2) {
                        return 9
                    }   else if (thing.channelDipState == 3) {
                        return 8
                    }   else if (thing.channelDipState == 10) {
                        return 26
                    }   else if (thing.channelDipState == 9) {
                        return 19
                    } else if (thing.buttonType != null  && thing.buttonType == "openClose") {
                        return 11
                    } else {
                        return 10
                    }
                }
            }
        }

        // Reached when the position has no thing id or the id has no stored thing; such rows are
        // created as ViewHolderThingInRename with type 8.
        return 8
    }


}

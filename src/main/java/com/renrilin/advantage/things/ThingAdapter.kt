/*
 * Feeds a grid RecyclerView from the thing store inside MasterStore, showing group headers, sensor
 * rows and thing rows chosen by each item's view type. Every count and type lookup reads the store
 * under the MasterStore class lock. Once registerThingChangeListener has set this adapter as the
 * store's listener, the store pushes changes back through the OnThingChangeListener callbacks.
 * Each callback turns a store change into a RecyclerView notify call, and if RecyclerView rejects
 * that call with IllegalStateException, a full refresh is posted instead. Drag moves arrive
 * through ThingMoveCallback, and a nested span lookup sizes headers and sensors differently from
 * ordinary things.
 */
package com.renrilin.advantage.things

import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.HardwareDetector
import com.renrilin.advantage.MyApp
import com.renrilin.advantage.data.ThingStore
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.lights.LightViewHolder
import org.koin.java.KoinJavaComponent
import timber.log.Timber
import java.lang.ref.WeakReference

class ThingAdapter constructor(private val layoutManager: GridLayoutManager):
    RecyclerView.Adapter<LightViewHolder>() ,
    ThingStore.OnThingChangeListener,
    ThingMoveCallback.ThingMoveAdapter
{

    // Device orientation is captured in onAttachedToRecyclerView, and the span lookup reads it for
    // sensor rows; the starting value is not ORIENTATION_LANDSCAPE, so before attach sensors take
    // the full span.
    private  var orientation = 1

    companion object {

        private val TAG = ThingAdapter::class.java.simpleName

    }
    // The span lookup is installed at construction, so the layout manager sizes cells through this
    // adapter's view types from the first layout; it holds both objects only through weak
    // references.
    init {
        val thingSpanSizeLookup: ThingSpanSizeLookup = ThingSpanSizeLookup()
        thingSpanSizeLookup.init(layoutManager, this)
        layoutManager.spanSizeLookup = thingSpanSizeLookup
    }


    // if we get an exception because the data is being updated when the
    // recyclerview is being updated post this method until the data
    // update is complete.
    private fun postponeUpdate() {
        Timber.d("Postponing data ")
        // Posting to the main handler runs notifyDataSetChanged after the current pass, in place
        // of the precise notify that failed; with no current ActivityMain nothing is posted and no
        // refresh is queued.
        ActivityMain.activity
            ?.let {
                val r = Runnable { notifyDataSetChanged() }
                it.mainHandler.post(r)
            }

    }


    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {

        super.onAttachedToRecyclerView(recyclerView)

        // add movable things feature
        val aaService: HardwareDetector = KoinJavaComponent.get<HardwareDetector>(HardwareDetector::class.java)
        // An ItemTouchHelper is attached only when the hardware detector reports the service;
        // otherwise no drag handling is installed on the list.
        if (aaService.isAaServiceFound) {
            val callback = ThingMoveCallback(this)
            ItemTouchHelper(callback).attachToRecyclerView(recyclerView)
        }
        // Read once per attach, so the span lookup keeps using this value until the RecyclerView
        // is attached again.
        orientation = recyclerView.resources.configuration.orientation

    }


    // Binding dispatches on the concrete holder class; a LightViewHolder of any other class is
    // left unbound.
    override fun onBindViewHolder(holder: LightViewHolder, position: Int) {
        if (holder is ThingViewHolder) {
            holder.bind(position)
        } else if (holder is ThingGroupViewHolder) {
            holder.bind(position)

        } else if (holder is SensorViewHolder) {
            holder.bind(position)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): LightViewHolder {
        // View type 7 gets the group header layout and 21 the sensor layout; every other type,
        // including ones not listed, falls to the plain thing layout, and the type is passed to
        // the holder.
        return when (viewType) {
            7 -> {
                 LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.layout_thing_group_header, viewGroup, false)
                     .let {
                         ThingGroupViewHolder(it, viewType)
                     }
            }
             21 -> {
                 LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.layout_sensor, viewGroup, false)
                    .let {
                        SensorViewHolder( it, viewType)
                    }
            }
            else -> {
                LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.layout_thing, viewGroup, false)
                    .let {
                        ThingViewHolder( it, viewType)
                    }
            }

        }

    }

    // Holders register receivers only while on screen and remove them in onViewDetachedFromWindow,
    // so the two methods must stay paired for each holder class.
    override fun onViewAttachedToWindow(holder: LightViewHolder) {
        if (holder is ThingViewHolder) {
            holder.registerBroadcasts()
        } else if (holder is ThingGroupViewHolder) {
            holder.registerReceivers()
        } else if (holder is SensorViewHolder) {
            holder.register()
        }
    }

    override fun onViewDetachedFromWindow(holder: LightViewHolder) {
        if (holder is ThingViewHolder) {
            holder.unregisterBroadcasts()
        } else if (holder is ThingGroupViewHolder) {
            holder.unregisterReceivers()
        } else if (holder is SensorViewHolder) {
            holder.unregister()
        }
    }

    //----------------- OnThingChangeListener start ------------------------------------
    fun registerThingChangeListener() {
        // The store holds a single change listener, so registering replaces any earlier one; the
        // assignment is made under the same MasterStore lock that guards the reads in this
        // adapter.
        synchronized(MasterStore::class.java) {
            MasterStore.instance.stores.thingStore.onThingChangeListener = this
        }
    }

    fun unregisterThingChangeListener() {
        synchronized(MasterStore::class.java) {
            MasterStore.instance.stores.thingStore.onThingChangeListener = null
        }
    }

    // ---- callback from ThingMoveCallback
    override fun moveItem(viewHolderThing: ThingViewHolder, toPosition: Int) {

        // The store lookup, the position update and the notify all run in one section locked on
        // MasterStore.
        synchronized(MasterStore::class.java) {
            val store = MasterStore.instance
            val item = store.stores.thingStore.getItem(viewHolderThing.getThingId())
            if (null == item) {
                return
            }
            val numberOfSensors = store.stores.thingStore.numberOfSensorItems
            val numberOfLocks = store.stores.thingStore.numberOfLockItems
            // Sensors and locks come first in the list; for example, 2 sensors and 1 lock give
            // firstMovableItem 3, so any toPosition from 0 to 3 is refused and 4 is the first
            // accepted target.
            val firstMovableItem = numberOfSensors + numberOfLocks


            // make sure we don't move items above the sensor/lock items and the group(zone definition) header
            if (toPosition <= firstMovableItem) {
                return
            }


            // don't allow any updates while the item is being moved
            viewHolderThing.delayUnblockUpdates()


            // find the current position of the thing itself
            val fromPosition = store.stores.thingStore.getExpandedItemPosition(viewHolderThing.getThingId())

            // A negative fromPosition ends the move without touching the store or notifying
            // RecyclerView.
            if (fromPosition < 0) {
                Timber.d("Moving thing failed - no fromPosition")
                return
            }
            Timber.d("Moving thing ${viewHolderThing.getThingId()} to position $toPosition")
            // The store is updated before notifyItemMoved, so getItemViewType and binding already
            // see the new order when RecyclerView moves the row.
            store.stores.thingStore.updatePosition(
                viewHolderThing.itemView.context,
                viewHolderThing.getThingId()!!,
                toPosition
            )
            notifyItemMoved(fromPosition, toPosition)


        }
    }

    //---- callbacks from ThingStore
    override fun onThingMoved(thingId: String?, fromPosition: Int, toPosition: Int) {

        // A move to the same position needs no notify call.
        if (fromPosition == toPosition) {
            return
        }
        Timber.d("Moving $thingId from $fromPosition to $toPosition")
        try {
            // notifyItemMoved throws IllegalStateException while RecyclerView is computing a
            // layout or scrolling; the fallback redraws everything from a later main-loop turn.
            notifyItemMoved(fromPosition, toPosition)
        } catch (e: IllegalStateException) {
            postponeUpdate()
        }
    }

    override fun onThingUpdated(position: Int) {
        try {
            notifyItemChanged(position)
        } catch (e: IllegalStateException) {
            postponeUpdate()
        }
    }

    override fun onThingsAdded(thingId: String?, position: Int, itemsListAdded: Int) {
        // A zero count is skipped so no empty range is reported; onThingsRemoved does the same for
        // removals.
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

    override fun onThingsRemoved(
        thingId: String?, positionStart: Int, itemsListRemoved: Int
    ) {
        if (itemsListRemoved == 0) {
            return
        }
        Timber.d("Removing $thingId from position $positionStart number removed $itemsListRemoved")

        try {
            notifyItemRangeRemoved(positionStart, itemsListRemoved)
        } catch (e: IllegalStateException) {
            postponeUpdate()
        }
    }

    override fun requestScrollToPosition(position: Int) {
        // Scrolls the grid to the given adapter position, then asks for a new layout so the jump
        // is applied.
        layoutManager.scrollToPosition(position)
        layoutManager.requestLayout()
    }
    //----------------- OnThingChangeListener end --------------------------------------

    override fun getItemCount(): Int {
        synchronized(MasterStore::class.java) {
            // The count is the number of expanded items the store reports, read under the lock
            // that getItemViewType also uses.
            return MasterStore.instance.stores.thingStore.numberOfExpandedItemsToShow()
        }
    }


    override fun getItemViewType(position: Int): Int {
        // synchronized so the data being inspected does not change while we are processing it
        synchronized(MasterStore::class.java) {
            val expandedItem = MasterStore.instance.stores.thingStore.getExpandedItemByPosition(
                position
            )
            // Both the item and its type must exist for every position below getItemCount; a
            // missing one throws NullPointerException here.
            return expandedItem!!.type!!
        }
    }


    // Group headers (type 7) always span the full width, and sensors (type 21) do too in portrait,
    // but in landscape they use a resource-defined span; anything else takes 2 spans. For example,
    // with spanCount 4 a header gets 4 and a thing 2.
    private class ThingSpanSizeLookup : GridLayoutManager.SpanSizeLookup() {
        private var gridLayoutManagerWeakReference: WeakReference<GridLayoutManager>? = null
        private  var adapterThingsWeakReference: WeakReference<ThingAdapter>? = null
        override fun getSpanSize(position: Int): Int {

            gridLayoutManagerWeakReference?.let { grdLayoutManagerWeakRef ->
                adapterThingsWeakReference?.let { adapterThingsWeakRef ->
                    val gridLayoutManager = grdLayoutManagerWeakRef.get()
                    val adapterThings = adapterThingsWeakRef.get()
                    if (adapterThings!!.getItemViewType(position) == 7)
                        return gridLayoutManager!!.spanCount
                    else if (adapterThings.getItemViewType(position) == 21) {

                        return if (adapterThings.orientation== Configuration.ORIENTATION_LANDSCAPE)
                          MyApp.appContext.resources.getInteger(R.integer.view_holder_sensor_span_size_landscape)
                        else
                            gridLayoutManager!!.spanCount
                    }
                }
            }
            // Any type other than 7 or 21 also falls out of the let blocks to this point; the null
            // checks log only when init was never called, and 2 is returned either way.
            if (null == gridLayoutManagerWeakReference)
                AppUtils.logFatalErrorMessage(
                    RuntimeException(),
                    "null gridLayoutManagerWeakReference"
                )
            if (null == adapterThingsWeakReference)
                AppUtils.logFatalErrorMessage(
                    RuntimeException(),
                    "null adapterThingsWeakReference"
                )
            return 2
        }

        /**
         * Must run before the layout manager asks for span sizes; the adapter's init block calls
         * it.
         */
        fun init(gridLayoutManager: GridLayoutManager, adapterThings: ThingAdapter) {
            gridLayoutManagerWeakReference = WeakReference(gridLayoutManager)
            adapterThingsWeakReference = WeakReference(adapterThings)
        }
    }


}

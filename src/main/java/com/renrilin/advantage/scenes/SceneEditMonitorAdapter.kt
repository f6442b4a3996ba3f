/*
 * Lays out the scene store's edit list as a grid with one view holder per item type, like the
 * plain scene edit adapter but also with monitor items and monitor group headers. Each position's
 * type is read from the scene store under the MasterStore class lock, and that one value picks
 * both the holder built in onCreateViewHolder and the column span set up in init. Once
 * registerStoreListener has run, the store's move, update, add and remove callbacks become
 * matching RecyclerView notifications. A notification RecyclerView throws on is replaced by a full
 * data-set refresh posted to the main handler. Holders refresh on attach and reset or recycle on
 * detach.
 */
package com.renrilin.advantage.scenes

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.data.SceneStore2
import com.renrilin.advantage.data.ThingItem
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.lights.LightViewHolder
import timber.log.Timber

/**
 * Only the size of storeItemsListEdit is used, as the item count. Every index below it is then
 * looked up in the scene store, so the store must have an item there with a non-null type.
 */
internal class SceneEditMonitorAdapter(private val layoutManager: GridLayoutManager, private val storeItemsListEdit: ArrayList<ThingItem>
) : RecyclerView.Adapter<LightViewHolder>(), SceneStore2.OnStoreItemChangeListener {

    // Notifying while the list is being laid out throws, so the whole list is refreshed later on the main handler
    private fun postponeUpdate() {
        Timber.d("Postponing data ")
        // The post is skipped without error when there is no top-level activity instance or it has
        // no main handler, and then no refresh follows the rejected notification.
        ActivityMain.ourTopLevelInstance?.mainHandler?.post { runPostponedUpdate(this) }
    }


    init {

        // The lookup is set on the layout manager passed in, replacing its earlier lookup, and
        // asks getItemViewType for each position, so it needs the store to be readable from the
        // first layout.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // With this we let the grid figure out how to display the items over multiple columns.
            // Group headers and air conditioners take the full width, monitors and Sonos items two columns
            override fun getSpanSize(position: Int): Int =
                when (getItemViewType(position)) {
                    18,
                    7,
                    1,
                    25,
                    23,
                    -> {
                        // Example: with a span count of 4, a type 23 monitor header fills a whole
                        // row, a type 22 monitor takes 2 columns so two share a row, and a type 3
                        // relay light takes 1, four to a row.
                        layoutManager.spanCount
                    }

                    24,
                    22,
                    -> {
                        2
                    }

                    else -> {
                        1
                    }
                }

        }
    }

    override fun onBindViewHolder(holder: LightViewHolder, position: Int) {
        // The branches cover every class that onCreateViewHolder returns, so each holder is bound
        // with just its adapter position.
        @Suppress("IfThenToElvis")
        if (holder is SceneLightViewHolder)
            holder.bind(position)
        else if (holder is ViewHolderGroupInEditScene)
            holder.bind(position)
        else if (holder is SceneGroupThingViewHolder)
            holder.bind(position)
        else if (holder is ThingViewHolder)
            holder.bind(position)
        else if (holder is AirconSceneViewHolder)
            holder.bind(position)
        else if (holder is SceneMonitorViewHolder)
            holder.bind(position)
        else if (holder is ViewHolderGroupMonitor)
            holder.bind(position)
        else if (holder is SonosItemViewHolder)
            holder.bind(position)
        else if (holder is ViewHolderGroupSonos)
            holder.bind(position)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): LightViewHolder {

        // Types 22 and 23 create the monitor holders. Types 2 and 3 share SceneLightViewHolder
        // with different layouts, and each holder is given its viewType.
        if (viewType == 1) {
            val layout = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.layout_light_group_header_in_scene_edit, viewGroup, false)
            return ViewHolderGroupInEditScene(layout, viewType)
        } else if (viewType == 2) {
            val layout = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.layout_light_in_scene_edit, viewGroup, false)
            return SceneLightViewHolder(layout, viewType)

        } else if (viewType == 3) {
            val layout = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.layout_light_relay_in_scene_edit, viewGroup, false)
            return SceneLightViewHolder(layout, viewType)

        } else if (viewType == 7) {
            val layout = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.layout_thing_group_header_in_scene_edit, viewGroup, false)
            return SceneGroupThingViewHolder(layout, viewType)
        } else if (viewType == 18) {
            val layout = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.layout_aircon_in_scene_edit, viewGroup, false)
            return AirconSceneViewHolder(layout, viewType)
        } else if (viewType == 22) {
            val layout = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.layout_monitor_in_scene_edit, viewGroup, false)
            return SceneMonitorViewHolder(layout, viewType)
        } else if (viewType == 23) {
            val layout = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.layout_monitor_group_header_in_scene_edit, viewGroup, false)
            return ViewHolderGroupMonitor(layout, viewType)
        } else if (viewType == 24) {
            val layout = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.layout_sonos_in_scene_edit, viewGroup, false)
            return SonosItemViewHolder(layout, viewType)
        } else if (viewType == 25) {
            val layout = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.layout_sonos_group_header_in_scene_edit, viewGroup, false)
            return ViewHolderGroupSonos(layout, viewType)


        } else {
            // any other type is shown as a thing
            val layout = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.layout_thing_in_scene_edit, viewGroup, false)
            return ThingViewHolder(layout, viewType)
        }
    }

    override fun onViewAttachedToWindow(holder: LightViewHolder) {
        // On attach each holder class reloads its content with its own method, and the detach
        // branches below test the same classes in the same order.
        if (holder is SceneLightViewHolder)
            holder.refresh()
        else if (holder is ViewHolderGroupInEditScene)
            holder.reload()
        else if (holder is SceneGroupThingViewHolder)
            holder.reloadItem()
        else if (holder is ThingViewHolder)
            holder.refresh()
        else if (holder is AirconSceneViewHolder)
            holder.refresh()
        else if (holder is SceneMonitorViewHolder)
            holder.refresh()
        else if (holder is ViewHolderGroupMonitor)
            holder.refresh()
        else if (holder is SonosItemViewHolder)
            holder.refresh()
        else if (holder is ViewHolderGroupSonos)
            holder.refresh()
    }

    override fun onViewDetachedFromWindow(holder: LightViewHolder) {
        // SceneMonitorViewHolder uses reset here like SceneLightViewHolder, and
        // ViewHolderGroupMonitor uses recycle like the other group headers.
        if (holder is SceneLightViewHolder)
            holder.reset()
        else if (holder is ViewHolderGroupInEditScene)
            holder.recycle()
        else if (holder is SceneGroupThingViewHolder)
            holder.onRecycled()
        else if (holder is ThingViewHolder)
            holder.onRecycle()
        else if (holder is AirconSceneViewHolder)
            holder.onUnbind()
        else if (holder is SceneMonitorViewHolder)
            holder.reset()
        else if (holder is ViewHolderGroupMonitor)
            holder.recycle()
        else if (holder is SonosItemViewHolder)
            holder.onRecycle()
        else if (holder is ViewHolderGroupSonos)
            holder.recycle()
    }


    override fun getItemCount(): Int = storeItemsListEdit.size

    fun registerStoreListener() {
        // Until this runs the adapter gets no store callbacks. The setter is called under the
        // MasterStore class lock, the same lock getItemViewType uses.
        synchronized(MasterStore::class.java) {
            MasterStore.getInstance().stores.sceneStore.setOnStoreItemChangeListener(this)
        }
    }

    fun unregisterStoreListener() {
        // Setting null through the same setter and lock leaves the scene store without a listener
        // from this adapter.
        synchronized(MasterStore::class.java) {
            MasterStore.getInstance().stores.sceneStore.setOnStoreItemChangeListener(null)
        }
    }


    override fun getItemViewType(position: Int): Int {
        // getItemAtPositionForSceneEdit may return null, and each !! then throws
        // NullPointerException, as it does for an item with a null type.
        synchronized(MasterStore::class.java) {
            val item =
                MasterStore.getInstance().stores.sceneStore.getItemAtPositionForSceneEdit(position)
            return item!!.type!!
        }
    }


    override fun onStoreItemMoved(requestApiValue: String?, oldPosition: Int, newPosition: Int) {
        // A move to the same position is ignored, with no log entry and no notification.
        if (oldPosition == newPosition)
            return
        Timber.d("Moving " + requestApiValue + " from " + oldPosition + " to " + newPosition)
        try {
            // If RecyclerView is busy with layout or scrolling, this throws IllegalStateException,
            // and a posted full refresh is used instead of the move.
            notifyItemMoved(oldPosition, newPosition)
        } catch (ex: IllegalStateException) {
            postponeUpdate()
        }
    }


    override fun onStoreItemUpdated(position: Int) {
        // A rejected change notice is handled the same way, by posting a full refresh.
        try {
            notifyItemChanged(position)
        } catch (ex: IllegalStateException) {
            postponeUpdate()
        }
    }


    override fun onStoreItemsAdded(requestApiValue: String?, position: Int, number: Int) {
        // Adding zero items is ignored before logging or notifying.
        if (number == 0)
            return
        Timber.d("Adding " + requestApiValue + " to position " + position + " number added " + number)
        try {
            notifyItemRangeInserted(position, number)
        } catch (ex: IllegalStateException) {
            postponeUpdate()
        }
    }

    override fun onStoreItemsRemoved(requestApiValue: String?, position: Int, number: Int) {
        // Removing zero items is ignored before logging or notifying.
        if (number == 0)
            return
        Timber.d("Removing " + requestApiValue + " from position " + position + " number removed " + number)
        try {
            notifyItemRangeRemoved(position, number)
        } catch (ex: IllegalStateException) {
            postponeUpdate()
        }
    }

    override fun requestScrollToPosition(position: Int) {
        layoutManager.scrollToPosition(position)
        // The scroll position is set first, then a layout pass is requested so it takes effect.
        layoutManager.requestLayout()
    }

    companion object {
        private val TAG = SceneEditMonitorAdapter::class.java.simpleName

        private fun runPostponedUpdate(adapter: SceneEditMonitorAdapter) {
            // notifyDataSetChanged rebinds every item, so the view catches up with the store
            // however many notifications were rejected before the post ran.
            adapter.notifyDataSetChanged()
        }
    }
}

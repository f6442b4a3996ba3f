/*
 * Shows one group row of a scene's item list as a name and a checkbox. A tap toggles the group and
 * every item in it, and a data-update broadcast naming the row's id redraws it. bind records the
 * id of the store item at its position, and refresh, onClick and the receiver look the item up
 * again by that id, so bind must come first. Store access runs under a lock on the MasterStore
 * class object. The nested receiver holds the row only weakly and drops a broadcast once the row
 * has been collected.
 */
package com.renrilin.advantage.scenes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.renrilin.advantage.data.ThingItem
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.lights.LightViewHolder
import java.lang.ref.WeakReference
import timber.log.Timber

class ViewHolderGroupMonitor(view: View, viewType: Int) : LightViewHolder(view) {

    private val groupNameView: TextView = view.findViewById<TextView>(R.id.monitor_group_name)
    private val divider = view.findViewById<View?>(R.id.monitor_group_divider)
    private val checkBox: CheckBox = view.findViewById<CheckBox>(R.id.monitor_checkbox_image)

    /**
     * Holds this row weakly, so the receiver does not keep the row alive.
     */
    private val receiver = MonitorReceiver(this)
    /**
     * Compared with the roomId extra of incoming broadcasts. It is null until bind finds an item,
     * and refresh or onClick then throw on the !! dereference.
     */
    private var selectedRoomId: String? = null
    init {
        groupNameView.setOnClickListener(this)
        view.findViewById<ImageView>(R.id.dummy_touch_area).setOnClickListener(this)
        checkBox.apply {
            isChecked = true
            setOnClickListener(this@ViewHolderGroupMonitor)
        }
    }

    /**
     * A null enableInScene leaves the checkbox unchanged, so it keeps the checked state set in
     * init.
     */
    private fun bindItem(item: ThingItem) {
        groupNameView.text = item.name
        item.enableInScene?.let {
            checkBox.isChecked = it
        }
    }

    /**
     * Only records the id; the name and checkbox are drawn by refresh, a click or a matching
     * broadcast.
     */
    override fun bind(position: Int) {
        // show divider between multiple items but not before
        this.divider?.apply {
            // INVISIBLE rather than GONE, so the first row keeps the divider's layout space while
            // hiding it.
            if (position == 0) {
                visibility = View.INVISIBLE
            } else visibility = View.VISIBLE
        }
        var item: ThingItem?
        synchronized(MasterStore::class.java) {
            item = MasterStore.getInstance().stores.sceneStore.getItemAtPositionForSceneEdit(position)
            item?.let {
                selectedRoomId = it.id
            }
        }
    }

    fun refresh() {
        synchronized(MasterStore::class.java) {
            val item = MasterStore.getInstance().stores.sceneStore.getItemForSceneEdit(selectedRoomId!!)
            item?.let {
                bindItem(it)
            }
        }
    }

    fun recycle() {
        // nothing to do
    }

    // on click handler
    override fun onClick(v: View) {

        synchronized(MasterStore::class.java) { // only allow one action to db data at a time

            val masterStore: MasterStore = MasterStore.getInstance()

            val item = masterStore.stores.sceneStore.getItemForSceneEdit(selectedRoomId!!)

            item?.let {

                // look for view id matches
                when (v.id) {

                    R.id.dummy_touch_area -> {
                        // adjust checkbox
                        checkBox.isChecked = !checkBox.isChecked
                        // The touch area does not toggle the checkbox itself, so it is flipped by
                        // hand first. For example, checked becomes unchecked, and false is written
                        // here and to every member below.
                        item.enableInScene = checkBox.isChecked
                        Timber.d("OnClick light_checkbox_image - collecting items")
                        val items = masterStore.stores.sceneStore.getitemsInGroupFromEditSceneCollection(it.id!!)
                        Timber.d("OnClick light_checkbox_image - notifying items")
                        items.forEach {
                            it.enableInScene = item.enableInScene
                            // notify items of update
                            masterStore.stores.sceneStore.notifyItemInEditSceneUpdateListener(it.id!!)
                        }
                        Timber.d("DBG DB finished")
                    }
                    R.id.monitor_checkbox_image -> {
                        // checkbox changed, update item and propagate update to items in group
                        item.enableInScene = checkBox.isChecked
                        Timber.d("OnClick light_checkbox_image - collecting items")
                        val items = masterStore.stores.sceneStore.getitemsInGroupFromEditSceneCollection(it.id!!)
                        Timber.d("OnClick light_checkbox_image - notifying items")
                        // Each member gets the group's flag and its own update notification, so
                        // unchecking the group sets every member to false.
                        items.forEach {
                            it.enableInScene = item.enableInScene
                            masterStore.stores.sceneStore.notifyItemInEditSceneUpdateListener(it.id!!)  // notify items of update
                        }
                        Timber.d("DBG DB finished")
                    }
                }

                // Also reached for a click on the name, which matches no branch and just redraws
                // the row.
                bindItem(it)
            }
        }
    }

    // scene monitor receiver
    private class MonitorReceiver(viewHolderGroupMonitor: ViewHolderGroupMonitor) : BroadcastReceiver() {

        // A WeakReference to the view holder that created this BroadcastReceiver
        private val viewHolderRef: WeakReference<ViewHolderGroupMonitor> = WeakReference(viewHolderGroupMonitor)

        override fun onReceive(context: Context, intent: Intent) {

            // Null once the row has been garbage collected.
            val thisViewHolder = viewHolderRef.get()

            // If the reference is null, the view holder is gone, so exit

            if (thisViewHolder == null) return else {
                // An action other than the data update matches no branch and is ignored.
                when (intent.action) {
                    "com.renrilin.advantage.thingDataUpdate" -> {

                        // getStringExtra returns null when the extra is absent, and such a
                        // broadcast is ignored.
                        val updatedRoomId = intent.getStringExtra("roomId")

                        if (updatedRoomId != null) {

                            // inform this scene item is updated
                            if (updatedRoomId == thisViewHolder.selectedRoomId) {
                                // Only a broadcast for this row's own id causes a redraw; updates
                                // for other rows are skipped.
                                Timber.d("Updating group info ${thisViewHolder.selectedRoomId}")

                                // Re-reads the item under the same lock as clicks, so a redraw
                                // cannot interleave with a toggle.
                                synchronized(MasterStore::class.java) {
                                    val item = MasterStore.getInstance()
                                        .stores.sceneStore.getItemForSceneEdit(thisViewHolder.selectedRoomId!!)

                                    item?.let {
                                        thisViewHolder.bindItem(it)
                                    }
                                }
                            }
                        }
                    }
                    // A broadcast with no action is only logged.
                    null -> {
                        Timber.d("Warning null intent.getAction")
                    }
                }
            }
        }
    }

    companion object {
        // a tag for logging
        private val TAG: String = ViewHolderGroupMonitor::class.java.simpleName
    }
}

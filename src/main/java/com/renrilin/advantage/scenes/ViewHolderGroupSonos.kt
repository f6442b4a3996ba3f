/*
 * Draws one group row of a scene's item list as a name and a checkbox, and a tap sets the group
 * and every item in it to the same enabled state. bind keeps the id of the store item at its
 * adapter position, and refresh, onClick and the receiver fetch the item again by that id, so bind
 * has to run before them. Every store read and write takes a lock on the MasterStore class object.
 * The nested receiver redraws the row when a data-update broadcast carries the row's id, and holds
 * the row only weakly.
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

class ViewHolderGroupSonos(view: View, viewType: Int) : LightViewHolder(view) {

    private val groupNameView: TextView = view.findViewById<TextView>(R.id.sonos_group_name)
    private val divider = view.findViewById<View?>(R.id.sonos_group_divider)
    private val checkBox: CheckBox = view.findViewById<CheckBox>(R.id.sonos_checkbox_image)

    /**
     * Keeps only a weak reference to this row, so the row can be collected while the receiver
     * exists.
     */
    private val receiver = SonosReceiver(this)
    /**
     * Matched against the roomId extra of broadcasts. It is null until bind finds an item, and
     * refresh or onClick before then throw on the !! dereference.
     */
    private var selectedRoomId: String? = null
    init {
        groupNameView.setOnClickListener(this)
        view.findViewById<ImageView>(R.id.dummy_touch_area).setOnClickListener(this)
        checkBox.apply {
            isChecked = true
            setOnClickListener(this@ViewHolderGroupSonos)
        }
    }

    /**
     * A null enableInScene keeps the checkbox in its current state, which starts checked from
     * init.
     */
    private fun bindItem(item: ThingItem) {
        groupNameView.text = item.name
        item.enableInScene?.let {
            checkBox.isChecked = it
        }
    }

    /**
     * Stores only the item id; drawing the name and checkbox is left to refresh, a click or a
     * matching broadcast.
     */
    override fun bind(position: Int) {
        // show divider between multiple items but not before
        this.divider?.apply {
            // The first row hides its divider but keeps its layout space, since INVISIBLE does not
            // collapse the view.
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
                        // Taps on the touch area do not reach the checkbox, so it is flipped by
                        // hand first. For example, unchecked becomes checked, and true then goes
                        // to the group and every member.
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
                    R.id.sonos_checkbox_image -> {
                        // checkbox changed, update item and propagate update to items in group
                        item.enableInScene = checkBox.isChecked
                        Timber.d("OnClick light_checkbox_image - collecting items")
                        val items = masterStore.stores.sceneStore.getitemsInGroupFromEditSceneCollection(it.id!!)
                        Timber.d("OnClick light_checkbox_image - notifying items")
                        // Every member gets the group's value and its own notification, so
                        // checking the group enables all members.
                        items.forEach {
                            it.enableInScene = item.enableInScene
                            masterStore.stores.sceneStore.notifyItemInEditSceneUpdateListener(it.id!!)  // notify items of update
                        }
                        Timber.d("DBG DB finished")
                    }
                }

                // A click on the name matches no branch and only redraws the row.
                bindItem(it)
            }
        }
    }

    // Sonos receiver
    private class SonosReceiver(viewHolderGroupSonos: ViewHolderGroupSonos) : BroadcastReceiver() {

        // A WeakReference to the view holder that created this BroadcastReceiver
        private val viewHolderRef: WeakReference<ViewHolderGroupSonos> = WeakReference(viewHolderGroupSonos)

        override fun onReceive(context: Context, intent: Intent) {

            // Null once the row has been garbage collected, in which case the broadcast is
            // dropped.
            val thisViewHolder = viewHolderRef.get()

            // If the reference is null, the view holder is gone, so exit

            if (thisViewHolder == null) return else {
                // Actions other than the data update match no branch and are ignored.
                when (intent.action) {
                    "com.renrilin.advantage.thingDataUpdate" -> {

                        // getStringExtra gives null when the extra is missing, and the broadcast
                        // is then ignored.
                        val updatedRoomId = intent.getStringExtra("roomId")

                        if (updatedRoomId != null) {

                            // inform this scene item is updated
                            if (updatedRoomId == thisViewHolder.selectedRoomId) {
                                // Only an update for this row's own id triggers a redraw; ids of
                                // other rows are skipped.
                                Timber.d("Updating group info ${thisViewHolder.selectedRoomId}")

                                // Takes the same lock as onClick, so the re-read cannot run in the
                                // middle of a toggle.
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
                    // A broadcast without an action is only logged.
                    null -> {
                        Timber.d("Warning null intent.getAction")
                    }
                }
            }
        }
    }

    companion object {
        // a tag for logging
        private val TAG: String = ViewHolderGroupSonos::class.java.simpleName
    }
}

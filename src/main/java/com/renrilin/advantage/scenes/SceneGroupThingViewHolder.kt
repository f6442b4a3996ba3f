/*
 * A list row for a group entry in the scene editor. bind records the group's id from its list
 * position. reloadItem, or a matching broadcast, then redraws the name and checkbox from the scene
 * store. Tapping the checkbox or the touch area writes the checked state into the group item,
 * copies it to each item in the group and notifies that item's listener. All store access happens
 * while holding the lock on the MasterStore class. reloadItem and onClick use itemId with !!, so
 * bind must have found an item first.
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

class SceneGroupThingViewHolder(view: View, viewType: Int) : LightViewHolder(view) {
    private var itemId: String? = null
    /**
     * The receiver holds this row only through a WeakReference, so it does not keep the row alive.
     */
    private val receiver: ThingUpdateReceiver = ThingUpdateReceiver(this)
    private val nameText: TextView = view.findViewById(R.id.thing_group_name)
    private val divider: View? = view.findViewById(R.id.thing_group_divider)
    private val checkBox: CheckBox = view.findViewById(R.id.thing_checkbox_image)

    // bind the view elements to data/onclick handlers
    init {
        // set onclick handler for group name
        nameText.setOnClickListener(this)

        // set onclick handler for thing name
        view.findViewById<ImageView>(R.id.dummy_touch_area).setOnClickListener(this)

        // set onclick handler for checkbox
        checkBox.isChecked = true
        // The box starts checked, and bindItem changes it only when the item carries a non-null
        // enableInScene.
        checkBox.setOnClickListener(this)
    }

    // update the thing with datastore values for this row
    private fun bindItem(item: ThingItem) {
        nameText.text = item.name
        // A null enableInScene leaves whatever state the box already had, such as checked from
        // init or the state left by an earlier item.
        item.enableInScene?.let { checkBox.isChecked = it }
    }

    fun reloadItem() {
        synchronized(MasterStore::class.java) {
            MasterStore.getInstance().stores.sceneStore.getItemForSceneEdit(itemId!!)
                ?.let { bindItem(it) }
        }
    }

    fun onRecycled() {}

    // set our itemId to match the dataset position
    override fun bind(position: Int) {
        // hide the divider on the first row
        divider?.visibility = if (position == 0) View.INVISIBLE else View.VISIBLE

        synchronized(MasterStore::class.java) {
            // look up the item at this position to find the id
            MasterStore.getInstance().stores.sceneStore.getItemAtPositionForSceneEdit(position)?.let {
                itemId = it.id
            }
        }
    }

    override fun onClick(v: View) {
        synchronized(MasterStore::class.java) {
            MasterStore.getInstance().run {
                // get the item
                stores.sceneStore.getItemForSceneEdit(itemId!!)?.let {
                    when (v.id) {
                        R.id.dummy_touch_area -> {
                            // The touch area is a separate view, so the box must be flipped here
                            // by hand. In the checkbox branch below, the CheckBox has already
                            // toggled itself before the listener runs.
                            checkBox.isChecked = !checkBox.isChecked
                            // also update the datastore
                            it.enableInScene = checkBox.isChecked

                            // propagate the state to all items in this group
                            Timber.d("OnClick light_checkbox_image - collecting items")
                            // The group's own id selects its members in the edit-scene collection.
                            val children =
                                stores.sceneStore.getitemsInGroupFromEditSceneCollection(it.id!!)
                            Timber.d("OnClick light_checkbox_image - notifying items")

                            for (thing in children) {
                                // Each member takes the group's value, so checking the group
                                // enables every member and unchecking disables them all.
                                thing.enableInScene = it.enableInScene
                                stores.sceneStore.notifyItemInEditSceneUpdateListener(thing.id!!)
                            }
                            Timber.d("DBG DB finished")
                        }
                        R.id.thing_checkbox_image -> {
                            // also update the datastore
                            it.enableInScene = checkBox.isChecked

                            // propagate the state to all items in this group
                            Timber.d("OnClick light_checkbox_image - collecting items")
                            val children =
                                stores.sceneStore.getitemsInGroupFromEditSceneCollection(it.id!!)
                            Timber.d("OnClick light_checkbox_image - notifying items")

                            for (thing in children) {
                                thing.enableInScene = it.enableInScene
                                stores.sceneStore.notifyItemInEditSceneUpdateListener(thing.id!!)
                            }
                            Timber.d("DBG DB finished")
                        }
                    }

                    // Both branches end by redrawing from the stored item. A tap on the name text
                    // only redraws.
                    bindItem(it)
                }
            }
        }
    }

    // separate nested class to receive broadcast notifications
    private class ThingUpdateReceiver(holder: SceneGroupThingViewHolder) : BroadcastReceiver() {
        private val viewHolderRef: WeakReference<SceneGroupThingViewHolder> = WeakReference(holder)

        /**
         * Receives broadcast intents and triggers data update below.
         */
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            // If the row has already been collected, the broadcast is ignored.
            val holder = viewHolderRef.get() ?: return

            intent.action?.let {
                if (it == "com.renrilin.advantage.thingDataUpdate") {
                    // The "roomId" extra is compared with this row's group id, so only the
                    // matching row redraws.
                    val value = intent.getStringExtra("roomId")
                    if (value != null && value == holder.itemId) {
                        Timber.d("Updating group info " + holder.itemId)
                        synchronized(MasterStore::class.java) {
                            MasterStore.getInstance().stores.sceneStore.getItemForSceneEdit(holder.itemId!!)
                                ?.let {
                                    holder.bindItem(it)
                                }
                        }
                    }
                }
            } ?: Timber.d("Warning null intent.getAction")
        }
    }

    companion object {
        /**
         * Holds the class's simple name.
         */
        private val TAG = SceneGroupThingViewHolder::class.java.simpleName
    }
}

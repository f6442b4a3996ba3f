/*
 * Shows one group row in the scene editor as a name and a checkbox, and passes a change of that
 * checkbox on to every item in the group. bind records the id of the store item at the adapter
 * position, and reload and onClick look that item up again by id, so bind must run first. All
 * store reads and writes happen under a lock on the MasterStore class object, which serialises
 * them with any other code taking that lock. A toggle sets enableInScene on the group item and on
 * each member, notifies the store once per member, then redraws the row.
 */
package com.renrilin.advantage.scenes

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.renrilin.advantage.data.ThingItem
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.lights.LightViewHolder
import timber.log.Timber

class ViewHolderGroupInEditScene(view: View, viewType: Int) : LightViewHolder(view) {

    private val groupNameView: TextView = view.findViewById<TextView>(R.id.light_group_name)
    private val divider = view.findViewById<View?>(R.id.light_group_divider)
    private val touchArea: ImageView = view.findViewById<ImageView>(R.id.dummy_touch_area)
    private val checkBox: CheckBox = view.findViewById<CheckBox>(R.id.light_checkbox_image)

    /**
     * Id of the bound store item. It stays null until bind finds an item, and reload or onClick
     * called before then throw on the !! dereference.
     */
    private var selectedItemId: String? = null

    init {
        groupNameView.setOnClickListener(this)
        touchArea.setOnClickListener(this)
        checkBox.apply {
            isChecked = true
            setOnClickListener(this@ViewHolderGroupInEditScene)
        }
    }

    /**
     * A null enableInScene leaves the checkbox as it was, which is checked from init until a
     * non-null value arrives.
     */
    private fun bindItem(item: ThingItem) {
        Timber.d("Updating $selectedItemId")
        groupNameView.text = item.name
        item.enableInScene?.let {
            checkBox.isChecked = it
        }
    }

    /**
     * Only records the item id; the name and checkbox are drawn later by reload or a click, not
     * here.
     */
    override fun bind(position: Int) {
        // show divider between multiple items but not before
        divider?.apply {
            if (position == 0) {
                visibility = View.INVISIBLE
            } else visibility = View.VISIBLE
        }

        var item: ThingItem?

        synchronized(MasterStore::class.java) {
            item = MasterStore.getInstance().stores.sceneStore.getItemAtPositionForSceneEdit(position)
            item?.let {
                selectedItemId = it.id
            }
        }
    }

    fun reload() {
        synchronized(MasterStore::class.java) { // only allow one edit to device item data at a time
            val masterStore = MasterStore.getInstance()
            val item = masterStore.stores.sceneStore.getItemForSceneEdit(selectedItemId!!)
            item?.let {
                bindItem(it)
            }
        }
    }

    fun recycle() {
    }

    // on click handler
    override fun onClick(v: View) {

        synchronized(MasterStore::class.java) { // only allow one edit to device item data at a time

            val masterStore = MasterStore.getInstance()
            val item = masterStore.stores.sceneStore.getItemForSceneEdit(selectedItemId!!)

            item?.let {

                // look for view id matches
                when (v.id) {

                    R.id.dummy_touch_area -> {
                        // The touch area is not the checkbox, so the state is flipped by hand. For
                        // example, checked becomes unchecked, and false is then written to the
                        // group and to each member.
                        checkBox.isChecked = !checkBox.isChecked
                        item.enableInScene = checkBox.isChecked
                        Timber.d("DBG DB collecting lights")
                        val items = masterStore.stores.sceneStore.getitemsInGroupFromEditSceneCollection(it.id!!)
                        Timber.d("DBG DB notifying lights")
                        items.forEach {
                            it.enableInScene = item.enableInScene
                            // notify items of update
                            masterStore.stores.sceneStore.notifyItemInEditSceneUpdateListener(it.id!!)
                        }
                        Timber.d("DBG DB finished")
                    }
                    R.id.light_checkbox_image -> {

                        // A CheckBox toggles itself before its click listener runs, so its current
                        // state is already the new value.
                        item.enableInScene = checkBox.isChecked
                        Timber.d("DBG DB collecting lights")
                        val items = masterStore.stores.sceneStore.getitemsInGroupFromEditSceneCollection(it.id!!)
                        Timber.d("DBG DB notifying lights")
                        items.forEach {
                            it.enableInScene = item.enableInScene
                            // notify items of update
                            masterStore.stores.sceneStore.notifyItemInEditSceneUpdateListener(it.id!!)
                        }
                        Timber.d("DBG DB finished")
                    }
                }

                // A click on the name matches no branch and only redraws the row from the stored
                // item.
                bindItem(it)
            }
        }
    }

    companion object {
        // a tag for logging
        private val TAG = ViewHolderGroupInEditScene::class.java.simpleName
    }
}

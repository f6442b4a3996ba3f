/*
 * A list row for renaming, adding and deleting groups kept in MasterStore's thing store. bind
 * decides whether the row shows a name editor with a delete button or a trailing plus button. It
 * also records selectedGroupId, which every later handler uses to look the item up again. Name
 * edits are committed when the keyboard's done action fires or focus is lost: commitName trims the
 * text and persistGroup sends a DataGroupThing through ThingFunctions. Clicks block store updates
 * for 4 seconds, then either create a group or open a delete confirmation dialog. A local
 * broadcast receiver refreshes the shown name when a matching update arrives.
 */
package com.renrilin.advantage.things

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.data.DataGroupThing
import com.renrilin.advantage.data.OperationMode
import com.renrilin.advantage.data.ThingItem
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.lights.LightViewHolder
import java.lang.ref.WeakReference
import timber.log.Timber

/**
 * The adapter is held through a WeakReference, so every use goes through adapterRef.get() and can
 * find it gone.
 */
class ViewHolderRename(adapterRename: ThingGroupRenameAdapter, itemView: View) :
    LightViewHolder(itemView) {

    /**
     * One receiver instance per holder, so registerReceivers and unregisterReceivers always refer
     * to the same object.
     */
    private val renameReceiver = RenameReceiver(this)
    private val adapterRef: WeakReference<ThingGroupRenameAdapter> = WeakReference(adapterRename)

    private val nameEdit: EditText = itemView.findViewById(R.id.thing_rename_edit)
    private val deleteButton: View = itemView.findViewById(R.id.thing_delete_button)
    private val plusButton: View = itemView.findViewById(R.id.thing_plus_image)
    /**
     * Null until the first bind, "new" for the plus row, otherwise the id of the bound group; the
     * editor, click and broadcast handlers all resolve the item from it.
     */
    private var selectedGroupId: String? = null

    init {
        // Save the name when "enter" is pressed or we lose focus
        nameEdit.imeOptions = EditorInfo.IME_ACTION_DONE //setting the option to DONE
        // Returning true consumes the done action; any other action returns false and is left to
        // the default handling.
        nameEdit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // ensure cursor is hidden immediately, the focus change event only occurs later.
                nameEdit.setBackgroundResource(R.drawable.left_button_halfway)
                nameEdit.isCursorVisible = false
                // Every store access in this class locks the MasterStore class object, so reads
                // and writes here are serialized with other code holding the same monitor.
                synchronized(MasterStore::class.java) {
                    val masterStore = MasterStore.getInstance()
                    val item = masterStore!!.stores.thingStore.getItem(
                        selectedGroupId
                    )
                    // The group count is only used by persistGroup to build a default name when
                    // the item is new and the name is empty.
                    commitName(item, masterStore.stores.thingStore.numberOfGroups())
                }
                // and hide the soft keyboard
                val imm: InputMethodManager = nameEdit.context
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(nameEdit.windowToken, 0)
                true
            } else {
                false
            }
        }
        nameEdit.onFocusChangeListener =
            View.OnFocusChangeListener { view, hasFocus: Boolean ->
                if (!hasFocus) { // lost the focus
                    Timber.d("Focus lost - saving")
                    view.setBackgroundResource(R.drawable.left_button_halfway)
                    synchronized(MasterStore::class.java) {
                        val masterStore = MasterStore.getInstance()
                        val item = masterStore!!.stores.thingStore.getItem(selectedGroupId)
                        commitName(
                            item,
                            masterStore.stores.thingStore.numberOfGroups()
                        )
                    }
                } else {
                    Timber.d("Focus gained")
                    nameEdit.isCursorVisible = true
                    view.setBackgroundResource(R.drawable.left_white_button_halfway)
                }
            }
        // Both buttons share onClick, which tells them apart by view id.
        deleteButton.setOnClickListener { view: View -> onClick(view) }
        plusButton.setOnClickListener { view: View -> onClick(view) }
    }

    /**
     * Position 0 is the master group, and a position past the last group yields no item and is
     * shown as the plus row.
     */
    override fun bind(position: Int) {
        synchronized(MasterStore::class.java) {
            val masterStore = MasterStore.getInstance()
            // A null result is treated as the end of the group list.
            val item: ThingItem? = masterStore!!.stores.thingStore.getGroupByNumber(position)
            if (item == null) {
                // this is the last item, a plus button to add a new group
                nameEdit.visibility = View.GONE
                deleteButton.visibility = View.GONE
                plusButton.visibility = View.VISIBLE
                plusButton.setOnClickListener { view: View -> onClick(view) }
                selectedGroupId = "new"
            } else {
                if (position == 0) {
                    // master group cannot be deleted
                    deleteButton.visibility = View.INVISIBLE
                } else {
                    deleteButton.visibility = View.VISIBLE
                }
                nameEdit.visibility = View.VISIBLE
                plusButton.visibility = View.GONE
                nameEdit.setText(item.name)
                // A name containing "Group" counts as a default name, so the row may grab focus
                // and select the text to be overwritten.
                if (nameEdit.text.toString().contains("Group")) {
                    // if it's default name, select all on first click and focus
                    val adapter = adapterRef.get()
                    val itemCount: Int = adapter!!.itemCount
                    // With itemCount 5 and one plus row, position 3 is the last group row and gets
                    // focus; position 9 gets it too, whatever the item count.
                    if (position == itemCount - 2 || position == 9) {
                        nameEdit.requestFocus()
                        nameEdit.selectAll()
                        // request focus again once the view is posted, then show the keyboard
                        nameEdit.post(object : Runnable {
                            override fun run() {
                                if (nameEdit.requestFocus()) {
                                    val imm = nameEdit.context.getSystemService(
                                        Context.INPUT_METHOD_SERVICE
                                    ) as InputMethodManager
                                    imm.showSoftInput(nameEdit, InputMethodManager.SHOW_IMPLICIT)
                                }
                            }
                        })
                    }
                }
                selectedGroupId = item.id
            }
        }
    }

    /**
     * Trims the editor text, restores the stored name if nothing is left, and otherwise persists
     * the trimmed name for the item.
     */
    private fun commitName(item: ThingItem?, groupCnt: Int) {
        // trim name to remove excess whitespace
        val str: String = nameEdit.text.toString()
        var i = 0
        var j = str.length - 1
        var start = true
        // Characters at or below the space character count as whitespace from both ends. For
        // example, "  Den \n" ends with i=2 and j=4, giving "Den"; all-whitespace text ends with i
        // past j, giving an empty string.
        while (i <= j) {
            val c: Char = if (start) str[i] else str[j]
            if (start) {
                if (c <= ' ') {
                    i++
                } else {
                    start = false
                }
            } else {
                if (c <= ' ') {
                    j--
                } else {
                    break
                }
            }
        }
        val newName = str.subSequence(i, j + 1).toString()
        // An empty name is never sent; the field gets the stored name back, and select-on-focus is
        // turned on again if that name is still a default one.
        if (newName.isEmpty()) {
            // dont clear field
            if (item != null) {
                nameEdit.setText(item.name)
                nameEdit.setSelectAllOnFocus(nameEdit.text.toString().contains("Group"))
            }
            return
        }
        Timber.d("Updating group $selectedGroupId name $newName")
        // For the plus row the lookup of "new" may give no item, in which case nothing is
        // persisted.
        if (item != null) {
            persistGroup(nameEdit.context, item, newName, groupCnt)
        }
    }

    /**
     * Writes the name onto the item, gives a "new" item a generated id with prefix "m", and sends
     * the group to the server through ThingFunctions.
     */
    private fun persistGroup(context: Context, item: ThingItem, name: String, groupCnt: Int) {
        // send thing group name to server
        var newName = name
        item.name = newName
        // The id is replaced before DataGroupThing is built, so the sent record and later store
        // calls use the generated id.
        if (item.id == "new") {
            // group is new
            item.id = ThingFunctions.getInstance()!!.generateThingId("m")
            if (newName.isEmpty()) {
                // With groupCnt 3 and an empty name, the sent name becomes "Group 4". item.name
                // keeps the empty value given in.
                newName = "Group " + (groupCnt + 1)
            }
        }
        val group = DataGroupThing(item.id)
        group.name = newName
        group.state = null
        ThingFunctions.getInstance()!!.sendGroupThing(
            context,
            group)
    }

    /**
     * Unregistering first keeps repeated calls from registering the same receiver twice.
     */
    fun registerReceivers() {
        unregisterReceivers()
        // register broadcasts
        if (itemView != null) {
            Timber.d("registerBroadcasts $selectedGroupId")
            val filter = IntentFilter()
            filter.addAction("com.renrilin.advantage.thingGroupNameUpdate")
            LocalBroadcastManager.getInstance(itemView.context).registerReceiver(
                renameReceiver, filter
            )
        }
    }

    fun unregisterReceivers() {
        if (itemView != null) {
            // An IllegalArgumentException here is logged and swallowed, so calling this with no
            // registration does not propagate.
            try {
                Timber.d("unregisterBroadcasts $selectedGroupId")
                LocalBroadcastManager.getInstance(itemView.context).unregisterReceiver(
                    renameReceiver
                )
            } catch (e: IllegalArgumentException) {
                AppUtils.logErrorMessage(e)
            }
        }
    }

    /**
     * Item updates are blocked before anything else. adapter.thingAdapter, used here as a
     * Runnable, is what the handler later runs to end the block.
     */
    override fun onClick(clickedView: View) {
        synchronized(MasterStore::class.java) {
            // prevent updates
            MasterStore.getInstance()!!.stores.thingStore.setBlockItemUpdates(null, true)
        }

        val adapter = adapterRef.get() ?: return

        // allow updates if an action doesn't come within 4 sec
        clickedView.handler.removeCallbacks(adapter.thingAdapter!!)
        clickedView.handler.postDelayed(adapter.thingAdapter!!, 4000)

        val id = clickedView.id
        if (id == R.id.thing_plus_image) {
            // add new group
            val group = DataGroupThing()
            group.id = "new"
            group.name = "New Group"
            group.buttonType = "none"
            group.state = OperationMode.off // - default
            val item = ThingItem(group)
            // add the new name
            if (adapter.itemCount <= 10) {
                synchronized(MasterStore::class.java) {
                    val masterStore = MasterStore.getInstance()
                    // The name follows the current row count: with itemCount 4 the new group is
                    // sent as "Group 4".
                    persistGroup(
                        clickedView.context,
                        item,
                        "Group " + adapter.itemCount,
                        masterStore!!.stores.thingStore.numberOfGroups()
                    )
                    // for demo only.
                    if (AppUtils.isDemo()) {
                        // In demo mode the new group is also copied into masterData's groups map
                        // and order list under its generated id.
                        val group2 = DataGroupThing()
                        group2.id = item.id
                        group2.name = item.name
                        masterStore.masterData.myThings.groups!![group2.id!!] = group2
                        masterStore.masterData.myThings.groupsOrder!!.add(group2.id!!)
                    }
                    // The item is added only after persistGroup has replaced its "new" id, and the
                    // adapter is refreshed while the lock is still held.
                    masterStore.stores.thingStore.addGroup(item)
                    adapter.notifyDataSetChanged()
                }
                Timber.d("New group added")
            } else {
                Timber.d("New group not added - at limit")
            }
        } else if (id == R.id.thing_delete_button) {
            // ask the user to confirm deleting the group
            val message: String
            synchronized(MasterStore::class.java) {
                val masterStore = MasterStore.getInstance()
                val item = masterStore!!.stores.thingStore.getItem(selectedGroupId)
                // The lookup uses this row's selectedGroupId, so the dialog names the group the
                // delete button belongs to.
                message = "this will permanently delete " + item!!.name
            }
            // The dialog lives in a field on ThingGroupRenameAdapter, shared by the confirm and
            // cancel listeners, which both clear it once dismissed.
            ThingGroupRenameAdapter.dialog = AppUtils.createClearSystemDialog(clickedView.context, message)
            val deleteYes = ThingGroupRenameAdapter.dialog!!.findViewById<Button>(R.id.deleteYes)
            deleteYes.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (ThingGroupRenameAdapter.dialog != null) {
                        // The group with id "m0" is never deleted, but the dialog is still
                        // dismissed.
                        if (selectedGroupId != "m0") {
                            Timber.d("Deleting group")
                            synchronized(MasterStore::class.java) {
                                val masterStore = MasterStore.getInstance()
                                val item = masterStore!!.stores.thingStore.getItem(
                                    selectedGroupId
                                )
                                if (item != null) {
                                    // The group is first sent with an empty name, then removed
                                    // from the thing store; in demo mode the masterData entries go
                                    // too, and every remaining group's state is rechecked.
                                    persistGroup(
                                        view.context,
                                        item,
                                        "",
                                        masterStore.stores.thingStore.numberOfGroups()
                                    )
                                    masterStore.stores.thingStore.deleteGroup(
                                        view.context,
                                        selectedGroupId!!
                                    )
                                    // for demo only
                                    if (AppUtils.isDemo()) {
                                        masterStore.masterData.myThings.groupsOrder!!.remove(
                                            item.id!!
                                        )
                                        masterStore.masterData.myThings.groups!!
                                            .remove(item.id)
                                        // recheck the state of every remaining group
                                        for (key in masterStore.masterData.myThings.groups!!.keys
                                        ) {
                                            masterStore.stores.thingStore.checkGroupState(
                                                view.context, masterStore,
                                                key
                                            )
                                        }
                                    }
                                }
                            }
                        }
                        // Dismissing and clearing the field also happen when the item was not
                        // found or the group was "m0".
                        ThingGroupRenameAdapter.dialog!!.dismiss()
                        ThingGroupRenameAdapter.dialog = null
                    }
                }
            })
            val cancel = ThingGroupRenameAdapter.dialog!!.findViewById<Button>(R.id.deleteCancel)
            cancel.setOnClickListener(DismissDialogListener())
        }
    }

    /**
     * Dismisses and clears the shared dialog field if one is open, and does nothing otherwise.
     */
    internal class DismissDialogListener : View.OnClickListener {
        override fun onClick(v: View) {
            if (ThingGroupRenameAdapter.dialog != null) {
                ThingGroupRenameAdapter.dialog!!.dismiss()
                ThingGroupRenameAdapter.dialog = null
            }
        }
    }

    /**
     * Holding the view holder weakly means a registered receiver does not keep it strongly
     * reachable; updates are dropped once it has been collected.
     */
    private class RenameReceiver(viewHolderRename: ViewHolderRename) : BroadcastReceiver() {
        private val viewHolderRef: WeakReference<ViewHolderRename> = WeakReference(viewHolderRename)
        override fun onReceive(context: Context, intent: Intent) {
            val viewHolderRename = viewHolderRef.get() ?: return
            val action = intent.action
            if (action != null) {
                when (action) {
                    "com.renrilin.advantage.thingGroupNameUpdate" -> {
                        val id = intent.getStringExtra("roomId")
                        // Only updates whose "roomId" extra equals this row's group id are
                        // applied; others are ignored.
                        if (id != null && id == viewHolderRename.selectedGroupId) {
                            Timber.d("Updating group info " + viewHolderRename.selectedGroupId)
                            synchronized(MasterStore::class.java) {
                                // update the view to show the name is now known
                                val masterStore = MasterStore.getInstance()
                                val item = masterStore!!.stores.thingStore.getItem(
                                    viewHolderRename.selectedGroupId
                                )
                                // The name is reread from the store rather than taken from the
                                // intent.
                                viewHolderRename.nameEdit.setText(item!!.name)
                            }
                        }
                    }
                }
            } else {
                Timber.d("Warning null intent.getAction")
            }
        }
    }
}

/*
 * Shows one light-group row that lets the user rename, add or delete a group, with every read and
 * write of the shared light store done while holding a lock on the MasterStore class. `bind` looks
 * up the group for its position and sets `selectedGroupId`; when no group exists, the row becomes
 * an add row showing only the plus button. Names are saved when the user presses Done or the field
 * loses focus, through `saveName` and then `saveGroup`, which sends a `LightGroup` through
 * `LightFunctions`. Clicks block light updates and schedule the adapter's unblock task. A local
 * receiver, added with `registerBroadcasts`, refreshes the text when an update names this row's
 * group.
 */
package com.renrilin.advantage.lights

import android.app.Activity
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
import com.renrilin.advantage.data.Light
import com.renrilin.advantage.data.LightGroup
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.libraryairconlightjson.LightState
import java.lang.ref.WeakReference
import timber.log.Timber

/**
 * Keeps the adapter only through a weak reference, and the receiver keeps this holder the same
 * way.
 */
internal class ViewHolderRename(adapterRename: LightGroupAdapter, view: View) :
    LightViewHolder(view), View.OnClickListener {
    private val editText: EditText = view.findViewById(R.id.light_rename_edit)
    private val plusButton: View = view.findViewById(R.id.light_plus_image)
    private val deleteButton: View = view.findViewById(R.id.light_delete_button)
    /**
     * Set by `bind` to the bound group's id, or to "new" on the add row. Saving, deleting and the
     * receiver's id match all read it.
     */
    private var selectedGroupId: String? = null
    private val adapterRef: WeakReference<LightGroupAdapter> =
        WeakReference(adapterRename)
    /**
     * One receiver instance for the holder's lifetime, so `unregisterBroadcasts` removes the same
     * object that `registerBroadcasts` added.
     */
    private val receiver = LightDataReceiver(this)

    init {
        editText.imeOptions = EditorInfo.IME_ACTION_DONE
        // Done commits the edit: it restores the idle background, hides the cursor, saves and
        // hides the keyboard. Returning true consumes the action; any other action returns false
        // and is left to default handling.
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                editText.setBackgroundResource(R.drawable.left_button_halfway)
                editText.isCursorVisible = false
                synchronized(MasterStore::class.java) {
                    val masterStore = MasterStore.getInstance()
                    saveName(
                        masterStore.stores.lightStore.getLight(selectedGroupId),
                        masterStore.stores.lightStore.numberOfGroups()
                    )
                }

                // Hide keyboard
                val imm = editText.context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(editText.windowToken, 0)
                true
            } else false
        }

        // Losing focus runs the same save as Done, so a name is kept whether the user presses Done
        // or taps elsewhere. Gaining focus switches to the white background and shows the cursor.
        editText.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                Timber.tag(LightGroupAdapter.TAG).d("Focus lost - saving")
                v.setBackgroundResource(R.drawable.left_button_halfway)
                synchronized(MasterStore::class.java) {
                    val masterStore = MasterStore.getInstance()
                    saveName(
                        masterStore.stores.lightStore.getLight(selectedGroupId),
                        masterStore.stores.lightStore.numberOfGroups()
                    )
                }
            } else {
                Timber.tag(LightGroupAdapter.TAG).d("Focus gained")
                editText.isCursorVisible = true
                v.setBackgroundResource(R.drawable.left_white_button_halfway)
            }
        }

        deleteButton.setOnClickListener(this)
        plusButton.setOnClickListener(this)
    }

    override fun bind(position: Int) {
        synchronized(MasterStore::class.java) {
            val group =
                MasterStore.getInstance().stores.lightStore.getGroupByNumber(position)
            // No group at this position means this is the add row: only the plus button is shown,
            // and `selectedGroupId` becomes "new".
            if (group == null) {
                editText.visibility = View.GONE
                deleteButton.visibility = View.GONE
                plusButton.visibility = View.VISIBLE
                plusButton.setOnClickListener(this)
                selectedGroupId = "new"
            } else {
                if (position == 0) {
                    // INVISIBLE rather than GONE keeps the button's space in the layout, so row 0
                    // lines up with the others while its group cannot be deleted.
                    deleteButton.visibility = View.INVISIBLE
                } else {
                    deleteButton.visibility = View.VISIBLE
                }
                editText.visibility = View.VISIBLE
                plusButton.visibility = View.GONE
                editText.setText(group.name)
                // A name still containing "Group" is treated as unnamed. It is auto-focused and
                // selected only at position `itemCount - 2` or position 9. For example, with 4
                // items, position 2 qualifies. `adapter!!` throws if the adapter has been
                // collected.
                if (editText.text.toString().contains("Group")) {
                    val adapter = adapterRef.get()
                    if (position == adapter!!.itemCount - 2 || position == 9) {
                        editText.requestFocus()
                        editText.selectAll()
                        // Posting waits until the view is attached and laid out, so `requestFocus`
                        // can succeed. Flag 1 is `SHOW_IMPLICIT`.
                        editText.post {
                            if (editText.requestFocus()) {
                                val inputMethod = editText.context
                                    .getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                                inputMethod.showSoftInput(editText, 1)
                            }
                        }
                    }
                }
                selectedGroupId = group.id
            }
        }
    }

    fun registerBroadcasts() {
        // Unregistering first means repeated calls never leave the receiver registered twice.
        unregisterBroadcasts()
        if (itemView != null) {
            Timber.tag(LightGroupAdapter.TAG).d("registerBroadcasts $selectedGroupId")
            val intentFilter = IntentFilter("com.renrilin.advantage.lightDataUpdate")
            LocalBroadcastManager.getInstance(itemView.context).registerReceiver(
                receiver, intentFilter
            )
        }
    }

    fun unregisterBroadcasts() {
        if (itemView != null) {
            // Any `IllegalArgumentException` from unregistering is logged instead of propagating.
            try {
                Timber.tag(LightGroupAdapter.TAG).d("unregisterBroadcasts $selectedGroupId")
                LocalBroadcastManager.getInstance(
                    itemView.context
                ).unregisterReceiver(receiver)
            } catch (e: IllegalArgumentException) {
                AppUtils.logErrorMessage(e)
            }
        }
    }

    override fun onClick(clickView: View) {
        var lightLabel = ""
        synchronized(MasterStore::class.java) {
            // Light updates are blocked before the adapter is checked, so they are blocked even
            // when the method returns early.
            MasterStore.getInstance().stores.lightStore.setBlockLightUpdates(clickView.context,true)
        }
        val adapter = adapterRef.get() ?: return

        // Removing the pending unblock task before posting it again restarts the 4000 ms window on
        // every click instead of stacking tasks.
        clickView.handler.removeCallbacks(adapter.getUnblockTask()!!)
        clickView.handler.postDelayed(adapter.getUnblockTask()!!, 4000)

        when (clickView.id) {
            R.id.light_plus_image -> {
                // A placeholder with id "new" makes `saveGroup` replace it with a generated "g" id
                // before sending.
                val group = Light()
                group.id = "new"
                group.type = 1
                group.state = LightState.off
                // Adding is allowed while `itemCount` is at most 10. At 10 items, the new group is
                // sent as "Group 10"; at 11, nothing is added.
                if (adapter.itemCount <= 10) {
                    synchronized(MasterStore::class.java) {
                        val masterStore = MasterStore.getInstance()
                        saveGroup(
                            clickView.context,
                            group,
                            "Group " + adapter.itemCount,
                            masterStore.stores.lightStore.numberOfGroups()
                        )
                        // Added after `saveGroup`, so the stored group already carries its
                        // generated id and name.
                        masterStore.stores.lightStore.addGroup(group)
                        adapter.notifyDataSetChanged()
                    }
                    Timber.tag(LightGroupAdapter.TAG).d("New group added")
                } else {
                    Timber.tag(LightGroupAdapter.TAG).d("New group not added - at limit")
                }
            }
            R.id.light_delete_button -> {
                synchronized(MasterStore::class.java) {
                    val light =
                        MasterStore.getInstance().stores.lightStore.getLight(
                            selectedGroupId
                        )
                    // `light!!` throws if the selected id has no light in the store.
                    lightLabel = "this will permanently delete " + light!!.name
                }
                // The dialog lives in a field on `LightGroupAdapter`. Both buttons dismiss it and
                // clear it, and the null check makes a second tap do nothing.
                LightGroupAdapter.dialog =
                    AppUtils.createClearSystemDialog(clickView.context, lightLabel)

                LightGroupAdapter.dialog!!.findViewById<Button>(R.id.deleteYes)
                    .setOnClickListener {
                        if (LightGroupAdapter.dialog != null) {
                            // Group "g0" is never deleted, but the dialog still closes.
                            if (selectedGroupId != "g0") {
                                Timber.tag(LightGroupAdapter.TAG).d("Deleting group")
                                synchronized(MasterStore::class.java) {
                                    val masterStore = MasterStore.getInstance()
                                    val group =
                                        masterStore.stores.lightStore.getLight(
                                            selectedGroupId
                                        )
                                    if (group != null) {
                                        if (!AppUtils.isDemo()) {
                                            // Outside demo mode, the group is sent with an empty
                                            // name and then removed from the light store.
                                            saveGroup(
                                                it.context,
                                                group,
                                                "",
                                                masterStore.stores.lightStore.numberOfGroups()
                                            )
                                            masterStore.stores.lightStore
                                                .deleteGroup(selectedGroupId!!)
                                        }
                                        // In demo mode, nothing is sent. The id is removed from
                                        // both `groupsOrder` and `groups`, and the changed master
                                        // data is pushed through `updateMasterData`.
                                        if (AppUtils.isDemo()) {
                                            masterStore.masterData.myLights.groupsOrder!!.remove(group.id!!)
                                            masterStore.masterData.myLights.groups!!.remove(group.id)
                                            masterStore.updateMasterData(
                                                it.context,
                                                masterStore.masterData,
                                                false
                                            )
                                        }
                                    }
                                }
                            }
                            LightGroupAdapter.dialog!!.dismiss()
                            LightGroupAdapter.dialog = null
                        }
                    }

                LightGroupAdapter.dialog!!.findViewById<Button>(R.id.deleteCancel)
                    .setOnClickListener {
                        if (LightGroupAdapter.dialog != null) {
                            LightGroupAdapter.dialog!!.dismiss()
                            LightGroupAdapter.dialog = null
                        }
                    }
            }
        }
    }

    private fun saveName(group: Light?, groupCount: Int) {
        // Trimming drops leading and trailing spaces and control characters, so a field of only
        // spaces counts as empty.
        val name = editText.text.toString().trim { it <= ' ' }
        if (!name.isEmpty()) {
            Timber.tag(LightGroupAdapter.TAG).d("Updating group $selectedGroupId name $name")
            group?.let { saveGroup(editText.context, it, name, groupCount) }
        } else if (group != null) {
            // Like the save branch, a null group changes nothing here.
            editText.setText(group.name)
            editText.setSelectAllOnFocus(editText.text.toString().contains("Group"))
        }
    }

    private fun saveGroup(
        context: Context, group: Light, name: String, groupCount: Int
    ) {
        var name = name
        // The caller's `Light` is changed in place. Its name is set before the fallback below, so
        // only the sent `LightGroup` receives a fallback name.
        group.name = name
        // A new group gets a generated id. A blank name then falls back to the count plus one; for
        // example, `groupCount` 3 gives "Group 4".
        if (group.id == "new") {
            group.id = LightFunctions.getInstance().generateLightName("g")
            if (name.isEmpty()) {
                name = "Group ${groupCount + 1}"
            }
        }
        val lightGroup =
            LightGroup(group.id)
        lightGroup.name = name
        // Only the id and name are filled; value and state are sent as null.
        lightGroup.value = null
        lightGroup.state = null
        LightFunctions.getInstance().sendSetLightGroup(context, lightGroup)
    }

    private class LightDataReceiver(viewHolderRename: ViewHolderRename) :
        BroadcastReceiver() {
        private val viewHolder: WeakReference<ViewHolderRename> =
            WeakReference(viewHolderRename)

        override fun onReceive(context: Context, intent: Intent) {
            // The weak reference lets a collected holder be ignored instead of kept alive by the
            // registration.
            val holder = viewHolder.get() ?: return

            val action = intent.action
            if (action != null) {
                when (action) {
                    "com.renrilin.advantage.lightDataUpdate" -> {
                        val id = intent.getStringExtra("roomId")
                        // The "roomId" extra must equal this row's group id, so only the matching
                        // row is refreshed. `getLight(...)!!` throws if that id is no longer in
                        // the store.
                        if (id != null && id == holder.selectedGroupId) {
                            Timber.tag(LightGroupAdapter.TAG).d(
                                "Updating group info " + holder.selectedGroupId
                            )
                            synchronized(MasterStore::class.java) {
                                val masterStore = MasterStore.getInstance()
                                holder.editText.setText(
                                    masterStore.stores.lightStore.getLight(
                                        holder.selectedGroupId
                                    )!!.name
                                )
                            }
                        }
                    }
                }
            } else {
                // Intents without an action are only logged.
                Timber.tag(LightGroupAdapter.TAG).d("Warning null intent.getAction")
            }
        }
    }
}

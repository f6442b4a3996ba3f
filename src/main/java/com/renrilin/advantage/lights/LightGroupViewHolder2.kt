/*
 * Drives one group row in a light list: bind sets the divider by row position and records the
 * group's light id from MasterStore, and registerReceivers then listens for local light-data
 * broadcasts and fills in the name. LightGroupReceiver holds the holder only weakly and refreshes
 * the row when a broadcast's roomId matches that id. Group on/off clicks block the store's light
 * updates and post BlockUpdatesRunnable to lift the block 4000 ms later. Every MasterStore access
 * here is synchronized on the MasterStore class, and bind must run before registerReceivers or
 * onClick, which assert the id is non-null.
 */
package com.renrilin.advantage.lights

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.data.Light
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import org.koin.java.KoinJavaComponent
import java.lang.ref.WeakReference
import timber.log.Timber

class LightGroupViewHolder2(itemView: View, layoutType: Int) : LightViewHolder(itemView) {

    companion object {
        private val TAG: String = LightGroupViewHolder2::class.java.simpleName

    }

    /**
     * Assigned in init only when layoutType is 1.
     */
    private lateinit var lightGroupDivider: View

    private val expandIcon: ImageView? = null

    private val nameText: TextView
    private val container: RelativeLayout? = null
    /**
     * Set by bind; stays at its previous value when the store has no light at the bound position.
     */
    private var lightId: String? = null
    private var expandedState: Boolean? = null
    private var lastExpandedState: Boolean? = null

    // Runnable that will unblock light updates
    private val blockRunnable: BlockUpdatesRunnable

    /**
     * Created once per holder, so registering and unregistering always refer to the same receiver
     * instance.
     */
    private val receiver: BroadcastReceiver = LightGroupReceiver(this)

    /**
     * Bind the group at the given position.
     *
     * @param position Int
     */
    override fun bind(position: Int) {
        // The first row shows no divider
        if (position == 0) {
            lightGroupDivider.visibility = View.INVISIBLE
        } else {
            lightGroupDivider.visibility = View.VISIBLE
        }
        // Locks on the MasterStore class, the same monitor as every other store access in this
        // holder.
        synchronized(MasterStore::class.java) {
            val light: Light? = MasterStore.instance().stores.lightStore.getLightAtPositionForAlarmEdit(position)

            if (light != null) {
                lightId = light.id
            }
        }
    }

    /**
     * Blocks updates, then restarts the unblock timer: removing the pending runnable first means
     * repeated on/off taps push the unblock back to 4000 ms after the last tap rather than the
     * first.
     */
    private fun blockLightUpdates(context: Context) {
        // Block light updates after a group state change
        synchronized(MasterStore::class.java) { MasterStore.instance().stores.lightStore.setBlockLightUpdates(context, true) }
        // Add a runnable to unblock the light updates after a delay
        itemView.handler.removeCallbacks(blockRunnable)
        itemView.handler.postDelayed(blockRunnable, 4000)
    }

    private fun toggleExpanded() {
        expandIcon?.let {
            synchronized(MasterStore::class.java) {
                if (MasterStore.instance().stores.lightStore.toggleExpandedGroup(lightId) == 1) {
                    expandIcon.animate().rotation(90f)
                } else {
                    expandIcon.animate().rotation(0f)
                }
            }
        }
    }

    private fun updateView(light: Light, markAsDirty: Boolean) {
        Timber.d("Updating $lightId")

        // Set the name that we are given
        nameText.text = light.name
    }

    /**
     * Needs lightId from a prior bind, since the store lookup below asserts it is non-null.
     */
    fun registerReceivers() {
        // Unregistering first keeps the receiver from being registered twice when this is called
        // again.
        unregisterReceivers()
        if (itemView != null) {
            Timber.d("registerBroadcasts $lightId")
            val ifilter = IntentFilter("com.renrilin.advantage.lightDataUpdate")
            LocalBroadcastManager.getInstance(itemView.context).registerReceiver(receiver, ifilter)
        }
        // Registering also pushes the current store data into the view, so the row is filled
        // without waiting for a broadcast.
        synchronized(MasterStore::class.java) {
            // When we register this also trigger a light update.
            val light: Light? = MasterStore.instance().stores.lightStore.getLightForAlarmEdit(lightId!!)
            if (light != null) {
                updateView(light, true)
            }
        }
    }

    fun unregisterReceivers() {
        if (itemView != null) {
            try {
                Timber.d("unregisterBroadcasts $lightId")
                LocalBroadcastManager.getInstance(itemView.context).unregisterReceiver(receiver)
                // Also drops any pending unblock, so a detached row leaves no delayed callback on
                // its handler.
                itemView.handler.removeCallbacks(blockRunnable)
            } catch (e: IllegalArgumentException) {
                AppUtils.recordError(e)
            }
        }
    }

    /**
     * Only the name text gets this listener in init, and its id matches none of the branches, so
     * such a click just refreshes the name.
     */
    override fun onClick(view: View) {
        synchronized(MasterStore::class.java) {
            val master: MasterStore = MasterStore.instance()

            // Get the relevant light
            val light: Light? = master.stores.lightStore.getLightForAlarmEdit(lightId!!)
            if (light != null) {
                when (view.id) {
                    R.id.light_group_star -> {
                        val sharedPreferencesStore = KoinJavaComponent.get<SharedPreferencesStore>(SharedPreferencesStore::class.java)
                        sharedPreferencesStore.toggleGroupPinned(view.context, light.id!!)
                    }
                    R.id.light_group_all_on -> {
                        // Block light updates while the group state changes
                        blockLightUpdates(view.context)
                        // Both group buttons block updates before changing state, so incoming
                        // light data cannot overwrite the row during the change.
                        master.stores.lightStore.setGroupState(view.context, light.id, 3)
                    }
                    R.id.light_group_all_off -> {
                        // Block light updates while the group state changes
                        blockLightUpdates(view.context)
                        master.stores.lightStore.setGroupState(view.context, light.id, 4)
                    }
                }
            // Runs after any branch, including ids that match none.
            updateView(light, false)
            }
        }
    }

    /**
     * Receives light data updates for this group
     */
    private class LightGroupReceiver(viewHolderGroup: LightGroupViewHolder2) : BroadcastReceiver() {
        /**
         * Weak reference, so a registered receiver does not keep a recycled holder alive.
         */
        private val viewHolderRef = WeakReference(viewHolderGroup)
        override fun onReceive(context: Context, intent: Intent) {
            // Get a reference to the live viewholder object unless it has been garbage collected
            val viewHolderGroup: LightGroupViewHolder2 = viewHolderRef.get() ?: return
            val action = intent.action
            if (action != null) {
                if (action == "com.renrilin.advantage.lightDataUpdate") {
                    // The group id is read from the roomId extra; broadcasts without it or for
                    // other groups are ignored.
                    val lightId = intent.getStringExtra("roomId")
                    if (lightId != null && lightId == viewHolderGroup.lightId) { // Find the ID
                        Timber.d("Updating group info ${viewHolderGroup.lightId}")
                        synchronized(MasterStore::class.java) {

                            // Now get the same light
                            val updateLight: Light? = MasterStore.instance().stores.lightStore.getLightForAlarmEdit(viewHolderGroup.lightId!!)
                            if (updateLight != null)
                                viewHolderGroup.updateView(updateLight, false)
                        }
                    }
                }
            } else {
                Timber.d("Warning null intent.getAction")
            }
        }
    }

    /**
     * Unblocks light updates when run
     */
    private class BlockUpdatesRunnable(context: Context) : Runnable {
        val contextRef: WeakReference<Context> = WeakReference(context)

        override fun run() {
            // If the context has been collected, the unblock is skipped and the block stays set.
            val context: Context = contextRef.get() ?: return
            synchronized(MasterStore::class.java) { MasterStore.instance().stores.lightStore.setBlockLightUpdates(context, false) }
        }

    }

    init {
        nameText = itemView.findViewById(R.id.light_group_name)
        nameText.setOnClickListener(this)

        // For any other layout type the divider is never looked up.
        if (layoutType == 1) {
            lightGroupDivider = itemView.findViewById(R.id.light_group_divider)
        }

        // Add a runnable to unblock the light updates after a group state change
        blockRunnable = BlockUpdatesRunnable(itemView.context)
    }
}

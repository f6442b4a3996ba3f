/*
 * Shows the light groups in an editable grid through LightGroupAdapter, and redraws the whole list
 * when a local "com.renrilin.advantage.lightGroupUpdate" broadcast arrives that has a groupId. The
 * receiver is registered in onResume and unregistered in onPause, so broadcasts are handled only
 * while the fragment is resumed. onResume also redraws the list, so changes made while it was
 * paused still appear, and it clears the light store's update block. The back button returns to
 * the lights setup screen.
 */
package com.renrilin.advantage.lights

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.BaseControlFragment
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import timber.log.Timber
import java.lang.ref.WeakReference

class LightsManageGroupsFragment : BaseControlFragment(), View.OnClickListener {
    /**
     * Set only when onCreateView finishes without a NullPointerException. Until then it is null,
     * and the safe calls in onResume and the receiver skip the refresh.
     */
    private var recyclerView: RecyclerView? = null

    // local receiver to listen for light group updates
    private val dataReceiver =
        GroupUpdateReceiver(this)

    private var adapter: LightGroupAdapter? = null

    override fun onPause() {
        super.onPause()
        try {
            // dismissDialog runs first, so the dialog is closed even when unregisterReceiver
            // throws IllegalArgumentException because the receiver is not registered. That
            // exception is logged and not rethrown.
            adapter?.dismissDialog()
            // Unregister while the fragment is paused
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(dataReceiver)
        } catch (ex: java.lang.IllegalArgumentException) {
            AppUtils.logException(ex)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onResume() {
        super.onResume()
        // Broadcasts are not received while paused, so this full redraw picks up any group changes
        // made in the meantime.
        recyclerView?.adapter?.notifyDataSetChanged()

        synchronized(MasterStore::class.java) {
            MasterStore.instance.stores.lightStore.setBlockLightUpdates(requireContext(), false)
        }

        // Register the local broadcast receiver
        val messageFilter = IntentFilter("com.renrilin.advantage.lightGroupUpdate")
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(dataReceiver, messageFilter)
    }

    override fun onClick(v: View) {
        // Only the back button uses this listener, so every click goes to "FragmentLightsSetup"
        // with the slide_out_right animation.
        AppUtils.dispatchActivityAction(activity, "FragmentLightsSetup", R.anim.slide_out_right)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val layout = inflater.inflate(R.layout.fragment_lights_manage_groups, container, false)
        // A NullPointerException in this block leaves adapter and recyclerView unset, but the
        // inflated layout is still returned.
        try {
            val close = layout.findViewById<View>(R.id.btnBack)
            close.setOnClickListener(this)

            val recyclerView = layout.findViewById<RecyclerView>(R.id.my_recycler_view)
            recyclerView.setHasFixedSize(true)

            val manager =
                if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    GridLayoutManager(
                        requireContext(),
                        resources.getInteger(R.integer.number_lights_horizontal)
                    )
                } else {
                    GridLayoutManager(
                        requireContext(),
                        resources.getInteger(R.integer.number_group_edit_portrait)
                    )
                }

            recyclerView.layoutManager = manager


            adapter = LightGroupAdapter()

            recyclerView.adapter = adapter
            // The local val shadows the field, and this assignment makes the view reachable from
            // onResume and the receiver.
            this.recyclerView  = recyclerView
        } catch (e: NullPointerException) {
            /* ignore if we are no longer attached to activity */
        }
        return layout
    }

    companion object {
        private val logTag = LightsManageGroupsFragment::class.java.simpleName
    }

    private class GroupUpdateReceiver(fragmentGroupsRename: LightsManageGroupsFragment) :
        BroadcastReceiver() {
        /**
         * The receiver holds the fragment weakly, so it does not keep the fragment alive. Once the
         * fragment is collected, onReceive does nothing.
         */
        private val fragmentRef: WeakReference<LightsManageGroupsFragment>

        init {
            fragmentRef = WeakReference(fragmentGroupsRename)
        }

        @SuppressLint("NotifyDataSetChanged")
        override fun onReceive(context: Context, intent: Intent) {
            val fragmentGroupsRename = fragmentRef.get()
            if (fragmentGroupsRename != null) {
                val action = intent.action
                if (action != null) {
                    if (action == "com.renrilin.advantage.lightGroupUpdate") {
                        val groupId = intent.getStringExtra("groupId")
                        // The groupId value is checked only for null. Any non-null id redraws
                        // every group, and a broadcast without one is ignored.
                        if (groupId != null) {
                            fragmentGroupsRename.recyclerView?.adapter?.notifyDataSetChanged()
                        }
                    }
                } else {
                     // This is reached only when the action is null. A non-null action with a
                     // different name is silently ignored.
                     Timber.d("Warning null intent.getAction")
                }
            }
        }
    }
}

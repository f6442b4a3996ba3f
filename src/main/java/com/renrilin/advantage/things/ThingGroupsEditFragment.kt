/*
 * A settings screen shows thing groups in a grid backed by ThingGroupRenameAdapter, and its back
 * button returns to "FragmentThingsSetup" with a slide-out animation. onCreateView builds the grid
 * and keeps the RecyclerView in a field. onResume redraws the grid, clears the thing store's
 * item-update block under the MasterStore class lock, and registers a local broadcast receiver for
 * "com.renrilin.advantage.thingGroupUpdate". onPause dismisses the adapter's dialog and
 * unregisters that receiver, so it only listens while the screen is resumed. The receiver holds
 * the fragment weakly and redraws the whole grid when an update broadcast carries a groupId.
 */
package com.renrilin.advantage.things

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
import java.lang.ref.WeakReference
import timber.log.Timber

class ThingGroupsEditFragment : BaseControlFragment(), View.OnClickListener {
    private var recyclerView: RecyclerView? = null
    private var groupsAdapter: ThingGroupRenameAdapter? = null
    /**
     * The receiver is created once with the fragment, so the instance registered in onResume is
     * the same one unregistered in onPause.
     */
    private val updateReceiver: GroupUpdateReceiver = GroupUpdateReceiver(this)

    private class GroupUpdateReceiver(fragmentGroupsRename: ThingGroupsEditFragment) :
        BroadcastReceiver() {
        // A weak reference keeps a receiver that LocalBroadcastManager still holds from keeping
        // the fragment alive.
        private val fragmentRef: WeakReference<ThingGroupsEditFragment>

        init {
            this.fragmentRef = WeakReference(fragmentGroupsRename)
        }

        @SuppressLint("NotifyDataSetChanged")
        override fun onReceive(context: Context, intent: Intent) {
            // If the fragment has already been collected, the broadcast is dropped.
            val serviceConnectionFragment: ThingGroupsEditFragment = fragmentRef.get() ?: return
            val action: String? = intent.getAction()
            if (action != null) {
                if (action == "com.renrilin.advantage.thingGroupUpdate") {
                    // update group edit page to reflect changes
                    val groupId: String? = intent.getStringExtra("groupId")
                    // The groupId is only checked for presence, and any non-null id redraws every
                    // item rather than one group.
                    if (groupId != null) {
                        // recyclerView stays null if onCreateView failed before storing it, and
                        // then nothing is redrawn.
                        val rv: RecyclerView? = serviceConnectionFragment.recyclerView
                        if (rv != null) {
                            val adapter: RecyclerView.Adapter<*>? = rv.getAdapter()
                            if (adapter != null) {
                                adapter.notifyDataSetChanged()
                            }
                        }
                    }
                }
            } else {
                Timber.d("Warning null intent.getAction")
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // An IllegalArgumentException from either step is logged through AppUtils.logError, and
        // the pause still completes.
        try {
            if (groupsAdapter != null) {
                groupsAdapter!!.dismissDialog()
            }
            val lbm: LocalBroadcastManager =
                LocalBroadcastManager.getInstance(requireContext())
            lbm.unregisterReceiver(updateReceiver)
        } catch (e: IllegalArgumentException) {
            AppUtils.logError(e)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onResume() {
        super.onResume()
        // The grid is redrawn on return because group changes made while paused arrive when no
        // receiver is registered.
        if (recyclerView != null && recyclerView!!.getAdapter() != null) recyclerView!!.getAdapter()!!
            .notifyDataSetChanged()
        // Store access is guarded by the MasterStore class monitor, which the other things screens
        // lock as well.
        synchronized(MasterStore::class.java) {
            val stores = MasterStore.getInstance().stores
            // Passing false lifts the thing store's item-update block while this screen is shown.
            stores.thingStore.setBlockItemUpdates(context, false)
        }
        // Register for thing group update broadcasts
        val filter: IntentFilter = IntentFilter("com.renrilin.advantage.thingGroupUpdate")
        val lbm: LocalBroadcastManager =
            LocalBroadcastManager.getInstance(requireContext())
        lbm.registerReceiver(updateReceiver, filter)
    }

    /**
     * Only the back button is given this listener, so every click here goes back to the setup
     * screen.
     */
    override fun onClick(v: View) {
        AppUtils.dispatchActivityAction(
            requireActivity(),
            "FragmentThingsSetup",
            R.anim.slide_out_right
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.fragment_things_manage_groups, container, false)
        // A NullPointerException from a missing view or a null container is swallowed, and the
        // inflated view is still returned with recyclerView and groupsAdapter possibly unset.
        try {
            // Recycler view on icons grid
            view.findViewById<View>(R.id.btnBack).setOnClickListener(this)
            val mRecyclerView: RecyclerView =
                view.findViewById(R.id.my_things_recycler_view)
            mRecyclerView.setHasFixedSize(true) // Improve size performance

            // Use a gridview layout manager
            val layoutManager: GridLayoutManager
            // Landscape always uses 3 columns, while portrait takes its column count from an
            // integer resource.
            if (resources.configuration.orientation
                == Configuration.ORIENTATION_LANDSCAPE
            ) {
                // container!! throws when there is no parent, and the catch below absorbs it.
                layoutManager =
                    GridLayoutManager(container!!.context, 3)
            } else {
                val columns: Int =
                    resources.getInteger(R.integer.number_group_edit_portrait)
                layoutManager = GridLayoutManager(container!!.context, columns)
            }
            mRecyclerView.setLayoutManager(layoutManager)

            // Define an adapter
            groupsAdapter = ThingGroupRenameAdapter()
            // The adapter is also kept in groupsAdapter so that onPause can dismiss its dialog.
            mRecyclerView.setAdapter(groupsAdapter)
            // Store in instance for reference
            recyclerView = mRecyclerView
        } catch (e: NullPointerException) {
            // Missing views or container are ignored
        }
        return view
    }

    companion object {
        private val TAG: String = ThingGroupsEditFragment::class.java.simpleName
    }

}

/*
 * The main things tab shows a grid of things through ThingAdapter in a ThingsRecyclerView, with
 * buttons that switch to the tab's other screens. onCreateView must run first, because onResume
 * and onPause use thingsAdapter with !! and throw if it is null. onResume registers the adapter's
 * thing change listener, then under the MasterStore class lock lifts the thing store's item-update
 * block and clears isThingsPaused. onPause sets isThingsPaused under the same lock before
 * unregistering the listener, so the two calls bracket the time the grid is visible.
 */
package com.renrilin.advantage.things

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.BaseControlFragment
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import timber.log.Timber

class ThingsFragment : BaseControlFragment() {
    private var thingsAdapter: ThingAdapter? = null

    /** The things tab's other screens (SharedPreferencesStore.saveLastViewedFragment's things group). */
    private val links = mapOf(
        R.id.btnThingsScenes to "FragmentThingsScenes", R.id.btnThingsMonitors to "FragmentThingsMonitors",
        R.id.btnThingsSummary to "FragmentThingsSummary", R.id.btnThingsSetup to "FragmentThingsSetup")

    override fun onPause() {
        super.onPause()
        synchronized(MasterStore::class.java) {
            val stores = MasterStore.getInstance().stores
            stores.thingStore.isThingsPaused = true
        }
        // This relies on onCreateView having created the adapter, and throws if it has not.
        thingsAdapter!!.unregisterThingChangeListener()
    }

    override fun onResume() {
        super.onResume()
        // The listener is registered before the paused flag is cleared, which is the reverse of
        // the order used in onPause.
        thingsAdapter!!.registerThingChangeListener()
        synchronized(MasterStore::class.java) {
            val masterStore: MasterStore = MasterStore.getInstance()

            val common = masterStore.stores
            // common and stores are two reads of the same masterStore.stores, and both writes go
            // to one thingStore.
            common.thingStore.setBlockItemUpdates(context, false)
            val stores = masterStore.stores
            stores.thingStore.isThingsPaused = false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Timber.d("onCreateView")

        // Inflate our fragment layout
        val v: View = inflater.inflate(R.layout.fragment_things, container, false)

        val layoutManager: GridLayoutManager
        val mRecyclerView: ThingsRecyclerView = v.findViewById(R.id.recycler_view_things_group)
        mRecyclerView.setHasFixedSize(true)
        // Both orientations read their column count from integer resources, with one value for
        // landscape and one for portrait.
        if (resources.configuration.orientation
            == Configuration.ORIENTATION_LANDSCAPE
        ) {
            val columns: Int =
                resources.getInteger(R.integer.number_things_horizontal)
            layoutManager = GridLayoutManager(container!!.context, columns)
        } else {
            val columns: Int = resources.getInteger(R.integer.number_things_portrait)
            layoutManager = GridLayoutManager(container!!.context, columns)
        }
        mRecyclerView.setLayoutManager(layoutManager)
        // The adapter receives the same layout manager that the grid uses.
        thingsAdapter = ThingAdapter(layoutManager)
        mRecyclerView.setAdapter(thingsAdapter)
        // Each button id in links dispatches its paired screen tag with an animation argument of
        // 0, whereas the groups screen's back button passes R.anim.slide_out_right.
        for ((id, tag) in links) v.findViewById<View>(id).setOnClickListener { AppUtils.dispatchActivityAction(activity, tag, 0) }

        return v
    }

    companion object {
        private val TAG: String = ThingsFragment::class.java.simpleName
    }
}

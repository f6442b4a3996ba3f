/*
 * Shows the light groups as a grid through AdapterLights, with buttons that open the lights tab's
 * other screens. onResume registers the adapter's light listener, then clears the light store's
 * update block and paused flag. onPause sets the paused flag and unregisters the listener. Both
 * rely on onCreateView having already created the adapter.
 */
package com.renrilin.advantage.lights

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.BaseControlFragment
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import timber.log.Timber

/*
 *  Displays a list of groups that can be operated.
 */
class LightsFragment : BaseControlFragment() {

    /**
     * Assigned only in onCreateView, while onPause and onResume dereference it with !!, so both
     * throw if the view was never created.
     */
    private var adapter: AdapterLights? = null

    /** The lights tab's other screens (SharedPreferencesStore.saveLastViewedFragment's lights group). */
    private val links = mapOf(
        R.id.btnLightsScenes to "FragmentLightsScenes", R.id.btnLightsMonitors to "FragmentLightsMonitors",
        R.id.btnLightsSummary to "FragmentLightsSummary", R.id.btnLightsSetup to "FragmentLightsSetup")

    override fun onPause() {
        super.onPause()
        // Takes the same lock on the MasterStore class that onResume takes, so store flags are
        // never changed by both at once.
        synchronized(MasterStore::class.java) {
            MasterStore.instance.stores.lightStore.setLightsPaused(true)
        }
        adapter!!.unregisterLightListener()
    }

    override fun onResume() {
        super.onResume()
        adapter!!.registerLightListener()
        synchronized(MasterStore::class.java) {
            val masterStore = MasterStore.instance
            // The block and paused flags are cleared under one lock, so another holder of that
            // lock sees both change together.
            masterStore.stores.lightStore.setBlockLightUpdates(requireContext(), false)
            masterStore.stores.lightStore.setLightsPaused(false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        Timber.d("onCreateView")
        val layout = inflater.inflate(R.layout.fragment_lights, container, false)

        val recyclerView = layout.findViewById<RecyclerView>(R.id.recycler_view_lights_group)
        recyclerView.setHasFixedSize(true)

        // use a grid layout manager
        val manager =
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                GridLayoutManager(
                    container!!.context,
                    resources.getInteger(R.integer.number_lights_horizontal)
                )
            } else {
                GridLayoutManager(
                    container!!.context,
                    resources.getInteger(R.integer.number_lights_portrait)
                )
            }

        recyclerView.layoutManager = manager

        adapter = AdapterLights(
            manager
        )

        recyclerView.adapter = adapter
        // Each button passes its screen name from links to dispatchActivityAction with 0 as the
        // last argument.
        for ((id, tag) in links) layout.findViewById<View>(id).setOnClickListener { AppUtils.dispatchActivityAction(activity, tag, 0) }
        return layout
    }

    companion object {
        private val logTag = LightsFragment::class.java.simpleName
    }
}

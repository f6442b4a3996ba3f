/*
 * Shows light scenes as a grid of tiles whose column count depends on screen orientation. The
 * tiles track scene changes only while the screen is resumed: the adapter's scene listener is
 * registered in onResume and removed in onPause. Editing a scene is handed to the
 * FragmentThingsScenes screen.
 */
package com.renrilin.advantage.lights

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.ezone.R

/**
 * The light scenes as tiles (LightScenesAdapter): a tile's button runs its scene, its star makes
 * it a favourite, its pencil opens the scene editor.
 */
class FragmentLightsScenes : SceneTilesFragment() {
    private var adapter: LightScenesAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_lights_scenes, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view_light_scenes)
        // Portrait and landscape read different integer resources, so the grid width can be set
        // separately for each orientation.
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        recyclerView.layoutManager = GridLayoutManager(requireContext(),
            resources.getInteger(if (landscape) R.integer.number_lights_horizontal else R.integer.number_lights_portrait))
        adapter = LightScenesAdapter(0, ContextCompat.getColor(requireContext(), R.color.mylights_background),
            ContextCompat.getColor(requireContext(), R.color.grey), this)
        recyclerView.adapter = adapter
        return view
    }

    override fun onResume() {
        super.onResume()
        adapter?.registerSceneListener()
        // All tiles are redrawn on return, because changes made while paused had no listener to
        // report them.
        adapter?.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
        // Unregistered on every pause, so a listener is never registered twice across resume
        // cycles.
        adapter?.unregisterSceneListener()
    }

    override fun showEditDialog(index: Int) {
        // Opens FragmentThingsScenes with the scene's id as the extra. If sceneAt finds nothing at
        // that index, the extra passed is null.
        AppUtils.dispatchActivityActionWithExtra(activity, "FragmentThingsScenes", 0, sceneAt(index)?.id)
    }
}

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
import com.renrilin.advantage.BaseControlFragment
import com.renrilin.advantage.data.LightScene
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore

/**
 * The light scenes as tiles (LightScenesAdapter): a tile's button runs its scene, its star makes
 * it a favourite, its pencil opens the scene editor.
 */
class FragmentLightsScenes : BaseControlFragment(), LightSceneViewHolder.SceneListener {
    private var adapter: LightScenesAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_lights_scenes, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view_light_scenes)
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
        adapter?.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
        adapter?.unregisterSceneListener()
    }

    private fun sceneAt(index: Int): LightScene? = synchronized(MasterStore::class.java) {
        MasterStore.getInstance().stores.lightScenes.getSceneAtPosition(index)
    }

    /** The system runs a scene by its id (and name), as the one-shot action asks it to. */
    override fun selectScene(index: Int) {
        val scene = sceneAt(index) ?: return
        val run = LightScene(scene.id)
        run.name = scene.name
        LightFunctions.sharedInstance.runLightScene(requireContext(), run)
    }

    /** Called when the star could not be set: the favourites are full. */
    override fun addFavourite(index: Int) {
        AppUtils.dispatchActivityMessage(activity, getString(R.string.lights_scene_favourites_full))
    }

    override fun showEditDialog(index: Int) {
        AppUtils.dispatchActivityActionWithExtra(activity, "FragmentThingsScenes", 0, sceneAt(index)?.id)
    }
}

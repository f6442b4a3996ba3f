package com.renrilin.advantage.lights

import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.BaseControlFragment
import com.renrilin.advantage.data.LightScene
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore

/** A screen of scene tiles (LightScenesAdapter): a tile's button runs its scene, its star makes it a favourite. */
abstract class SceneTilesFragment : BaseControlFragment(), LightSceneViewHolder.SceneListener {
    protected fun sceneAt(index: Int): LightScene? = synchronized(MasterStore::class.java) {
        MasterStore.getInstance().stores.lightScenes.getSceneAtPosition(index)
    }

    /** The system runs a scene by its id and name. */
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
}

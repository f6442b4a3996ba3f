package com.renrilin.advantage.uart

import android.content.Context
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.data.LightScene
import com.renrilin.advantage.data.MasterData
import com.google.gson.Gson

/**
 * Runs a scene's aircon part on the tablet: each aircon the scene holds goes to the control board
 * as the frames of a plan (its aircon request, then each zone's setting).
 */
class SceneRunner private constructor() {
    private val gson = Gson()

    /** The CAN request for all the board's data, the scenes' aircons included. */
    fun buildSceneRequestFor(context: Context): String = HandlerAircon.getInstance().generateCanAirconRequest()

    /** The same request on the RF bus. */
    fun buildSceneRequest(): String = HandlerAircon.getInstance().generateRfAirconRequest()

    /**
     * A copy of [scene] in which each aircon is the system's current one with the scene's
     * settings over it.
     */
    fun prepareScene(context: Context, scene: LightScene?, masterData: MasterData): LightScene? {
        if (scene == null) return null
        val copy = gson.fromJson(gson.toJson(scene), LightScene::class.java)
        val aircons = copy.aircons ?: return copy
        for (key in ArrayList(aircons.keys)) {
            val sceneAircon = aircons[key] ?: continue
            val current = masterData.aircons[key] ?: masterData.getAirconByUid(sceneAircon.info.uid) ?: continue
            val full = Aircon(current.info.uid)
            full.update(null, current, null, null)
            full.update(null, sceneAircon, null, null)
            aircons[key] = full
        }
        return copy
    }

    /** Drops the scene's aircons that the system does not have. */
    fun adjustScene(context: Context, scene: LightScene?, masterData: MasterData): LightScene? {
        scene?.aircons?.entries?.removeAll { (_, aircon) -> masterData.getAirconByUid(aircon?.info?.uid) == null }
        return scene
    }

    /** The scene's frames, joined by single spaces. */
    fun buildSceneCanMessage(context: Context, scene: LightScene?): String {
        val aircons = scene?.aircons ?: return ""
        return HandlerAircon.getInstance().collectCanMessages(aircons).filter { it.isNotEmpty() }.joinToString(" ")
    }

    /** Sends the frames; false when there are none. */
    fun sendSceneCanMessages(context: Context, message: String, scene: LightScene?, masterData: MasterData): Boolean {
        if (message.isEmpty()) return false
        AirconNotifier.getInstance().sendCanMessages(context, message)
        return true
    }

    companion object {
        private val runner = SceneRunner()

        @JvmStatic
        fun getInstance(): SceneRunner = runner

        @get:JvmName("instance")
        val instance: SceneRunner
            get() = runner
    }
}

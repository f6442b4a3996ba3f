/*
 * Lists the store's light scenes in a RecyclerView and keeps the list in step with the store. The
 * row count is read from MasterStore's lightScenes under its class lock, and each holder is bound
 * by position. Holders register only while attached to the window. After registerSceneListener,
 * the adapter turns the store's scene additions, removals and updates into item notifications;
 * unregisterSceneListener passes null to clear it.
 */
package com.renrilin.advantage.lights

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.data.SceneStore
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import timber.log.Timber

/**
 * The index and the day colours go unchanged into every holder this adapter creates.
 */
class LightScenesAdapter(private val index: Int, private val activeDayColor: Int, private val inactiveDayColor: Int, private val sceneListener: LightSceneViewHolder.SceneListener) : RecyclerView.Adapter<LightSceneViewHolder>(), SceneStore.SceneChangeListener {

	companion object {
		private val TAG = LightScenesAdapter::class.java.simpleName
	}

	/**
	 * Every holder gets the same layout and the constructor's index, colours and listener.
	 */
	override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): LightSceneViewHolder {
		val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.layout_light_scene, viewGroup, false)
		return LightSceneViewHolder(view, index, activeDayColor, inactiveDayColor, sceneListener)
	}

	override fun onBindViewHolder(holder: LightSceneViewHolder, position: Int) {
		holder.bind(position)
	}

	/**
	 * Pairs with onViewDetachedFromWindow, so a holder stays registered only while attached.
	 */
	override fun onViewAttachedToWindow(holder: LightSceneViewHolder) {
		holder.register()
	}

	override fun onViewDetachedFromWindow(holder: LightSceneViewHolder) {
		holder.unregister()
	}

	override fun getItemCount(): Int {
		synchronized(MasterStore::class.java) {
			return MasterStore.instance.stores.lightScenes.numberOfScenes()

		}
	}

	fun registerSceneListener() {
		synchronized(MasterStore::class.java) {
			MasterStore.instance.stores.lightScenes.setOnSceneChangeListener(this)
		}
	}

	fun unregisterSceneListener() {
		synchronized(MasterStore::class.java) {
			MasterStore.instance.stores.lightScenes.setOnSceneChangeListener(null)
		}
	}

	/**
	 * Passes the store's position and count through unchanged; getItemCount must already include
	 * the new scenes for RecyclerView to stay consistent.
	 */
	override fun onSceneAdded(sceneId: String?, position: Int, count: Int) {
		Timber.d("Scene added $sceneId at $position")
		notifyItemRangeInserted(position, count)
	}

	override fun onSceneRemoved(sceneId: String?, position: Int, count: Int) {
		Timber.d("Removing scene $sceneId from $position")
		notifyItemRangeRemoved(position, count)

	}

	override fun onSceneUpdated(sceneId: String?, position: Int) {
		Timber.d("Scene updated $sceneId at $position")
		notifyItemChanged(position)
	}

}

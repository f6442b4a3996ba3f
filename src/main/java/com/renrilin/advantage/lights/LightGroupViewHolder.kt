/*
 * Drives one light-group row. It shows the group's name, pin star, expand arrow and on/off look
 * from the shared light store, and it turns taps into group commands. bind or bindFavourite picks
 * the group id, and register subscribes to local light-data broadcasts and draws at once. After
 * that, each matching broadcast or click redraws the row through updateLight. Every store access
 * holds the MasterStore class lock, and each on/off command blocks store light updates until a
 * shared runnable lifts the block four seconds after the latest command.
 */
package com.renrilin.advantage.lights

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.data.DataStore
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.libraryairconlightjson.LightState
import java.lang.ref.WeakReference
import org.koin.java.KoinJavaComponent
import timber.log.Timber

/**
 * state picks the layout variant: 1 the tab's group header (arrow, star, divider), 4 the
 * summary's group tile, which has none of those. bind needs a holder made with 1.
 */
class LightGroupViewHolder(view: View, state: Int) : LightViewHolder(view) {

	/**
	 * Light state drawn last; the background is restyled only when the new state differs from it.
	 */
	private var lastLightState: LightState? = null
	/**
	 * Made once per holder, so register and unregister always handle the same receiver.
	 */
	private val updateReceiver = GroupUpdateReceiver(this)
	/**
	 * Pinned state last drawn on the star; it starts null so the first updateLight always sets the
	 * icon.
	 */
	private var isFavourite: Boolean? = null
	private val groupNameView: TextView = view.findViewById(R.id.light_group_name)
	/**
	 * Set by bind or bindFavourite and stays null until one of them finds a light; updateLight and
	 * onClick do nothing while no light matches it.
	 */
	private var lightId: String? = null
	/**
	 * Found only for state 4; updateLight uses its presence to choose between toggling this image
	 * and restyling onOffBackground.
	 */
	private var allOnBackgroundImage: View? = null
	private var arrowView: ImageView? = null
	private var starButton: ImageButton? = null
	private var onOffBackground: RelativeLayout? = null
	private lateinit var groupDivider: View
	companion object {
		private val TAG = LightGroupViewHolder::class.java.simpleName
		/**
		 * Shared by every holder; made for the application context.
		 */
		private var refreshRunnable: RefreshRunnable? = null
	}


	/**
	 * Holds the context weakly so the static runnable does not keep it alive; once the context is
	 * collected, run does nothing.
	 */
	private class RefreshRunnable(context: Context) : Runnable {

		val contextRef = WeakReference(context)

		override fun run() {
			contextRef.get()?.let {
				synchronized(MasterStore::class.java) {
					MasterStore.instance.stores.lightStore.setBlockLightUpdates(it, false)
				}
			}
		}
	}

	init {
		groupNameView.setOnClickListener(this)

		when (state) {

			1 -> {
				view.findViewById<View>(R.id.light_group_all_off).setOnClickListener(this)
				view.findViewById<View>(R.id.light_group_all_on).setOnClickListener(this)
				arrowView = view.findViewById(R.id.light_group_arrow)
				arrowView?.setOnClickListener(this)
				starButton = view.findViewById(R.id.light_group_star)
				starButton?.setOnClickListener(this)
				onOffBackground = view.findViewById(R.id.light_group_on_off_background)
				groupDivider = view.findViewById(R.id.light_group_divider)

			}
			4 -> {
				view.findViewById<View>(R.id.light_group_all_off).setOnClickListener(this)
				view.findViewById<View>(R.id.light_group_all_on).setOnClickListener(this)
				allOnBackgroundImage = view.findViewById(R.id.group_background_image_all_on)
			}
		}
		// Replaced only when the stored application context differs, so holders of one application
		// post the same runnable and removeCallbacks can cancel one posted by another holder.
		if (refreshRunnable?.contextRef?.get() !== itemView.context.applicationContext) refreshRunnable = RefreshRunnable(itemView.context.applicationContext)

	}

	/**
	 * Each call restarts the unblock timer: taps at 0 s and 3 s keep updates blocked until 7 s,
	 * because the earlier post is removed.
	 */
	private fun blockLightUpdates(context: Context) {
		synchronized(MasterStore::class.java) {
			MasterStore.instance.stores.lightStore.setBlockLightUpdates(context, true)
		}
		itemView.handler.removeCallbacks(refreshRunnable!!)
		itemView.handler.postDelayed(refreshRunnable!!, 4000)
	}

	private fun toggleExpanded() {
		synchronized(MasterStore::class.java) {
			// toggleExpandedGroup returns the new state; 1 turns the arrow to 90 degrees, and any
			// other value turns it back to 0.
			val expandedState = MasterStore.instance.stores.lightStore.toggleExpandedGroup(lightId)
			if (expandedState == 1) {
				arrowView?.animate()?.rotation(90.0f)
			} else {
				arrowView?.animate()?.rotation(0.0f)
			}
		}
	}

	override fun bind(which: Int) {
		// The row at position 0 hides its divider; every other row shows it.
		if (which == 0) {
			groupDivider.visibility = View.INVISIBLE
		} else {
			groupDivider.visibility = View.VISIBLE
		}

		synchronized(MasterStore::class.java) {
			// lightId keeps its previous value if no light is found at this position.
			val light = MasterStore.instance.stores.lightStore.getExpandedLightByPosition(which)
			light?.let {
				lightId = it.id
			}
		}
	}

	fun bindFavourite(which: Int) {
		synchronized(MasterStore::class.java) {
			// Same lookup as bind but over the favourites list; no divider is touched, so it also
			// works for holders made with state 4.
			MasterStore.instance.stores.lightFavourites.getLightFavourite(which)?.let {
				lightId = it.id
			}
		}
	}

	fun register() {

		// Clears any earlier registration first, so a repeated register never leaves the receiver
		// subscribed twice.
		unregister()

		itemView?.let {
			Timber.d("registerBroadcasts $lightId")
			val filter = IntentFilter("com.renrilin.advantage.lightDataUpdate")
			LocalBroadcastManager.getInstance(it.context).registerReceiver(updateReceiver, filter)
		}

		synchronized(MasterStore::class.java) {
			// Draws the current store data at once instead of waiting for the next broadcast.
			updateLight(MasterStore.instance.stores, lightId)
		}
	}

	fun unregister() {
		val itemView = itemView ?: return
		try {
			Timber.d("unregisterBroadcasts $lightId")
			LocalBroadcastManager.getInstance(itemView.context).unregisterReceiver(updateReceiver)
		} catch (e: IllegalArgumentException) {
			AppUtils.logFatalErrorMessage(e)
		}
	}

	private class GroupUpdateReceiver(viewHolderGroup: LightGroupViewHolder) : BroadcastReceiver() {

		/**
		 * Weak so a pending broadcast cannot keep a recycled holder alive; a collected holder
		 * ignores the broadcast.
		 */
		private val viewHolderRef: WeakReference<LightGroupViewHolder> = WeakReference(viewHolderGroup)

		override fun onReceive(context: Context, intent: Intent) {
			val viewHolder = viewHolderRef.get() ?: return
			val action = intent.action
			if (action == null) {
				Timber.d("Warning null intent.getAction")
				return
			}
			when (action) {
				"com.renrilin.advantage.lightDataUpdate" -> {
					val stateNeedsUpdate = intent.getStringExtra("roomId")
					// Only broadcasts whose roomId extra equals this holder's lightId redraw it; a
					// null extra or a null lightId never matches.
					if (stateNeedsUpdate != null && stateNeedsUpdate == viewHolder.lightId) {
						Timber.d("Updating group info ${viewHolder.lightId}")
						synchronized(MasterStore::class.java) {
							viewHolder.updateLight(MasterStore.instance.stores, viewHolder.lightId)
						}
					}
				}
			}
		}
	}

	private fun updateLight(store: DataStore, lightId: String?) {
		// Nothing is drawn when the id is null or the store has no such light.
		val light = store.lightStore.getLight(lightId) ?: return

		Timber.d("Updating ${this.lightId}")
		val lightIsExpanded = store.lightStore.isGroupExpanded(light.id)
		if (lightIsExpanded) {
			arrowView?.animate()?.rotation(90.0f)
		} else {
			arrowView?.animate()?.rotation(0.0f)
		}

		starButton?.visibility = View.VISIBLE

		val isFav = KoinJavaComponent.get<SharedPreferencesStore>(SharedPreferencesStore::class.java).isGroupPinned(itemView.context, light.id!!)
		// Example: isFavourite is false and isFav is true, so the star becomes full with tag
		// "full". The empty-group check below reads that tag.
		if (isFav != isFavourite) {
			isFavourite = isFav
			if (isFav) {
				starButton?.setImageResource(R.drawable.light_star_full)
				starButton?.tag = "full"
			} else {
				starButton?.setImageResource(R.drawable.light_star_empty)
				starButton?.tag = "empty"
			}
		}

		groupNameView.text = light.name

		val state = light.state
		// Example: last null and now on gives the on look; on again changes nothing; then off
		// gives the off look. A null state changes nothing but resets lastLightState, so the next
		// non-null state is redrawn.
		if (state != null && state == LightState.on && state != lastLightState) {
			// Light just turned on
			if (allOnBackgroundImage != null) {
				allOnBackgroundImage?.visibility = View.VISIBLE
			} else {
				AppUtils.setViewBackgroundRes(onOffBackground, R.drawable.light_orange_background_shape)
			}
		} else if (state != null && state != lastLightState) {
			//light just turned off
			if (allOnBackgroundImage != null) {
				allOnBackgroundImage?.visibility = View.INVISIBLE
			} else {
				AppUtils.setViewBackgroundRes(onOffBackground, R.color.transparent)
			}
		}

		val numberInGroup = store.lightStore.numberInGroup[light.id]
		// A group with no counted members hides its background and star.
		if (numberInGroup == null || numberInGroup == 0) {
			// callOnClick runs onClick for the star, which unpins the full star and calls
			// updateLight again before this call finishes.
			if (starButton?.tag == "full") {
				//light in group was deleted make sure it is unpinned.
				starButton?.callOnClick()
			}
			onOffBackground?.visibility = View.INVISIBLE
			starButton?.visibility = View.INVISIBLE
		} else {
			onOffBackground?.visibility = View.VISIBLE
			starButton?.visibility = View.VISIBLE
		}

		lastLightState = light.state
	}


	/**
	 * The whole handler runs under the MasterStore lock and ends with updateLight, so the row
	 * shows the change at once; a lightId with no light ignores the tap.
	 */
	override fun onClick(v: View) {
		synchronized(MasterStore::class.java) {
			val store = MasterStore.instance
			val lightStore = store.stores.lightStore
			val light = lightStore.getLight(lightId) ?: return
			when (v.id) {
				R.id.light_group_all_off -> {
					// blockLightUpdates runs before the command, so store updates are already
					// blocked when the command is sent.
					blockLightUpdates(v.context)
					lightStore.setGroupState(v.context, light.id, 4)

				}
				R.id.light_group_all_on -> {
					blockLightUpdates(v.context)
					lightStore.setGroupState(v.context, light.id, 3)
				}
				// Sends 4 when the group is on and 3 otherwise, the same values the all-off and
				// all-on buttons send.
				R.id.light_power -> {
					blockLightUpdates(v.context)
					if (light.state == LightState.on) {
						//send all off
						lightStore.setGroupState(
							v.context,
							light.id,
							4
						)
					} else {
						//send all on
						lightStore.setGroupState(v.context, light.id, 3)
					}
				}
				R.id.light_group_name,
				R.id.light_group_arrow -> toggleExpanded()

				R.id.light_group_star -> {
					// Pins only when fewer than 10 groups are favourites and this one is not; a
					// pinned group is unpinned at any count. Example: with 10 pinned, tapping an
					// unpinned star changes nothing.
					if (!(store.stores.myPlaceFavourites.getNumbersOfFavouriteGroup(
							v.context,
							store
						) >= 10 || isFavourite!!)
					) {
						// favourites not too many and this one
						// not yet a fav
						KoinJavaComponent.get<SharedPreferencesStore>(SharedPreferencesStore::class.java).toggleGroupPinned(v.context, light.id!!)
					} else {
						// this one is already in the favourites.. unset it
						if (isFavourite!!) {
							KoinJavaComponent.get<SharedPreferencesStore>(SharedPreferencesStore::class.java).toggleGroupPinned(v.context, light.id!!
							)
						}
					}

				}

			}
			updateLight(store.stores, light.id)
		}
	}

}

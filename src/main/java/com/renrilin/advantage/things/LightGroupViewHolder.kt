/*
 * Shows one light group as a list row, or as a tile when built with layout type 4, and sends taps
 * to the shared light store under a lock on the MasterStore class. bind or selectFavourite only
 * records which group id the holder shows. registerReceivers then subscribes to local light-data
 * broadcasts and draws the group, so it must follow one of them. Each matching broadcast redraws
 * through bindLight, and power taps send a group state and hold back store updates through the
 * shared UnblockUpdatesTask.
 */
package com.renrilin.advantage.things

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
import com.renrilin.advantage.lights.LightViewHolder
import java.lang.ref.WeakReference
import org.koin.java.KoinJavaComponent
import timber.log.Timber

/**
 * lightType picks which child views init looks up: 1 wires the row controls (all-off, all-on,
 * arrow, star, divider), 4 wires the on/off controls and the all-on background image, and any
 * other value wires only the name.
 */
class LightGroupViewHolder internal constructor(view: View, lightType: Int) : LightViewHolder(view) {

    private val nameView: TextView = view.findViewById(R.id.light_group_name)
    private lateinit var star: ImageButton
    private var onOffBackground: RelativeLayout? = null
    private lateinit var groupBackgroundAllOnImage: View
    private lateinit var lightGroupDivider: View
    private lateinit var arrow: ImageView

    /**
     * Id of the group shown, set by bind or selectFavourite and null until then; it is passed
     * unchanged to the store lookups.
     */
    private var lightId: String? = null

    /**
     * Created once per holder, so the same instance can be both registered and unregistered.
     */
    private val updateReceiver = LightDataReceiver(this)
    /**
     * Cached last drawn values: bindLight touches the views only when a value differs, so their
     * initial null makes the first draw happen.
     */
    private var lastState: LightState? = null
    private var favourite: Boolean? = null
    /**
     * Posted by blockLightUpdates to lift the store's update block. It does nothing if the context
     * has been collected, and it takes the same MasterStore lock as the other store calls.
     */
    private class UnblockUpdatesTask(context: Context) : Runnable {
        val contextRef: WeakReference<Context>

        init {
            contextRef = WeakReference(context)
        }

        override fun run() {
            val context = contextRef.get()
            if (context != null) {
                synchronized(MasterStore::class.java) { MasterStore.instance.stores.lightStore.setBlockLightUpdates(context, false) }
            }
        }
    }

    // Holds back incoming light updates while a group change is sent, releasing them after 4 seconds.
    private fun blockLightUpdates(context: Context) {
        synchronized(MasterStore::class.java) { MasterStore.instance.stores.lightStore.setBlockLightUpdates(context, true) }
        // The task lives in the companion object, so every holder shares one, made for the
        // application context; removing it before reposting restarts the 4-second hold, so repeated taps
        // keep updates blocked until 4 seconds after the last one.
        itemView.handler.removeCallbacks(unblockTask!!)
        itemView.handler.postDelayed(unblockTask!!, 4000)
    }

    /**
     * Redraws only when the broadcast's roomId extra equals the holder's lightId. Other ids, a
     * missing extra, other actions and broadcasts that arrive after the holder has been collected
     * are ignored.
     */
    private class LightDataReceiver constructor(viewHolderGroup: LightGroupViewHolder) : BroadcastReceiver() {
        private val viewHolderRef: WeakReference<LightGroupViewHolder>

        init {
            viewHolderRef = WeakReference(viewHolderGroup)
        }

        override fun onReceive(context: Context, intent: Intent) {
            val holder = viewHolderRef.get() ?: return
            val action = intent.action
            if (action != null) {
                when (action) {
                    "com.renrilin.advantage.lightDataUpdate" -> {
                        val zoneId = intent.getStringExtra("roomId")
                        if (zoneId != null) {
                            if (zoneId == holder.lightId) {
                                Timber.d("Updating group info " + holder.lightId)
                                synchronized(MasterStore::class.java) { holder.bindLight(MasterStore.instance.stores, holder.lightId) }
                            }
                        }
                    }
                }
            } else {
                Timber.d("Warning null intent.getAction")
            }
        }
    }

    /**
     * Asks the store to flip the group's expanded flag and turns the arrow to match. A result of 1
     * rotates it to 90 degrees, and any other result rotates it back to 0.
     */
    private fun toggleArrow() {
        // The MyPlace summary's group tile (layout type 4) has no arrow and does not expand.
        if (!::arrow.isInitialized) return
        val arrowView = arrow
        synchronized(MasterStore::class.java) {
            val mode = MasterStore.instance.stores.lightStore.toggleExpandedGroup(lightId)
            if (mode == 1) {
                val rotate = arrowView.animate()
                rotate.rotation(90f)
            } else {
                val rotate = arrowView.animate()
                rotate.rotation(0f)
            }
        }
    }

    /**
     * Redraws from the store entry for the given id and returns early if the store has none. Name,
     * star and arrow are refreshed on every call, but the all-on image changes only on a state
     * change.
     */
    private fun bindLight(dataStore: DataStore, lightId: String?) {
        val light = dataStore.lightStore.getLight(lightId) ?: return
        Timber.d("Updating ${this.lightId}")
        // Only type 1 rows have a star and arrow. The arrow angle follows the expanded flag on
        // every call. The star image is swapped only when the pinned flag from shared preferences
        // differs from the cached favourite.
        if (::star.isInitialized && ::arrow.isInitialized) {
            if (dataStore.lightStore.isGroupExpanded(light.id)) {
                val rotate = arrow.animate()
                rotate.rotation(90f)
            } else {
                val rotate = arrow.animate()
                rotate.rotation(0f)
            }
            star.visibility = View.VISIBLE
            val sharedPref: SharedPreferencesStore = KoinJavaComponent.get<SharedPreferencesStore>(SharedPreferencesStore::class.java)
            val favState = sharedPref.isGroupPinned(star.context, light.id!!)
            if (favState != favourite) {
                favourite = favState
                if (favState) {
                    star.setImageResource(R.drawable.light_star_full)
                } else {
                    star.setImageResource(R.drawable.light_star_empty)
                }
            }
        }
        nameView.text = light.name
        // Example: if lastState is null and the state is on, the image is shown. A second on
        // leaves it as it is. A change to off hides it.
        if (light.state == LightState.on && light.state != lastState) {
            groupBackgroundAllOnImage.visibility = View.VISIBLE
        } else {
            if (light.state != lastState) {
                groupBackgroundAllOnImage.visibility = View.INVISIBLE
            }
        }
        lastState = light.state
    }

    /**
     * Records which group this row shows, read from the store's expanded list at the given
     * position; a null entry keeps the previous lightId. The divider is hidden on the first row
     * only. Nothing is drawn here; drawing waits for registerReceivers or a broadcast.
     */
    override fun bind(position: Int) {
        if (position == 0) {
            lightGroupDivider.visibility = View.INVISIBLE
        } else {
            lightGroupDivider.visibility = View.VISIBLE
        }
        synchronized(MasterStore::class.java) {
            val light = MasterStore.instance.stores.lightStore.getExpandedLightByPosition(position)
            if (light != null) {
                lightId = light.id
            }
        }
    }

    /**
     * Like bind, but reads the id from the MyPlace favourites at pos, keeps the old id on a null
     * entry, and draws nothing.
     */
    fun selectFavourite(pos: Int) {
        synchronized(MasterStore::class.java) {
            val fav = MasterStore.instance.stores.myPlaceFavourites.getLightFavourite(pos)
            if (fav != null) {
                lightId = fav.id
            }
        }
    }

    /**
     * Unregistering first means a repeated call starts from no registration. The closing bindLight
     * draws the row from the store at once instead of waiting for the next broadcast.
     */
    fun registerReceivers() {
        unregisterReceivers()
        if (itemView != null) {
            Timber.d("registerBroadcasts $lightId")
            val filter = IntentFilter(
                    "com.renrilin.advantage.lightDataUpdate")
            LocalBroadcastManager.getInstance(itemView.context).registerReceiver(updateReceiver, filter)
        }
        synchronized(MasterStore::class.java) { bindLight(MasterStore.instance.stores, lightId) }
    }

    /**
     * Any IllegalArgumentException from unregistering is logged and swallowed. registerReceivers
     * calls this before every registration, including the first.
     */
    fun unregisterReceivers() {
        if (itemView != null) {
            try {
                Timber.d("unregisterBroadcasts $lightId")
                LocalBroadcastManager.getInstance(itemView.context).unregisterReceiver(updateReceiver)
            } catch (e: IllegalArgumentException) {
                AppUtils.logException(e)
            }
        }
    }

    /**
     * Looks up the group under the MasterStore lock and ignores the tap if the store has no entry
     * for lightId. Once a known view has been handled, bindLight redraws straight from the store.
     */
    override fun onClick(v: View) {
        synchronized(MasterStore::class.java) {
            val ds = MasterStore.instance
            val light = ds.stores.lightStore.getLight(lightId)
            if (light != null) {
                // Group state 3 switches the group on, 4 switches it off.
                when (v.id) {
                    R.id.light_power -> {
                        blockLightUpdates(v.context)
                        // The power button sends the opposite of the current state: on sends 4,
                        // and any other state, including null, sends 3.
                        if (light.state == LightState.on) {
                            ds.stores.lightStore.setGroupState(v.context, light.id, 4)
                        } else {
                            ds.stores.lightStore.setGroupState(v.context, light.id, 3)
                        }
                    }
                    R.id.light_group_name -> {
                        toggleArrow()
                    }
                    R.id.light_group_arrow -> {
                        toggleArrow()
                    }
                    // Only the preference is flipped here. The bindLight call below reads the new
                    // value, finds it differs from favourite and swaps the star image.
                    R.id.light_group_star -> {
                        val sharedPref: SharedPreferencesStore = KoinJavaComponent.get<SharedPreferencesStore>(SharedPreferencesStore::class.java)
                        sharedPref.toggleGroupPinned(v.context, light.id!!)
                    }
                    R.id.light_group_all_off -> {
                        blockLightUpdates(v.context)
                        ds.stores.lightStore.setGroupState(v.context, light.id, 4)
                    }
                    R.id.light_group_all_on -> {
                        blockLightUpdates(v.context)
                        ds.stores.lightStore.setGroupState(v.context, light.id, 3)
                    }
                }
                bindLight(ds.stores, light.id)
            }
        }
    }

    companion object {
        private val TAG = LightGroupViewHolder::class.java.simpleName

        private var unblockTask: UnblockUpdatesTask? = null
    }

    init {
        // The name is wired for every type, but for type 4 toggleArrow returns before touching the
        // store.
        nameView.setOnClickListener(this)
        when (lightType) {
            1 -> {
                view.findViewById<View>(R.id.light_group_all_off).setOnClickListener(this)
                view.findViewById<View>(R.id.light_group_all_on).setOnClickListener(this)
                arrow = view.findViewById(R.id.light_group_arrow)
                arrow.setOnClickListener(this)
                star = view.findViewById(R.id.light_group_star)
                star.setOnClickListener(this)
                onOffBackground = view.findViewById(R.id.light_group_on_off_background)
                lightGroupDivider = view.findViewById(R.id.light_group_divider)
            }
            4 -> {
                view.findViewById<View>(R.id.light_group_all_off).setOnClickListener(this)
                view.findViewById<View>(R.id.light_group_all_on).setOnClickListener(this)
                groupBackgroundAllOnImage = view.findViewById(R.id.group_background_image_all_on)
            }
        }
        val context = itemView.context
        // The task is built from the application context rather than the view's, so its weak
        // reference tracks a context that lives as long as the app. A new task is made only when
        // the shared one is missing, its context has been cleared, or it holds a different
        // application context.
        if (unblockTask?.contextRef?.get() !== context.applicationContext) unblockTask = UnblockUpdatesTask(context.applicationContext)
    }
}

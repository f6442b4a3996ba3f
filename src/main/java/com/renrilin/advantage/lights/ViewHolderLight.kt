/*
 * Shows one light row and lets a click on its power view switch that light's enableInScene flag.
 * The light comes from MasterStore's lightStore by adapter position, or from lightFavourites for
 * some view types, always while holding the MasterStore class lock. When a light is switched,
 * every other entry in lightsAndGroupsForAlarm whose type is not 1 is switched off. Any click also
 * blocks light updates in lightStore, and UnblockLightsRunnable lifts the block 4 seconds later.
 * registerBroadcasts and unregisterBroadcasts are a pair: while registered, LightDataReceiver
 * rebinds the row from the store whenever a broadcast names this row's light.
 */
package com.renrilin.advantage.lights

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.Button
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.AutoScaleEmojiTextView
import com.renrilin.advantage.data.LightStore
import com.renrilin.advantage.data.Light
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import timber.log.Timber
import java.lang.ref.WeakReference

/**
 * viewType decides two things: whether a power view gets a click listener, and where onClick reads
 * from (lightStore by position for 2 and 3, lightFavourites for any other type).
 */
class ViewHolderLight(view: View,  private val viewType: Int) : LightViewHolder(view) {

    /**
     * Starts as an empty string rather than null, so the non-null assertion in registerBroadcasts
     * does not throw before bind has run.
     */
    private var selectedLightId: String? = ""
    /**
     * Caches the name last written by bindLightData so the text is only reset when it changes;
     * bind writes nameText without updating this cache.
     */
    private var lightName: String? = null
    private val nameText: AutoScaleEmojiTextView
    /**
     * The receiver holds the holder only through a WeakReference.
     */
    private val lightDataReceiver = LightDataReceiver(this)
    private val nameBackground: View
    private val unblockRunnable: UnblockLightsRunnable

    init {
        nameBackground = view.findViewById(R.id.light_name_background)
        nameText = view.findViewById(R.id.light_name)
        nameText.setOnClickListener(this)
        // Only types 2, 3, 5 and 6 wire a power click, and other types react only to name clicks;
        // for 3 and 6 the cast throws ClassCastException if the layout's light_power is not a
        // Button.
        when (viewType) {
            2 -> {
                val lightView: View = view.findViewById(R.id.light_power)
                lightView.setOnClickListener(this)
            }
            3 -> {
                val lightView: View = view.findViewById(R.id.light_power) as Button
                lightView.setOnClickListener(this)
            }
            5 -> {
                val lightView: View = view.findViewById(R.id.light_power)
                lightView.setOnClickListener(this)
            }
            6 -> {
                val lightView: View = view.findViewById(R.id.light_power) as Button
                lightView.setOnClickListener(this)
            }
        }
        val context = itemView.context
        // Kept in a field so the same instance can be both posted and removed from the view's
        // handler.
        unblockRunnable = UnblockLightsRunnable(context)
    }

    /**
     * The lookup is always by position in lightStore, whatever the viewType; if it returns null,
     * the id and name from the previous binding stay in place.
     */
    override fun bind(position: Int) {
        synchronized(MasterStore::class.java) {
            val model = MasterStore.getInstance()
            val light = model.stores.lightStore.getLightAtPositionForAlarmEdit(position)
            if (light != null) {
                selectedLightId = light.id
                val name = light.name
                if (name != null) {
                    nameText.text = light.name
                }
            } else {
                Timber.d("DBG datalight is null")
            }
        }
        Timber.d("onBind $selectedLightId")
    }

    fun getSelectedLightId(): String? {
        return selectedLightId
    }

    /**
     * Unregistering first stops a second call from registering the receiver twice. It then
     * re-reads the light by id so the row catches up on changes missed while unregistered; a null
     * id here throws at the non-null assertion.
     */
    fun registerBroadcasts() {
        unregisterBroadcasts()
        Timber.d("registerBroadcasts $selectedLightId")
        var context = itemView.context
        if (context != null) {
            val lightFilter = IntentFilter("com.renrilin.advantage.lightDataUpdate")
            LocalBroadcastManager.getInstance(context).registerReceiver(lightDataReceiver, lightFilter)
        }
        synchronized(MasterStore::class.java) {
            val model = MasterStore.getInstance()
            var light = model.stores.lightStore.getLightForAlarmEdit(selectedLightId!!)
            if (light != null) {
                selectedLightId = light.id
                bindLightData(light, true)
            }
        }
    }

    fun setSelectedLightId(lightId: String?) {
        this.selectedLightId = lightId
    }

    /**
     * The handler is null while the view is detached, hence the safe call;
     * IllegalArgumentException is recorded through AppUtils instead of propagating.
     */
    fun unregisterBroadcasts() {
        Timber.d("unregisterBroadcasts $selectedLightId")
        val context = itemView.context
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(lightDataReceiver)
            val handler = itemView.handler
            handler?.removeCallbacks(unblockRunnable)
        } catch (e: IllegalArgumentException) {
            AppUtils.recordError(e)
        }
    }

    /**
     * Removing the pending runnable before posting restarts the window instead of stacking
     * unblocks: clicks at 0 s and 3 s lift the block at 7 s, not 4 s.
     */
    private fun blockLightUpdates(context: Context, lightStore: LightStore) {
        lightStore.setBlockLightUpdates(context, true)
        itemView.handler.removeCallbacks(unblockRunnable)
        val blockTimeMillis = 4000 //4 seconds
        itemView.handler.postDelayed(unblockRunnable, blockTimeMillis.toLong())
    }

    /**
     * The background is VISIBLE for true and INVISIBLE (still taking up layout space) for false,
     * and it is left untouched when enableInScene is null.
     */
    private fun bindLightData(light: Light?, showBrightness: Boolean) {
        if (light == null) {
            Timber.d("Warning no data for this light!")
            return
        }
        if (light.name != lightName) {
            lightName = light.name
            nameText.text = lightName
        }
        val enableInScene = light.enableInScene
        if (enableInScene != null) {
            if (enableInScene) {
                nameBackground.setVisibility(View.VISIBLE)
            } else {
                nameBackground.setVisibility(View.INVISIBLE)
            }
        }
    }

    /**
     * The block is applied for a click on any view with a non-null light, including the name text,
     * but only light_power toggles the flag.
     */
    override fun onClick(v: View) {
        Timber.d("onClick $v")
        synchronized(MasterStore::class.java) {
            val model = MasterStore.getInstance()
            var light1 : Light? = null
            if (viewType == 2 || viewType == 3) {
                light1 = model.stores.lightStore.getLightAtPositionForAlarmEdit(adapterPosition)
            } else {
                light1 = model.stores.lightFavourites.getLightFavourite(adapterPosition)
            }
            if (light1 != null) {
                val context = v.context
                blockLightUpdates(context, model.stores.lightStore)
                val id = v.id
                if (id == R.id.light_power) {
                    val isOn = light1.enableInScene
                    // A null flag counts as off, so the first click turns the light on.
                    var newValue = if (isOn != null) {
                        !isOn
                    } else {
                        true
                    }
                    light1.enableInScene = newValue
                    model.stores.lightStore.notifyAlarmNameChangeListener(light1.name)

                    // Disable every other entry that is not of type 1
                    for (message in model.stores.lightStore.lightsAndGroupsForAlarm) {
                        // The cast throws ClassCastException if the list holds anything other than
                        // Light. The clicked light is skipped by comparing ids, and each entry
                        // that is switched off reports its own id to the listener.
                        val light = message as Light
                        if (light.id != light1.id) {
                            if (light.type == null || light.type != 1) {
                                light.enableInScene = false
                                model.stores.lightStore.notifyLightInEditAlarmUpdateListener(light!!.id!!)
                            }
                        }
                    }

                    // Only this row is rebound here; other rows depend on the update listener
                    // notified above.
                    bindLightData(light1, false)
                }
            } else {
                Timber.d("Warning clicking null light")
            }
        }
    }

    /**
     * The context is held weakly; if it has been collected when the runnable fires, this runnable
     * leaves the block in place.
     */
    private class UnblockLightsRunnable(context: Context) : Runnable {
        val contextRef = WeakReference(context)
        override fun run() {
            val context = contextRef.get()
            if (context != null) {
                synchronized(MasterStore::class.java) {
                    val model = MasterStore.getInstance()
                    model.stores.lightStore.setBlockLightUpdates(context, false)
                }
            }
        }

    }

    private class LightDataReceiver(viewHolderLight: ViewHolderLight) : BroadcastReceiver() {
        private val holderRef: WeakReference<ViewHolderLight>
        override fun onReceive(context: Context, intent: Intent) {
            // If the holder has been garbage-collected, the broadcast is dropped without any log.
            val holder = holderRef.get() ?: return
            val action = intent.getAction()
            if (action != null) {
                if (action == "com.renrilin.advantage.lightDataUpdate") {
                    val lightId = intent.getStringExtra("roomId")
                    // The receiver rebinds only when the "roomId" extra equals this row's id:
                    // other ids are ignored silently, and a missing extra is logged.
                    if (lightId != null && lightId == holder.selectedLightId) {
                        synchronized(MasterStore::class.java) {
                            val model = MasterStore.getInstance()
                            // The data is re-read from the store under the lock rather than taken
                            // from the intent.
                            val light = model.stores.lightStore.getLightForAlarmEdit(holder.getSelectedLightId()!!)
                            if (light != null) {
                                holder.bindLightData(light, false)
                            } else {
                                Timber.d("Warning cannot find data for light " + holder.selectedLightId)
                            }
                        }
                    } else if (lightId == null) {
                        Timber.d("Warning - receiving broadcast with null roomID")
                    }
                }
            } else {
                Timber.d("Warning null intent.getAction")
            }
        }

        init {
            holderRef = WeakReference(viewHolderLight)
        }
    }
}

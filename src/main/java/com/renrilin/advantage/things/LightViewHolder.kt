/*
 * Shows one light in a list row and keeps it in step with the light data held in MasterStore. bind
 * or bindFavouriteLight records the light's id, and registerBroadcasts then draws the row from the
 * store and listens for local light data broadcasts. Each broadcast for that id redraws the
 * brightness slider, name and control state. Clicks step the level or toggle power, and they also
 * hold off store light updates until a shared runnable clears the block 4000 ms after the last
 * click. Every read or write of MasterStore here is synchronized on the MasterStore class.
 */
package com.renrilin.advantage.things

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.AutoScaleEmojiTextView
import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.data.Light
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.libraryairconlightjson.LightState
import com.renrilin.advantage.lights.LightFunctions
import com.renrilin.advantage.lights.LightViewHolderBase
import com.renrilin.advantage.lights.BrightnessSlider
import org.koin.java.KoinJavaComponent
import timber.log.Timber
import java.lang.ref.WeakReference
import kotlin.math.max
import kotlin.math.min

class LightViewHolder : LightViewHolderBase {
    /**
     * Id of the light this row shows. registerBroadcasts uses it to look the light up, and
     * LightDataReceiver uses it to pick out broadcasts meant for this row; it keeps its old value
     * when a bind finds no light.
     */
    private var lightId: String? = ""
    private val nameBackground: BrightnessSlider
    private val nameView: AutoScaleEmojiTextView
    private val nameWithErrorText: TextView
    private val errorText: TextView
    private val plusButton: Button
    private val minusButton: Button
    private var rightButton: View? = null
    private var leftButton: View? = null
    private var plusImage: ImageView? = null
    private var minusImage: ImageView? = null
    /**
     * Last name written to the text views, so the name is only rewritten when it changes.
     */
    private var lightName: String? = null
    private val receiver = LightDataReceiver(this)
    /**
     * View types 2 and 3 make onClick read the expanded light list; any other type makes it read
     * the favourites.
     */
    private val viewType: Int

    constructor(
        itemView: View, viewType: Int
    ) : super(itemView) {
        this.viewType = viewType
        nameBackground =
            itemView.findViewById(R.id.light_name_background)
        nameView = itemView.findViewById(R.id.light_name)
        nameWithErrorText = itemView.findViewById(R.id.light_name_with_error_text)
        errorText = itemView.findViewById(R.id.light_error_text)
        plusButton = itemView.findViewById(R.id.light_plus)
        minusButton = itemView.findViewById(R.id.light_minus)
        // Only view types 2, 3, 5 and 6 fill rightButton, leftButton, plusImage and minusImage.
        // setControlsEnabled and setControlsVisible use !! on these views, so updateLight depends
        // on one of these four types.
        if (viewType == 2 || viewType == 5) {
            minusButton.setOnClickListener(this)
            plusButton.setOnClickListener(this)
            rightButton = itemView.findViewById(R.id.right_button)
            leftButton = itemView.findViewById(R.id.left_button)
            plusImage = itemView.findViewById(R.id.light_group_on_image)
            minusImage = itemView.findViewById(R.id.light_group_off_image)
            val powerButton = itemView.findViewById<View>(R.id.light_power)
            powerButton.setOnClickListener(this)
        } else if (viewType == 3 || viewType == 6) {
            rightButton = itemView.findViewById(R.id.dummy_right_button)
            leftButton = itemView.findViewById(R.id.dummy_left_button)
            plusImage = itemView.findViewById(R.id.light_plus_image)
            minusImage = itemView.findViewById(R.id.light_minus_image)
            setControlsVisible(false)
            val powerButton = itemView.findViewById<View>(R.id.light_power)
            powerButton.setOnClickListener(this)
        }
        val context = itemView.context
        // unblockRunnable lives in the companion object, so every holder shares one instance, made
        // for the application context and remade only for another application.
        if (unblockRunnable?.contextRef?.get() !== context.applicationContext) {
            unblockRunnable = UnblockLightUpdatesRunnable(context.applicationContext)
        }
    }

    /**
     * Disabled controls stay in place but are drawn at 30% opacity; only the two buttons stop
     * taking clicks, the other views are just dimmed.
     */
    private fun setControlsEnabled(enabled: Boolean) {
        plusButton.isEnabled = enabled
        minusButton.isEnabled = enabled
        if (enabled) {
            rightButton!!.alpha = 1.0f
            leftButton!!.alpha = 1.0f
            plusImage!!.alpha = 1.0f
            minusImage!!.alpha = 1.0f
        } else {
            rightButton!!.alpha = .3f
            leftButton!!.alpha = .3f
            plusImage!!.alpha = .3f
            minusImage!!.alpha = .3f
        }
    }

    /**
     * The plus and minus buttons are removed from the layout (GONE), while the other views only
     * turn INVISIBLE and so still hold their space.
     */
    private fun setControlsVisible(visible: Boolean) {
        if (visible) {
            plusButton.visibility = View.VISIBLE
            minusButton.visibility = View.VISIBLE
            rightButton!!.visibility = View.VISIBLE
            leftButton!!.visibility = View.VISIBLE
            plusImage!!.visibility = View.VISIBLE
            minusImage!!.visibility = View.VISIBLE
        } else {
            plusButton.visibility = View.GONE
            minusButton.visibility = View.GONE
            rightButton!!.visibility = View.INVISIBLE
            leftButton!!.visibility = View.INVISIBLE
            plusImage!!.visibility = View.INVISIBLE
            minusImage!!.visibility = View.INVISIBLE
        }
    }

    /**
     * Sets the store's block flag, which stays on until unblockRunnable runs. Each click cancels
     * the pending unblock and posts it again, so a run of clicks keeps the block on until 4000 ms
     * after the last one. If unblockRunnable is null, nothing ever clears the flag.
     */
    private fun blockLightUpdatesTemporarily(context: Context) {
        synchronized(MasterStore::class.java) {
            MasterStore.getInstance().stores
                .lightStore.setBlockLightUpdates(context, true)
        }

        // Clear any pending requests to clear the lock
        if (unblockRunnable != null) {
            itemView.handler.removeCallbacks(unblockRunnable!!)

            // Now set up the request to clear the lock after a short delay
            itemView.handler.postDelayed(unblockRunnable!!, 4000)
        }
    }

    /**
     * Steps the level by 10 per unit of levelDiff and clamps it to 10..100. For example, 35 with
     * +1 gives 45, 95 with +1 gives 100, and 10 with -1 stays 10, so the minus button never turns
     * a light off. When the clamped value equals the current one, nothing is sent.
     */
    private fun adjustLevel(context: Context, light: Light?, levelDiff: Int) {
        val currentLevel = nameBackground.storedValue
        val newLevel = min(
            100,
            max(
                10,
                currentLevel + levelDiff * 10
            )
        )
        if (light != null && currentLevel != newLevel) {
            // The slider is moved at once, before the level is sent to the light, and its third
            // argument is false here.
            nameBackground.setBrightness(if (light.state == LightState.on) true else false, newLevel, false)
            LightFunctions.getSharedInstance().sendSetLevel(context, light, newLevel)
        }
    }

    /**
     * setControlState is true only when called from registerBroadcasts, which resets the button
     * icons and passes true to the slider. Broadcast updates pass false and keep the icons as they
     * are.
     */
    private fun updateLight(light: Light?, setControlState: Boolean) {
        if (light == null) {
            Timber.d("Warning no data for this light!")
            return
        }

        Timber.d("Updating light " + lightId + " " + light.state + " " + light.value)
        if (light.name != lightName) {
            lightName = light.name
            nameView.text = light.name
            nameWithErrorText.text = light.name
        }
        // A missing value is shown as full brightness (100).
        val level = light.value ?: 100
        if (light.moduleType != null && light.moduleType == "HUE") {
            if (setControlState) {
                plusImage!!.setImageResource(R.drawable.hue_bulb_on_thick)
                minusImage!!.setImageResource(R.drawable.hue_bulb_off_thick)
            }
            // Controls are disabled while the light is off or unreachable
            val reachable =
                if (light.state != null && light.state != LightState.off) light.reachable ?: true else false
            setControlsEnabled(reachable)
            // The error layout appears only when reachable is explicitly false; null counts as
            // reachable.
            if (light.reachable != null && light.reachable == false) {
                nameView.visibility = View.GONE
                nameWithErrorText.visibility = View.VISIBLE
                errorText.visibility = View.VISIBLE
            } else {
                nameView.visibility = View.VISIBLE
                nameWithErrorText.visibility = View.GONE
                errorText.visibility = View.GONE
            }
        } else {
            if (setControlState) {
                plusImage!!.setImageResource(R.drawable.plus)
                minusImage!!.setImageResource(R.drawable.minus)
            }
            // Lights that are not HUE always keep their controls enabled, whatever their state.
            setControlsEnabled(true)
            nameView.visibility = View.VISIBLE
            nameWithErrorText.visibility = View.GONE
            errorText.visibility = View.GONE
        }
        // With no state the slider is left exactly as it was, though the name and controls above
        // have already been updated.
        if (light.state == null) {
            Timber.d("State is null - not doing update")
        } else {
            nameBackground.setBrightness(if (light.state == LightState.on) true else false, level, setControlState)
        }
    }

    /**
     * Only records the light id from the expanded list at this position; the views are drawn later
     * by registerBroadcasts.
     */
    override fun bind(position: Int) {
        synchronized(MasterStore::class.java) {
            val light: Light? =
                MasterStore.getInstance().stores.lightStore.getExpandedLightByPosition(position)
            if (light != null) {
                lightId = light.id
            }
        }
        Timber.d("onBind $lightId")
    }

    /**
     * Same as bind, but looks the light up in the favourites list.
     */
    fun bindFavouriteLight(position: Int) {
        synchronized(MasterStore::class.java) {
            val light: Light? =
                MasterStore.getInstance().stores.myPlaceFavourites.getLightFavourite(
                    position
                )
            if (light != null) {
                lightId = light.id
            }
        }
    }

    fun registerBroadcasts() {
        // Unregistering first means a repeated call does not leave the receiver registered twice.
        unregisterBroadcasts()
        Timber.d("registerBroadcasts $lightId")
        val context = itemView.context
        if (context != null) {
            val intentLightDataUpdate = IntentFilter("com.renrilin.advantage.lightDataUpdate")
            LocalBroadcastManager.getInstance(context)
                .registerReceiver(receiver, intentLightDataUpdate)
        }
        synchronized(MasterStore::class.java) {
            // Reads the light by the id that bind or bindFavouriteLight stored, so one of them
            // must run first for the row to show the right light.
            val light: Light? = MasterStore.getInstance().stores.lightStore.getLight(lightId)
            if (light != null) {
                lightId = light.id
                updateLight(light, true)
            }
        }
    }

    fun unregisterBroadcasts() {
        Timber.d("unregisterBroadcasts $lightId")
        val context = itemView.context
        if (context != null) {
            // An IllegalArgumentException from unregistering is logged and not rethrown.
            try {
                if (receiver != null) {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
                }
            } catch (iae: IllegalArgumentException) {
                AppUtils.logError(iae)
            }
        }
    }

    fun getLightId(): String? {
        return lightId
    }

    fun setLightId(lightId: String?) {
        this.lightId = lightId
    }

    /**
     * The light is read again from the store by adapterPosition at click time, not from lightId,
     * so the click acts on whatever light sits at this position now.
     */
    override fun onClick(view: View) {
        Timber.d("onClick")
        synchronized(MasterStore::class.java) {
            val masterStore = MasterStore.getInstance()
            val light: Light?
            light =
                if (viewType == 2 || viewType == 3) {
                    masterStore.stores
                        .lightStore.getExpandedLightByPosition(adapterPosition)
                } else {
                    masterStore.stores
                        .myPlaceFavourites.getLightFavourite(adapterPosition)
                }
            if (light != null) {
                val context = view.context
                // The block is set for every click on a found light, including a power click that
                // the check below then ignores.
                blockLightUpdatesTemporarily(context)
                when (view.id) {
                    R.id.light_plus -> adjustLevel(view.context, light, 1)
                    R.id.light_minus -> adjustLevel(view.context, light, -1)
                    R.id.light_power -> {
                        // A HUE light that is reported as unreachable ignores power clicks. The
                        // return leaves onClick, so there is no toggle and no click count.
                        if (light.moduleType != null && light.moduleType == "HUE" && light.reachable != null && light.reachable == false) {
                            return
                        }
                        LightFunctions.getSharedInstance()
                            .toggleLight(view.context, masterStore, light)
                        // The click count for this light id is raised only after a toggle has been
                        // sent.
                        val sharedPreferencesStore =
                            KoinJavaComponent.get<SharedPreferencesStore>(SharedPreferencesStore::class.java)
                        sharedPreferencesStore.incrementLightClickCount(
                            view.context,
                            light.id
                        )
                    }
                }
            } else {
                Timber.d("Warning clicking null light")
            }
        }
    }

    /**
     * Holds the application context weakly. If that context has been collected, run does nothing
     * and the block flag stays set.
     */
    private class UnblockLightUpdatesRunnable(context: Context) : Runnable {
        val contextRef: WeakReference<Context?> = WeakReference(context)
        override fun run() {
            val context = contextRef.get()
            if (context != null) {
                synchronized(MasterStore::class.java) {
                    MasterStore.getInstance().stores
                        .lightStore.setBlockLightUpdates(context, false)
                }
            }
        }
    }

    /**
     * This class will receive light data update messages
     */
    private class LightDataReceiver(viewHolderLight: LightViewHolder) : BroadcastReceiver() {
        /**
         * Weak reference, so a registered receiver does not keep a recycled holder alive; once the
         * holder is gone, broadcasts are dropped.
         */
        private val viewHolderRef: WeakReference<LightViewHolder>

        init {
            viewHolderRef = WeakReference(viewHolderLight)
        }

        override fun onReceive(context: Context, intent: Intent) {
            val viewHolderLight = viewHolderRef.get() ?: return
            val actionType = intent.action
            if (actionType != null) {
                when (actionType) {
                    "com.renrilin.advantage.lightDataUpdate" -> {
                        val roomId = intent.getStringExtra("roomId")
                        // The broadcast's roomId extra is compared with this row's light id. Rows
                        // with other ids ignore the broadcast without logging, and a null roomId
                        // is only logged.
                        if (roomId != null && roomId == viewHolderLight.getLightId()) {
                            synchronized(MasterStore::class.java) {
                                val light: Light?
                                light =
                                    MasterStore.getInstance().stores
                                        .lightStore.getLight(viewHolderLight.getLightId())
                                if (light != null) {
                                    // Passes false, so a data update redraws the state without
                                    // resetting the control icons.
                                    viewHolderLight.updateLight(light, false)
                                } else {
                                    Timber.d("Warning cannot find data for light " + viewHolderLight.getLightId())
                                }
                            }
                        } else if (roomId == null) {
                            Timber.d("Warning - receiving broadcast with null roomID")
                        }
                    }
                }
            } else {
                Timber.d("Warning null intent.getAction")
            }
        }
    }

    companion object {
        /**
         * Shared by every holder, so a click in any row reschedules the same single unblock.
         */
        private var unblockRunnable: UnblockLightUpdatesRunnable? = null
        private val TAG = LightViewHolder::class.java.simpleName
    }
}

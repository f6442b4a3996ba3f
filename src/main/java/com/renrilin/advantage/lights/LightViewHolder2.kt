/*
 * Drives one light card in a list: it finds its light in MasterStore by list position, shows that
 * light's name, power state and brightness, and sends user changes back through LightFunctions.
 * bind or bindFavourite only records the light id, and registerBroadcasts then registers a local
 * receiver and draws the current state, so that call must follow binding. After that, each
 * "lightDataUpdate" broadcast naming this id redraws the card from the store. A click pauses store
 * light updates and then either steps the brightness or toggles power; one runnable, shared by
 * every holder, lifts the pause four seconds later. Every read or write of the store holds the
 * lock on the MasterStore class.
 */
package com.renrilin.advantage.lights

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
import org.koin.java.KoinJavaComponent
import timber.log.Timber
import java.lang.ref.WeakReference
import kotlin.math.max
import kotlin.math.min

/**
 * viewType sets both the controls and the data source: types 2 and 5 get plus, minus and power
 * controls, types 3 and 6 get power only, types 2 and 3 read the expanded light list and types 5
 * and 6 read the favourites list.
 */
class LightViewHolder2(view: View, private val viewType: Int) :
    LightViewHolder(view) {

    /**
     * Starts as an empty string rather than null, and is the key that broadcasts are matched
     * against.
     */
    private var lightId: String? = ""
    /**
     * Last name written to the text views, so the text is set again only when the name changes.
     */
    private var lightName: String? = null
    /**
     * Created once per holder, so registerBroadcasts can always remove the earlier registration of
     * this same object before adding it again.
     */
    private val lightReceiver: LightDataReceiver =
        LightDataReceiver(this)
    private val background: BrightnessSlider =
        view.findViewById(R.id.light_name_background)
    private val nameView: AutoScaleEmojiTextView =
        view.findViewById(R.id.light_name)
    private val nameWithErrorView: TextView =
        view.findViewById(R.id.light_name_with_error_text)
    private val errorView: TextView = view.findViewById(R.id.light_error_text)
    private val plusButton: Button = view.findViewById(R.id.light_plus)
    private val minusButton: Button = view.findViewById(R.id.light_minus)
    private val plusImage: ImageView = view.findViewById(R.id.light_plus_image)
    private val minusImage: ImageView = view.findViewById(R.id.light_minus_image)
    /**
     * Assigned only for view types 2, 3, 5 and 6; for any other type these stay null, and the !!
     * uses in setControlsEnabled and setControlsVisible would throw.
     */
    private var rightButton: View? = null
    private var leftButton: View? = null

    init {
        when (viewType) {
            // Cards with brightness controls
            2, 5 -> {
                minusButton.setOnClickListener(this)
                plusButton.setOnClickListener(this)
                rightButton = view.findViewById(R.id.right_button)
                leftButton = view.findViewById(R.id.left_button)

                val lightPower = view.findViewById<View>(R.id.light_power)
                lightPower.setOnClickListener(this)
            }
            // Cards with power toggle only
            3, 6 -> {
                rightButton = view.findViewById(R.id.dummy_right_button)
                leftButton = view.findViewById(R.id.dummy_left_button)

                // Power-only cards hide the brightness controls, and later calls never show them
                // again.
                setControlsVisible(false)
                val lightPower = view.findViewById<View>(R.id.light_power)
                lightPower.setOnClickListener(this)
            }
        }
        val context = itemView.context
        // Identity check: the shared runnable is replaced only when no runnable exists yet or its
        // context is no longer this application context, so holders keep reusing one instance.
        if (unblockRunnable?.contextRef?.get() !== context.applicationContext) {
            unblockRunnable = UnblockRunnable(context.applicationContext)
        }
    }

    /**
     * Disabled controls stay on screen but are dimmed to 0.3 alpha; only the plus and minus
     * buttons lose their click handling.
     */
    private fun setControlsEnabled(enabled: Boolean) {
        plusButton.isEnabled = enabled
        minusButton.isEnabled = enabled
        if (enabled) {
            rightButton!!.alpha = 1f
            leftButton!!.alpha = 1f
            plusImage.alpha = 1f
            minusImage.alpha = 1f
        } else {
            rightButton!!.alpha = 0.3f
            leftButton!!.alpha = 0.3f
            plusImage.alpha = 0.3f
            minusImage.alpha = 0.3f
        }
    }

    /**
     * Buttons become GONE, but the side views and images become INVISIBLE, so their space is kept
     * in the layout.
     */
    private fun setControlsVisible(visible: Boolean) {
        if (visible) {
            plusButton.visibility = View.VISIBLE
            minusButton.visibility = View.VISIBLE
            rightButton!!.visibility = View.VISIBLE
            leftButton!!.visibility = View.VISIBLE
            plusImage.visibility = View.VISIBLE
            minusImage.visibility = View.VISIBLE
        } else {
            plusButton.visibility = View.GONE
            minusButton.visibility = View.GONE
            rightButton!!.visibility = View.INVISIBLE
            leftButton!!.visibility = View.INVISIBLE
            plusImage.visibility = View.INVISIBLE
            minusImage.visibility = View.INVISIBLE
        }
    }

    /**
     * Holds the holder weakly, so the registration alone does not keep a recycled holder alive;
     * once the holder is collected, broadcasts are ignored.
     */
    private class LightDataReceiver(viewHolderLight: LightViewHolder2) : BroadcastReceiver() {
        private val viewHolderRef: WeakReference<LightViewHolder2>?

        init {
            viewHolderRef = WeakReference(viewHolderLight)
        }

        override fun onReceive(context: Context, intent: Intent) {
            val viewHolder = viewHolderRef?.get() ?: return
            // Only the light update action is handled; any other action does nothing.
            when (intent.action) {
                null -> Timber.d("Warning null intent.getAction")
                "com.renrilin.advantage.lightDataUpdate" -> {
                    // The light id travels in the extra named "roomId", and broadcasts for other
                    // ids are ignored.
                    val id = intent.getStringExtra("roomId")
                    if (id != null) {
                        if (id == viewHolder.getLightId()) {
                            synchronized(MasterStore::class.java) {
                                val store = MasterStore.getInstance().stores
                                val light = store.lightStore.getLight(viewHolder.getLightId())
                                if (light != null) {
                                    // Passes false, so an update from a broadcast never resets the
                                    // plus and minus icons.
                                    applyLight(viewHolder, light, false)
                                } else {
                                    Timber.d(
                                        "Warning cannot find data for light " +
                                                viewHolder.getLightId()
                                    )
                                }
                            }

                        }
                    } else {
                        Timber.d("Warning - receiving broadcast with null roomID")
                    }
                }
            }
        }

    }

    /**
     * Steps the slider's stored value by ten and clamps the result to 10..100. For example, 95
     * plus one step gives 105, which is clamped to 100; 100 plus one step stays 100, so nothing is
     * sent. The slider is redrawn before the new value is sent.
     */
    private fun adjustBrightness(context: Context, light: Light?, plusMinus: Int) {
        val brightness = background.storedValue
        val newBrightness = min(100, max(10, brightness + plusMinus * 10))
        if (light != null && brightness != newBrightness) {
            background.setBrightness(light.state == LightState.on, newBrightness, false)
            LightFunctions.getSharedInstance().setLightBrightness(context, light, newBrightness)
        }
    }

    /**
     * Returns early on null, so a missing light leaves the card exactly as it was.
     */
    private fun updateLight(light: Light?, forceImageChange: Boolean) {
        if (light == null) {
            Timber.d("Warning no data for this light!")
            return
        }
        Timber.d(
            "Updating light " + lightId + " " +
                    light.state + " " + light.value
        )
        if (light.name != lightName) {
            lightName = light.name
            nameView.text = light.name
            nameWithErrorView.text = light.name
        }
        // A missing brightness value is drawn as 100.
        val value = light.value ?: 100
        val moduleType = light.moduleType
        if (moduleType == "HUE") {
            val reachable: Boolean
            if (forceImageChange) {
                plusImage.setImageResource(R.drawable.hue_bulb_on_thick)
                minusImage.setImageResource(R.drawable.hue_bulb_off_thick)
            }
            val mainState = light.state
            // HUE controls are enabled only when the light is on and reachable; a null reachable
            // counts as reachable, and a null or off state disables them.
            if (mainState == null || mainState == LightState.off) {
                reachable = false
            } else {
                reachable = light.reachable ?: true
            }
            setControlsEnabled(reachable)
            // The error layout depends only on reachable being exactly false, whatever the power
            // state.
            if (light.reachable == false) {
                nameView.visibility = View.GONE
                nameWithErrorView.visibility = View.VISIBLE
                errorView.visibility = View.VISIBLE
            } else {
                nameView.visibility = View.VISIBLE
                nameWithErrorView.visibility = View.GONE
                errorView.visibility = View.GONE
            }
        } else {
            if (forceImageChange) {
                plusImage.setImageResource(R.drawable.plus)
                minusImage.setImageResource(R.drawable.minus)
            }
            setControlsEnabled(true)
            nameView.visibility = View.VISIBLE
            nameWithErrorView.visibility = View.GONE
            errorView.visibility = View.GONE

        }

        // A null state still updates the name and controls above, but leaves the slider unchanged.
        val state = light.state
        if (state == null) {
            Timber.d("State is null - not doing update")
            return
        }
        background.setBrightness(state == LightState.on, value, forceImageChange
        )
    }

    /**
     * When no light exists at the position, lightId keeps whatever value the holder already had.
     */
    override fun bind(position: Int) {
        synchronized(MasterStore::class.java) {
            val store = MasterStore.getInstance().stores
            val light: Light? = store.lightStore.getExpandedLightByPosition(position)
            if (light != null) {
                lightId = light.id
            }
        }
        Timber.d("onBind $lightId")
    }

    fun getLightId(): String? {
        return lightId
    }

    /**
     * Same as bind, but reads from the favourites list by position.
     */
    fun bindFavourite(position: Int) {
        synchronized(MasterStore::class.java) {
            val store = MasterStore.getInstance().stores
            val light: Light? = store.lightFavourites.getLightFavourite(position)
            if (light != null) {
                lightId = light.id
            }
        }
    }

    /**
     * Clears the store's block flag; it holds the context weakly and does nothing once that
     * context is gone.
     */
    private class UnblockRunnable constructor(context: Context) : Runnable {
        val contextRef: WeakReference<Context> = WeakReference(context)
        override fun run() {
            val context = contextRef.get() ?: return
            synchronized(MasterStore::class.java) {
                val store = MasterStore.getInstance().stores
                store.lightStore.setBlockLightUpdates(context, false)
            }
        }

    }

    fun setLightId(lightId: String?) {
        this.lightId = lightId
    }

    /**
     * Removing the shared runnable before posting it means that a run of clicks, on this card or
     * any other, leaves one pending unblock, due 4000 ms after the latest click.
     */
    fun pauseLightUpdates(context: Context) {
        synchronized(MasterStore::class.java) {
            val store = MasterStore.getInstance().stores
            store.lightStore.setBlockLightUpdates(context, true)
        }
        if (unblockRunnable != null) {
            itemView.handler.removeCallbacks(unblockRunnable!!)
            itemView.handler.postDelayed(unblockRunnable!!, 4000L)
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, as
     * on the first registerBroadcasts call; the exception is logged and then ignored.
     */
    fun unregisterBroadcasts() {
        Timber.d("unregisterBroadcasts $lightId")
        val context = itemView.context?: return
        try {
            LocalBroadcastManager.getInstance(context)
                .unregisterReceiver(lightReceiver)
        } catch (e: IllegalArgumentException) {
            AppUtils.logError(e)
        }
    }

    /**
     * Unregistering first keeps the receiver from being registered twice, and drawing with
     * forceImageChange true sets the icons that match the light's module type.
     */
    fun registerBroadcasts() {
        unregisterBroadcasts()
        Timber.d("registerBroadcasts $lightId")
        var context: Context? = itemView.context
        if (context != null) {
            val filter = IntentFilter("com.renrilin.advantage.lightDataUpdate")
            LocalBroadcastManager.getInstance(context).registerReceiver(lightReceiver, filter)
        }
        synchronized(MasterStore::class.java) {
            val store = MasterStore.getInstance().stores
            val light: Light? = store.lightStore.getLight(lightId)
            if (light != null) {
                // Replaces the stored id with the id of the light that was found.
                lightId = light.id
                updateLight(light, true)
            }
        }
    }

    /**
     * The light is looked up again from adapterPosition at click time, using the list that matches
     * viewType, rather than by the stored lightId.
     */
    override fun onClick(view: View) {
        Timber.d("onClick")
        synchronized(MasterStore::class.java) {
            val masterStore = MasterStore.getInstance()
            val store = masterStore.stores
            val pos = adapterPosition
            val light: Light? = if (viewType == 2 || viewType == 3) {
                store.lightStore.getExpandedLightByPosition(pos)
            }
            else {
                store.lightFavourites.getLightFavourite(pos) }

            if (light == null) {
                Timber.d("Warning clicking null light")
            }
            else {
                // Updates are paused for every click on a found light, including a power click
                // that is then ignored below.
                pauseLightUpdates(view.context)
                when (view.id) {
                    R.id.light_minus -> adjustBrightness(view.context, light, -1)
                    R.id.light_plus -> adjustBrightness(view.context, light, 1)
                    R.id.light_power -> {
                        // An unreachable HUE light ignores power clicks, which matches the
                        // disabled state set in updateLight.
                        if (light.moduleType == "HUE" && light.reachable == false) {
                            return
                        }
                        LightFunctions.getSharedInstance().toggleLight(view.context, masterStore, light)

                        val sharedPref: SharedPreferencesStore =
                            KoinJavaComponent.get<SharedPreferencesStore>(SharedPreferencesStore::class.java)
                        // Counts power toggles per light id in shared preferences.
                        sharedPref.incrementLightClickCount(view.context, light.id)
                    }
                }
            }
        }
    }

    companion object {
        private val TAG = LightViewHolder2::class.java.simpleName
        /**
         * One runnable is shared by every holder, made for the application context.
         */
        private var unblockRunnable: UnblockRunnable? = null

        /**
         * Lets the nested receiver redraw a holder without forcing an icon change.
         */
        private fun applyLight(viewHolder: LightViewHolder2, light: Light, forceImageChange: Boolean) {
            viewHolder.updateLight(light, forceImageChange)
        }
    }
}

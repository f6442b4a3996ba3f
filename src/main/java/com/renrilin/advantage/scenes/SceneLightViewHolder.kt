/*
 * Binds one light row of the scene editor to its item in the scene edit store and turns taps into
 * edits of that item. bind records the light id for a list position, refresh looks the item up by
 * that id and draws it through showLight, and applyLightState fades and locks the controls
 * depending on whether the light is included in the scene. Clicks on minus, plus, power and the
 * checkbox change brightness, on/off state or inclusion directly on the stored item. Every store
 * access locks on the MasterStore class object, and refresh needs an id set first by bind or
 * setLightId.
 */
package com.renrilin.advantage.scenes

import android.content.res.Configuration
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import com.renrilin.advantage.AutoScaleEmojiTextView
import com.renrilin.advantage.data.ThingItem
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.libraryairconlightjson.LightState
import com.renrilin.advantage.lights.LightViewHolder
import com.renrilin.advantage.lights.BrightnessSlider
import timber.log.Timber
import kotlin.math.max
import kotlin.math.min

/**
 * viewType picks the wiring: 2 gives working minus, plus and power buttons, 3 hides minus and plus
 * and wires only power; with any other value the lateinit button and image views are never
 * assigned, so applyLightState and showLight need viewType 2 or 3.
 */
class SceneLightViewHolder(
    view: View, private val viewType: Int
) : LightViewHolder(view) {
    private val nameView: AutoScaleEmojiTextView

    private val backgroundImage: View
    private val dummyBackground: View
    private val nameBackground: BrightnessSlider
    private lateinit var imageMinus: ImageView
    private lateinit var imagePlus: ImageView
    private lateinit var buttonMinus: Button
    private lateinit var buttonPlus: Button
    private lateinit var buttonPower: Button
    private var leftButton: View? = null
    private var rightButton: View? = null
    private val checkBox: CheckBox
    /**
     * Set by bind, setLightId or refresh; refresh and adjustBrightness apply !! to it, so it must
     * be non-null before they run.
     */
    private var lightId: String? = ""

    /**
     * Last name written to nameView, so showLight only replaces the text when the name changes; it
     * is also the string measured for gravity.
     */
    private var cachedName: String? = null

    init {
        backgroundImage = view.findViewById(R.id.background_image) // background of whole thing
        dummyBackground = view.findViewById(R.id.dummy_background) // large base of light pic
        nameBackground = view.findViewById(R.id.light_name_background) // base under light name
        nameView = view.findViewById(R.id.light_name)
        nameView.setOnClickListener(this)
        when (viewType) {
            2 -> {
                imageMinus = view.findViewById(R.id.light_minus_image)
                buttonMinus = view.findViewById(R.id.light_minus)
                // These frames are what applyLightState fades; in type 3 the dummy_left_button and
                // dummy_right_button views take their place.
                leftButton = view.findViewById(R.id.left_button)
                // The holder is the listener for every control, and onClick dispatches on the
                // clicked view's id.
                view.findViewById<View>(R.id.light_minus).setOnClickListener(this)
                buttonPlus = view.findViewById(R.id.light_plus)
                rightButton = view.findViewById(R.id.right_button)
                imagePlus = view.findViewById(R.id.light_plus_image)
                view.findViewById<View>(R.id.light_plus).setOnClickListener(this)
                buttonPower = view.findViewById(R.id.light_power)
                view.findViewById<View>(R.id.light_power).setOnClickListener(this)
            }

            3 -> {
                imageMinus = view.findViewById(R.id.light_minus_image)
                buttonMinus = view.findViewById(R.id.light_minus)
                leftButton = view.findViewById(R.id.dummy_left_button)
                // Type 3 hides minus and plus but still keeps the references, because
                // applyLightState sets their alpha and enabled state unconditionally.
                imageMinus.visibility = View.INVISIBLE
                buttonMinus.visibility = View.INVISIBLE
                buttonPlus = view.findViewById(R.id.light_plus)
                rightButton = view.findViewById(R.id.dummy_right_button)
                imagePlus = view.findViewById(R.id.light_plus_image)
                buttonPlus.visibility = View.INVISIBLE
                imagePlus.visibility = View.INVISIBLE
                buttonPower = view.findViewById(R.id.light_power)
                buttonPower.setOnClickListener(this)
            }
        }
        checkBox = view.findViewById(R.id.light_checkbox_image)
        // Starts checked; showLight overwrites this from enableInScene only when that value is
        // non-null.
        checkBox.isChecked = true
        checkBox.setOnClickListener(this)
    }

    /**
     * enabled means the light is included in the scene. When included, everything goes to full
     * opacity, except that for a HUE light that is not on the plus and minus images and frames
     * drop to 0.3 only when the state is exactly off, while other non-on states keep their current
     * alpha. When excluded, everything drops to 0.3 and the name base is hidden with alpha 0.
     */
    private fun applyLightState(lightItem: ThingItem, enabled: Boolean) {
        val moduleType = lightItem.moduleType
        if (enabled) {
            backgroundImage.alpha = 1.0f
            nameBackground.alpha = 1.0f
            nameView.alpha = 1.0f
            if (moduleType == "HUE" && lightItem.state != LightState.on) {
                if (lightItem.state == LightState.off) {
                    imageMinus.alpha = 0.3f
                    imagePlus.alpha = 0.3f
                    rightButton!!.alpha = 0.3f
                    leftButton!!.alpha = 0.3f
                }
            } else {
                imageMinus.alpha = 1.0f
                imagePlus.alpha = 1.0f
                rightButton!!.alpha = 1.0f
                leftButton!!.alpha = 1.0f
            }
            dummyBackground.alpha = 1.0f
        } else {
            backgroundImage.alpha = 0.3f
            nameBackground.alpha = 0.0f
            nameView.alpha = 0.3f
            imageMinus.alpha = 0.3f
            imagePlus.alpha = 0.3f
            rightButton!!.alpha = 0.3f
            leftButton!!.alpha = 0.3f
            dummyBackground.alpha = 0.3f
        }
        // A HUE light that is not on has minus and plus locked even while it is included; other
        // lights follow enabled, and power always follows enabled.
        if (moduleType == "HUE" && lightItem.state != LightState.on) {
            buttonMinus.setEnabled(false)
            buttonMinus.isClickable = false
            buttonPlus.setEnabled(false)
            buttonPlus.isClickable = false
        } else {
            buttonMinus.setEnabled(enabled)
            buttonMinus.isClickable = enabled
            buttonPlus.setEnabled(enabled)
            buttonPlus.isClickable = enabled
        }
        buttonPower.setEnabled(enabled)
        buttonPower.isClickable = enabled
    }

    /**
     * Steps brightness by [steps] tens, clamped to 10..100. From 95, +1 gives 100. From 10, -1 gives 10
     * again, which equals the stored value, so it returns false and changes nothing. It also
     * returns false when the id is not in the edit store.
     */
    private fun adjustBrightness(steps: Int): Boolean {
        // The base is the slider's stored value rather than the item's itemValue, so repeated taps
        // chain from what is drawn: stored 40 with steps -1 gives 30.
        val storedValue = nameBackground.storedValue
        val value = min(100, max(10, steps * 10 + storedValue))
        synchronized(MasterStore::class.java) {
            val lightItem = MasterStore.getInstance().stores.sceneStore.getItemForSceneEdit(lightId!!)
            if (lightItem == null || storedValue == value) {
                return false
            }
            // The slider is redrawn before the item is written, with its on flag taken from the
            // item's current state.
            nameBackground.setBrightness(lightItem.state == LightState.on, value, false)
            if (lightItem.itemValue != value) {
                lightItem.itemValue = value
            }
        }
        return true
    }

    /**
     * A null item only logs and leaves the row as it was. refresh passes true, which also reloads
     * the plus and minus icons; the power click passes false.
     */
    private fun showLight(lightItem: ThingItem?, refreshFavourites: Boolean) {
        if (lightItem == null) {
            timber.log.Timber.d("Warning no data for this light!")
            return
        }
        timber.log.Timber.d("Updating light " + lightId + " " + lightItem.state + " " + lightItem.itemValue)
        if (lightItem.name != cachedName) {
            cachedName = lightItem.name
            nameView.text = lightItem.name
        }
        // longest name that is still shown centred
        val model = Build.MODEL
        val maxLength: Int
        // 9 characters on those two models in landscape, otherwise 7. For example, "Bedroom Lamp"
        // has 12 characters, more than 7, so it is left-aligned, while "Hall" stays centred.
        maxLength = if ((model == "PIC10GS8" || model == "TAB-PIC10H")
            && nameView.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        ) {
            9
        } else {
            7
        }
        if (cachedName!!.length > maxLength) {
            nameView.gravity = Gravity.LEFT
        } else {
            nameView.gravity = Gravity.CENTER
        }
        // A missing brightness defaults to 100 and is written back to the stored item, not just
        // used for drawing.
        if (lightItem.itemValue == null) {
            lightItem.itemValue = 100
        }
        if (refreshFavourites) {
            // HUE lights show bulb on and off icons on the plus and minus controls; other lights
            // show plus and minus.
            if (lightItem.moduleType == "HUE") {
                imagePlus.setImageResource(R.drawable.hue_bulb_on_thick)
                imageMinus.setImageResource(R.drawable.hue_bulb_off_thick)
            } else {
                imagePlus.setImageResource(R.drawable.plus)
                imageMinus.setImageResource(R.drawable.minus)
            }
        }
        nameBackground.setBrightness(
            lightItem.state == LightState.on,
            lightItem.itemValue!!,
            refreshFavourites
        )
        // When enableInScene is null, the checkbox and the control states keep whatever they
        // showed before.
        if (lightItem.enableInScene != null) {
            checkBox.isChecked = (lightItem.enableInScene as Boolean)
            applyLightState(lightItem, checkBox.isChecked)
        }
    }

    /**
     * Only lightId and the name text are updated here; full drawing waits for refresh. If the item
     * or its data light is null, lightId keeps its previous value.
     */
    public override fun bind(position: Int) {
        synchronized(MasterStore::class.java) {
            val item = MasterStore.getInstance().stores.sceneStore.getItemAtPositionForSceneEdit(position)
            if (item != null) {
                val dataLight = item.itemAsDataLight
                if (dataLight != null) {
                    lightId = dataLight.id
                    if (dataLight.name != null) {
                        nameView.text = dataLight.name
                    }
                } else Timber.d("DBG datalight is null")
            }
        }
        timber.log.Timber.d("onBind " + lightId)
    }

    fun getLightId(): String? {
        return lightId
    }

    /**
     * Looks the item up by id rather than by position, and does nothing if the id is not found in
     * the edit store.
     */
    fun refresh() {
        synchronized(MasterStore::class.java) {
            val lightItem = MasterStore.getInstance().stores.sceneStore.getItemForSceneEdit(lightId!!)
            if (lightItem != null) {
                lightId = lightItem.id
                showLight(lightItem, true)
            }
        }
    }

    fun setLightId(id: String?) {
        lightId = id
    }

    fun reset() {
    }

    /**
     * For types 2 and 3 the item comes from the scene edit store at adapterPosition; other types
     * build a ThingItem from the light favourite at that position. Every branch works inside the
     * same MasterStore lock.
     */
    override fun onClick(v: View) {
        timber.log.Timber.d("onClick $v")
        synchronized(MasterStore::class.java) {
            val myApplication = MasterStore.getInstance()
            var item: ThingItem? = null
            item = if (viewType == 2 || viewType == 3) {
                myApplication.stores.sceneStore.getItemAtPositionForSceneEdit(adapterPosition)
            } else {
                ThingItem(myApplication.stores.lightFavourites.getLightFavourite(adapterPosition))
            }
            if (item != null) {
                when (v.id) {
                    // The return value is ignored; a step that is clamped or whose id is not found
                    // changes nothing.
                    R.id.light_minus -> adjustBrightness(-1)
                    R.id.light_plus -> {
                        // Tapping plus on an excluded light re-includes it instead of changing
                        // brightness; only a later tap steps brightness up.
                        if (!checkBox.isChecked) {
                            checkBox.isChecked = true
                            applyLightState(item, checkBox.isChecked)
                            item.enableInScene = checkBox.isChecked
                            timber.log.Timber.d("Light " + item.name + " state in scene is " + item.enableInScene)
                            // After inclusion changes, the store re-checks the included state of
                            // the group this item belongs to.
                            myApplication.stores.sceneStore
                                .checkAndUpdateGroupIncludedStateInEditSceneForAnItem(item)
                        } else {
                            adjustBrightness(1)
                        }
                    }

                    R.id.light_power -> {
                        // Toggles only between on and off, so any other state becomes on. The
                        // redraw passes false, so the icons are not reloaded.
                        if (item.state == LightState.on) {
                            item.state = LightState.off
                        } else {
                            item.state = LightState.on
                        }
                        showLight(item, false)
                    }

                    // A CheckBox flips its own checked state before the click listener runs, so
                    // isChecked already holds the new value.
                    R.id.light_checkbox_image -> {
                        applyLightState(item, checkBox.isChecked)
                        item.enableInScene = checkBox.isChecked
                        timber.log.Timber.d("Light " + item.name + " state in scene is " + item.enableInScene)
                        myApplication.stores.sceneStore
                            .checkAndUpdateGroupIncludedStateInEditSceneForAnItem(item)
                    }
                }
            } else {
                timber.log.Timber.d("Warning clicking null light")
            }
        }
    }

    companion object {
        private val TAG: String = SceneLightViewHolder::class.java.simpleName
    }
}

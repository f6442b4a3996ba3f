/*
 * Binds one device entry in the scene editor list to a ThingItem in the MasterStore scene store,
 * and turns button presses into changes on that item. bind(position) only records the item id, and
 * refresh() then fetches the item by id and draws it through bindThing. The thing type chooses the
 * layout: setThingType shows or hides the arrows, the plus/minus images and the ON/OFF button, and
 * bindThing reapplies it whenever the item's type differs from the cached one. For types 19 and 20
 * the down and up buttons step a dim percentage and the ON/OFF button toggles itemValue; for the
 * other types they set the value to 0 or 100 through ThingFunctions. All store access is guarded
 * by a lock on the MasterStore class object.
 */
package com.renrilin.advantage.scenes

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import com.renrilin.advantage.AutoScaleEmojiTextView
import com.renrilin.advantage.data.ThingItem
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.lights.LightViewHolder
import com.renrilin.advantage.things.ThingFunctions
import com.renrilin.advantage.things.ViewThingBackground
import timber.log.Timber
import kotlin.math.max
import kotlin.math.min

class ThingViewHolder(
    view: View,
    viewType: Int) : LightViewHolder(view) {

    companion object {
        private val TAG = ThingViewHolder::class.java.simpleName
    }

    /**
     * Last name written to nameView; it also decides the text alignment, so it must be non-null
     * once bindThing reaches the length check.
     */
    private var lastThingName: String? = null
    /**
     * Scene item id used by refresh for its lookup; it must be non-null when refresh runs.
     */
    private var itemId: String? = ""
    /**
     * Starts as the adapter view type and is replaced by item.type in bindThing; every layout and
     * click branch reads this cached value.
     */
    private var thingType = viewType

    /**
     * Draws the dim level through setDimPercent; its storedValue is the starting point for each
     * adjustDim step.
     */
    private val thingBackground: ViewThingBackground = view.findViewById(R.id.thing_name_background)
    private val dummyBackground: View = view.findViewById(R.id.dummy_background)
    private val leftButton: Button = view.findViewById(R.id.thing_left_button)
    private val rightButton: Button = view.findViewById(R.id.thing_right_button)
    private val downImage: ImageView = view.findViewById(R.id.thing_down_image)
    private val upImage: ImageView = view.findViewById(R.id.thing_up_image)
    private val nameView: AutoScaleEmojiTextView = view.findViewById(R.id.thing_name)
    private val downButton: Button = view.findViewById(R.id.thing_down_off_close)
    private val upButton: Button = view.findViewById(R.id.thing_up_on_open)
    private val minusImage: ImageView = view.findViewById(R.id.thing_minus_image)
    private val plusImage: ImageView = view.findViewById(R.id.thing_plus_image)
    private val stopButton: Button = view.findViewById(R.id.thing_stop)
    private val backgroundImage: View = view.findViewById(R.id.background_image)
    private val enableCheckBox: CheckBox = view.findViewById(R.id.item_checkbox_image)

    init {
        nameView.setOnClickListener(this)
        downButton.setOnClickListener(this)
        upButton.setOnClickListener(this)
        enableCheckBox.isChecked = true
        enableCheckBox.setOnClickListener(this)
        // Applies the layout for the view type before any item is bound.
        setThingType(thingType)
    }

    private fun setControlsEnabled(enabled: Boolean) {
        // set the up / down buttons to be clickable / not clickable
        downButton.isEnabled = enabled
        downButton.isClickable = enabled
        upButton.isEnabled = enabled
        upButton.isClickable = enabled
    }

    /**
     * True restores full opacity and enables the down and up buttons. False fades the views to
     * 30%, except thingBackground, which goes fully transparent, and disables those buttons, so an
     * excluded thing cannot be changed through them.
     */
    private fun setDimmed(enable: Boolean) {
        if (enable) {
            backgroundImage.alpha = 1f
            nameView.alpha = 1f
            leftButton.alpha = 1f
            downImage.alpha = 1f
            rightButton.alpha = 1f
            upImage.alpha = 1f
            minusImage.alpha = 1f
            plusImage.alpha = 1f
            thingBackground.alpha = 1.0f
            dummyBackground.alpha = 1.0f

        } else {
            backgroundImage.alpha = 0.3f
            nameView.alpha = 0.3f
            leftButton.alpha = 0.3f
            downImage.alpha = 0.3f
            rightButton.alpha = 0.3f
            upImage.alpha = 0.3f
            minusImage.alpha = 0.3f
            plusImage.alpha = 0.3f
            thingBackground.alpha = 0.0f
            dummyBackground.alpha = 0.3f
        }
        setControlsEnabled(enable)
    }

    /**
     * Purple background with white text and arrow marks the left side as chosen; grey marks it as
     * not chosen. For types 11 and 16 the label and its text size also switch between CLOSED and
     * CLOSE.
     */
    private fun setCloseButtonState(closed: Boolean) {
        // set the appearance of the left button.
        leftButton.resources?.let { resources ->
            if (closed) {
                // Closed. Show purple.
                leftButton.setBackgroundResource(R.drawable.round_purple_button_pressed_no_padding)
                leftButton.setTextColor(ResourcesCompat.getColor(resources, R.color.white, null))
                downImage.setImageResource(R.drawable.arrow_down_white)
                if (thingType == 11 ||  thingType == 16) {
                    // Special case: set the button to be 'CLOSED' so it makes sense.
                    leftButton.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        resources.getDimension(R.dimen.thing_button_text_size_for_closed_string_in_edit_scene))
                    leftButton.text = "CLOSED"
                }

            } else {
                // Not closed. Show grey.
                leftButton.setBackgroundResource(R.drawable.round_button_normal_no_padding)
                leftButton.setTextColor(ResourcesCompat.getColor(resources, R.color.darkgrey, null))
                downImage.setImageResource(R.drawable.arrow_down_dark_grey)
                if (thingType == 11 ||  thingType == 16) {
                    // Special case: reset the button so it makes sense.
                    leftButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.thing_button_text_size_in_edit_scene))
                    leftButton.text = "CLOSE"
                }

            }
        }
    }

    /**
     * Mirrors setCloseButtonState for the right button and the up arrow, with no label change;
     * resources are read from leftButton.
     */
    private fun setOpenButtonState(open: Boolean) {
        // set the appearance of the right button.
        leftButton.resources?.let { resources ->

            if (open) {
                // On. Show purple.
                rightButton.setBackgroundResource(R.drawable.round_purple_button_pressed_no_padding)
                rightButton.setTextColor(ResourcesCompat.getColor(resources, R.color.white, null))
                upImage.setImageResource(R.drawable.arrow_up_white)
            } else {
                // Closed. Show grey.
                rightButton.setBackgroundResource(R.drawable.round_button_normal_no_padding)
                rightButton.setTextColor(ResourcesCompat.getColor(resources, R.color.darkgrey, null))
                upImage.setImageResource(R.drawable.arrow_up_dark_grey)
            }
        }
    }


    private fun adjustDim(
        c: Context,
        masterData: MasterStore,
        item: ThingItem,
        step: Int,
    ) {
        // Steps by 10 per step and clamps to 10..100. From 95, one step up gives 105, clamped to
        // 100; from 10, one step down gives 0, clamped to 10, which equals the old value, so
        // nothing changes.
        val value = thingBackground.storedValue
        val newValue = min(100,max(10,value + (step * 10)))
        // Only items that expose itemAsDataThing are changed.
        item.itemAsDataThing?.let { dataThing ->
            if (value != newValue) {
                // The bar is drawn as on only when the thing's own value is exactly 100; the new
                // percentage is drawn without animation and stored on the scene item.
                val on = (dataThing.value != null && dataThing.value == 100)
                thingBackground.setDimPercent(on, newValue, false)
                item.dimPercent = newValue

            }
        }
    }


    private fun setThingType(type: Int) {
        // Types 19 and 20 get the ON/OFF button and its click listener; every other type hides the
        // button and drops the listener.
        if (type == 19 || type == 20) {
            // Show the stop button when light selected.
            stopButton.setOnClickListener(this)
            stopButton.visibility = View.VISIBLE
            stopButton.text = "ON/OFF"
        } else {
            stopButton.setOnClickListener(null)
            stopButton.visibility = View.GONE
        }
        // Types missing from this list keep whatever texts and visibilities the previous type
        // left.
        when (type) {

            8, 9 -> {
                downImage.visibility = View.VISIBLE
                upImage.visibility = View.VISIBLE
                leftButton.text = ""
                rightButton.text = ""
                // Hide the plus / minus images
                minusImage.visibility = View.INVISIBLE
                plusImage.visibility = View.INVISIBLE
            }
            // Only the right label is set here; for this type the left label comes from
            // setCloseButtonState.
            11 -> {
                downImage.visibility = View.INVISIBLE
                upImage.visibility = View.INVISIBLE
                rightButton.text = "OPEN"
                // Hide the plus / minus images
                minusImage.visibility = View.INVISIBLE
                plusImage.visibility = View.INVISIBLE
            }
            10 -> {
                downImage.visibility = View.INVISIBLE
                upImage.visibility = View.INVISIBLE
                leftButton.text = "OFF"
                rightButton.text = "ON"
                // Hide the plus / minus images
                minusImage.visibility = View.INVISIBLE
                plusImage.visibility = View.INVISIBLE
            }
            19, 20 -> {
                downImage.visibility = View.INVISIBLE
                upImage.visibility = View.INVISIBLE
                leftButton.text = ""
                rightButton.text = ""
                // Show the plus / minus images
                minusImage.visibility = View.VISIBLE
                plusImage.visibility = View.VISIBLE
            }
        }
    }

   private fun bindThing(item: ThingItem?, withAnimation: Boolean) {

       // A null item leaves the previous drawing in place.
       if (item == null) {
           Timber.d( "Warning no data for this thing!")
           return
       }

        // Bind the data.
        Timber.d( "Updating thing $itemId ${item.itemValue} ${item.itemValue}")
        if (item.name != lastThingName) {
            lastThingName = item.name
            nameView.text = lastThingName
        }
        // Restrict the number of characters on these tablet models - but just in landscape.
        val max = if ((Build.MODEL == "PIC10GS8" || Build.MODEL == "TAB-PIC10H")
            && nameView.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {10 - 1} else {10 - 3}
        // max is 9 on the two listed device models in landscape and 7 otherwise; a longer name is
        // left-aligned, so an 8-character name is left-aligned on most devices but centred on
        // those models in landscape.
        nameView.gravity = if (lastThingName!!.length > max) {
            Gravity.LEFT
        } else {
            Gravity.CENTER
        }

        // The layout is rebuilt only when the type changes, and item.type must then be non-null.
        if (thingType != item.type) {
            thingType = item.type!!
            setThingType(thingType)
        }
        // When enableInScene is null nothing below runs, not even the checkbox or dimming update.
        if (item.enableInScene != null) {
            if (item.enableInScene!!) {
                // Bind the current value.
                if (item.itemValue != null) {
                    // Types 19 and 20 never highlight the close and open buttons; the dim bar
                    // shows the state instead, drawn as on only when itemValue is exactly 100.
                    if (thingType == 19 || thingType == 20) {
                        setCloseButtonState(false)
                        setOpenButtonState(false)
                        // Show the dim level.
                        if (item.itemValue != null && item.dimPercent != null) {
                            thingBackground.setDimPercent(
                                (item.itemValue != null && item.itemValue == 100),
                                item.dimPercent!!, withAnimation
                            )
                        }
                    } else {
                        // Other types show itemValue 0 as closed and 100 as open; a null itemValue
                        // leaves both buttons as they were.
                        if (item.itemValue == 0) {
                            setCloseButtonState(true)
                            setOpenButtonState(false)
                        } else if (item.itemValue == 100) {
                            setCloseButtonState(false)
                            setOpenButtonState(true)
                        } else {
                            // Any value other than 0 or 100, e.g. 50, is shown as open and written
                            // back to the item as 100.
                            setOpenButtonState(true)
                            setCloseButtonState(false)
                            item.itemValue = 100
                        }
                    }
                }
            } else {
                // Not applicable for this thing.
                // Show the current thing value even if the thing is not enabled for the scene.
                if (thingType == 19 || thingType == 20) {
                    // Show the dim level.
                    if (item.dimPercent != null) {
                        // Drawn without animation, so an excluded dimmable thing still shows its
                        // stored level.
                        thingBackground.setDimPercent(
                            (item.itemValue != null && item.itemValue == 100),
                            item.dimPercent!!, false
                        )
                    }
                }
                // A thing left out of the scene highlights neither button, whatever its value.
                setCloseButtonState(false)
                setOpenButtonState(false)
            }
            // The checkbox and dimming are brought in line with the item on every bind that
            // reaches this point.
            enableCheckBox.isChecked = item.enableInScene!!
            setDimmed(enableCheckBox.isChecked)
        }
    }

    /**
     * Records only the id; refresh does the drawing, with animation.
     */
    override fun bind(position: Int) {
        synchronized(MasterStore::class.java) {
            val masterStore = MasterStore.getInstance()
            val item = masterStore.stores.sceneStore.getItemAtPositionForSceneEdit(position)
            if (item != null) {
                itemId = item.id
            }
        }
        Timber.d("onBind $itemId")
    }

    fun getSceneItemId(): String? {
        return itemId
    }

    fun refresh() {
        synchronized(MasterStore::class.java) {
            val masterStore = MasterStore.getInstance()
            // itemId must already have been set by bind or setSceneItemId.
            val item = masterStore.stores.sceneStore.getItemForSceneEdit(itemId!!)
            if (item != null) {
                itemId = item.id
                bindThing(item, true)
            }
        }
    }

    fun setSceneItemId(thingAddress: String?) {
        this.itemId = thingAddress
    }

    fun onRecycle() {
    }

    override fun onClick(v: View) {
        // A thing was clicked.
        Timber.d( "onClick")
        synchronized(MasterStore::class.java) {
            val masterStore = MasterStore.getInstance()
            // The item comes from the holder's position here, while refresh uses itemId.
            val item = masterStore.stores.sceneStore.getItemAtPositionForSceneEdit(position)
            if (item != null) {
                when (v.id) {
                    R.id.item_checkbox_image -> {
                        // The checkbox has already toggled, so isChecked is the new value; it is
                        // stored on the item, group inclusion is rechecked and bindThing redraws
                        // without animation.
                        setDimmed(enableCheckBox.isChecked)
                        item.enableInScene = enableCheckBox.isChecked
                        masterStore.stores.sceneStore
                            .checkAndUpdateGroupIncludedStateInEditSceneForAnItem(item)
                        bindThing(item, false)
                    }
                    R.id.thing_down_off_close -> {
                        if (thingType == 20 || thingType == 19) {
                            // For types 20 and 19 the down button lowers the dim level by one step
                            // of 10 instead of setting a value.
                            adjustDim(v.context, masterStore, item, -1)
                        } else {
                            // Turn the thing off / closed.
                            ThingFunctions.getInstance().setThingIntValue(v.context, masterStore, item,
                                0, false, false)
                            // Highlights the close side right away rather than waiting for a
                            // rebind.
                            setCloseButtonState(true)
                            setOpenButtonState(false)
                            // Choosing a value also puts the thing back into the scene and
                            // rechecks its group inclusion.
                            if (!enableCheckBox.isChecked) {
                                enableCheckBox.isChecked = true
                                setDimmed(true)
                                item.enableInScene = true
                                masterStore.stores.sceneStore
                                    .checkAndUpdateGroupIncludedStateInEditSceneForAnItem(item)
                            }
                        }
                    }
                    R.id.thing_up_on_open -> {
                        if (thingType == 20 || thingType == 19) {
                            // Raises the dim level by one step of 10, capped at 100.
                            adjustDim(v.context, masterStore, item, 1)
                        } else {
                            // Open / On the thing.
                            ThingFunctions.getInstance().setThingIntValue(v.context, masterStore, item,
                                100, false, false)
                            // Highlights the open side right away rather than waiting for a
                            // rebind.
                            setCloseButtonState(false)
                            setOpenButtonState(true)
                            if (!enableCheckBox.isChecked) {
                                enableCheckBox.isChecked = true
                                setDimmed(true)
                                item.enableInScene = true
                                masterStore.stores.sceneStore
                                    .checkAndUpdateGroupIncludedStateInEditSceneForAnItem(item)
                            }
                        }
                    }
                    R.id.thing_stop -> {
                        // Toggle the current state of the light between on / off.
                        if (thingType == 19 || thingType == 20) {
                            if (enableCheckBox.isChecked) {
                                // Only for an enabled thing: any value other than 100, including
                                // null, becomes 100, and 100 becomes 0; bindThing then redraws the
                                // dim bar as on or off.
                                if (item.itemValue == null || item.itemValue != 100) {
                                    // Item is off or unknown. Turn the item on.
                                    item.itemValue = 100
                                } else {
                                    // Turn the item off
                                    item.itemValue = 0
                                }
                                bindThing(item, false)
                            }
                        }
                    }
                }
            } else {
                Timber.d( "Warning clicking null thing")
            }
        }
    }
}

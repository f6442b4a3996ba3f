/*
 * A list row shows one thing from the store's rename list and sends commands when its controls are
 * tapped. bind turns a row position into a thing id, and registerBroadcasts listens for local
 * thing-update broadcasts and redraws from the store through updateData, which uses applyThingType
 * and the button-state helpers to map name, type and value onto the widgets. onClick blocks store
 * item updates, draws the expected state at once, and writes new values through ThingFunctions; a
 * runnable shared by all holders lifts the block 4 s after the last tap. Every store read or write
 * happens inside synchronized(MasterStore::class.java). registerBroadcasts reads thingId, so it
 * must follow bind or setThingId, and each registration should be paired with
 * unregisterBroadcasts.
 */
package com.renrilin.advantage.things

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.TypedValue
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.AutoScaleEmojiTextView
import com.renrilin.advantage.MyApp
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.data.DataThing
import com.renrilin.advantage.data.ThingItem
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.lights.LightViewHolder
import timber.log.Timber
import java.lang.ref.WeakReference

/**
 * thingTypeDefault sets the first widget layout before any store data arrives, and the holder is
 * the click listener for every control it wires.
 */
class ViewHolderThingInRename(itemView: View, thingTypeDefault: Int) : LightViewHolder(itemView),
    View.OnClickListener {
    /**
     * Under the store lock this only resolves the id for the row position and does not redraw, so
     * the widgets change only when registerBroadcasts or a matching broadcast calls updateData; if
     * the store or thingStore is missing, thingId becomes null.
     */
    override fun bind(position: Int) {
        synchronized(MasterStore::class.java) {
            thingId = MasterStore.getInstance()?.stores?.thingStore?.getThingIdRenameFromPosition(position)
            Timber.d("onBind $thingId")
        }
    }

    /**
     * Read-only access to the private id for the nested receiver.
     */
    val thingIdValue: String?
        get() {
            return thingId
        }

    /**
     * The holder is held weakly so a receiver that is still registered does not keep a dropped row
     * alive; once the holder is collected, onReceive returns at once.
     */
    private class ThingDataReceiver(viewHolderThingInRename: ViewHolderThingInRename) : BroadcastReceiver() {
        private val viewHolder: WeakReference<ViewHolderThingInRename> = WeakReference<ViewHolderThingInRename>(viewHolderThingInRename)
        override fun onReceive(context: Context, intent: Intent) {
            val holder = viewHolder.get() ?: return
            val action = intent.action
            if (action != null) {
                // Only the update action is handled; the "roomId" extra carries a thing id and is
                // compared with this holder's current id, so broadcasts for other rows are ignored
                // silently, and only a null roomId is logged.
                if (action == "com.renrilin.advantage.thingDataUpdate") {
                    val roomId = intent.getStringExtra("roomId")
                    if (roomId != null && roomId == holder.thingIdValue) {
                        // The lookup and redraw take the same class lock as every other store
                        // access in this holder.
                        synchronized(MasterStore::class.java) {
                            val thing =
                                MasterStore.getInstance()?.stores?.thingStore?.getItem(holder.thingIdValue)
                            if (thing != null) {
                                // initialValues is false here, while registerBroadcasts passes
                                // true; the flag only reaches setDimPercent for type 19.
                                holder.updateData(thing, false)
                            } else {
                                Timber.d( "Warning cannot find data for thing " + holder.thingIdValue)
                            }
                        }
                    } else if (roomId == null) {
                        Timber.d( "Warning - receiving broadcast with null roomID")
                    }
                }
            } else {
                Timber.d( "Warning null intent.getAction")
            }
        }

    }
    /**
     * One receiver per holder, made at construction, so register and unregister always act on the
     * same object.
     */
    private val thingDataReceiver: BroadcastReceiver =
        ThingDataReceiver(
            this
        )
    /**
     * Empty until bind or setThingId sets it; registerBroadcasts may replace it with the id of the
     * item it finds.
     */
    private var thingId: String? = ""
    private val background: ViewThingBackground
    private val leftButton: Button
    private val rightButton: Button
    private val downImage: ImageView
    private val upImage: ImageView
    private val minusImage: ImageView
    private val plusImage: ImageView
    private val nameView: AutoScaleEmojiTextView
    private val garageNameView: AutoScaleEmojiTextView
    private val garagePushButton: Button
    private val garageHighlightImage: ImageView
    private val garageBaseImage: ImageView
    private val stopButton: Button
    private val backgroundImageOuter: View
    private val backgroundButton: Button
    /**
     * Type last applied to the widgets; updateData re-lays out only when the store's type differs
     * from it.
     */
    private var thingType = thingTypeDefault
    /**
     * Cached so the name view is rewritten only on change; the garage label is also built from it.
     */
    private var thingName: String? = null
    /**
     * Fades the garage highlight from transparent to opaque; timing and repeat are set each time
     * setGarageHighlight turns it on.
     */
    private val blinkAnimation =
        AlphaAnimation(0.0f, 1.0f)

    /**
     * Clears the store's block flag using the application context, held weakly;
     * blockUpdatesTemporarily sets the flag with a null context and this runnable clears it.
     */
    private class UnblockRunnable(context: Context) : Runnable {
        val contextRef: WeakReference<Context> = WeakReference(context)
        override fun run() {
            contextRef.get()?.let { context ->
                synchronized(MasterStore::class.java) {
                    MasterStore.getInstance()?.stores?.thingStore?.setBlockItemUpdates(
                        context,
                        false
                    )
                }
            }
        }
    }

    /**
     * Each widget is looked up once; the name, down, up, garage push and background controls send
     * clicks to onClick, while applyThingType sets or clears the stop button listener by type.
     */
    init{
        background = itemView.findViewById(R.id.thing_name_background)
        leftButton = itemView.findViewById(R.id.thing_left_button)
        rightButton = itemView.findViewById(R.id.thing_right_button)
        downImage = itemView.findViewById(R.id.thing_down_image)
        upImage = itemView.findViewById(R.id.thing_up_image)
        minusImage = itemView.findViewById(R.id.thing_minus_image)
        plusImage = itemView.findViewById(R.id.thing_plus_image)
        nameView = itemView.findViewById<AutoScaleEmojiTextView>(R.id.thing_name)

        nameView.setOnClickListener(this)
        itemView.findViewById<View>(R.id.thing_down_off_close).setOnClickListener(this)
        itemView.findViewById<View>(R.id.thing_up_on_open).setOnClickListener(this)

        garageNameView = itemView.findViewById(R.id.garage_v2_name)
        garagePushButton = itemView.findViewById(R.id.garage_push_button_look)
        garagePushButton.setOnClickListener(this)
        garageHighlightImage = itemView.findViewById<ImageView>(R.id.garage_push_button_look_highlight_animation_button)
        garageBaseImage = itemView.findViewById<ImageView>(R.id.garage_push_button_bg_base_button)

        stopButton = itemView.findViewById(R.id.thing_stop)
        backgroundImageOuter = itemView.findViewById(R.id.background_image_outer)
        backgroundButton = itemView.findViewById(R.id.background_button)
        backgroundButton.setOnClickListener(this)
        // Draws the default layout so the row has usable controls before any data arrives.
        applyThingType(thingTypeDefault)
        // The shared runnable is rebuilt only when its stored context is gone or is not this
        // application context, so holders normally reuse the first one.
        if (unblockRunnable?.contextRef?.get() !== itemView.context.applicationContext) unblockRunnable = UnblockRunnable(itemView.context.applicationContext)
    }

    /**
     * Sets the id without going through bind; call it before registerBroadcasts so the refresh
     * looks up the right item.
     */
    fun setThingId(id: String?) {
        thingId = id
    }


    /**
     * Unregistering first keeps a single registration across repeated calls; afterwards the
     * current store item is drawn with initialValues true, so the row is correct before any
     * broadcast arrives.
     */
    fun registerBroadcasts() {
        unregisterBroadcasts()
        Timber.d( "registerBroadcasts $thingId")
        itemView.context?.let {
            val intentFilter = IntentFilter("com.renrilin.advantage.thingDataUpdate")
            LocalBroadcastManager.getInstance(it)
                .registerReceiver(thingDataReceiver, intentFilter)
        }
        // update view data
        synchronized(MasterStore::class.java) {
            MasterStore.getInstance()?.stores?.thingStore?.getItem(thingId)?.let { item ->
                thingId = item.id
                updateData(item, true)
            }
        }
    }

    /**
     * An IllegalArgumentException from unregistering is logged and not rethrown, so
     * registerBroadcasts can call this before any registration exists.
     */
    fun unregisterBroadcasts() {
        Timber.d( "unregisterBroadcasts $thingId")
        itemView.context?.let { context ->
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(thingDataReceiver)
            } catch (e: IllegalArgumentException) {
                AppUtils.logError(e)
            }
        }
    }

    /**
     * Maps itemValue to button states. For type 19, 100 means on and drives the dim display. For
     * types 26 and 27: 0 is down, 100 is up, 75 is opening, 25 is closing, and anything else is unknown.
     * For other types: 0 makes the left button active, 100 makes the right button active, and any
     * other value is the middle state. A null itemValue changes only the name and type.
     */
    private fun updateData(itemData: ThingItem?, initialValues: Boolean) {
        // With no data the widgets keep whatever they last showed.
        if (itemData == null) {
            Timber.d( "Warning no data for this thing!")
            return
        }

        Timber.d( "Updating thing $thingId ${itemData.itemValue}")

        // check if thing name needs to be updated
        if (itemData.name != thingName) {
            thingName = itemData.name
            nameView.text = thingName
        }

        if (thingType != itemData.type) {
            // The field is stored before applyThingType because later branches and the button
            // helpers read the field, not the item.
            thingType = itemData.type!!
            applyThingType(itemData.type!!)
        }

        if (itemData.itemValue != null) {
            // check if thing is light type
            if (itemData.type != null && itemData.type == 19) {
                setLeftButtonState(false)
                setRightButtonState(false)
                if (itemData.itemValue != null && itemData.dimPercent != null) {
                    background.setDimPercent(
                        itemData.itemValue != null && itemData.itemValue == 100,
                        itemData.dimPercent!!, initialValues
                    )
                }
            } else {
                // garage V2 "Look" Button
                if (thingType == 26 || thingType == 27) {
                    // Garage v2 / Look
                    if (itemData.itemValue != null && itemData.itemValue == 0) {
                        setGarageV2PushButton(DataThing.GarageButtonState.GARAGE_BUTTON_STATE_DOWN)
                    } else if (itemData.itemValue != null && itemData.itemValue == 100) {
                        setGarageV2PushButton(DataThing.GarageButtonState.GARAGE_BUTTON_STATE_UP)
                    } else if (itemData.itemValue != null && itemData.itemValue == 75) {
                        setGarageV2PushButton(DataThing.GarageButtonState.GARAGE_BUTTON_STATE_OPENING)
                    } else if (itemData.itemValue != null && itemData.itemValue == 25) {
                        setGarageV2PushButton(DataThing.GarageButtonState.GARAGE_BUTTON_STATE_CLOSING)
                    }
                    else {
                        // log for debug
                        Timber.d( "updateData - value is not up or down, setting unknown garage v2 state")
                        setGarageV2PushButton(DataThing.GarageButtonState.GARAGE_BUTTON_STATE_UNKNOWN)
                    }
                } else {
                    // Example for type 9 with itemValue 0: left active, right inactive, ring set
                    // to plain; other types leave the ring alone on 0 or 100, while any middle
                    // value sets the purple ring for every type.
                    if (itemData.itemValue != null && itemData.itemValue == 0) {
                        // down
                        setLeftButtonState(true)
                        setRightButtonState(false)
                        if (thingType == 9) {
                            setBackgroundState(false)
                        }



                    } else if (itemData.itemValue != null && itemData.itemValue == 100) {
                        // up
                        setLeftButtonState(false)
                        setRightButtonState(true)
                        if (thingType == 9) {
                            setBackgroundState(false)
                        }
                    } else {
                        // middle - reset all states to normal
                        setRightButtonState(false)
                        setLeftButtonState(false)
                        setBackgroundState(true)
                    }
                }
            }
        }
    }

    private fun applyThingType(thingType: Int) {
        // All four garage widgets are hidden first so switching away from 26 or 27 leaves none
        // showing; 26 and 27 show three again, and the highlight appears only through
        // setGarageHighlight.
        garageNameView.visibility = View.INVISIBLE
        garagePushButton.visibility = View.INVISIBLE
        garageBaseImage.visibility = View.INVISIBLE
        garageHighlightImage.visibility = View.INVISIBLE

        // A type with no branch here, such as 16, keeps whatever button texts and image visibility
        // an earlier type left; only the garage widgets, the outer ring and the stop button are
        // set for every type.
        when (thingType) {
            11 -> {
                downImage.visibility = View.INVISIBLE
                upImage.visibility = View.INVISIBLE
                // Only the right text is set; the left text, CLOSE or CLOSED, comes from
                // setLeftButtonState, which handles types 11 and 16.
                rightButton.text = "OPEN"
                minusImage.visibility = View.INVISIBLE
                plusImage.visibility = View.INVISIBLE
            }

            10 -> {
                downImage.visibility = View.INVISIBLE
                upImage.visibility = View.INVISIBLE
                leftButton.text = "OFF"
                rightButton.text = "ON"
                minusImage.visibility = View.INVISIBLE
                plusImage.visibility = View.INVISIBLE
            }

            9 -> {
                downImage.visibility = View.VISIBLE
                upImage.visibility = View.VISIBLE
                leftButton.text = ""
                rightButton.text = ""
                minusImage.visibility = View.INVISIBLE
                plusImage.visibility = View.INVISIBLE
            }

            8 -> {
                downImage.visibility = View.VISIBLE
                upImage.visibility = View.VISIBLE
                leftButton.text = ""
                rightButton.text = ""
                minusImage.visibility = View.INVISIBLE
                plusImage.visibility = View.INVISIBLE
            }

            19 -> {
                downImage.visibility = View.INVISIBLE
                upImage.visibility = View.INVISIBLE
                leftButton.text = ""
                rightButton.text = ""
                minusImage.visibility = View.VISIBLE
                plusImage.visibility = View.VISIBLE
            }

            // Garage v2 / Look
            26, 27 -> {
                downImage.visibility = View.INVISIBLE
                upImage.visibility = View.INVISIBLE
                leftButton.text = ""
                rightButton.text = ""
                minusImage.visibility = View.INVISIBLE
                plusImage.visibility = View.INVISIBLE
                garageNameView.visibility = View.VISIBLE
                garagePushButton.visibility = View.VISIBLE
                garageBaseImage.visibility = View.VISIBLE
            }
        }

        // The outer ring that setBackgroundState recolours is visible only for types 9 and 19.
        if (thingType == 19 || thingType == 9) {
            backgroundImageOuter.visibility = View.VISIBLE
        } else {
            backgroundImageOuter.visibility = View.INVISIBLE
        }

        
        // add stop button
        if (thingType == 9 || thingType == 19) {
            stopButton.setOnClickListener(this)
            stopButton.visibility = View.VISIBLE
            stopButton.text = if (thingType == 19) "ON/OFF" else "Stop"
        } else {
            stopButton.setOnClickListener(null)
            stopButton.visibility = View.GONE
        }

    }


    /**
     * Active means the pressed purple style with white text and a white down arrow, inactive the
     * normal style with dark grey; for 11 and 16 the text and its size also switch between CLOSED
     * and CLOSE. Nothing changes if resources are unavailable.
     */
    private fun setLeftButtonState(active: Boolean) {
        val res = leftButton.resources ?: return
        if (active) {
            leftButton.setBackgroundResource(R.drawable.round_purple_button_pressed_no_padding)
            leftButton.setTextColor(ResourcesCompat.getColor(res, R.color.white, null))
            downImage.setImageResource(R.drawable.arrow_down_white)
            if (thingType == 11 || thingType == 16) {
                leftButton.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    res.getDimension(R.dimen.thing_button_text_size_for_closed_string)
                )
                leftButton.text = "CLOSED"
            }
        } else {
            leftButton.setBackgroundResource(R.drawable.round_button_normal_no_padding)
            leftButton.setTextColor(ResourcesCompat.getColor(res, R.color.darkgrey, null))
            downImage.setImageResource(R.drawable.arrow_down_dark_grey)
            if (thingType == 11 || thingType == 16) {
                leftButton.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    res.getDimension(R.dimen.thing_button_text_size)
                )
                leftButton.text = "CLOSE"
            }
        }
    }

    private fun setRightButtonState(active: Boolean) {
        // Resources are taken from the left button; both buttons belong to the same row view.
        val res = leftButton.resources ?: return
        if (active) {
            rightButton.setBackgroundResource(R.drawable.round_purple_button_pressed_no_padding)
            rightButton.setTextColor(ResourcesCompat.getColor(res, R.color.white, null))
            upImage.setImageResource(R.drawable.arrow_up_white)
        } else {
            rightButton.setBackgroundResource(R.drawable.round_button_normal_no_padding)
            rightButton.setTextColor(ResourcesCompat.getColor(res, R.color.darkgrey, null))
            upImage.setImageResource(R.drawable.arrow_up_dark_grey)
        }
    }

    /**
     * Each state sets the base thumb, the push button background, the label and its colour, and
     * the highlight. Type 26 says Open or Closed, any other type Up or Down; for example name
     * "Gate", type 26, state UP shows "Gate - Open" in white with the highlight stopped. A null
     * name appears as "null" in the template.
     */
    private fun setGarageV2PushButton(state: DataThing.GarageButtonState) {
        Timber.d( "setGarageV2PushButton state: %s", state)
        when (state) {
            DataThing.GarageButtonState.GARAGE_BUTTON_STATE_UNKNOWN -> {
                garageBaseImage.setBackgroundResource(R.drawable.garage_button_thumb)
                garagePushButton.setBackgroundResource(R.drawable.garage_button_v2_close_group_screen)
                garageNameView.text = thingName
                garageNameView.setTextColor(MyApp.getAppContext().resources.getColor(R.color.darkgrey))
                setGarageHighlight(true)
            }

            DataThing.GarageButtonState.GARAGE_BUTTON_STATE_UP -> {
                garageBaseImage.setBackgroundResource(R.drawable.garage_button_thumb_up)
                garagePushButton.setBackgroundResource(R.drawable.garage_button_v2_open_group_screen)
                if (thingType == 26) {
                    garageNameView.text = "$thingName - Open"
                } else {
                    garageNameView.text = "$thingName - Up"
                }
                garageNameView.setTextColor(MyApp.getAppContext().resources.getColor(R.color.white))
                setGarageHighlight(false)
            }

            DataThing.GarageButtonState.GARAGE_BUTTON_STATE_DOWN -> {
                garageBaseImage.setBackgroundResource(R.drawable.garage_button_thumb_up)
                garagePushButton.setBackgroundResource(R.drawable.garage_button_v2_close_group_screen)
                if (thingType == 26) {
                    garageNameView.text = "$thingName - Closed"
                } else {
                    garageNameView.text = "$thingName - Down"
                }
                garageNameView.setTextColor(MyApp.getAppContext().resources.getColor(R.color.darkgrey))
                setGarageHighlight(false)
            }

            DataThing.GarageButtonState.GARAGE_BUTTON_STATE_OPENING, DataThing.GarageButtonState.GARAGE_BUTTON_STATE_CLOSING -> {
                garageBaseImage.setBackgroundResource(R.drawable.garage_button_thumb)
                garagePushButton.setBackgroundResource(R.drawable.garage_button_v2_close_group_screen)
                garageNameView.text = "$thingName - Moving..."
                garageNameView.setTextColor(MyApp.getAppContext().resources.getColor(R.color.darkgrey))
                setGarageHighlight(true)
            }
            else -> {}
        }
    }
 
    /**
     * Each tap re-reads the item under the store lock and is dropped before any blocking if the
     * item is missing; otherwise store item updates are blocked for 4 s through
     * blockUpdatesTemporarily before the view id selects the action.
     */
    override fun onClick(v: View) {
        Timber.d( "onClick")
        // lock data items
        synchronized(MasterStore::class.java) {
            val masterStore = MasterStore.getInstance()
            val thing = masterStore?.stores?.thingStore?.getItem(thingId)
            if (thing == null) {
                Timber.d( "Warning clicking null thing")
                return
            }

            blockUpdatesTemporarily()
            when (v.id) {
                // Opens the single-thing rename screen through the main activity with this
                // thingId; nothing happens when no activity instance exists.
                R.id.background_button -> ActivityMain.instance?.let {
                    AppUtils.dispatchActivityActionWithExtra(
                        it,
                        "FragmentThingsRenameSingleThing",
                        0,
                        thingId
                    )
                }

                // Any non-zero value, whether up, opening or closing, sends 25 (closing), and 0
                // sends 75 (opening); the moving state is drawn before sending, and a null value
                // sends nothing.
                R.id.garage_push_button_look -> {
                    if (thing.itemValue != null) {
                        if (thing.itemValue != 0) {
                            setGarageV2PushButton(DataThing.GarageButtonState.GARAGE_BUTTON_STATE_CLOSING)
                            ThingFunctions.getInstance()?.setThingIntValue(
                                v.context,
                                masterStore,
                                thing,
                                25,
                                true, true
                            )
                        } else {
                            setGarageV2PushButton(DataThing.GarageButtonState.GARAGE_BUTTON_STATE_OPENING)
                            ThingFunctions.getInstance()?.setThingIntValue(
                                v.context,
                                masterStore,
                                thing,
                                75,
                                true, true
                            )
                        }
                    }

                }

                // For type 19 this lowers the dim level by one 10 percent step instead of sending
                // 0; other types send 0 and draw the left button active, and type 9 also resets
                // the ring.
                R.id.thing_down_off_close -> {
                    setRightButtonState(false)
                    if (thingType == 19) {
                        setLeftButtonState(false)
                        adjustDimPercent(v.context, masterStore, thing, -1)
                    } else { // send turn off / down or close command
                        ThingFunctions.getInstance()
                            ?.setThingIntValue(v.context, masterStore, thing, 0, true, false)
                        setLeftButtonState(true)
                    }
                    if (thingType == 9) {
                        setBackgroundState(false)
                    }
                }

                // Mirror of the down control: type 19 raises the dim level one step, other types
                // send 100 and draw the right button active.
                R.id.thing_up_on_open -> {
                    setLeftButtonState(false)
                    if (thingType == 19) {
                        setRightButtonState(false)
                        adjustDimPercent(v.context, masterStore, thing, 1)
                    } else { // send turn on / up or open command
                        ThingFunctions.getInstance()
                            ?.setThingIntValue(v.context, masterStore, thing, 100, true, false)
                        setRightButtonState(true)
                    }
                    if (thingType == 9) {
                        setBackgroundState(false)
                    }
                }

                // Type 19 toggles the thing; other types send 50, a value updateData also draws as
                // the middle state, so later refreshes agree with what is drawn here.
                R.id.thing_stop -> if (thingType == 19) {
                    ThingFunctions.getInstance()?.toggleThing(v.context, masterStore, thing)
                } else {
                    ThingFunctions.getInstance()
                        ?.setThingIntValue(v.context, masterStore, thing, 50, true, true)
                    setLeftButtonState(false)
                    setRightButtonState(false)
                    setBackgroundState(true)
                }

            }
        }
    }

    /**
     * The purple ring marks the middle or stopped state, the plain ring up and down.
     */
    private fun setBackgroundState(active: Boolean) {
        if (active) {
            backgroundImageOuter.setBackgroundResource(R.drawable.round_purple_button_background)
        } else {
            backgroundImageOuter.setBackgroundResource(R.drawable.round_button_background)
        }
    }

    private fun adjustDimPercent(
        context: Context,
        masterStore: MasterStore,
        thing: ThingItem,
        adjustmentAmount: Int
    ) {

        val dimValueOld = background.storedValue
        // Steps of 10 clamped to 10..100; for example stored 95 plus one step gives 105, clamped
        // to 100; stored 15 minus one gives 5, clamped to 10; stored 10 minus one also gives 10,
        // equal to the old value, so nothing is sent.
        val dimValueNew: Int = java.lang.Math.min(100, java.lang.Math.max(10, dimValueOld + adjustmentAmount * 10))
        val data = thing.itemAsDataThing
        // A value is sent only when it changed and the item can be read as a DataThing; the on
        // flag comes from data.value being 100, and the item's dimPercent is updated before the
        // send.
        if (data != null && dimValueOld != dimValueNew) {
            // send new value
            background.setDimPercent(data.value != null && data.value == 100, dimValueNew, false)
            thing.dimPercent = dimValueNew
            ThingFunctions.getInstance()
                ?.setThingValue(context, masterStore, thing, data.value, dimValueNew, true, true)
        }
    }

    /**
     * removeCallbacks before postDelayed restarts the 4 s timer, so a second tap within 4 s pushes
     * the unblock back instead of queuing two unblocks.
     */
    fun blockUpdatesTemporarily() {
        // block item updates, then unblock them after a delay
        synchronized(MasterStore::class.java) {
            MasterStore.getInstance()?.stores?.thingStore?.setBlockItemUpdates(null, true)
        }
        unblockRunnable?.let {
            itemView.handler.removeCallbacks(it)
            itemView.handler.postDelayed(it, 4000L)
        }
    }

    /**
     * On starts a 600 ms fade after a 300 ms offset, reversing without end; off clears the
     * animation and hides the image.
     */
    private fun setGarageHighlight(highlightOn: Boolean) {
        if (highlightOn) {
            blinkAnimation.duration = 600
            blinkAnimation.startOffset = 300
            blinkAnimation.repeatMode = Animation.REVERSE
            blinkAnimation.repeatCount = Animation.INFINITE

            garageHighlightImage.visibility = View.VISIBLE
            garageHighlightImage.startAnimation(blinkAnimation)
        } else {
            garageHighlightImage.clearAnimation()
            garageHighlightImage.visibility = View.INVISIBLE
        }
    }

    companion object {
        private val TAG: String = ViewHolderThingInRename::class.java.simpleName
        /**
         * A single runnable is shared by every holder. It is made for the application context,
         * and any holder's click restarts the same 4 s timer.
         */
        private var unblockRunnable: UnblockRunnable? = null
    }
}

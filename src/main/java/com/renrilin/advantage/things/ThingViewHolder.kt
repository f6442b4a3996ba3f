/*
 * Drives one list row for a controllable thing. It takes a thing id from the expanded thing list
 * or the favourites list, lays out the row's controls from a numeric type code, and sends commands
 * when the user taps. registerBroadcasts attaches a local receiver and draws the current stored
 * state. After that, updateData redraws the row whenever a broadcast's "roomId" matches the id.
 * Each MasterStore access runs inside a lock on the MasterStore class. Each tap blocks the store's
 * item updates, and a companion task posted 4000 ms later unblocks them; a shared flag records
 * whether that unblock is still waiting.
 */
package com.renrilin.advantage.things

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.AutoScaleEmojiTextView
import com.renrilin.advantage.MyApp
import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.data.DataThing
import com.renrilin.advantage.data.ThingItem
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.lights.LightViewHolder
import org.koin.java.KoinJavaComponent
import timber.log.Timber
import java.lang.ref.WeakReference
import kotlin.math.max
import kotlin.math.min

/**
 * Shows one thing, either from the expanded thing list or from the favourites list, and keeps it
 * in step with "com.renrilin.advantage.thingDataUpdate" broadcasts while registered.
 */
class ThingViewHolder(view: View, private var thingType:Int) : LightViewHolder(view),
    View.OnTouchListener {

    /**
     * Built once per holder and holding the holder only weakly, so a registration left behind does
     * not keep a recycled row alive. Because it is the same instance every time,
     * unregisterBroadcasts can remove exactly what registerBroadcasts added.
     */
    private val thingDataReceiver = ThingDataReceiver(this)
    /**
     * Its storedValue is the dim percent that adjustDimPercent steps from, and setDimPercent draws
     * the dim level for dimmable types.
     */
    private val backgroundView: ViewThingBackground = view.findViewById(R.id.thing_name_background)
    private val leftButton: Button = view.findViewById(R.id.thing_left_button)
    private val rightButton: Button = view.findViewById(R.id.thing_right_button)
    private val downImage: ImageView = view.findViewById(R.id.thing_down_image)
    private val upImage: ImageView = view.findViewById(R.id.thing_up_image)
    private val minusImage: ImageView = view.findViewById(R.id.thing_minus_image)
    private val plusImage: ImageView = view.findViewById(R.id.thing_plus_image)
    private val garageNameView: AutoScaleEmojiTextView = view.findViewById(R.id.garage_v2_name)
    private val garagePushButton: Button = view.findViewById(R.id.garage_push_button_look)
    private val garageHighlightImage: ImageView = view.findViewById(R.id.garage_push_button_look_highlight_animation_button)
    private val garageBaseImage: ImageView = view.findViewById(R.id.garage_push_button_bg_base_button)
    private val errorButton: Button = view.findViewById(R.id.thing_error_button)
    private val warningIcon: ImageView = view.findViewById(R.id.warning_icon)
    private val nameView: AutoScaleEmojiTextView = view.findViewById(R.id.thing_name)
    private val stopButton: Button = view.findViewById(R.id.thing_stop)
    private val outerBackground:View = view.findViewById(R.id.background_image_outer)
    /**
     * One fade-in animation is reused for the garage highlight. setGarageHighlight sets its timing
     * and reverse, endless repeat each time it starts, and clearAnimation stops it.
     */
    private val highlightAnimation:Animation = AlphaAnimation(0.0f, 1.0f)
    /**
     * Null until the first updateData. It is compared with item.name so that nameView is written
     * only when the name actually differs, and the garage labels are built from it.
     */
    private var thingName:String? = null
    /**
     * Set by bind, selectFavouriteThing or setThingId. The receiver compares a broadcast's
     * "roomId" with it, and registerBroadcasts looks it up in the thing store.
     */
    private var thingId:String? = ""
    /**
     * True when the last updateData drew the RF link timeout state. The next update without a
     * timeout then restores the hidden controls once and clears it.
     */
    private var rfTimeoutShown:Boolean = false
    /**
     * At most one sensor dialog per holder. showSensorDialog returns early while it is showing,
     * and dismissDialog clears it.
     */
    private var dialog: Dialog? = null



    /**
     * The up/down areas get both click and touch listeners. onTouch returns false, so the touch
     * handler only paints feedback and the click still reaches onClick.
     */
    init {
        garagePushButton.setOnClickListener(this)
        warningIcon.setOnClickListener(this)
        errorButton.setOnClickListener(this)
        nameView.setOnClickListener(this)
        view.findViewById<View>(R.id.thing_down_off_close).setOnClickListener(this)
        view.findViewById<View>(R.id.thing_up_on_open).setOnClickListener(this)
        view.findViewById<View>(R.id.thing_down_off_close).setOnTouchListener(this)
        view.findViewById<View>(R.id.thing_up_on_open).setOnTouchListener(this)
        // Lays out the controls for the constructor's type. updateData may later change thingType
        // and run this again.
        setupButtonsForType(thingType)
        // The task lives in the companion object, so it is shared by every holder. It is made for
        // the application context, and a new holder replaces it only for another application.
        if (unblockTask?.contextRef?.get() !== itemView.context.applicationContext) {
            unblockTask = UnblockUpdatesTask(itemView.context.applicationContext)
        }
    }


    /**
     * Only records the id of the expanded thing at this position; nothing is drawn until
     * registerBroadcasts. If no item exists at that position, the previous id is kept.
     */
    override fun bind(position: Int) {
        synchronized(MasterStore::class.java) {
            val masterStore = MasterStore.getInstance()
            masterStore.stores.thingStore.getExpandedItemByPosition(position)?.let {
                thingId = it.id

            }
        }

        // Logs the id that is current after the lookup, which may still be the previous one.
        Timber.Forest.d("onBind $thingId")
    }


    fun getThingId():String? {
        return thingId
    }

    /**
     * Same as bind but reads the favourites list. A missing favourite leaves thingId unchanged.
     */
    fun selectFavouriteThing(position: Int) {
        synchronized(MasterStore::class.java) {
            val masterStore = MasterStore.getInstance()
            val favouriteThing =
                masterStore.stores.myPlaceFavourites.getThingFavourite(position)
            favouriteThing?.let {
                thingId = it.id
            }
        }
    }

    /**
     * Unregistering first keeps the receiver registered at most once when this is called again for
     * a reused row. Unregistering also re-posts a pending unblock, so the update block still ends.
     */
    fun registerBroadcasts() {
        unregisterBroadcasts()
        Timber.Forest.d("registerBroadcasts $thingId")

        // Register to listen for status broadcasts
        val context = itemView.context
        // A context must be present before a receiver can be registered with
        // LocalBroadcastManager.
        context?.let {
            val statusUpdateFilter = IntentFilter("com.renrilin.advantage.thingDataUpdate")
            LocalBroadcastManager.getInstance(context)
                .registerReceiver(
                    thingDataReceiver,
                    statusUpdateFilter
                )
        }

        // Make sure we show the initial thing state

        synchronized(MasterStore::class.java) {
            // Draws the current stored state with refresh set to true. If the id is not in the
            // store, nothing is drawn until a matching broadcast arrives.
            MasterStore.getInstance().stores.thingStore.getItem(thingId)?.let {
                thingId = it.id
                updateData(it, true)
            }
        }
    }

    /**
     * Changes only the id and does not redraw. Calling registerBroadcasts afterwards draws the
     * state for the new id.
     */
    fun setThingId(id:String?) {
        thingId = id
    }


    /**
     * Blocks store updates and restarts the shared 4000 ms unblock timer. Removing the callback
     * before posting it means the latest tap sets the end of the window: taps at 0 ms and 3000 ms
     * unblock at about 7000 ms, not at 4000 ms.
     */
    fun delayUnblockUpdates() {
        synchronized(MasterStore::class.java) {
            MasterStore.getInstance().stores.thingStore.setBlockItemUpdates(
                null,
                true
            )
        }
        unblockTask?.let {
            itemView.handler.removeCallbacks(it)
            itemView.handler.postDelayed(it, 4000)
            // Cleared by UnblockUpdatesTask.run, so it stays true only while an unblock is still
            // waiting on a handler.
            unblockPending = true
        }
    }


    /**
     * Removes this holder's receiver and its posted unblock. Because the task is shared, a pending
     * unblock is posted again with a fresh 4000 ms delay.
     */
    fun unregisterBroadcasts() {
        Timber.Forest.d("unregisterBroadcasts $thingId")
        val context = itemView.context
        context?.let {
            try {
                thingDataReceiver?.let {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(it)
                }
                unblockTask?.let {
                    // The handler is null while the view is not attached, and then the posted
                    // callback is left alone.
                    if (itemView.handler != null) {
                        val handler = itemView.handler
                        handler.removeCallbacks(it)
                        // The task is shared, so a pending unblock from another holder is put back.
                        if (unblockPending) {
                            handler.postDelayed(it, 4000)
                        }
                    }
                }
            } catch (e:IllegalArgumentException) {
                AppUtils.logErrorMessage(e)
            }
        }
    }


    /**
     * Resolves the item again from adapterPosition rather than from thingId, blocks store updates,
     * then acts on the tapped view. Garage, down, up and stop taps send a value to the thing.
     * Down, up and stop taps also bump the click count for the thing's id.
     */
    override fun onClick(v: View) {
        Timber.Forest.d("onClick")

        synchronized(MasterStore::class.java) {
            val masterStore = MasterStore.getInstance()
            var thingItem: ThingItem? = null
            // These types take the thing data rather than the favourite data
            if(thingType == 8 ||
                thingType == 9 ||
                thingType == 11 ||
                thingType == 10 ||
                thingType == 19 ||
                thingType == 26 ){
                thingItem = masterStore.stores.thingStore.getExpandedItemByPosition(adapterPosition)
            } else {
                // Every other type, for example 14, 15, 16, 20 and 27, reads the favourite at the
                // same position.
                thingItem =  masterStore.stores.myPlaceFavourites.getThingFavourite(adapterPosition)

            }

            // With no item at the position, no update block starts and no command is sent.
            if (thingItem != null) {
                // Mute any further updates for a short delay after sending the command
                delayUnblockUpdates()

                when (v.id) {

                    // The sent value follows the current value. 0 (closed) sends 75, shown as
                    // opening; any other value sends 25, shown as closing. updateData maps 75 and
                    // 25 back to the same moving state. A null value sends nothing, although
                    // updates are already blocked.
                    R.id.garage_push_button_look -> {
                        thingItem.getItemValue()?.let {
                            if (it == 0) {
                                setGarageV2PushButton(DataThing.GarageButtonState.GARAGE_BUTTON_STATE_OPENING)
                                ThingFunctions.getInstance().setThingIntValue(v.context,masterStore, thingItem, 75,true, true)
                            } else {
                                setGarageV2PushButton(DataThing.GarageButtonState.GARAGE_BUTTON_STATE_CLOSING)
                                ThingFunctions.getInstance().setThingIntValue(v.context,masterStore, thingItem, 25,true, true)
                            }
                        }
                    }

                    // Dimmable types 19 and 20 step the dim level down by 10. Other types send 0
                    // and draw the down-pressed look.
                    R.id.thing_down_off_close -> {
                        if (thingType == 19 ||
                            thingType == 20
                        ) {
                            // Set the dim value
                            adjustDimPercent(v.context, masterStore, thingItem,-1)
                        } else {
                                // Set the thing value
                                ThingFunctions.getInstance().setThingIntValue(v.context,
                                    masterStore,
                                    thingItem,
                                    0,
                                    true,
                                    true
                                )
                                // If not timed out, set the down button state
                                if (!thingItem.checkForRFLinkTimeout()) {
                                    // The pressed look is drawn only while the RF link has not
                                    // timed out. In the timed-out case, onTouch paints the press
                                    // feedback instead.
                                    setDownButtonState(true)
                                }
                                setUpButtonState(false)
                                // Only types 9 and 14 show outerBackground, so only they reset it
                                // here.
                                if (thingType == 9 || thingType == 14) {
                                    setBackgroundState(false)
                                }
                        }
                        // Increment the button click counter
                        KoinJavaComponent.get<SharedPreferencesStore>(SharedPreferencesStore::class.java).incrementThingClickCount(
                            v.context,
                            thingItem.id
                        )
                    }

                    // An RF link timeout takes priority over low battery. If neither check is
                    // true, the tap does nothing.
                    R.id.thing_error_button, R.id.warning_icon -> {
                        // Check for RF link timeout
                        if (thingItem.checkForRFLinkTimeout()) {
                            showSensorDialog(v.context,"AA153 - Please check your garage door position")

                        } else if (thingItem.checkForLowBattery()) {
                            showSensorDialog(v.context, "AA152 - Low Batttery")
                        }

                    }

                    // Types 19 and 20 toggle the thing. Other types send 50, a value that is
                    // neither 0 nor 100, so the row shows neither button pressed and the purple
                    // background, as updateData draws it for the same value.
                    R.id.thing_stop -> {
                        if (thingType == 19 ||
                            thingType == 20) {
                            // Set the toggle value
                            ThingFunctions.getInstance().toggleThing(v.context,masterStore, thingItem)
                        } else {
                            ThingFunctions.getInstance().setThingIntValue(v.context,masterStore, thingItem, 50,true, true)
                            setDownButtonState(false)
                            setUpButtonState(false)
                            setBackgroundState(true)
                        }
                        // Increment the button click counter
                        KoinJavaComponent.get<SharedPreferencesStore>(SharedPreferencesStore::class.java).incrementThingClickCount(
                            v.context,
                            thingItem.id
                        )
                    }

                    // Mirrors the down branch: dimmable types step up 10, others send 100 and draw
                    // the up-pressed look when the link is up.
                    R.id.thing_up_on_open -> {
                        if (thingType == 19 ||
                            thingType == 20) {
                            // Set the dim value
                            adjustDimPercent(v.context, masterStore, thingItem,1)
                        } else {

                            // Set the thing value
                            ThingFunctions.getInstance().setThingIntValue(v.context,masterStore, thingItem, 100,true, true)
                            setDownButtonState(false)
                            if (!thingItem.checkForRFLinkTimeout()) {
                                setUpButtonState(true)
                            }
                            if (thingType == 9 || thingType == 14) {
                                setBackgroundState(false)
                            }
                        }
                        // Increment the button click counter
                        KoinJavaComponent.get<SharedPreferencesStore>(SharedPreferencesStore::class.java).incrementThingClickCount(
                            v.context,
                            thingItem.id
                        )
                    }
                }
            } else {
                Timber.Forest.d( "Warning clicking null thing")
            }
        }
    }

    /**
     * Paints press feedback only when the item's channelDipState is 3 or 10 and its RF link has
     * timed out: pressed on ACTION_DOWN, normal on ACTION_UP. Other actions leave the background
     * as it is. Returning false lets the click still go to onClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, motionEvent: MotionEvent) : Boolean {

        synchronized(MasterStore::class.java) {
            val masterStore = MasterStore.getInstance()
            var thingItem: ThingItem? = null
            // These types take the thing data rather than the favourite data
            if(thingType == 8 ||
                thingType == 9 ||
                thingType == 11 ||
                thingType == 10 ||
                thingType == 19 ||
                thingType == 26) {
                thingItem = masterStore.stores.thingStore.getExpandedItemByPosition(adapterPosition)
            } else {
                thingItem =  masterStore.stores.myPlaceFavourites.getThingFavourite(adapterPosition)

            }

            thingItem?.let {

                if ((it.channelDipState == 3) ||
                    (it.channelDipState == 10)
                ) {
                    // Check for RF link timeout
                    if (it.checkForRFLinkTimeout()) {
                        when (view.id) {
                            R.id.thing_down_off_close -> {
                                if (motionEvent.actionMasked == MotionEvent.ACTION_UP) {
                                    Timber.d("ACTION_UP")
                                    leftButton.setBackgroundResource(R.drawable.round_button_normal_no_padding)
                                } else if (motionEvent.actionMasked == MotionEvent.ACTION_DOWN) {
                                    Timber.d("ACTION_DOWN")
                                    leftButton.setBackgroundResource(R.drawable.round_purple_button_pressed_no_padding)
                                }
                            }

                            R.id.thing_up_on_open -> {
                                if (motionEvent.actionMasked == MotionEvent.ACTION_UP) {
                                    Timber.d("ACTION_UP")
                                    rightButton.setBackgroundResource(R.drawable.round_button_normal_no_padding)
                                } else if (motionEvent.actionMasked == MotionEvent.ACTION_DOWN) {
                                    Timber.d("ACTION_DOWN")
                                    rightButton.setBackgroundResource(R.drawable.round_purple_button_pressed_no_padding)
                                }
                            }
                        }
                    }
                }
            } ?: Timber.Forest.d( "Warning clicking null thing")

        }

        return false
    }

    /**
     * Clearing the field lets showSensorDialog build a new dialog next time.
     */
    private fun dismissDialog() {
        if (dialog != null) {
            dialog!!.dismiss()
            dialog = null
        }
    }
    /**
     * Hiding also resets both buttons to unpressed, so a timed-out row shows no stale state.
     */
    private fun setUpDownVisible(visible:Boolean) {
        if (visible) {
            upImage.visibility = View.VISIBLE
            downImage.visibility = View.VISIBLE
        } else {
            setDownButtonState(false)
            setUpButtonState(false)
            upImage.visibility = View.INVISIBLE
            downImage.visibility = View.INVISIBLE
        }
    }

    /**
     * Acts only when disabling, by drawing the unknown garage state. Enabling does nothing here,
     * because updateData has already drawn the state from the value earlier in the same call.
     */
    private fun setGarageV2Enabled(enable:Boolean) {
        Timber.d("enableGarageV2Buttons %s", enable)

        if (!enable) {
            setGarageV2PushButton(DataThing.GarageButtonState.GARAGE_BUTTON_STATE_UNKNOWN)
        }
    }
    /**
     * Showing restarts the endless reversing fade each call. Hiding clears it and makes the image
     * invisible.
     */
    private fun setGarageHighlight(visible: Boolean) {
        if (visible) {
            highlightAnimation.duration = 600
            highlightAnimation.startOffset = 300
            highlightAnimation.repeatMode = Animation.REVERSE
            highlightAnimation.repeatCount = Animation.INFINITE
            garageHighlightImage.visibility = View.VISIBLE
            garageHighlightImage.startAnimation(highlightAnimation)
        } else {
            garageHighlightImage.clearAnimation()
            garageHighlightImage.visibility = View.INVISIBLE
        }
    }


    /**
     * Types 26 and 27 label the end states Open and Closed; other types use Up and Down. Both
     * moving states share one look with the highlight running, and the unknown state shows the
     * plain name with the highlight also running. Any other enum value changes nothing.
     */
    private fun setGarageV2PushButton(state: DataThing.GarageButtonState) {
        Timber.d("setGarageV2PushButton state: %s", state)
        when (state) {
            DataThing.GarageButtonState.GARAGE_BUTTON_STATE_UP -> {
                garageBaseImage.setBackgroundResource(R.drawable.garage_button_thumb_up)
                garagePushButton.setBackgroundResource(R.drawable.garage_button_v2_open_group_screen)
                if (thingType == 26 || thingType == 27) {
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
                if (thingType == 26 || thingType == 27) {
                    garageNameView.text = "$thingName - Closed"
                } else {
                    garageNameView.text = "$thingName - Down"
                }
                garageNameView.setTextColor(MyApp.getAppContext().resources.getColor(R.color.darkgrey))
                setGarageHighlight(false)
            }

            DataThing.GarageButtonState.GARAGE_BUTTON_STATE_OPENING,
            DataThing.GarageButtonState.GARAGE_BUTTON_STATE_CLOSING -> {
                garageBaseImage.setBackgroundResource(R.drawable.garage_button_thumb)
                garagePushButton.setBackgroundResource(R.drawable.garage_button_v2_close_group_screen)
                garageNameView.text = "$thingName - Moving..."
                garageNameView.setTextColor(MyApp.getAppContext().resources.getColor(R.color.darkgrey))
                setGarageHighlight(true)
            }

            DataThing.GarageButtonState.GARAGE_BUTTON_STATE_UNKNOWN -> {
                garageBaseImage.setBackgroundResource(R.drawable.garage_button_thumb)
                garagePushButton.setBackgroundResource(R.drawable.garage_button_v2_close_group_screen)
                garageNameView.text = thingName
                garageNameView.setTextColor(MyApp.getAppContext().resources.getColor(R.color.darkgrey))
                setGarageHighlight(true)
            }

            else -> {}
        }
    }



    /**
     * Returns without drawing when the button has no resources. Types 11 and 16 also swap the left
     * label between "CLOSED" and "CLOSE" with a matching text size, because those rows have no
     * arrow images.
     */
    private fun setDownButtonState(down: Boolean) {
        val resources = leftButton.resources ?: return
        if (down) {
            leftButton.setBackgroundResource(R.drawable.round_purple_button_pressed_no_padding)
            leftButton.setTextColor(ResourcesCompat.getColor(resources, R.color.white, null))
            downImage.setImageResource(R.drawable.arrow_down_white)

            if (thingType == 11 || thingType == 16) {
                leftButton.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.thing_button_text_size_for_closed_string)
                )
                leftButton.text = "CLOSED"
            }
        } else {
            leftButton.setBackgroundResource(R.drawable.round_button_normal_no_padding)
            leftButton.setTextColor(ResourcesCompat.getColor(resources, R.color.darkgrey, null))
            downImage.setImageResource(R.drawable.arrow_down_dark_grey)

            if (thingType == 11 || thingType == 16) {
                leftButton.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.thing_button_text_size)
                )
                leftButton.text = "CLOSE"
            }
        }
    }

    /**
     * Only visible for types 9 and 14, as setupButtonsForType sets it; other types still get the
     * resource but do not show it.
     */
    private fun setBackgroundState(purple: Boolean) {
        if (purple) {
            outerBackground.setBackgroundResource(R.drawable.round_purple_button_background)
        } else {
            outerBackground.setBackgroundResource(R.drawable.round_button_background)
        }
    }


    /**
     * Reads resources from leftButton, which belongs to the same row as rightButton.
     */
    private fun setUpButtonState(up: Boolean) {
        val resources = leftButton.resources ?: return
        if (up) {
            rightButton.setBackgroundResource(R.drawable.round_purple_button_pressed_no_padding)
            rightButton.setTextColor(ResourcesCompat.getColor(resources, R.color.white, null))
            upImage.setImageResource(R.drawable.arrow_up_white)
        } else {
            rightButton.setBackgroundResource(R.drawable.round_button_normal_no_padding)
           rightButton.setTextColor(ResourcesCompat.getColor(resources, R.color.darkgrey, null))
            upImage.setImageResource(R.drawable.arrow_up_dark_grey)
        }

    }


    /**
     * Returns while a dialog is already showing, so repeated taps do not stack dialogs. The text
     * views are filled after show(), and a RuntimeException is logged under a fixed name to record
     * that the dialog appeared.
     */
    private fun showSensorDialog(context: Context, dialogMessage: String) {

        if (dialog?.isShowing == true) {
            return
        }
        dialog = Dialog(context)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Set the layout to display in the dialog
        dialog!!.setContentView(R.layout.program_clash_dialog_layout)
        val window = dialog!!.window
        window!!.setBackgroundDrawableResource(android.R.color.transparent)
        // The OK button dismisses the dialog and clears the reference.
        dialog!!.findViewById<View>(R.id.buttonOK).setOnClickListener { v: View? ->
            dismissDialog()
        }
        // Touches outside the dialog do not close it, so the OK button is the intended way out.
        dialog!!.setCanceledOnTouchOutside(false)
        dialog!!.show()
        // Set the dialog title
        dialog!!.findViewById<TextView>(R.id.Message)?.text = "Garage Door Sensor"
        dialog!!.findViewById<TextView>(R.id.renameDescription)?.text = dialogMessage

        AppUtils.logException(RuntimeException(), "garageDoorSensorDialogShown")
    }

    /**
     * Steps the stored dim value by 10 per increment, kept between 10 and 100. From 35, +1 gives
     * 45 and a command is sent. From 100, +1 gives min(100, 110) = 100, which is unchanged, so
     * nothing is sent. From 10, -1 gives max(10, 0) = 10, also unchanged. The thing's current
     * value is sent unchanged along with the new dim percent.
     */
    private fun adjustDimPercent(context: Context, masterStore: MasterStore, thingItem: ThingItem,increment:Int) {
        val storedDimPercent = backgroundView.storedValue
        // Step by 10%, kept between 10% and 100%
        val dimPercent = min(100, max( 10, (storedDimPercent + (10 * increment))))
        val dataThing= thingItem.itemAsDataThing

        dataThing?.let {
            if (storedDimPercent != dimPercent) {
                // The first argument is true only when the thing's value is 100.
                backgroundView.setDimPercent(it.value != null && it.value == 100, dimPercent, false)
                thingItem.dimPercent = dimPercent
                ThingFunctions.getInstance().setThingValue(context,masterStore, thingItem, it.value , dimPercent,true, true)
            }
        }
    }

    /**
     * Hides the garage views first, then sets up the stop button and the arrow, label and
     * plus/minus controls by type. A type matched by neither `when` keeps whatever the views had
     * before. Types 11 and 16 set only the right label, because setDownButtonState writes the left
     * one.
     */
    private fun setupButtonsForType(thingType:Int) {
        garageNameView.visibility = View.INVISIBLE
        garagePushButton.visibility = View.INVISIBLE
        garageBaseImage.visibility = View.INVISIBLE
        when (thingType) {
            19,
            20 -> {
                stopButton.setOnClickListener(this)
                stopButton.visibility = View.VISIBLE
                stopButton.text = "ON/OFF"
            }
            9,
            14-> {
                stopButton.setOnClickListener(this)
                stopButton.visibility = View.VISIBLE
                stopButton.text = "Stop"
            }
            else -> {
                stopButton.setOnClickListener(null)
                stopButton.visibility = View.GONE
            }
        }
        when (thingType) {
            8,
            9,
            13,
            14 -> {
                upImage.visibility = View.VISIBLE
                downImage.visibility = View.VISIBLE
                leftButton.text = ""
                rightButton.text = ""
                minusImage.visibility = View.INVISIBLE
                plusImage.visibility = View.INVISIBLE
            }
            11,
            16->{
                upImage.visibility = View.INVISIBLE
                downImage.visibility = View.INVISIBLE
                rightButton.text = "OPEN"
                minusImage.visibility = View.INVISIBLE
                plusImage.visibility = View.INVISIBLE
            }
            10,
            15 ->{
                upImage.visibility = View.INVISIBLE
                downImage.visibility = View.INVISIBLE
                leftButton.text = "OFF"
                rightButton.text = "ON"
                minusImage.visibility = View.INVISIBLE
                plusImage.visibility = View.INVISIBLE
            }

            19,
            20 -> {
                upImage.visibility = View.INVISIBLE
                downImage.visibility = View.INVISIBLE
                leftButton.text = ""
                rightButton.text = ""
                minusImage.visibility = View.VISIBLE
                plusImage.visibility = View.VISIBLE
            }
            26,
            27 -> {
                garageNameView.visibility = View.VISIBLE
                garagePushButton.visibility = View.VISIBLE
                garageBaseImage.visibility = View.VISIBLE
                upImage.visibility = View.INVISIBLE
                downImage.visibility = View.INVISIBLE
                leftButton.text = ""
                rightButton.text = ""
                minusImage.visibility = View.INVISIBLE
                plusImage.visibility = View.INVISIBLE
            }
        }
        // Only types 9 and 14 show the outer background that setBackgroundState colours.
        if (thingType == 9 ||
            thingType == 14) {
            outerBackground.visibility = View.VISIBLE
        } else {
            outerBackground.visibility = View.INVISIBLE
        }
    }


    /**
     * Calls back into the holder through a weak reference and does nothing once the holder is
     * gone.
     */
    private class ThingDataReceiver(viewHolderThing: ThingViewHolder) : BroadcastReceiver() {
        private val holderRef: WeakReference<ThingViewHolder> = WeakReference(viewHolderThing)

        override fun onReceive(context: Context, intent: Intent) {
            val holder = holderRef.get() ?: return

            if (intent.action == null) {
                Timber.d("Warning null intent.getAction")
                return
            } else if (intent.action == "com.renrilin.advantage.thingDataUpdate") {
                // Broadcasts whose "roomId" differs from the holder's id are ignored. A match
                // redraws with refresh set to false.
                val roomId = intent.getStringExtra("roomId")
                if (roomId != null) {
                    if (roomId == holder.getThingId()) {
                        synchronized(MasterStore::class.java) {
                            MasterStore.getInstance().stores.thingStore.getItem(holder.getThingId())?.let {
                                holder.updateData(it, false)

                            }
                                ?: Timber.Forest.d("Warning cannot find data for thing ${holder.getThingId()}")
                        }
                    }
                } else {
                    Timber.d("Warning - receiving broadcast with null roomID")
                }
            }
        }

    }
    /**
     * Clears the shared pending flag before anything else, so the flag is cleared even when the
     * context has been collected and no unblock happens.
     */
    private class UnblockUpdatesTask(context:Context) : Runnable {
        val contextRef: WeakReference<Context> = WeakReference(context)
        override fun run() {
            unblockPending = false
            contextRef.get()?.let {
                synchronized(MasterStore::class.java) {
                    MasterStore.getInstance().stores.thingStore.setBlockItemUpdates(
                        it,
                        false
                    )
                }
            }
        }
    }

    /**
     * Draws one stored item. The order is: name, type and control layout, then button state from
     * the value, warning icons, and finally the RF timeout state, which may hide what the earlier
     * steps drew.
     */
    private fun updateData(item: ThingItem?, refresh:Boolean) {
        var rfTimedOut = false


        if (item == null)  {
            Timber.d("Warning no data for this thing!")
            return
        }
        Timber.d("Updating thing $thingId ${item.getItemValue()}")
        if (item.name != thingName) {
            thingName = item.name
            nameView.text = thingName
        }
        // Also runs on every update where the item's type is null. Types 8, 9, 10 and 11 take
        // item.type and keep the current type if it is null; all other types take the favourite
        // type. The controls are rebuilt for whatever type results.
        if (thingType != item.type || item.type == null) {

            thingType = if (thingType == 8 ||
                thingType == 9 ||
                thingType == 11 ||
                thingType == 10) {
                item.type ?: thingType
            } else {
                item.getFavouriteType()
            }
            setupButtonsForType(thingType)
        }

        // A null value leaves the button states as they were.
        if (item.getItemValue() != null) {
            if (thingType == 19 ||
                thingType == 20) {
                // Don't set the highlight for dimmable lights
                setDownButtonState(false)
                setUpButtonState(false)
                setBackgroundState(false)

                // Set the dimming background
                if ((item.getItemValue() != null) && (item.dimPercent != null)) {
                  backgroundView.setDimPercent(item.getItemValue( ) != null && item.getItemValue( ) == 100, item.dimPercent!!, refresh )
                }

               } else if (thingType == 26 || thingType == 27) {
                Timber.d("state = %s, value = %d", item.state, item.getItemValue())
                if (item.getItemValue() == 0) {
                    setGarageV2PushButton(DataThing.GarageButtonState.GARAGE_BUTTON_STATE_DOWN)
                } else if (item.getItemValue() == 100) {
                    setGarageV2PushButton(DataThing.GarageButtonState.GARAGE_BUTTON_STATE_UP)
                } else if (item.getItemValue() == 75) {
                    setGarageV2PushButton(DataThing.GarageButtonState.GARAGE_BUTTON_STATE_OPENING)
                } else if (item.getItemValue() == 25) {
                    setGarageV2PushButton(DataThing.GarageButtonState.GARAGE_BUTTON_STATE_CLOSING)
                } else {
                    Timber.d("updateData - value is not up or down, setting unknown garage v2 state")
                    setGarageV2PushButton(DataThing.GarageButtonState.GARAGE_BUTTON_STATE_UNKNOWN)
                }
            } else if (item.getItemValue() == 0)  {
                setDownButtonState(true)
                setUpButtonState(false)
                if (thingType == 9 || thingType == 14) {
                    setBackgroundState(false)
                }
            } else if (item.getItemValue() == 100)  {
                setDownButtonState(false)
                setUpButtonState(true)
                if (thingType == 9 || thingType == 14) {
                    setBackgroundState(false)
                }
            } else {
                setDownButtonState(false)
                setUpButtonState(false)
                setBackgroundState(true)
            }
        }

        // Check for warning on the item
        if (item.thisItemHasWarning( ) ) {
            warningIcon.visibility = View.VISIBLE
            errorButton.visibility = View.VISIBLE
        } else {
            warningIcon.visibility = View.GONE
            errorButton.visibility = View.GONE
        }

        // On timeout, channelDipState 3 hides the arrows and 10 shows the unknown garage state;
        // other states only record the timeout. Controls are restored only when a timeout was
        // drawn last time.
        if (item.checkForRFLinkTimeout() ) {
            Timber.d( "updateData - RF link timeout!!!");
            if (item.channelDipState == 3) {
                setUpDownVisible(false)
            } else if (item.channelDipState == 10){
                setGarageV2Enabled(false)
            }
            rfTimedOut = true
        } else if (rfTimeoutShown) {
            // Timeout previously displayed so redraw correct button state
            if ((item.channelDipState == 3)) {
                setUpDownVisible(true)
            } else if (item.channelDipState == 10){
                setGarageV2Enabled(true)
            }

        }
        // Updated on every call, so it always reflects the most recent draw.
        rfTimeoutShown = rfTimedOut
    }

    /**
     * Shared by every holder in the process, which is why unregisterBroadcasts re-posts a pending
     * unblock rather than dropping it.
     */
    companion object {
        private val TAG: String? = ThingViewHolder::class.java.simpleName
        /**
         * A single task for all holders, made for the application context.
         */
        private var unblockTask: UnblockUpdatesTask? = null
        /**
         * True from the moment delayUnblockUpdates posts the task until the task runs.
         */
        private var unblockPending = false
    }
}

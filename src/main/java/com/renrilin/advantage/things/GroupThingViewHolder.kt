/*
 * Shows one favourite group thing as a row with a name and two state buttons, kept in step with
 * the thing data held in the shared MasterStore. bind records the thing's id from the favourites
 * list, and registerBroadcasts then draws the row from the thing store and listens for local
 * update broadcasts that redraw it through updateFromData. Clicking a button sends a new group
 * state, restyles the row at once and blocks store updates for 4000 ms through one UnblockRunnable
 * shared by all holders. Every store access is synchronized on the MasterStore class.
 * unregisterBroadcasts should be called when the row stops showing, since registerBroadcasts adds
 * a receiver each time.
 */
package com.renrilin.advantage.things

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.AutoScaleEmojiTextView
import com.renrilin.advantage.data.OperationMode
import com.renrilin.advantage.data.ThingItem
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.lights.LightViewHolder
import java.lang.ref.WeakReference
import timber.log.Timber

class GroupThingViewHolder : LightViewHolder {

    /**
     * Made before anything else in the constructor so both register and unregister always have the
     * same receiver instance to work with.
     */
    private val dataUpdateReceiver: DataUpdateReceiver
    private val leftButton: Button
    private val downImage: ImageView
    private val rightButton: Button
    private val upImage: ImageView
    private val nameView: AutoScaleEmojiTextView
    /**
     * Starts empty and is set by bind or registerBroadcasts; the receiver compares incoming
     * broadcasts against it, so a row whose bind found no favourite keeps the previous id.
     */
    var thingId: String? = ""
    /**
     * Holds the last name written to nameView, so the text is only reset when the name really
     * changes.
     */
    private var displayedName: String? = null
    /**
     * Starts as "none", so the first item with any other type differs and gets its button labels
     * applied; once it becomes null, later type changes are applied only on a forced refresh.
     */
    private var buttonType: String? = "none"
    private val backgroundView: View


    constructor(itemView: View) : super(itemView) {

        dataUpdateReceiver = DataUpdateReceiver(this)

        

        leftButton = itemView.findViewById(R.id.thing_left_button)
        rightButton = itemView.findViewById(R.id.thing_right_button)
        downImage = itemView.findViewById(R.id.thing_down_image)
        upImage = itemView.findViewById(R.id.thing_up_image)
        nameView = itemView.findViewById(R.id.thing_name)
        backgroundView  = itemView.findViewById(R.id.background_image_outer)

        nameView.setOnClickListener(this)
        // The down/close and up/open areas get the click listener rather than the buttons
        // themselves; the name view is also wired, but onClick has no branch for it.
        itemView.findViewById<View>(R.id.thing_down_off_close).setOnClickListener(this)
        itemView.findViewById<View>(R.id.thing_up_on_open).setOnClickListener(this)
        val stopButton = itemView.findViewById<Button>(R.id.thing_stop)
        stopButton.visibility = View.GONE

  
        // Starts with a transparent background, the same look as the on and off states.
        styleBackground(false)
        backgroundView.visibility = View.VISIBLE

        val context = itemView.context
        // The runnable is shared through the companion, so it is only remade when there is none
        // yet, its weak context was cleared, or it belongs to another application context;
        // otherwise the same object is kept so removeCallbacks can find it.
        if (unblockRunnable?.contextRef?.get() !== context.applicationContext) unblockRunnable = UnblockRunnable(context.applicationContext)
    }

    /**
     * Only looks up the id; drawing waits for registerBroadcasts, which reads the thing store by
     * that id.
     */
    override fun bind(position: Int) {

        synchronized(MasterStore::class.java) {
            val store = MasterStore.getInstance()
            val thingItem = store.stores.myPlaceFavourites.getThingFavourite(position)
            if (thingItem != null) {
                thingId = thingItem.id
            }
        }

        Timber.d("onBind $thingId")
    }

    fun registerBroadcasts() {
        // Unregistering first means calling this twice does not leave the same receiver registered
        // twice.
        unregisterBroadcasts()

        Timber.d("registerBroadcasts $thingId")

        val context = itemView.context
        if (context != null) {
            val filter = IntentFilter("com.renrilin.advantage.thingDataUpdate")
            LocalBroadcastManager.getInstance(context).registerReceiver(dataUpdateReceiver, filter)
        }

        synchronized(MasterStore::class.java) {
            val store = MasterStore.getInstance()
            val item = store.stores.thingStore.getItem(thingId)
            if (item != null) {
                thingId = item.id

                // forceRefresh true makes the labels for the button type be applied again, even
                // when the type has not changed, so a reused view shows this thing's labels.
                updateFromData(item, true)
            }
        }
    }

    // stop item updates for a few seconds, then unblock them
    fun blockItemUpdatesTemporarily() {
        synchronized(MasterStore::class.java) {
            val store = MasterStore.getInstance()
            store.stores.thingStore.setBlockItemUpdates(null, true)
        }

        if (unblockRunnable != null) {
            // wait a few seconds then unblock it
            itemView.handler.removeCallbacks(unblockRunnable!!)
            itemView.handler.postDelayed(unblockRunnable!!, 4000)
        }
    }

    fun unregisterBroadcasts() {
        Timber.d("unregisterBroadcasts $thingId")

        val context = itemView.context
        if (context != null) {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which is only logged, so calling this before registerBroadcasts is harmless.
            try {
                if (dataUpdateReceiver != null)
                    LocalBroadcastManager.getInstance(context)
                        .unregisterReceiver(dataUpdateReceiver)
            } catch (e: IllegalArgumentException) {
                AppUtils.logError(e)
            }

        }
    }

    /**
     * Looks up the thing by its current adapter position rather than by thingId, then blocks store
     * updates so a broadcast cannot redraw the old state before the new one is sent.
     */
    override fun onClick(view: View) {

        Timber.d( "onClick")

        synchronized(MasterStore::class.java) {
            val store: MasterStore = MasterStore.getInstance()
            val thingItem = store.stores.myPlaceFavourites.getThingFavourite(adapterPosition);
            if (thingItem != null) {
                blockItemUpdatesTemporarily();

                when (view.id) {

                    R.id.thing_up_on_open -> {
                        // Passes group state 3 and shows the right button highlighted, matching
                        // how updateFromData draws the on state.
                        store.stores.thingStore.setGroupState(view.context, thingItem.id, 3);

                        styleLeftButton(false);
                        styleRightButton(true);
                        styleBackground(false);                    }

                    R.id.thing_down_off_close -> {
                        // Passes group state 4 and shows the left button highlighted, matching how
                        // updateFromData draws the off state.
                        store.stores.thingStore.setGroupState(view.context, thingItem.id, 4);

                        styleLeftButton(true);
                        styleRightButton(false);
                        styleBackground(false);
                    }
                }

            } else {
                Timber.d("Warning clicking null thing");
            }

        }
    }


    /**
     * Highlights or clears the left button and its down arrow; for the openClose type it also
     * swaps the label between "CLOSED" and "CLOSE", each with its own text size dimension.
     */
    private fun styleLeftButton(isOn: Boolean) {

        val res = leftButton.resources ?: return

        if (isOn) {
            leftButton.setBackgroundResource(R.drawable.round_purple_button_pressed_no_padding)
            leftButton.setTextColor(ResourcesCompat.getColor(res, R.color.white, null))
            downImage.setImageResource(R.drawable.arrow_down_white)
            if (buttonType == "openClose") {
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
            if (buttonType == "openClose") {
                leftButton.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    res.getDimension(R.dimen.thing_button_text_size)
                )
                leftButton.text = "CLOSE"
            }
        }
    }



    /**
     * The purple background is only used for group states other than on and off; every other path
     * sets it transparent.
     */
    private fun styleBackground(isOn: Boolean) {
        if(isOn)
        {
            backgroundView.setBackgroundResource(R.drawable.round_purple_button_background)

        }else{
            backgroundView.setBackgroundResource(R.color.transparent)
        }

    }
    /**
     * Same as styleLeftButton for the right button and up arrow, but its label is never changed
     * here; applyButtonType sets it.
     */
    private fun styleRightButton(isOn: Boolean) {
        val res = leftButton.resources ?: return

        if (isOn) {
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
     * For openClose only the right label is set here, because styleLeftButton writes the left
     * label from the current state; types not listed leave the views as they were.
     */
    private fun applyButtonType(buttonType: String?) {
        if (buttonType != null) {
            when (buttonType) {
                "onOff", "dimmable" -> {
                    downImage.visibility = View.INVISIBLE
                    upImage.visibility = View.INVISIBLE
                    this.leftButton.text = "OFF"
                    this.rightButton.text = "ON"
                }
                "openClose" -> {
                    downImage.visibility = View.INVISIBLE
                    upImage.visibility = View.INVISIBLE
                    this.rightButton.text = "OPEN"
                }
                "upDown" -> {
                    downImage.visibility = View.VISIBLE
                    upImage.visibility = View.VISIBLE
                    this.leftButton.text = ""
                    this.rightButton.text = ""
                }
            }
        }
    }

    /**
     * The button type is applied before the state styling, because styleLeftButton reads
     * buttonType to choose the openClose label. A null groupState leaves the buttons and
     * background as they were.
     */
    private fun updateFromData(thingItem: ThingItem?, forceRefresh: Boolean) {
        if (thingItem == null) {
            Timber.d("Warning no data for this thing!")
            return
        }

        // Parsed as (stored type not null and different) or forceRefresh; for example stored
        // "onOff" and item "upDown" applies the new type, while stored null and item "upDown" only
        // applies it when forced.
        if (buttonType != null && buttonType != thingItem.buttonType || forceRefresh) {
            buttonType = thingItem.buttonType
            applyButtonType(buttonType)
        }

        val state = thingItem.groupState
        if (state != null) {
            Timber.d("Updating group thing in summary " + thingId + " " + state)
            when (state) {
                OperationMode.off -> {
                    styleLeftButton(true)
                    styleRightButton(false)
                    styleBackground(false)                  }
                OperationMode.on -> {
                    styleLeftButton(false)
                    styleRightButton(true)
                    styleBackground(false)                   }
                else -> {
                    styleLeftButton(false)
                    styleRightButton(false)
                    styleBackground(true)
                }
            }
        }

        if (thingItem.name != displayedName) {
            displayedName = thingItem.name
            nameView.text = displayedName
        }
    }



    /**
     * Holds the view holder weakly, so a registered receiver does not keep a recycled holder
     * alive; once it is cleared, broadcasts are ignored.
     */
    private class DataUpdateReceiver internal constructor(viewHolder: GroupThingViewHolder) :
        BroadcastReceiver() {
        private val holderRef: WeakReference<GroupThingViewHolder> =
            WeakReference<GroupThingViewHolder>(viewHolder)

        override fun onReceive(context: Context, intent: Intent) {
            val holder = holderRef.get() ?: return

            val action = intent.action
            if (action != null) {
                if (action == "com.renrilin.advantage.thingDataUpdate") {

                    // The id arrives in the "roomId" extra and must equal this holder's thingId;
                    // broadcasts for other things are ignored without logging.
                    val roomId = intent.getStringExtra("roomId")
                    if (roomId != null && roomId == holder.thingId) {

                        synchronized(MasterStore::class.java) {
                            val store = MasterStore.getInstance()
                            val thingItem =
                                store.stores.thingStore.getItem(holder.thingId)
                            // A thing whose button type is "none" is treated as having no data
                            // yet, so the row keeps its current look.
                            if (thingItem != null && thingItem.buttonType != "none") {
                                // only update if there is some data available
                                holder.updateFromData(thingItem, false)
                            } else {
                                Timber.d("Warning cannot find data for thing " + holder.thingId)
                            }
                        }
                    } else if (roomId == null) {
                        Timber.d("Warning - receiving broadcast with null roomID")
                    }
                }
            } else {
                Timber.d("Warning null intent.getAction")
            }
        }
    }

    // use static for runnables
    private class UnblockRunnable(context: Context) : Runnable {

        val contextRef: WeakReference<Context> = WeakReference<Context>(context)

        override fun run() {
            val context = contextRef.get()

            if (context != null) {
                synchronized(MasterStore::class.java) {
                    val store = MasterStore.getInstance()
                    store.stores.thingStore.setBlockItemUpdates(context, false)
                }

            }
        }
    }

    companion object {
        private val TAG = GroupThingViewHolder::class.java.simpleName

        /**
         * Shared by every instance of this holder; made once for the application context, and
         * remade only for another application.
         */
        private var unblockRunnable: UnblockRunnable? = null
    }
}

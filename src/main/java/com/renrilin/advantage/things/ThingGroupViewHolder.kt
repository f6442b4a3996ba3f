/*
 * Shows one group of things as a list row, with its name, a pair of off and on toggle buttons, an
 * expand arrow and a star that pins the group, all read from MasterStore's thingStore.
 * bind(position) only records the group's id and button type; registerReceivers then subscribes to
 * two local broadcasts and draws the row with a forced bindThing. Later broadcasts and clicks
 * redraw it with bindThing too. Every access to MasterStore is wrapped in a lock on the
 * MasterStore class. After an off or on press, one runnable shared by all holders turns store item
 * updates back on 4000 ms later.
 */
package com.renrilin.advantage.things

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.TypedValue
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.ToggleButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.data.DataStore
import com.renrilin.advantage.data.OperationMode
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.lights.LightViewHolder
import org.koin.java.KoinJavaComponent
import timber.log.Timber
import java.lang.ref.WeakReference

/**
 * The holder is the click listener for the name, arrow, star and both toggle buttons, so each tap
 * is handled in onClick.
 */
class ThingGroupViewHolder(view: View, viewType: Int) : LightViewHolder(view) {
    /**
     * The receiver holds the holder only through a WeakReference, so a registered receiver does
     * not keep this holder reachable.
     */
    private val receiver: ThingGroupReceiver = ThingGroupReceiver(this)

    /**
     * Holds no value until bind finds an expanded item at the given position; registerReceivers,
     * onClick and the receiver all look the group up by this id.
     */
    private var thingId: String? = null
    /**
     * Starts null, so the first bindThing for a group with buttons always sees isStarred differ
     * from it and sets the star image.
     */
    private var starred: Boolean? = null
    /**
     * Starts as "none", which applyButtonType treats as an unknown type, so the controls stay
     * hidden until a real type is bound.
     */
    private var buttonType: String? = "none"

    private val nameView: TextView = view.findViewById<View>(R.id.thing_group_name) as TextView
    private val allOffButton: ToggleButton = view.findViewById<View>(R.id.thing_group_all_off) as ToggleButton
    private val allOnButton: ToggleButton = view.findViewById<View>(R.id.thing_group_all_on) as ToggleButton
    /**
     * Layouts may lack the arrow; toggleExpandedGroup and bindThing check it for null before
     * animating it.
     */
    private val arrowView: ImageView? = view.findViewById<View>(R.id.thing_group_arrow) as ImageView?
    private val starButton: ImageButton = view.findViewById<View>(R.id.thing_group_star) as ImageButton
    private val backgroundLayout: ConstraintLayout = view.findViewById<View>(R.id.thing_group_on_off_background) as ConstraintLayout

    /**
     * The divider is optional; both bind and bindThing hide it in the first row and show it in the
     * others.
     */
    private val dividerView: View? = view.findViewById(R.id.thing_group_divider)

    private val offImageView: ImageView = view.findViewById<View>(R.id.thing_group_off_image) as ImageView
    private val onImageView: ImageView = view.findViewById<View>(R.id.thing_group_on_image) as ImageView

    init {
        nameView.setOnClickListener(this)
        allOffButton.setOnClickListener(this)
        allOnButton.setOnClickListener(this)
        arrowView!!.setOnClickListener(this)
        starButton.setOnClickListener(this)
        // Applies the initial "none" type, so a new holder shows no buttons, background or star.
        applyButtonType(buttonType)


        val context = this.itemView.context
        // Identity comparison: the shared runnable is rebuilt only when its weakly held context is
        // gone or differs from this view's application context.
        if (unblockRunnable?.contextRef?.get() !== context.applicationContext) unblockRunnable = UnblockItemUpdatesRunnable(context.applicationContext)

    }

    /**
     * Checks the off button and gives it a white arrow when down, or unchecks it with a dark grey
     * arrow. Only for openClose groups does it also set both buttons' text size and switch the
     * label between CLOSED and CLOSE.
     */
    private fun setDownArrowState(isDown: Boolean) {
        val resources = allOffButton.resources
        // Without resources the dimension lookups below cannot run, so nothing is changed.
        if (resources == null) return
        if (isDown) {
            allOffButton.isChecked = true
            offImageView.setImageResource(R.drawable.arrow_down_white)
            if (buttonType == "openClose") {
                allOffButton.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.thing_group_button_text_size_for_closed_string)
                )
                allOnButton.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.thing_group_button_text_size_for_closed_string)
                )
                allOffButton.text = "CLOSED"
            }
        } else {
            allOffButton.isChecked = false
            offImageView.setImageResource(R.drawable.arrow_down_dark_grey)
            if (buttonType == "openClose") {
                allOffButton.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.thing_group_button_text_size)
                )
                allOnButton.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.thing_group_button_text_size)
                )
                allOffButton.text = "CLOSE"
            }
        }
    }

    /**
     * The same as setDownArrowState for the on button, but it changes only the checked state and
     * the arrow image, never text.
     */
    private fun setUpArrowState(isUp: Boolean) {
        if (allOnButton.resources == null) return

        if (isUp) {
            allOnButton.isChecked = true
            onImageView.setImageResource(R.drawable.arrow_up_white)

        } else {
            allOnButton.isChecked = false
            onImageView.setImageResource(R.drawable.arrow_up_dark_grey)
        }
    }

    // Block item updates for a few seconds
    private fun blockItemUpdates() {
        // Blocking passes a null context, while the runnable passes its application context when
        // unblocking.
        synchronized(MasterStore::class.java) {
            MasterStore.instance.dataStore.thingStore.setBlockItemUpdates(null,true )
        }
        // Allow thing state to refresh from model after 4 seconds
        itemView.handler.removeCallbacks(unblockRunnable!!)
        // Removing the pending runnable before posting restarts the window, so taps at 0 s and 3 s
        // resume updates at about 7 s, not 4 s.
        itemView.handler.postDelayed(unblockRunnable!!, 4000)
    }

    /**
     * Only a WeakReference to the application context is kept, so the posted runnable does not
     * keep that context reachable.
     */
    private class UnblockItemUpdatesRunnable internal constructor(context: Context) : Runnable {
        val contextRef: WeakReference<Context> = WeakReference(context)

        override fun run() {
            // If the context has been collected, run does nothing and the unblock call is skipped.
            contextRef.get()?.let { context ->
                synchronized(MasterStore::class.java) {
                    MasterStore.instance.dataStore.thingStore.setBlockItemUpdates(context,false )
                }
                }
        }
    }

    /**
     * The store flips the group's expanded state and returns a value; only a result of 1 rotates
     * the arrow to 90 degrees, and any other value rotates it back to 0.
     */
    private fun toggleExpandedGroup() {
        if (arrowView != null) {
            synchronized(MasterStore::class.java) {
                if (MasterStore.instance.dataStore.thingStore.toggleExpandedGroup(thingId) == 1) {
                    arrowView.animate().rotation(90f)
                } else {
                    arrowView.animate().rotation(0f)
                }
            }
        }
    }

    /**
     * Redraws the row from the store item with this id and returns at once if there is none. force
     * reapplies the button type even when it is unchanged.
     */
    private fun bindThing(dataStore: DataStore, itemId: String?, force: Boolean) {
        val item = dataStore.thingStore.getItem(itemId) ?: return

        // && binds tighter than ||, so force alone is enough; otherwise the type is reapplied only
        // when the current one is non-null and differs from the item's.
        if (buttonType != null && buttonType != item.buttonType || force) {
            buttonType = item.buttonType
            applyButtonType(buttonType)
        }


        // With no group state the buttons keep their last look. off checks the down button, on
        // checks the up button, and any other mode leaves both unchecked on the purple background
        // shape.
        item.groupState?.let { thingState ->
            if (thingState == OperationMode.off) {
                setDownArrowState(true)
                setUpArrowState(false)
                AppUtils.setViewBackgroundRes(backgroundLayout, R.color.transparent)
            } else if (thingState == OperationMode.on) {
                setDownArrowState(false)
                setUpArrowState(true)
                AppUtils.setViewBackgroundRes(backgroundLayout,R.color.transparent)
            }  else {

                setDownArrowState(false)
                setUpArrowState(false)
                AppUtils.setViewBackgroundRes(backgroundLayout, R.drawable.thing_purple_background_shape)
            }
        }
        Timber.d("Updating $thingId")

        // update arrow state
        if (arrowView != null) {
            // The arrow is re-rotated from the store's expanded flag each time, so a recycled
            // holder does not keep another group's rotation.
            if (dataStore.thingStore.isGroupExpanded(item.id)) {
                arrowView.animate().rotation(90f)
            } else {
                arrowView.animate().rotation(0f)
            }
        }

        // update star state
        val isStarred = KoinJavaComponent.get<SharedPreferencesStore>(SharedPreferencesStore::class.java)
            .isThingGroupPinned(starButton.context, item.id!!)
        // A group without buttons cannot stay pinned: a stored pin is toggled off and starred
        // becomes false, matching the empty star.
        if (buttonType == "none") {
            // Cannot star no button groups

            if (isStarred) {
                KoinJavaComponent.get<SharedPreferencesStore>(SharedPreferencesStore::class.java)
                    .toggleThingGroupPinned(starButton.context, item.id!!)

                starred = !isStarred
                starButton.setImageResource(R.drawable.light_star_empty)
            }
        } else {
            // The image is set only when the stored pin state differs from what was last shown.
            if (isStarred != starred) {
                starred = isStarred
                if (starred!!) {
                    starButton.setImageResource(R.drawable.light_star_full)
                } else {
                    starButton.setImageResource(R.drawable.light_star_empty)
                }
            }
        }

        nameView.text = item.name

        // The same first-row rule as bind, using adapterPosition, so a row redrawn after moving
        // shows the right divider.
        dividerView?.let {

            if (adapterPosition == 0) {
                dividerView.visibility= View.INVISIBLE
            } else {
                dividerView.visibility= View.VISIBLE
            }
        }
    }

    /**
     * Makes every control visible first; each known type then returns early, so only a null or
     * unknown type falls through to hide them again.
     */
    private fun applyButtonType(buttonType: String?){
        starButton.visibility = View.VISIBLE
        backgroundLayout.visibility = View.VISIBLE
        allOffButton.visibility = View.VISIBLE
        allOnButton.visibility = View.VISIBLE

        if (buttonType != null){
            when (buttonType) {
                "upDown" -> {
                    // upDown is the only type that shows the arrow images, and it blanks all
                    // labels so only the images appear.
                    offImageView.visibility = View.VISIBLE
                    onImageView.visibility = View.VISIBLE

                    // Remove all text
                    allOffButton.text = ""
                    allOffButton.textOn = ""
                    allOffButton.textOff = ""
                    allOnButton.text = ""
                    allOnButton.textOn = ""
                    allOnButton.textOff = ""
                    return
                }
                "onOff" -> {
                    // onOff and dimmable set the same OFF and ON labels for every checked state.
                    offImageView.visibility = View.INVISIBLE
                    onImageView.visibility = View.INVISIBLE

                    // Set text to ON/OFF
                    allOffButton.text = "OFF"
                    allOffButton.textOn = "OFF"
                    allOffButton.textOff = "OFF"
                    allOnButton.text = "ON"
                    allOnButton.textOn = "ON"
                    allOnButton.textOff = "ON"
                    return
                }
                "dimmable" -> {
                    offImageView.visibility = View.INVISIBLE
                    onImageView.visibility = View.INVISIBLE

                    // Set text to ON/OFF
                    allOffButton.text = "OFF"
                    allOffButton.textOn = "OFF"
                    allOffButton.textOff = "OFF"
                    allOnButton.text = "ON"
                    allOnButton.textOn = "ON"
                    allOnButton.textOff = "ON"
                    return
                }
                "openClose" -> {
                    offImageView.visibility = View.INVISIBLE
                    onImageView.visibility = View.INVISIBLE


                    // The off button's visible text is not set here; setDownArrowState sets it to
                    // CLOSED or CLOSE, which matches these checked and unchecked labels.
                    allOffButton.textOn = "CLOSED"
                    allOffButton.textOff = "CLOSE"

                    allOnButton.text = "OPEN"
                    allOnButton.textOn = "OPEN"
                    allOnButton.textOff = "OPEN"
                    return
                }
            }
        }
        // No type or an unknown type: hide the controls
        allOnButton.visibility = View.INVISIBLE
        allOffButton.visibility = View.INVISIBLE
        backgroundLayout.visibility = View.INVISIBLE
        starButton.visibility = View.INVISIBLE
    }

    /**
     * Only the divider and the cached id and type are set here; the rest of the row is drawn by
     * the forced bindThing in registerReceivers.
     */
    override fun bind(position: Int) {
        if (dividerView != null) {
            if (position == 0) {
                dividerView.visibility= View.INVISIBLE
            } else {
                dividerView.visibility= View.VISIBLE
            }
        }

        // If the store has no expanded item at this position, the previous id and type are kept.
        synchronized(MasterStore::class.java) {
            MasterStore.instance.dataStore.thingStore.getExpandedItemByPosition(position)?.let {
                thingId = it.id
                this.buttonType = it.buttonType
            }
        }
    }

    /**
     * Unregistering first means a second call does not register the receiver twice; one filter
     * covers both actions.
     */
    fun registerReceivers() {
        unregisterReceivers()
        if (this.itemView != null) {
            Timber.d("registerBroadcasts $thingId")
            val iFilter = IntentFilter("com.renrilin.advantage.thingDataUpdate")
            iFilter.addAction("com.renrilin.advantage.thingGroupUpdate")
            LocalBroadcastManager.getInstance(itemView.context).registerReceiver(receiver, iFilter)
        }

        // refresh title on reuse
        synchronized(MasterStore::class.java) {
            // Forced, so a reused holder redraws its type, name and states for the group it now
            // shows.
            bindThing(MasterStore.instance.dataStore, thingId, true)
        }
    }

    /**
     * Safe to call before any registration; an IllegalArgumentException is logged rather than
     * thrown.
     */
    fun unregisterReceivers() {
        if (this.itemView != null) {
            try {
                Timber.d("unregisterBroadcasts $thingId")
                LocalBroadcastManager.getInstance(itemView.context).unregisterReceiver(receiver)
            } catch (e: IllegalArgumentException) {
                AppUtils.logException(e)
            }
        }
    }

    private class ThingGroupReceiver internal constructor(viewHolderGroupThing: ThingGroupViewHolder) : BroadcastReceiver() {
        private val holderRef: WeakReference<ThingGroupViewHolder> = WeakReference(viewHolderGroupThing)

        override fun onReceive(context: Context, intent: Intent) {
            // Once the holder has been collected, broadcasts are ignored.
            val holder = holderRef.get() ?: return
            val action = intent.action

            if (action != null) {
                // Data updates carry a "roomId" extra; only the holder whose thingId equals it
                // rebinds, and a missing extra is ignored.
                if (action == "com.renrilin.advantage.thingDataUpdate") {
                    val roomId = intent.getStringExtra("roomId")
                    if (roomId != null) {
                        if (roomId == holder.thingId) {
                            Timber.d("Updating group info " + holder.thingId)

                            synchronized(MasterStore::class.java) {
                                holder.bindThing(MasterStore.instance.dataStore, holder.thingId, false)
                            }
                        }
                    }
                } else if (action == "com.renrilin.advantage.thingGroupUpdate") {
                    // Group updates rebind only a holder in row 0 or 1 whose thingId is "m0";
                    // other holders ignore them.
                    if (holder.adapterPosition == 0 || holder.adapterPosition == 1) {
                        if (holder.thingId  == "m0") {
                            synchronized(MasterStore::class.java) {
                                holder.bindThing(MasterStore.instance.dataStore, holder.thingId, false)
                            }
                        }
                    }
                }
            } else {
                Timber.d("Warning null intent.getAction")
            }
        }
    }

    companion object {
        private val TAG = ThingGroupViewHolder::class.java.simpleName
        /**
         * Kept in the companion, so all holders share one runnable, made for the application
         * context and remade only for another application.
         */
        private var unblockRunnable: UnblockItemUpdatesRunnable? = null
    }

    /**
     * All of onClick runs under the MasterStore lock and returns if the group is no longer in the
     * store. After any branch, bindThing redraws the row without force.
     */
    override fun onClick(v: View) {

        synchronized(MasterStore::class.java) {

            val masterStore = MasterStore.instance

            val item = masterStore.dataStore.thingStore.getItem(thingId) ?: return

            when (v.id) {
                // The arrow and the name both toggle expansion.
                R.id.thing_group_arrow ->
                    toggleExpandedGroup()

                R.id.thing_group_name -> toggleExpandedGroup()
                R.id.thing_group_all_off -> {
                    // blockItemUpdates runs before the store call; the off button sends state 4
                    // and the on button state 3, and the buttons and background are set directly
                    // instead of waiting for the store.
                    blockItemUpdates()
                    masterStore.dataStore.thingStore.setGroupState( v.context, item.id, 4)
                    setDownArrowState(true)
                    setUpArrowState(false)
                    AppUtils.setViewBackgroundRes(backgroundLayout, R.color.transparent)
                }
                R.id.thing_group_all_on -> {
                    blockItemUpdates()
                    masterStore.dataStore.thingStore.setGroupState(v.context, item.id, 3)
                    setDownArrowState(false)
                    setUpArrowState(true)
                    AppUtils.setViewBackgroundRes(backgroundLayout, R.color.transparent)
                }
                R.id.thing_group_star ->
                    if (masterStore.dataStore.myPlaceFavourites.getNumbersOfFavouriteGroup(v.context, masterStore) < 10 && !starred!!) {
                        KoinJavaComponent.get<SharedPreferencesStore>(SharedPreferencesStore::class.java)
                            .toggleThingGroupPinned(v.context, item.id!!)
                    } else if (starred!!) {
                        KoinJavaComponent.get<SharedPreferencesStore>(SharedPreferencesStore::class.java)
                            .toggleThingGroupPinned(v.context, item.id!!)
                    }
                else -> {
                }
            }

            // Update the UI
            bindThing(masterStore.dataStore, item.id, false)
        }
    }
}

/*
 * Shows a sensor thing's name and motion image in a rename list and opens the single-thing rename
 * screen when the row is tapped. bind only stores the thing id taken from the store's rename
 * positions. register subscribes to the sensor data update broadcast and draws the current item,
 * and matching broadcasts later redraw it through bindThing. Each tap first blocks all thing
 * updates in the store, and one runnable shared by every instance lifts the block four seconds
 * after the last tap.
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
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.data.ThingItem
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.lights.LightViewHolder
import timber.log.Timber
import java.lang.ref.WeakReference

class ThingInRenameViewHolder(view: View) : LightViewHolder(view) {

    private var thingId: String? = ""

    /**
     * Holds the last name written to nameView; the view's text is only set when the sensor name
     * differs from it.
     */
    private var sensorName:String? = null
    private val nameView: TextView
    private val motionImageView: ImageView

    private val receiver = RoomUpdateReceiver(this)

    companion object {
        private val TAG = ThingInRenameViewHolder::class.java.simpleName
        // A single runnable shared by all instances, made for the application context and remade
        // only for another application.
        private var sharedTask : BlockUpdateRunnable? = null

    }

    init {
        nameView = view.findViewById(R.id.sensor_name)
        val buttonBackground: Button = view.findViewById(R.id.background_button)
        buttonBackground.setOnClickListener(this)

        // The shared runnable is replaced when it is missing, when its context has been collected,
        // or when it holds a different application context; otherwise every row keeps using the
        // same instance.
        if (sharedTask?.contextRef?.get() !== itemView.context.applicationContext) sharedTask = BlockUpdateRunnable(itemView.context.applicationContext)

        motionImageView = view.findViewById(R.id.motionImage)

    }

    // blocks thing updates, re-enabled by sharedTask after 4 seconds
    private fun suspendUpdates() {
        // Passing a null context with true blocks item updates; the runnable later passes the
        // application context with false.
        synchronized(MasterStore::class.java) {
            MasterStore.getInstance().stores.thingStore.setBlockItemUpdates(null,true)
        }
        if (sharedTask!=null) {
            // Removing the pending runnable before posting restarts the 4000 ms delay, so taps one
            // second apart keep updates blocked until four seconds after the last tap.
            itemView.handler.removeCallbacks(sharedTask!!)
            itemView.handler.postDelayed(sharedTask!!, 4000)
        }
    }

    private fun bindThing(data: ThingItem?) {
        if (data!=null) {
            val sensorData = data.sensor
            if (sensorData != null) {
                Timber.d("Updating sensor $thingId ${sensorData.presence}")

                // A null name on a new row equals the initial null, so the view's inflated text is
                // left in place.
                if (sensorData.name != sensorName) {
                    sensorName = sensorData.name
                    nameView.text=sensorName
                }

                // With presence null, the motion image stays as it was.
                if (sensorData.presence != null) {
                    if (sensorData.presence!!) {
                        motionImageView.setImageResource(R.drawable.motiondetected)
                    } else {
                        motionImageView.setImageResource(R.drawable.nomotion)
                    }
                }


            } else Timber.d("Warning no data for this sensor!")
        } else Timber.d("Warning no data for this sensor!")
    }

    override fun bind(position: Int) {
        synchronized(MasterStore::class.java) {
            // The position is resolved through getThingIdRenameFromPosition; the views are filled
            // later by register, which looks the item up by this id.
            thingId = MasterStore.getInstance().stores.thingStore.getThingIdRenameFromPosition(position)
        }
        Timber.d("onBind $thingId")
    }

    /**
     * RoomUpdateReceiver reads this to match broadcasts against this row.
     */
    fun getThingId(): String? {
        return thingId
    }

    fun register() {
        // Unregistering first means repeated register calls leave a single registration.
        unregister()
        Timber.d("registerBroadcasts $thingId")


        itemView.context?.let {
            val filter = IntentFilter("com.renrilin.advantage.sensorDataUpdate")
            LocalBroadcastManager.getInstance(it).registerReceiver(receiver, filter)
        }

        synchronized(MasterStore::class.java) {
            val thingItem = MasterStore.getInstance().stores.thingStore.getItem(thingId)
            if (thingItem != null) {
                thingId = thingItem.id
                bindThing(thingItem)
            }
        }
    }

    /**
     * Lets a caller set the id directly; a later register draws the item with this id.
     */
    fun setThingId(id: String?) {
        thingId = id
    }

    fun unregister() {
        Timber.d("unregisterBroadcasts $thingId")
        itemView.context?.let {

            try {
                if (receiver!=null) { LocalBroadcastManager.getInstance(it).unregisterReceiver(receiver) }
            } catch (e: IllegalArgumentException) {
                AppUtils.logError(e)
            }
        }
    }

    override fun onClick(v: View) {

        Timber.d("onClick")

        // Called before the id check, so a tap on any view wired to this listener blocks updates.
        suspendUpdates()

        when (v.id) {
            R.id.background_button ->
            {
                val activity = ActivityMain.getInstance()
                if (activity != null) {
                    // Nothing is dispatched when ActivityMain.getInstance returns null, but the
                    // block on updates still stands.
                    AppUtils.dispatchActivityActionWithExtra(activity, "FragmentThingsRenameSingleThing", 0,thingId)
                }

            }

            else -> {

            }
        }
    }

    /**
     * Keeps only a weak reference to the context; once that context is gone, run does nothing and
     * the block set by suspendUpdates remains.
     */
    private class BlockUpdateRunnable(context: Context) : Runnable {

        val contextRef: WeakReference<Context> = WeakReference(context)
        override fun run() {

            contextRef.get()?.let {
               synchronized(MasterStore::class.java) {
                   MasterStore.getInstance().stores.thingStore.setBlockItemUpdates(it,false)
               }
            }
        }
    }

    private class RoomUpdateReceiver(viewHolderThingInRename: ThingInRenameViewHolder) : BroadcastReceiver() {

        /**
         * A weak reference, so the receiver registered with LocalBroadcastManager does not keep
         * the row alive.
         */
        private val viewHolder: WeakReference<ThingInRenameViewHolder> = WeakReference(viewHolderThingInRename)

        override fun onReceive(context: Context, intent: Intent) {
            val viewHolder = viewHolder.get()?: return
            val action = intent.action
            if (action == null) {
                Timber.d("Warning null intent.getAction")
                return
            }


            if (action == "com.renrilin.advantage.sensorDataUpdate") {
                val extraData = intent.getStringExtra("roomId")

                if (extraData == null) {
                    Timber.d("Warning - receiving broadcast with null roomID")
                    return
                }

                //check if data is for this sensor
                if (extraData == viewHolder.getThingId()) {
                    synchronized(MasterStore::class.java) {
                        val thingItem = MasterStore.getInstance().stores.thingStore.getItem(viewHolder.getThingId())
                        if (thingItem != null) { viewHolder.bindThing(thingItem) }
                        else Timber.d("Warning cannot find data for sensor ${viewHolder.getThingId()}")

                    }
                }

            }
        }
    }

}

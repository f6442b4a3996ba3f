/*
 * Shows one sensor thing in a list row: its name, reachability, motion state, time since last
 * motion, rounded temperature and a light-level badge, all read from the thing store in
 * MasterStore. bind only records which thing the row holds. Nothing is drawn until register is
 * called, which subscribes a local broadcast receiver for sensor data updates and then draws the
 * current item. After that, each update broadcast whose extra matches thingId makes the receiver
 * reload the item and call bindData again. Every store read is done inside synchronized on the
 * MasterStore class object, the same lock the receiver takes.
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
import com.renrilin.advantage.data.ThingItem
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.lights.LightViewHolder
import timber.log.Timber
import java.lang.ref.WeakReference

class SensorViewHolder(view: View, viewType: Int) : LightViewHolder(view) {


    private val motionImage: ImageView = view.findViewById(R.id.motionImage)
    private val sensorNameView: TextView = view.findViewById(R.id.sensorName)
    private val sensorStatusView: TextView = view.findViewById(R.id.sensorStatus)
    private val lastMotionView: TextView = view.findViewById(R.id.lastMotion)
    private val temperatureView: TextView = view.findViewById(R.id.sensorTemperature)
    private val errorButton: Button = view.findViewById(R.id.buttonError)
    private val lightLevelBadge: ImageView = view.findViewById(R.id.sensorLightLevelBadge)

    /**
     * debugText is hidden in init, yet bindData still fills it with the raw temperature and light
     * level.
     */
    private val debugText:TextView = view.findViewById(R.id.debugText)

    /**
     * Id of the thing this row shows, set in bind and compared against the extra of each update
     * broadcast. If the store has no item at the bound position, it keeps the id from the previous
     * binding.
     */
    private var thingId :String? = ""

    /**
     * The receiver holds this holder only weakly, so registering it with LocalBroadcastManager
     * does not keep the row alive.
     */
    private val receiver = SensorUpdateReceiver(this)

    companion object {
        private val TAG = SensorViewHolder::class.java.simpleName

    }
    init {
        debugText.visibility = View.INVISIBLE
    }

    /**
     * Records the thing id at this adapter position only; the views are filled later by register,
     * which looks the item up by this id.
     */
    override fun bind(position: Int) {
        synchronized(MasterStore::class.java) {
            val thing = MasterStore.getInstance().stores.thingStore.getExpandedItemByPosition(position)
            if (thing != null) thingId = thing.id
        }
        Timber.d("onBind $thingId")
    }

    /**
     * When the item or its sensor part is null, the views keep whatever an earlier bind put in
     * them.
     */
    private fun bindData(data: ThingItem?) {
        if (data == null) {
            Timber.d("Warning no data for this sensor!")
            return
        }

        val sensorData = data.sensor
        if (sensorData == null) {
            Timber.d("Warning no data for this sensor!")
            return
        }

        Timber.d("Updating sensor $thingId")

        if (sensorData.name != null)
            sensorNameView.text = sensorData.name!!


        // Reachable null, reachable false or enabled not true each switch the row to the error
        // layout, so reachable true with enabled null also lands here.
        if (sensorData.reachable == null || !sensorData.reachable!! || sensorData.enabled != true) {
            var status = "unreachable"
            // Only an explicit enabled false reads "disabled", even when reachable is also false;
            // every other case in this branch reads "unreachable".
            if (sensorData.enabled!=null) {
                if (!sensorData.enabled!!) status = "disabled"
            }
            sensorStatusView.text = status
            sensorStatusView.setTextColor(sensorStatusView.resources.getColor(R.color.no_location_found_color))
            // Motion time and temperature are blanked here rather than left from an earlier bind.
            lastMotionView.text = ""
            temperatureView.text = ""
            motionImage.setImageResource(R.drawable.motionexclamation)
            lightLevelBadge.visibility = View.INVISIBLE
            errorButton.visibility = View.VISIBLE
            errorButton.setOnClickListener(this)
        } else {
            sensorStatusView.setTextColor(sensorStatusView.resources.getColor(R.color.darkgrey))
            errorButton.visibility = View.GONE
            errorButton.setOnClickListener(null)

            // With presence null, the status text, motion image and last-motion text are left as
            // they were.
            if (sensorData.presence != null) {
                if (sensorData.presence!!) {
                    sensorStatusView.text = "Motion detected"
                    motionImage.setImageResource(R.drawable.motiondetected)
                    // While motion is present, any known minutes value shows "Now" and its number
                    // is not used.
                    if (sensorData.minutesFromLastPresence != null)
                        lastMotionView.text = "Now"
                    else
                        lastMotionView.text = ""
                } else {

                    sensorStatusView.text = "No motion"
                    motionImage.setImageResource(R.drawable.nomotion)
                    if (sensorData.minutesFromLastPresence != null) {

                        // time since the last detected motion, in words
                        val min = sensorData.minutesFromLastPresence
                        // Worked values: 0 gives "Less than a minute ago", 45 gives "45 minutes
                        // ago" and 90 gives "1 hour ago". 150 gives 150 / 60 = 2 by integer
                        // division, so "2 hours ago", and 1440 or more gives "more than 24 hours
                        // ago".
                        val mins = when {
                            min == 0 -> "Less than a minute ago"
                            min == 1 -> "1 minute ago"
                            min!! < 60 -> "${min} minutes ago"
                            min < 120 -> "1 hour ago"
                            min < 1440 -> {
                                val i = (min / 60)
                                "$i hours ago"
                            }
                            else -> "more than 24 hours ago"
                        }

                        lastMotionView.text = mins

                    } else {

                        lastMotionView.text = ""
                    }
                }
            }

            // When temperature is null this block is skipped and the view keeps its earlier text.
            if (sensorData.temperature!= null) {
                // Adds 0.5 and truncates with toInt, then appends the degree string resource. So
                // 21.6 becomes 22.1 and shows 22, while 21.4 becomes 21.9 and shows 21.
                val string = "${((sensorData.temperature!!.toFloat() + 0.5f).toInt())}${temperatureView.resources.getString(R.string.handler_monitor_degree_celsius_string)}"
                temperatureView.text = string
            }

            if (sensorData.lightLevelString != null) {
                lightLevelBadge.visibility = View.VISIBLE
                // Only these five strings pick a badge; any other value hides it, as does a null
                // string.
                when (sensorData.lightLevelString) {
                    "dark" -> {
                        lightLevelBadge.setImageResource(R.drawable.light_level_dark)
                    }
                    "dim" -> {
                        lightLevelBadge.setImageResource(R.drawable.light_level_dim)
                    }
                    "cosy" -> {
                        lightLevelBadge.setImageResource(R.drawable.light_level_cosy)
                    }
                    "normal" -> {
                        lightLevelBadge.setImageResource(R.drawable.light_level_normal)
                    }
                    "bright" -> {
                        lightLevelBadge.setImageResource(R.drawable.light_level_bright)
                    }
                    else -> lightLevelBadge.visibility = View.INVISIBLE
                }
            } else {
                lightLevelBadge.visibility = View.INVISIBLE
            }

            //debug text
            var tempString = ""
            if (sensorData.temperature != null) tempString = sensorData.temperature.toString()
            if (sensorData.lightLevel != null) {
                // trimIndent drops the blank first and last lines of the raw string, leaving a
                // line break followed by the light level. With a temperature of 21.6 the text is
                // 21.6 on one line and the level on the next.
                tempString +=  """
                    
                    ${sensorData.lightLevel}
                    """.trimIndent()
            }
            debugText.text = tempString
        }
    }

    /**
     * Unregisters first so repeated calls leave the receiver registered once, then draws the
     * current data straight away instead of waiting for the next broadcast.
     */
    fun register() {
        unregister()

        Timber.d("registerBroadcasts $thingId")


        itemView.context?.let {
            val filter = IntentFilter("com.renrilin.advantage.sensorDataUpdate")
            LocalBroadcastManager.getInstance(it).registerReceiver(receiver, filter)
        }

        synchronized(MasterStore::class.java) {
            // Looks the item up by the id saved in bind; if the store has no such item, nothing is
            // drawn.
            val thingItem = MasterStore.getInstance().stores.thingStore.getItem(thingId)
            if (thingItem != null) {
                thingId = thingItem.id
                bindData(thingItem)
            }
        }
    }

    fun unregister() {
        Timber.d("unregisterBroadcasts $thingId")
        // An IllegalArgumentException from unregistering is passed to AppUtils.logError instead of
        // propagating, so unregister returns normally in that case.
        itemView.context?.let {
            try {
                if (receiver!=null) { LocalBroadcastManager.getInstance(it).unregisterReceiver(receiver) }
            } catch (e: IllegalArgumentException) {
                AppUtils.logError(e)
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {

            else -> {

            }
        }
    }

    /**
     * Receives the sensor data update broadcast and redraws its row from the store when the
     * broadcast names that row's thing.
     */
    private class SensorUpdateReceiver(viewHolderSensor: SensorViewHolder) : BroadcastReceiver() {

        private val viewHolder: WeakReference<SensorViewHolder> = WeakReference(viewHolderSensor)

        override fun onReceive(context: Context, intent: Intent) {
            // Returns quietly once the holder has been garbage collected.
            val viewHolder = viewHolder.get()?: return
            val action = intent.action
            if (action == null) {
                Timber.d("Warning null intent.getAction")
                return
            }


            if (action == "com.renrilin.advantage.sensorDataUpdate") {
                // The "roomId" extra carries the id that is compared with thingId below;
                // broadcasts without it are dropped.
                val extraData = intent.getStringExtra("roomId")

                if (extraData == null) {
                    Timber.d("Warning - receiving broadcast with null roomID")
                    return
                }

                //check if data is for this sensor
                if (extraData == viewHolder.thingId) {
                    synchronized(MasterStore::class.java) {
                        val thingItem = MasterStore.getInstance().stores.thingStore.getItem(viewHolder.thingId)
                        if (thingItem != null) viewHolder.bindData(thingItem)
                        else Timber.d("Warning cannot find data for sensor ${viewHolder.thingId}")
                    }
                }

            }
        }
    }
}

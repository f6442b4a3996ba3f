package com.renrilin.advantage.lights

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renrilin.advantage.AppState
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.data.LightAlarm
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import org.koin.java.KoinJavaComponent
import timber.log.Timber
import java.lang.ref.WeakReference
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * ViewHolder for displaying a light alarm (scene selection UI).
 * Each row is a light alarm.
 */
class LightAlarmViewHolder(
    private val rootView: View,
    private val position: Int,
    private val enabledColor: Int,
    private val disabledColor: Int,
    private val alarmListener: AlarmListener
) :
    LightViewHolder(rootView) {

    /**
     * Receiver for monitoring alarm low-level updates.
     */
    private class AlarmUpdateReceiver(viewHolderAlarm: LightAlarmViewHolder) :
        BroadcastReceiver() {
        /**
         * Held weakly so a registered receiver does not keep this row and its views alive. Once
         * the holder is collected, onReceive returns early.
         */
        private val alarmRef: WeakReference<LightAlarmViewHolder> = WeakReference(viewHolderAlarm)

        override fun onReceive(context: Context, intent: Intent) {
            // Skip receiver if already garbage collected
            val receiver = alarmRef.get() ?: return
            val action = intent.action
            if (action != null) {
                // Check the action type of the intent
                if (action == "com.renrilin.advantage.lightAlarmUpdate") {
                    // Extract the alarm id
                    val alarmID = intent.getStringExtra("alarmID")
                    // Broadcasts without an alarm id are ignored, because the id is what the store
                    // lookup needs.
                    if (alarmID != null && !alarmID.isEmpty()) {
                        // Lock the mutex
                        synchronized(MasterStore::class.java) {
                            // Full update so get the alarm from storage and update the UI accordingly
                            val alarm = MasterStore.getInstance().stores.lightAlarms
                                .getAlarm(alarmID)
                            // Every registered row receives the same broadcast. bindAlarm only
                            // redraws when the id matches this row's alarmId. If the store has no
                            // alarm for the id, only the row bound to that id shows the empty
                            // state.
                            if (null != alarm || alarmID == receiver.alarmId) {
                                receiver.bindAlarm(alarm)
                            }
                        }
                    }
                }
            } else {
                Timber.d("Warning null intent.getAction")
            }
        }
    }

    /*
     * Callbacks for alarm row interactions
     */
    interface AlarmListener {
        fun onAlarmSelected(position: Int)
        fun onSceneButtonPressed(groupPosition: Int)
    }

    private val sceneImage: ImageView = rootView.findViewById(R.id.light_scene_image)
    private val sceneButton: ImageView = rootView.findViewById(R.id.light_scene_button)
    private val alarmName: TextView = rootView.findViewById(R.id.alarm_name)
    private val alarmStatus: TextView = rootView.findViewById(R.id.alarm_status)
    private val clockImage: ImageView = rootView.findViewById(R.id.clock_image)
    private val mondayLabel: TextView = rootView.findViewById(R.id.Monday)
    private val tuesdayLabel: TextView = rootView.findViewById(R.id.Tuesday)
    private val wednesdayLabel: TextView = rootView.findViewById(R.id.Wednesday)
    private val thursdayLabel: TextView = rootView.findViewById(R.id.Thursday)
    private val fridayLabel: TextView = rootView.findViewById(R.id.Friday)
    private val saturdayLabel: TextView = rootView.findViewById(R.id.Saturday)
    private val sundayLabel: TextView = rootView.findViewById(R.id.Sunday)
    private val programTimeText: TextView = rootView.findViewById(R.id.txtProgramTime)
    private var alarmId: String? = null
    /**
     * One receiver per holder, so register and unregister always act on the same instance.
     */
    private val alarmReceiver: AlarmUpdateReceiver = AlarmUpdateReceiver(this)

    /*
     * Constructor
     */
    init {
        // Only the scene button is wired to onClick. The rest of the row does not call it.
        sceneButton.setOnClickListener(this)
    }

    private fun formatTime(hour: Int, minute: Int): String {
        // Return the formatted time
        val calendar = Calendar.getInstance()
        // hh is a 12-hour clock with a leading zero, and the default locale is used. For example,
        // hour 13 and minute 5 give "01:05 PM" in an English locale.
        val outputFormat: DateFormat = SimpleDateFormat("hh:mm a") // AM/PM marker
        // The date stays today's; only hour and minute are replaced, and seconds are not shown.
        calendar[Calendar.HOUR_OF_DAY] = hour
        calendar[Calendar.MINUTE] = minute
        return outputFormat.format(calendar.time)
    }

    /**
     * Update the current UI with latest model data.
     */
    private fun bindAlarm(alarm: LightAlarm?) {
        if (null == alarm) {
            // Show empty state
            // Show 'Add Alarm' text
            showEmptyState()
            // Cleared so later lookups by alarmId no longer find the previous alarm.
            alarmId = null
        } else if (alarm.id == alarmId) {
            // Only the alarm bound to this row is updated
            Timber.d("Updating alarm " + alarm.id)

            // Clear the scene image
            sceneImage.setImageDrawable(null)
            // Save id
            alarmId = alarm.id
            // Show item details
            rootView.visibility = View.VISIBLE
            alarmName.visibility = View.VISIBLE
            alarmStatus.visibility = View.VISIBLE
            clockImage.visibility = View.VISIBLE
            // Check if the alarm is enabled
            val enabled = alarm.timerEnabled
            // timerEnabled is nullable, and null is shown the same as disabled.
            if (null == enabled) {
                alarmStatus.text = "DISABLED"
                alarmStatus.setTextColor(disabledColor)
                clockImage.setColorFilter(disabledColor)
            } else {
                val timeOn = alarm.startTime
                // If alarm is disabled or has no scheduled time
                if (!enabled || null == timeOn) {
                    // Show that the alarm is disabled
                    alarmStatus.text = "DISABLED"
                    alarmStatus.setTextColor(disabledColor)
                    clockImage.setColorFilter(disabledColor)
                } else {
                    // Show scheduled time
                    val hour = timeOn / 60
                    // startTime counts minutes after midnight. For example, 810 gives hour 13 and
                    // minute 30, shown as 01:30 PM.
                    alarmStatus
                        .text = formatTime(hour, timeOn % 60)
                    clockImage.setColorFilter(enabledColor)
                    alarmStatus.setTextColor(enabledColor)
                }
            }
            // Show the name
            val formattedName = alarm.name
            // A null name keeps whatever text the row showed before.
            if (null != formattedName) {
                alarmName.text = formattedName
            }
        }
    }

    /**
     * Show empty state - no light alarm.
     */
    private fun showEmptyState() {
        val alarmContext = sceneImage.context
        val appState = KoinJavaComponent.get<AppState>(
            AppState::class.java
        )
        // With the service found, the row offers adding an alarm. Otherwise the whole row is
        // hidden.
        if (appState.isAaServiceFound) {
            // Show the add alarm image
            sceneImage.setImageResource(R.drawable.plus)
            rootView.visibility = View.VISIBLE
            alarmName.visibility = View.INVISIBLE
            alarmStatus.visibility = View.INVISIBLE
            clockImage.visibility = View.INVISIBLE
        } else {
            // Hide row
            rootView.visibility = View.INVISIBLE
        }
    }

    // Update the current UI with data for the alarm being bound
    override fun bind(position: Int) {
        // Lock the mutex
        synchronized(MasterStore::class.java) {
            // Get an alarm for the target position
            val alarm = MasterStore.getInstance().stores.lightAlarms
                .getAlarmAtPosition(position)
            // A position with no alarm shows the empty state and clears alarmId.
            if (null != alarm) {
                // Must be set before bindAlarm, which only draws an alarm whose id equals alarmId.
                // Without it a newly bound row would stay unchanged.
                alarmId = alarm.id
                bindAlarm(alarm)
            } else {
                bindAlarm(null)
            }
        }
    }

    fun registerBroadcasts() {
        // Unregistering first means repeated attach calls leave a single registration.
        unregisterBroadcasts() // clean up so we don't register twice
        Timber.d("registerBroadcasts")
        val context: Context? = sceneImage.context
        if (null != context) {
            val intentFilter = IntentFilter("com.renrilin.advantage.lightAlarmUpdate")
            LocalBroadcastManager.getInstance(context)
                .registerReceiver(alarmReceiver, intentFilter)
        }
        // Lock the mutex
        synchronized(MasterStore::class.java) {
            // Full update so get the alarm from storage and update the UI accordingly
            val allStores = MasterStore.getInstance().stores
            // Redraws on attach, since updates broadcast while the row was detached were not
            // received.
            val alarm = allStores.lightAlarms.getAlarm(alarmId)
            bindAlarm(alarm)
        }
    }

    fun unregisterBroadcasts() {
        Timber.d("unregisterBroadcasts")
        val context = sceneImage.context
        try {
            LocalBroadcastManager.getInstance(context)
                .unregisterReceiver(alarmReceiver)
        } catch (e: IllegalArgumentException) {
            // A failed unregister is logged instead of propagating out of the detach path.
            AppUtils.logError(e)
        }
    }

    override fun onClick(v: View) {
        Timber.d("onClick")
        // Lock the mutex
        synchronized(MasterStore::class.java) {
            // Read under the same MasterStore lock as the broadcast and bind paths.
            val alarm = MasterStore.getInstance().stores.lightAlarms.getAlarm(alarmId)
            // Refresh only when the alarm exists
            val shouldUpdate = null != alarm
            // The listener is called even when the alarm no longer exists; only the redraw depends
            // on it.
            if (v.id == R.id.light_scene_button) {
                Timber.d("light alarm button pressed")
                // Alert the listener to prompt the user to set a scene
                alarmListener.onSceneButtonPressed(adapterPosition)
            }
            // Update the UI
            if (shouldUpdate) {
                if (alarm != null) {
                    bindAlarm(alarm)
                }
            }
        }
    }

    companion object {
        private val TAG = LightAlarmViewHolder::class.java.simpleName
    }
}

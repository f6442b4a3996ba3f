/*
 * Shows one row per monitor, or the add-monitor placeholder when no monitor is found for the row.
 * bind records the monitor id under the MasterStore lock. registerBroadcasts, called on attach,
 * then fills the views through bindMonitor and starts a local broadcast receiver. That receiver
 * redraws the row when a "monitorUpdate" broadcast names the same monitor. Clicks are routed by
 * view id: they start editing (or the activation screen when activation has expired) or report the
 * selected position to the MonitorClickListener.
 */
package com.renrilin.advantage.monitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.HardwareDetector
import com.renrilin.advantage.aircon.AirconFunctions
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.data.Monitor
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.lights.LightViewHolder
import org.koin.java.KoinJavaComponent.get
import timber.log.Timber
import java.lang.ref.WeakReference
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar

class MonitorViewHolder

(itemView: View, private val monitorListener: MonitorClickListener) :
    LightViewHolder(itemView) {
    companion object {
        private val TAG = MonitorViewHolder::class.java.simpleName
    }

    // The item layout's root must be a LinearLayout, or this cast throws when the holder is
    // constructed.
    private val rootLayout = itemView as LinearLayout
    private val plusImage = itemView.findViewById<ImageView>(R.id.plus_image)
    private val editButton = itemView.findViewById<Button>(R.id.button_edit_monitor)
    private val pencilImage = itemView.findViewById<ImageView>(R.id.image_pencil)
    // There are three name buttons: the regular one, a phone one made visible when the service is
    // not found, and a full-width one shown only in add mode.
    private val monitorButton = itemView.findViewById<ViewScaledMonitorName>(R.id.monitor_button)
    private val monitorButtonForPhone =
        itemView.findViewById<ViewScaledMonitorName>(R.id.monitor_button_for_phone)
    private val fullMonitorButton =
        itemView.findViewById<ViewScaledMonitorName>(R.id.full_monitor_button)
    private val timeLayout = itemView.findViewById<LinearLayout>(R.id.timeLayout)

    private val enabledActionsText = itemView.findViewById<TextView>(R.id.txtEnabledActions)
    private val monitorTimeText = itemView.findViewById<TextView>(R.id.txtMonitorTime)
    private val statusText = itemView.findViewById<TextView>(R.id.status)

    // Decides whether a click on a name button starts a new monitor setup or selects an existing
    // one.
    private var isAddMode: Boolean = false
    private var monitorId: String? = null // ID of the Monitor this holder represents
    // Each holder creates one receiver and reuses it for every register and unregister.
    private val updateReceiver: MonitorUpdateReceiver = MonitorUpdateReceiver(this)

    interface MonitorClickListener {
        fun onMonitorEdit(position: Int)
        fun onMonitorSelected(position: Int)
    }

    // All four clickable views share onClick, which tells them apart by view id.
    init {
        editButton.setOnClickListener(this)
        monitorButton.setOnClickListener(this)
        monitorButtonForPhone.setOnClickListener(this)
        fullMonitorButton.setOnClickListener(this)
    }

    /**
     * Remember the ID of the Monitor at the given position
     */

    override fun bind(position: Int) {
        // A position with no monitor gives a null id, which registerBroadcasts later turns into
        // the placeholder.
        synchronized(MasterStore::class.java) {
            // Past the monitors (the add row) the id is cleared, so the row shows the placeholder.
            monitorId = MasterStore.getInstance().stores.monitorStore.getMonitorAtPosition(position)?.id
        }
    }

    /**
     * Register a broadcast listener for holder's monitor
     */

    fun registerBroadcasts(context: Context) {
        // Unregistering first keeps a repeated register from adding the receiver twice; on the
        // first call this throws IllegalArgumentException, which unregisterBroadcasts catches.
        unregisterBroadcasts(context)
        Timber.d("registerBroadcasts");
        val filter = IntentFilter("com.renrilin.advantage.monitorUpdate")
        LocalBroadcastManager.getInstance(context).registerReceiver(updateReceiver, filter)
        synchronized(MasterStore::class.java) {
            // Passing a null id lets bindMonitor accept whatever monitor the store returns for
            // this holder's id.
            bindMonitor(MasterStore.getInstance().stores.monitorStore.getMonitor(monitorId), null);
        }


    }



    fun unregisterBroadcasts(context: Context) {
        Timber.d("unregisterBroadcasts");
        try {
            LocalBroadcastManager.getInstance(context)
                .unregisterReceiver(updateReceiver)
        } catch (ex: IllegalArgumentException) {
            // The error is recorded instead of being thrown, so detach and re-register calls never
            // fail.
            AppUtils.recordError(ex)
        }
    }

    /**
     * Broadcast receiver to handle updates to this Monitor
     */

    private class MonitorUpdateReceiver(viewHolderMonitor: MonitorViewHolder) : BroadcastReceiver() {

        /**
         * A weak reference keeps the broadcast registration from holding the holder in memory;
         * once the holder is collected, broadcasts are ignored.
         */
        private val viewHolder: WeakReference<MonitorViewHolder> = WeakReference(viewHolderMonitor)

        override fun onReceive(context: Context, intent: Intent) {
            /*
             * Extract the Monitor ID from the intent and update the viewHolder's Monitor details
             */

            val holder = viewHolder.get() ?: return;
            val action = intent.action ?: run {
                Timber.d( "Warning null intent.getAction")
                return;
            }
            // Only the monitorUpdate action gives an id; any other action gives null and is
            // dropped below.
            val monitorId: String? = when (action) {
                "com.renrilin.advantage.monitorUpdate" -> intent.getStringExtra("monitorId");
                else -> null
            }

            if (monitorId.isNullOrEmpty()) {
                return;
            }
            synchronized(MasterStore::class.java) {
                // An id the store doesn't know changes nothing, and the row keeps its current
                // content.
                MasterStore.getInstance().stores.monitorStore.getMonitor(monitorId)?.apply {
                    holder.bindMonitor(this, monitorId)
                }
            }
        }
    }

    private fun formatTime(hour: Int, minute: Int): String {
        val calendar: Calendar = Calendar.getInstance()
        // "hh" and "a" give 12-hour time with an AM/PM marker, so 22:05 is shown as "10:05 PM".
        val format: DateFormat = SimpleDateFormat("hh:mm a")
        // Only the time of day is set; today's date stays in the Calendar but is not printed.
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        return format.format(calendar.time)
    }
    /**
     * Bind the view holder to the specified monitor.
     */
    private fun bindMonitor(monitor: Monitor?, monitorId: String?) {
        if (monitor == null) {
            showPlaceholder()
            this.monitorId = null

        } else {
            // Every attached holder receives every monitorUpdate broadcast, so a non-null id that
            // differs from this row's id is ignored; a null id, as from registerBroadcasts, is
            // always accepted.
            if (monitorId != null && monitorId != this.monitorId) {
                /*
                 * We have been asked to update a different Monitor so ignore it
                 */
                return
            } else {
                // show the Monitor name
                monitorButton.text = monitor.name
                monitorButtonForPhone.text = monitor.name
                this.monitorId = monitor.id  /* Keep track of new Monitor ID */
                if (monitor.monitorEnabled!!) {
                    val items = ArrayList<String>();
                    monitor.actions?.notificationEnabled?.apply {
                        if (this) {
                            items.add("Notify");
                        }
                    }
                    monitor.actions?.autoActionEnabled?.apply {
                        if (this) {
                            items.add("Action");
                        }
                    }
                    monitor.actions?.launchMyAppEnabled?.apply {
                        if (this) {
                            items.add("App");
                        }
                    }
                    // The enabled actions are joined with commas and a final " & ": three give
                    // "Notify, Action & App", two give "Notify & App", one gives just its name and
                    // none gives an empty status.
                    val sb = StringBuilder();
                    for (index in 0 until items.size) {
                        if (index>0) {
                            if(index==items.size-1){
                                sb.append(" & ")
                            } else {
                                sb.append(", ")
                            }
                        }
                        sb.append(items[index]);
                    }
                    statusText.text = sb.toString();
                    val startTime = monitor.startTime;
                    val endTime = monitor.endTime

                    // Times are minutes from midnight, so 450 becomes 7:30, shown as "07:30 AM".
                    // If either time is null, the time text is cleared.
                    if(startTime != null && endTime != null){
                        val start = formatTime(startTime / 60, startTime % 60)
                        val end = formatTime(endTime / 60, endTime % 60)
                        monitorTimeText.text = "$start - $end"
                    } else {
                        monitorTimeText.text = ""
                    }
                } else {
                    // A disabled monitor shows no action list, and its time text is replaced with
                    // the word DISABLED.
                    statusText.text = "";
                    monitorTimeText.text = "DISABLED"
                }

                /*
                 * Hide the edit controls when the service is not found
                 */

                if (!get<HardwareDetector>(HardwareDetector::class.java).isAaServiceFound()) {
                    pencilImage.visibility = View.GONE;
                    editButton.visibility = View.GONE;
                    monitorButton.visibility = View.INVISIBLE;
                    monitorButtonForPhone.visibility = View.VISIBLE;
                }
            }
        }
    }

    /**
     * Out of add mode the row shows a monitor: its name, actions, time and edit button (the phone's
     * name button and the edit button are set again in bindMonitor).
     */
    fun setAddMode(addMode: Boolean) {
        // Turning add mode on changes no views here; showPlaceholder lays out the add row itself.
        isAddMode = addMode
        if (addMode) return
        rootLayout.visibility = View.VISIBLE
        plusImage.visibility = View.GONE
        fullMonitorButton.visibility = View.GONE
        monitorButton.setBackgroundResource(R.drawable.round_button)
        editButton.visibility = View.VISIBLE
        pencilImage.visibility = View.VISIBLE
        enabledActionsText.visibility = View.VISIBLE
        timeLayout.visibility = View.VISIBLE
    }

    /**
     * Show the placeholder used to add a new Monitor
     */
    private fun showPlaceholder() {
        // The add row is hidden only when the main activity exists and the service is not found;
        // setAddMode(false) on a later bind makes the root visible again.
        if ((ActivityMain.getInstance() != null) && (!get<HardwareDetector>(HardwareDetector::class.java).isAaServiceFound())) {
            // Hide the placeholder row
            rootLayout.visibility = View.GONE;
            return;
        }
        // Setting add mode here makes a click on a name button open the editor for a new monitor
        // instead of selecting one.
        isAddMode = true
        plusImage.visibility = View.VISIBLE
        // Removing the background and both names leaves only the plus image and the full-width
        // button as the visible control.
        monitorButton.background = null
        monitorButton.text = "";
        monitorButtonForPhone.text = "";
        editButton.visibility = View.GONE
        pencilImage.visibility = View.GONE
        enabledActionsText.visibility = View.INVISIBLE
        timeLayout.visibility = View.INVISIBLE
        fullMonitorButton.visibility = View.VISIBLE
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.button_edit_monitor -> {
                // When activation has expired, editing is replaced by the activation screen; if no
                // main activity instance exists, the click does nothing.
                val mode: Aircon.ActivationCodeStatus =
                    AirconFunctions.activationCodeStatus
                if (mode == Aircon.ActivationCodeStatus.expired) {
                    /*
                     * Activation has expired, show the activation screen
                     */
                    val activityMain: ActivityMain? = ActivityMain.getInstance();
                    activityMain?.apply {
                        AppUtils.dispatchActivityAction(this, "FragmentActivation", 0)
                    }
                } else {
                    // The edit button reports the holder's current position, which the listener
                    // uses to find the monitor.
                    monitorListener.onMonitorEdit(position);
                }
            }

            R.id.full_monitor_button, R.id.monitor_button, R.id.monitor_button_for_phone -> {
                // In add mode the name buttons pass the same activation check and then open the
                // editor for a new monitor; otherwise they only report the selected position.
                if (isAddMode) {
                    /*
                     * Check the activation status before starting edit
                     */
                    val mode: Aircon.ActivationCodeStatus =
                        AirconFunctions.activationCodeStatus
                    if (mode == Aircon.ActivationCodeStatus.expired) {
                        /*
                         * Activation has expired, show the activation screen
                         */
                        val activityMain: ActivityMain? = ActivityMain.getInstance();
                        activityMain?.apply {
                            AppUtils.dispatchActivityAction(
                                this,
                                "FragmentActivation",
                                0
                            )
                        }
                    } else {
                        /*
                         * We have clicked setup Monitor
                         */
                        monitorListener.onMonitorEdit(position);
                    }
                } else {
                    /*
                     * Notify the listener that this Monitor was selected
                     */
                    monitorListener.onMonitorSelected(position);
                }
            }
        }
    }
}

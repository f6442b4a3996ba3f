/*
 * Shows one schedule snapshot slot in a list row: its name, highlighted weekdays, enabled styling
 * and either a start time or a start–stop range, or a "+" placeholder when the slot is empty.
 * register() subscribes a weakly held receiver to the local schedule-update broadcast and then
 * binds straight from MasterStore, while unregister() removes that same receiver. Broadcasts that
 * carry a snapshot id rebind the row only when that id matches the snapshot at this row's adapter
 * position. Both binding paths lock on the MasterStore class while reading. Taps and long presses
 * on the name forward the row position to ProgramListener.
 */
package com.renrilin.advantage.aircon

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.data.SnapshotData
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.lights.LightViewHolder
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import timber.log.Timber

class ViewHolderSnapshot(
    itemView: View,
    private val enabledTextColor: Int,
    private val activeTextColor: Int,
    private val inactiveTextColor: Int,
    private val programListener: ProgramListener
) : LightViewHolder(itemView), View.OnLongClickListener {

    /**
     * Created once per holder, so unregister() removes exactly the instance that register() added.
     */
    private val receiver = ScheduleReceiver(this)
    interface ProgramListener {
        fun onProgramClick(indexAt: Int)
    }

    /**
     * Format and both calendars are mutable and reused on every bind; only hour and minute are
     * set, so the output is a 12-hour time with AM/PM, e.g. 810 minutes gives "01:30 PM".
     */
    @SuppressLint("SimpleDateFormat")
    private val simpleDateFormat = SimpleDateFormat("hh:mm a")
    private val cal1 = Calendar.getInstance()
    private val cal2 = Calendar.getInstance()

    private val txtNameView: TextView = itemView.findViewById(R.id.txtProgramName)
    private val layoutProgramName: LinearLayout = itemView.findViewById(R.id.layoutprogramname)
    private val daysAndTimeLayout: LinearLayout = itemView.findViewById(R.id.daysAndTimeLayout)

    private val mondayView: TextView = itemView.findViewById(R.id.Monday)
    private val tuesdayView: TextView = itemView.findViewById(R.id.Tuesday)
    private val wednesdayView: TextView = itemView.findViewById(R.id.Wednesday)
    private val thursdayView: TextView = itemView.findViewById(R.id.Thursday)
    private val fridayView: TextView = itemView.findViewById(R.id.Friday)
    private val saturdayView: TextView = itemView.findViewById(R.id.Saturday)
    private val sundayView: TextView = itemView.findViewById(R.id.Sunday)
    private val txtTimeView = itemView.findViewById<TextView>(R.id.txtProgramTime)

    /**
     * Although declared as a TextView, it serves as the marker shown only for disabled snapshots.
     */
    private val disableLayout = itemView.findViewById<TextView>(R.id.disableLayout)

    /**
     * The holder itself is both listeners, through the onClick and onLongClick overrides below.
     */
    init {
        txtNameView.setOnClickListener(this)
        txtNameView.setOnLongClickListener(this)
    }

    override fun bind(indexAt: Int) {
        // intentionally blank
    }

    /**
     * Updates the view from the snapshot at this index, or shows the default view if no snapshot is defined there
     */
    private fun bindSnapshot(masterStore: MasterStore, updatedSnapshotId: String?) {
        Timber.d("DBG DB ViewHolderSnapshot.update:$updatedSnapshotId")
        val snapshot = masterStore.getSnapshotAt(indexAt())

        if (snapshot == null) {
            showEmpty()
        } else {
            // A null id forces a full rebind. A non-null id rebinds only its own snapshot, so
            // broadcasts about other snapshots leave the row unchanged. An empty slot reaches
            // showEmpty() whatever the id.
            if (updatedSnapshotId == null || updatedSnapshotId == snapshot.snapshotId) {
                Timber.d("DBG DB Updating snapshot ${snapshot.snapshotId}")
                txtNameView.text = snapshot.name

                // highlight active days
                val days = snapshot.activeDays
                // activeDays is a bitmask with bit 0 for Sunday and bits 1 to 6 for Monday to
                // Saturday, e.g. 0x3E lights Monday to Friday; a null mask shows every day as
                // inactive.
                if (days != null && (days and 0x2) == 0x2) {
                    mondayView.setTextColor(activeTextColor)
                } else {
                    mondayView.setTextColor(inactiveTextColor)
                }
                if (days != null && (days and 0x4) == 0x4) {
                    tuesdayView.setTextColor(activeTextColor)
                } else {
                    tuesdayView.setTextColor(inactiveTextColor)
                }
                if (days != null && (days and 0x8) == 0x8) {
                    wednesdayView.setTextColor(activeTextColor)
                } else {
                    wednesdayView.setTextColor(inactiveTextColor)
                }
                if (days != null && (days and 0x10) == 0x10) {
                    thursdayView.setTextColor(activeTextColor)
                } else {
                    thursdayView.setTextColor(inactiveTextColor)
                }
                if (days != null && (days and 0x20) == 0x20) {
                    fridayView.setTextColor(activeTextColor)
                } else {
                    fridayView.setTextColor(inactiveTextColor)
                }
                if (days != null && (days and 0x40) == 0x40) {
                    saturdayView.setTextColor(activeTextColor)
                } else {
                    saturdayView.setTextColor(inactiveTextColor)
                }
                if (days != null && (days and 0x1) == 0x1) {
                    sundayView.setTextColor(activeTextColor)
                } else {
                    sundayView.setTextColor(inactiveTextColor)
                }
                // Undoes the INVISIBLE set by showEmpty() when this holder previously showed an
                // empty slot.
                if (daysAndTimeLayout.visibility != View.VISIBLE) {
                    daysAndTimeLayout.visibility = View.VISIBLE
                }

                // Set background blue if program enabled
                if (snapshot.enabled == true) {
                    // A null enabled value is treated as disabled. Disabled rows show
                    // disableLayout and hide the time text, and enabled rows do the reverse.
                    layoutProgramName.setBackgroundResource(R.drawable.blue_button_snapshot)
                    txtNameView.setTextColor(enabledTextColor)
                    disableLayout.visibility = View.GONE
                    txtTimeView.visibility = View.VISIBLE
                } else {
                    layoutProgramName.setBackgroundResource(R.drawable.round_button_normal_snapshot)
                    txtNameView.setTextColor(activeTextColor)
                    disableLayout.visibility = View.VISIBLE
                    txtTimeView.visibility = View.GONE
                }

                // AirconFunctions is refreshed before isStartTimeOnly is asked about the current
                // aircon. A true result shows only the start time.
                AirconFunctions.refresh()
                val isIntelliSupported: Boolean =
                    AirconFunctions.isStartTimeOnly(masterStore.getCurrentAircon())

                if (isIntelliSupported) {
                    // startTime and stopTime are minutes since midnight, e.g. 450 becomes hour 7,
                    // minute 30, formatted as "07:30 AM".
                    cal1.set(Calendar.HOUR_OF_DAY, snapshot.startTime!! / 60)
                    cal1.set(Calendar.MINUTE, snapshot.startTime!! % 60)
                    val startTime: String = simpleDateFormat.format(cal1.time)

                    // A single time is centred and a range uses no gravity. The params are
                    // assigned back so the view picks up the changed gravity.
                    val layoutParams = txtTimeView.layoutParams as LinearLayout.LayoutParams
                    layoutParams.gravity = Gravity.CENTER
                    txtTimeView.layoutParams = layoutParams
                    txtTimeView.text = startTime
                } else {
                    val layoutParams = txtTimeView.layoutParams as LinearLayout.LayoutParams
                    layoutParams.gravity = Gravity.NO_GRAVITY
                    txtTimeView.layoutParams = layoutParams
                    txtTimeView.text = formatTimeRange(
                        startHour     = snapshot.startTime!! / 60,
                        startMinute   = snapshot.startTime!! % 60,
                        endHour       = snapshot.stopTime!! / 60,
                        endMinute     = snapshot.stopTime!! % 60
                    )
                }
            }
        }
    }

    /**
     * Uses cal1 for the start and cal2 for the end, e.g. start 1320 and stop 390 give "10:00 PM -
     * 06:30 AM". The dates are never compared, so an end earlier in the day is printed as is.
     */
    private fun formatTimeRange(startHour: Int, startMinute: Int, endHour: Int, endMinute: Int): String {
        cal1.set(Calendar.HOUR_OF_DAY, startHour)
        cal1.set(Calendar.MINUTE, startMinute)
        cal2.set(Calendar.HOUR_OF_DAY, endHour)
        cal2.set(Calendar.MINUTE, endMinute)

        val startStr = simpleDateFormat.format(cal1.time) // "hh:mm a"
        val endStr = simpleDateFormat.format(cal2.time)

        return "$startStr - $endStr"
    }

    private fun hasSchedule(schedule: SnapshotData): Boolean {
        return when {
            schedule.startTime == 0 && schedule.stopTime == 0 -> false
            else -> true
        }
    }

    /**
     * Day colours and the time text are left stale. They stay hidden because INVISIBLE hides
     * daysAndTimeLayout while keeping its space in the layout.
     */
    private fun showEmpty() {
        layoutProgramName.setBackgroundResource(R.drawable.round_button_normal_snapshot)
        txtNameView.setTextColor(activeTextColor)
        txtNameView.text = "+"
        disableLayout.visibility = View.GONE
        daysAndTimeLayout.visibility = View.INVISIBLE
    }

    fun register() {
        // Removing first keeps repeated register() calls from adding the same receiver to
        // LocalBroadcastManager more than once.
        unregister()

        Timber.d("DBG DB registerBroadcasts for ViewHolderSnapShot")
        val context = txtNameView.context
        context?.let {
            val intentFilter = IntentFilter("com.renrilin.advantage.scheduleDataUpdate")
            LocalBroadcastManager.getInstance(it).registerReceiver(receiver, intentFilter)
        }
        // The null id requests a full bind. The lock is the same MasterStore class lock the
        // receiver takes before it binds.
        synchronized(MasterStore::class.java) {
            bindSnapshot(MasterStore.instance(), null)
        }
    }

    fun unregister() {
        Timber.d("unregisterBroadcasts")
        // Uses the same view context as register(), so the lookup reaches the same
        // LocalBroadcastManager instance.
        val context = txtNameView.context
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
        } catch (ex: IllegalArgumentException) {
            // the receiver may not be registered
            AppUtils.logException(ex)
        }
    }

    override fun onClick(clicked: View) {
        programListener.onProgramClick(indexAt())
    }

    override fun onLongClick(clicked: View): Boolean {
        programListener.onProgramClick(indexAt())
        // Consumed, so the click that follows a long press does not open the plan again.
        return true
    }

    /**
     * adapterPosition can be RecyclerView.NO_POSITION while the adapter has pending changes or the
     * holder is detached, and that value is then passed on to getSnapshotAt or the listener.
     */
    private fun indexAt(): Int = adapterPosition

    private class ScheduleReceiver(viewHolderSnapshot: ViewHolderSnapshot) :
        BroadcastReceiver() {
        /**
         * Held weakly so a registration still left in LocalBroadcastManager does not keep the
         * holder alive. Once the holder is collected, onReceive returns without doing anything.
         */
        private val viewHolderRef = WeakReference(viewHolderSnapshot)

        override fun onReceive(context: Context, intent: Intent) {
            val holder = viewHolderRef.get() ?: return
            Timber.d("DBG DB ViewHolderSnapshot.onReceive broadcast of ${holder.indexAt()}")
            when (intent.action) {
                "com.renrilin.advantage.scheduleDataUpdate" -> {
                    val updatedSnapshotId = intent.getStringExtra("snapshotId")
                    Timber.d("DBG DB receiving scheduleDataUpdate broadcast")
                    // Null or empty ids are ignored, so a broadcast never triggers the full rebind
                    // that register() does.
                    if (!updatedSnapshotId.isNullOrEmpty()) {
                        Timber.d("DBG DB receiving scheduleDataUpdate broadcast for $updatedSnapshotId")
                        synchronized(MasterStore::class.java) {
                            holder.bindSnapshot(MasterStore.instance(), updatedSnapshotId)
                        }
                    }
                }
                // Any other action falls through the when and is ignored.
                null -> Timber.d("Warning null intent.getAction")
            }
        }
    }

    companion object {
        private val TAG: String = ViewHolderSnapshot::class.java.simpleName
    }
}

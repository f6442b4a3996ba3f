/*
 * Shows the light alarms held in MasterStore's lightAlarms store as a RecyclerView list, with each
 * row bound only by its position. The item count is read from that store under a lock on the
 * MasterStore class. The same lock is taken when this adapter sets itself as the store's
 * alarm-change listener or clears it. Once registered, add, remove and update callbacks become
 * range notifications, so rows change in place without a full reload. Each holder registers its
 * broadcasts when attached to the window and unregisters them when detached, so only rows on
 * screen listen.
 */
package com.renrilin.advantage.lights

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.data.AlarmStore
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import timber.log.Timber

/**
 * The constructor position is passed unchanged to every holder created here; it is separate from
 * the position parameter of onBindViewHolder.
 */
class LightAlarmAdapter(
    private val position: Int,
    private val enabledColor: Int,
    private val disabledColor: Int,
    private val alarmListener: LightAlarmViewHolder.AlarmListener
) : RecyclerView.Adapter<LightAlarmViewHolder>(), AlarmStore.AlarmChangeListener {


    companion object {
        private val TAG: String = LightAlarmAdapter::class.java.simpleName
    }


    override fun onBindViewHolder(holder: LightAlarmViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): LightAlarmViewHolder {
        val view: View = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.layout_light_alarm_home_screen, viewGroup, false)
        return LightAlarmViewHolder(
            view,
            position,
            enabledColor,
            disabledColor,
            alarmListener
        )
    }

    override fun onViewAttachedToWindow(holder: LightAlarmViewHolder) {
        holder.registerBroadcasts()
    }

    override fun onViewDetachedFromWindow(holder: LightAlarmViewHolder) {
        holder.unregisterBroadcasts()
    }

    /**
     * Pair this with unregisterAlarmListener, which sets the listener back to null; between the
     * two calls, store changes reach this adapter.
     */
    fun registerAlarmListener() {
        synchronized(MasterStore::class.java) {
            MasterStore.getInstance().stores.lightAlarms.setOnAlarmChangeListener(this)
        }
    }

    fun unregisterAlarmListener() {
        synchronized(MasterStore::class.java) {
            MasterStore.getInstance().stores.lightAlarms.setOnAlarmChangeListener(null)
        }
    }

    /********** Implementation required for dispatching alarm updates **********/
    override fun onAlarmAdded(alarmId: String?, index: Int, numAdded: Int) {

        Timber.d("Alarm added $alarmId at $index")
        // Example: index 2 with numAdded 3 marks rows 2 to 4 as new, and the old row 2 moves to
        // position 5.
        notifyItemRangeInserted(index, numAdded)
    }

    override fun onAlarmRemoved(alarmId: String?, startIndex: Int, numRemoved: Int) {
        Timber.d("Removing alarm $alarmId from $startIndex")
        notifyItemRangeRemoved(startIndex, numRemoved)

    }

    override fun onAlarmUpdated(alarmId: String?, index: Int) {
        Timber.d("Alarm updated $alarmId at $index")
        notifyItemChanged(index)
    }

    /**
     * Taken under the same lock as listener registration, so the count comes from the store as it
     * stands when asked.
     */
    override fun getItemCount(): Int {
        synchronized(MasterStore::class.java) {
            return MasterStore.getInstance().stores.lightAlarms.numberOfAlarms()
        }
    }


}

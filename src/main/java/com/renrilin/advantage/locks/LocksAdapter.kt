/*
 * Binds LockModel rows into inflated layout_lock views. A full bind goes through
 * LockViewHolder.bind, which receives the repository each time. When LockDiffCallback has supplied
 * change lists, only the affected views are updated.
 */
package com.renrilin.advantage.locks

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.locks.model.LockModel
import timber.log.Timber

class LocksAdapter(private val locksRepository: LocksRepository) :
    ListAdapter<LockModel, LockViewHolder>(LockDiffCallback()) {

    override fun onBindViewHolder(holder: LockViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item, locksRepository)
    }

    /**
     * Payloads may hold several change lists when more than one diff lands before the row is
     * rebound; each is applied in turn using the current item at this position.
     */
    override fun onBindViewHolder(holder: LockViewHolder, position: Int, payloads: MutableList<Any>) {
        val item = getItem(position)

        if (payloads.isEmpty()) {
            Timber.d("onBindViewHolder payload is null")
            // An empty payload list means a full rebind, and the base implementation forwards it
            // to the two-argument onBindViewHolder above.
            super.onBindViewHolder(holder, position, payloads)
        } else {
            // Handle partial update of view holder
            Timber.d("onBindViewHolder payload is $payloads")
            for (payload in payloads) {
                if (payload is List<*>) {
                    val list = payload
                    for (change in list) {
                        Timber.d(change?.toString())
                        // OK to compare referenced as same enum type
                        when (change) {
                            LockChange.NAME -> {
                                holder.setLockName(item.name)
                            }

                            // Both state changes call updateState with both values, so when both
                            // changed in one diff the holder is updated twice with the same pair.
                            LockChange.DESIRED_STATE -> {
                                holder.updateState(item.desiredState, item.actualState)
                            }

                            LockChange.REPORTED_STATE -> {
                                holder.updateState(item.desiredState, item.actualState)
                            }

                            LockChange.UPDATED_TIMESTAMP -> {
                                holder.setUpdatedTimestamp(item.timeStampText)
                            }

                            LockChange.LOW_BATTERY -> {
                                holder.setLowBattery(item.lowBattery)
                            }
                        }
                    }
                } else {
                    Timber.e("List not supplied as payload")
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LockViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_lock, parent, false)
        return LockViewHolder(view)
    }
}

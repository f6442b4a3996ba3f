/*
 * Tells RecyclerView's ListAdapter how to diff lock rows. Rows match by deviceId and count as
 * unchanged when five displayed fields are equal. Otherwise the callback yields a list of
 * LockChange values, which LocksAdapter reads to redraw only the affected views.
 */
package com.renrilin.advantage.locks

import androidx.recyclerview.widget.DiffUtil
import com.renrilin.advantage.locks.model.LockModel

class LockDiffCallback : DiffUtil.ItemCallback<LockModel>() {

    override fun areItemsTheSame(oldItem: LockModel, newItem: LockModel) =
        oldItem.deviceId == newItem.deviceId

    /**
     * Compares only the fields the row shows rather than using equals, so a difference in any
     * other LockModel field leaves the row untouched.
     */
    @Suppress("DIFF_FROM_EQUALS")
    override fun areContentsTheSame(oldItem: LockModel, newItem: LockModel) =
        oldItem.name == newItem.name &&
            oldItem.actualState == newItem.actualState &&
            oldItem.desiredState == newItem.desiredState &&
            oldItem.timeStampText == newItem.timeStampText &&
            oldItem.lowBattery == newItem.lowBattery

    override fun getChangePayload(oldItem: LockModel, newItem: LockModel): Any? {
        val changeSet = mutableListOf<LockChange>()
        if (oldItem.name != newItem.name) {
            changeSet.add(LockChange.NAME)
        }
        if (oldItem.actualState != newItem.actualState) {
            changeSet.add(LockChange.REPORTED_STATE)
        }
        if (oldItem.desiredState != newItem.desiredState) {
            changeSet.add(LockChange.DESIRED_STATE)
        }
        if (oldItem.timeStampText != newItem.timeStampText) {
            changeSet.add(LockChange.UPDATED_TIMESTAMP)
        }
        if (oldItem.lowBattery != newItem.lowBattery) {
            changeSet.add(LockChange.LOW_BATTERY)
        }

        // Returning null instead of an empty list makes DiffUtil deliver an empty payload list,
        // which the adapter treats as a full rebind.
        if (changeSet.isEmpty()) {
            return null
        }

        return changeSet
    }
}

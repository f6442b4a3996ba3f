/*
 * Holds the current system state and a minute clock for the app. onMasterDataUpdate turns each
 * master data update into a SystemListenerModel, publishes it, and then forwards the raw data on
 * masterDataSubject. The toggles flip on minute, quarter-hour and day boundaries, all driven by
 * tick.
 */
package com.renrilin.advantage.systemlistener

import android.os.Build
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.locks.model.AllowedDevice
import com.renrilin.advantage.membership.model.MembershipStatus
import com.renrilin.advantage.systemlistener.model.SystemListenerModel
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import timber.log.Timber
import java.util.Locale
import java.util.concurrent.TimeUnit

class SystemListener {
    val modelSubject: BehaviorSubject<SystemListenerModel> = BehaviorSubject.create()
    /**
     * A PublishSubject, so subscribers receive only the updates that arrive after they subscribe,
     * unlike modelSubject, which replays the latest model.
     */
    val masterDataSubject: PublishSubject<MasterData> = PublishSubject.create()
    /**
     * The toggles carry no count; subscribers react to each flip rather than to the value.
     */
    val minuteToggle = BehaviorSubject.createDefault(true)
    val dayToggle = BehaviorSubject.createDefault(true)
    val quarterHourToggle = BehaviorSubject.createDefault(true)
    /**
     * Int.MAX_VALUE is used when the system gives no wait time.
     */
    var lockDoorReminderTime: Int = Int.MAX_VALUE
    var minuteCounter = 0

    val deviceName: String
        // the manufacturer is prefixed unless the model already starts with it; first letter capitalised
        get() {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            // For example, manufacturer "Maker" with model "Maker M1" gives "Maker M1", and model
            // "M1" also gives "Maker M1".
            if (model!!.startsWith(manufacturer!!)) {
                return model.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ENGLISH) else it.toString() }
            } else {
                return "$manufacturer $model".replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ENGLISH) else it.toString() }
            }
        }

    private fun toAllowedDevices(map: HashMap<String, String?>?): Set<AllowedDevice> {
        // Entries with null values are dropped, so {"a":"x","b":null} gives one
        // AllowedDevice("a","x"); a null map gives an empty set.
        return map?.filterValues{it!=null}?.map {AllowedDevice(it.key, it.value!!)}?.toSet() ?: setOf()
    }

    private fun toMembershipStatus(status: String?): MembershipStatus =
        status?.let { MembershipStatus.valueOf(it) } ?: MembershipStatus.NotAMember

    init {
        // The clock: one tick a minute, for as long as the app runs.
        Observable.interval(1, TimeUnit.MINUTES).subscribe { tick() }
    }

    /**
     * The counter runs from 1 to 1440 and then resets. 1440 divides by 15, so the call that resets
     * it also flips quarterHourToggle.
     */
    fun tick() {
        // A missing value is treated as true before it is negated.
        minuteToggle.onNext(!(minuteToggle.value ?: true))
        if (++minuteCounter % 15 == 0) quarterHourToggle.onNext(!(quarterHourToggle.value ?: true))
        if (minuteCounter == 1440) {
            dayToggle.onNext(!(dayToggle.value ?: true))
            minuteCounter = 0
        }
    }

    fun onMasterDataUpdate(masterData: MasterData) {
        Timber.d("System update received")
        val systemData = masterData.system.copy()
            
        lockDoorReminderTime = systemData.lockDoorReminderWaitTime ?: Int.MAX_VALUE
            
        val model = SystemListenerModel(
            rid = systemData.rid ?: "",
            systemName = systemData.name ?: "",
            allowedDevice = toAllowedDevices(systemData.deviceIdsV2),
            membershipStatus = toMembershipStatus(systemData.membershipStatus)
        )
        // The model is emitted before the raw master data, so model subscribers see the new state
        // first.
        modelSubject.onNext(model)
        masterDataSubject.onNext(masterData)
    }
}

/*
 * Shows one row of the dim offset setup list and reports which row the user picks.
 * bindLightAtPosition reads a ThingItem from dimOffsetSettingStore by position, shows its name and
 * sets a power click handler. That handler moves DimOffsetAdapter's selectedPosition and passes
 * the item to the caller's listener. The item's id is kept as lightId, which registerBroadcasts
 * and LightDataReceiver use to look up the light in lightStore and refresh its name. The name
 * background is not driven by light data here; callers set it with setNameBackgroundVisible.
 */
package com.renrilin.advantage.lights

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.Button
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.AutoScaleEmojiTextView
import com.renrilin.advantage.data.Light
import com.renrilin.advantage.data.ThingItem
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import timber.log.Timber
import java.lang.ref.WeakReference

/**
 * The adapter is shared by every row and holds the single selectedPosition that clicks update.
 */
class ViewHolderLightInDimOffset(view: View, private val viewType: Int, private val adapterLightsDimOffsetSetup: DimOffsetAdapter) : RecyclerView.ViewHolder(view)  {

    /**
     * Starts as an empty string rather than null, so the non-null assertion in registerBroadcasts
     * holds before the first bind.
     */
    private var lightId: String? = ""
    private var lightName: String? = null
    private val nameText: AutoScaleEmojiTextView
    private val lightDataReceiver = LightDataReceiver(this)
    private val nameBackground: View
    private val unblockRunnable: UnblockLightsRunnable
    private val powerView : View

    init {
        nameBackground = view.findViewById(R.id.light_name_background)
        nameText = view.findViewById(R.id.light_name)
        powerView = view.findViewById(R.id.light_power)
        // Here viewType only logs, and for 3 and 6 casts powerView to Button, which throws if the
        // view is of another type; no listener is attached until bindLightAtPosition.
        when (viewType) {
            2 -> {
                Timber.d("ViewHolderLightInDimOffset: light")
            }

            5 -> {
                Timber.d("ViewHolderLightInDimOffset: light")
            }

            3 -> {
                Timber.d("ViewHolderLightInDimOffset: relay")
                this.powerView as Button
            }
            6 -> {
                Timber.d("ViewHolderLightInDimOffset: relay")
                this.powerView as Button
            }
            else -> {
                Timber.d("ViewHolderLightInDimOffset: nothing")
            }
        }
        val context = itemView.context
        unblockRunnable = UnblockLightsRunnable(context)
    }

    /**
     * Each successful bind replaces the power view's click listener with one that captures the
     * current item and listener; when the item is null, the listener from the earlier binding
     * stays.
     */
    fun bindLightAtPosition(position: Int,listener : DimOffsetAdapter.OnDimOffsetSelectedListener) {
        synchronized(MasterStore::class.java) {
            val dimOffsetSetupItem : ThingItem? = MasterStore.getInstance().stores.dimOffsetSettingStore.getItemAtPositionForDimOffsetSetup(position)
            if (dimOffsetSetupItem != null) {
                lightId = dimOffsetSetupItem.id
                val dimOffsetSetupItemName = dimOffsetSetupItem.name
                if (dimOffsetSetupItemName != null) {
                    Timber.d("bind: light name is :$dimOffsetSetupItemName")
                    nameText.text = dimOffsetSetupItem.name
                } else {
                    Timber.d("bind: light name is null")
                }

                powerView.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View) {
                        // The item captured at bind time is reported; it is not re-read when the
                        // click happens.
                        Timber.d("onClick2:" + dimOffsetSetupItem.id)
                        // Clicks are ignored while adapterPosition yields RecyclerView.NO_POSITION.
                        if (adapterPosition == RecyclerView.NO_POSITION) {
                            return
                        }
                        val setup = adapterLightsDimOffsetSetup
                        // Refresh the previously selected row, then the newly selected one
                        setup.refreshSelection(setup.selectedPosition)
                        // The old row must be refreshed before selectedPosition is overwritten.
                        // For example, with row 2 selected, a click on row 5 refreshes 2, stores
                        // 5, refreshes 5 and then notifies the listener.
                        setup.selectedPosition = adapterPosition
                        setup.refreshSelection(setup.selectedPosition)
                        listener.onDimOffsetSelected(dimOffsetSetupItem)
                    }


                })
            } else {
                Timber.d("DBG datalight is null")
            }
        }
        Timber.d("bind $lightId")
    }

    fun getLightId(): String? {
        return lightId
    }

    /**
     * Unregistering first prevents a duplicate registration, and the store read then brings the
     * name up to date; a null lightId throws at the non-null assertion.
     */
    fun registerBroadcasts() {
        unregisterBroadcasts()
        Timber.d("registerBroadcasts $lightId")
        var context = itemView.context
        if (context != null) {
            val lightFilter = IntentFilter("com.renrilin.advantage.lightDataUpdate")
            LocalBroadcastManager.getInstance(context).registerReceiver(lightDataReceiver, lightFilter)
        }
        synchronized(MasterStore::class.java) {
            val model = MasterStore.getInstance()
            // The dim offset item's id is looked up in lightStore; a null result leaves the row as
            // it is.
            var light = model.stores.lightStore.getLightForAlarmEdit(lightId!!)
            if (light != null) {
                lightId = light.id

                bindLightData(light, true)
            }
        }
    }

    /**
     * INVISIBLE keeps the background's space in the layout, so the row does not shift.
     */
    fun setNameBackgroundVisible(enableInScene: Boolean) {
        if (enableInScene) {
            nameBackground.visibility = View.VISIBLE
        } else {
            nameBackground.visibility = View.INVISIBLE
        }
    }

    fun setLightId(lightId: String?) {
        this.lightId = lightId
    }

    /**
     * The handler is null while the view is detached; IllegalArgumentException is recorded through
     * AppUtils instead of being thrown.
     */
    fun unregisterBroadcasts() {
        Timber.d("unregisterBroadcasts $lightId")
        val context = itemView.context
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(lightDataReceiver)
            val handler = itemView.handler
            handler?.removeCallbacks(unblockRunnable)
        } catch (e: IllegalArgumentException) {
            AppUtils.recordError(e)
        }
    }

    /**
     * Only the name is refreshed here, and only when it differs from the cached lightName.
     */
    private fun bindLightData(light: Light?, showBrightness: Boolean) {
        if (light == null) {
            Timber.d("Warning no data for this light!")
            return
        }
        if (light.name != lightName) {
            lightName = light.name
            nameText.text = lightName
        }
    }

    /**
     * The context is held weakly so a pending callback does not keep it alive; once collected, run
     * does nothing.
     */
    private class UnblockLightsRunnable(context: Context) : Runnable {
        val contextRef = WeakReference(context)
        override fun run() {
            val context = contextRef.get()
            if (context != null) {
                synchronized(MasterStore::class.java) {
                    val model = MasterStore.getInstance()
                    model.stores.lightStore.setBlockLightUpdates(context, false)
                }
            }
        }

    }

    private class LightDataReceiver(viewHolderLight: ViewHolderLightInDimOffset) : BroadcastReceiver() {
        private val holderRef: WeakReference<ViewHolderLightInDimOffset>
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts that arrive after the holder has been collected are dropped.
            val holder = holderRef.get() ?: return
            val action = intent.getAction()
            if (action != null) {
                if (action == "com.renrilin.advantage.lightDataUpdate") {
                    val lightId = intent.getStringExtra("roomId")
                    // The receiver rebinds only for a broadcast whose "roomId" extra matches this
                    // row's lightId; a missing extra is logged, and other ids are ignored.
                    if (lightId != null && lightId == holder.lightId) {
                        synchronized(MasterStore::class.java) {
                            val model = MasterStore.getInstance()
                            val light = model.stores.lightStore.getLightForAlarmEdit(holder.getLightId()!!)
                            if (light != null) {
                                holder.bindLightData(light, false)
                            } else {
                                Timber.d("Warning cannot find data for light " + holder.lightId)
                            }
                        }
                    } else if (lightId == null) {
                        Timber.d("Warning - receiving broadcast with null roomID")
                    }
                }
            } else {
                Timber.d("Warning null intent.getAction")
            }
        }

        init {
            holderRef = WeakReference(viewHolderLight)
        }
    }
}

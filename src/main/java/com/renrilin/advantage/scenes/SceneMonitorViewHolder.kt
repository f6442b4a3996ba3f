/*
 * Binds one monitor row of the scene editor to its item in the scene edit store. bind stores the
 * item id for a list position, refresh fetches the item by that id and draws it through
 * showMonitor, and onClick writes taps straight into the stored item. The enable and disable
 * toggles set the monitor's monitorEnabled, and the checkbox sets whether the monitor is included
 * in the scene. applyEnabledState fades and locks the toggles while the monitor is excluded. Store
 * access locks on the MasterStore class object, and refresh needs monitorId set first by bind or
 * setLightId.
 */
package com.renrilin.advantage.scenes

import android.view.View
import android.widget.CheckBox
import android.widget.ToggleButton
import com.renrilin.advantage.AutoScaleEmojiTextView
import com.renrilin.advantage.data.ThingItem
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.lights.LightViewHolder

class SceneMonitorViewHolder(
    view: View, private val viewType: Int
) : LightViewHolder(view) {
    private val nameView: AutoScaleEmojiTextView
    private val checkBox: CheckBox
    private val enableButton: ToggleButton
    private val disableButton: ToggleButton
    private val background: View
    /**
     * Set by bind, setLightId or refresh; refresh applies !! to it, so it must be non-null by
     * then.
     */
    private var monitorId: String? = ""

    /**
     * Caches the last name shown, so the text is only replaced when the name changes.
     */
    private var monitorName: String? = null

    init {
        nameView = view.findViewById(R.id.monitor_name)
        nameView.setOnClickListener(this)
        background = view.findViewById(R.id.background_image) // background of whole thing
        checkBox = view.findViewById(R.id.item_checkbox_image)
        checkBox.isChecked = true
        checkBox.setOnClickListener(this)
        enableButton = view.findViewById(R.id.btnEnable)
        enableButton.setOnClickListener(this)
        disableButton = view.findViewById(R.id.btnDisable)
        disableButton.setOnClickListener(this)
    }

    private fun setButtonsEnabled(on: Boolean) {
        enableButton.isEnabled = on
        disableButton.isEnabled = on
    }

    /**
     * When the monitor is excluded, both toggles are also unchecked so that neither shows as
     * selected; showMonitor restores them from the data once it is included again.
     */
    private fun applyEnabledState(enabled: Boolean) {
        if (enabled) {
            background.alpha = 1.0f
            nameView.alpha = 1.0f
            enableButton.alpha = 1.0f
            disableButton.alpha = 1.0f
        } else {
            background.alpha = 0.3f
            nameView.alpha = 0.3f
            enableButton.alpha = 0.3f
            disableButton.alpha = 0.3f
            enableButton.isChecked = false
            disableButton.isChecked = false
        }
        setButtonsEnabled(enabled)
    }

    private fun showMonitor(item: ThingItem?) {
        val monitor = item?.monitor
        if (item == null || monitor == null) {
            timber.log.Timber.d("Warning no data for this monitor!")
            return
        }
        if (monitor.name != monitorName) {
            monitorName = monitor.name
            nameView.text = monitor.name
        }
        // enableInScene must be non-null here, or the !! throws.
        checkBox.isChecked = item.enableInScene!!
        // A null monitorEnabled is drawn the same way as false, with disable selected.
        if (monitor.monitorEnabled != null) {
            if (monitor.monitorEnabled as Boolean) {
                enableButton.isChecked = true
                disableButton.isChecked = false
            } else {
                enableButton.isChecked = false
                disableButton.isChecked = true
            }
        } else {
            enableButton.isChecked = false
            disableButton.isChecked = true
        }
        // Applied last, so an excluded monitor clears the toggles that were just set.
        applyEnabledState(checkBox.isChecked)
    }

    /**
     * Records the item id only; drawing is left to refresh. If there is no item at that position,
     * the previous id stays.
     */
    public override fun bind(position: Int) {
        synchronized(MasterStore::class.java) {
            val item = MasterStore.getInstance().stores.sceneStore.getItemAtPositionForSceneEdit(position)
            if (item != null) {
                monitorId = item.id
            }
        }
        timber.log.Timber.d("onBind $monitorId")
    }

    /**
     * Returns the monitor id under the same accessor name the light holder uses.
     */
    fun getLightId(): String? {
        return monitorId
    }

    fun refresh() {
        synchronized(MasterStore::class.java) {
            val item = MasterStore.getInstance().stores.sceneStore.getItemForSceneEdit(monitorId!!)
            if (item != null) {
                monitorId = item.id
                showMonitor(item)
            }
        }
    }

    fun setLightId(id: String?) {
        monitorId = id
    }

    fun reset() {}

    override fun onClick(v: View) {
        timber.log.Timber.d("onClick")
        synchronized(MasterStore::class.java) {
            val myApplication = MasterStore.getInstance()
            val item = myApplication.stores.sceneStore.getItemAtPositionForSceneEdit(adapterPosition)
            if (item != null) {
                when (v.id) {
                    // A ToggleButton flips itself before this runs, so the pair is forced back to
                    // being mutually exclusive; tapping an already-checked enable ends with it
                    // still checked.
                    R.id.btnEnable -> {
                        enableButton.isChecked = true
                        disableButton.isChecked = false
                        item.monitor!!.monitorEnabled = true
                    }

                    R.id.btnDisable -> {
                        enableButton.isChecked = false
                        disableButton.isChecked = true
                        item.monitor!!.monitorEnabled = false
                    }

                    // The checkbox has already flipped, so isChecked is the new value. The closing
                    // showMonitor re-reads the toggles from monitorEnabled, which restores them on
                    // re-inclusion after applyEnabledState had cleared them.
                    R.id.item_checkbox_image -> {
                        applyEnabledState(checkBox.isChecked)
                        item.enableInScene = checkBox.isChecked
                        myApplication.stores.sceneStore
                            .checkAndUpdateGroupIncludedStateInEditSceneForAnItem(item)
                        showMonitor(item)
                    }
                }
            } else {
                timber.log.Timber.d("Warning clicking null monitor")
            }
        }
    }

    companion object {
        private val TAG: String = SceneMonitorViewHolder::class.java.simpleName
    }
}

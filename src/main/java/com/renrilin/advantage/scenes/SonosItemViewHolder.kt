/*
 * Binds one speaker entry in the scene editor list to its ThingItem in the MasterStore scene store
 * and writes the user's choices back to that item. bind(position) only records the item id, and
 * refresh() then looks the item up by that id and draws it through bindItem, so bind or
 * setSceneItemId has to run before refresh. Clicks on the play and stop toggles set
 * sonos.playInScene. A click on the checkbox sets enableInScene, asks the scene store to update
 * group inclusion, then redraws. Every store access runs inside a lock on the MasterStore class
 * object.
 */
package com.renrilin.advantage.scenes

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ToggleButton
import androidx.core.content.ContextCompat
import com.renrilin.advantage.AutoScaleEmojiTextView
import com.renrilin.advantage.data.ThingItem
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.lights.LightViewHolder
import timber.log.Timber

class SonosItemViewHolder(
    view: View,
    private val viewType: Int ) : LightViewHolder(view) {

    companion object {
        private val TAG = SonosItemViewHolder::class.java.simpleName
    }

    /**
     * Last room name written to nameView; the text is reassigned only when the bound name differs
     * from it.
     */
    private var lastRoomName: String? = null
    /**
     * Scene item id that refresh uses for its lookup; it must be non-null by the time refresh
     * runs.
     */
    private var itemId: String? = ""

    private val nameView: AutoScaleEmojiTextView = view.findViewById(R.id.sonos_name)
    private val backgroundView: View = view.findViewById(R.id.background_image)
    private val enableCheckBox: CheckBox = view.findViewById(R.id.item_checkbox_image)
    private val playButton: ToggleButton = view.findViewById(R.id.btnPlay)
    private val stopButton: ToggleButton = view.findViewById(R.id.btnStop)
    private val playImage: ImageView = view.findViewById(R.id.btnPlayImage)
    private val pauseImage: ImageView = view.findViewById(R.id.btnPauseImage)

    init {
        nameView.setOnClickListener(this)
        // Starts checked until bindItem copies enableInScene from the item.
        enableCheckBox.isChecked = true
        enableCheckBox.setOnClickListener(this)
        playButton.setOnClickListener(this)
        stopButton.setOnClickListener(this)
    }

    private fun setControlsEnabled(enabled: Boolean) {
        playButton.isEnabled = enabled
        stopButton.isEnabled = enabled
    }

    /**
     * True restores full opacity and enables play and stop; false fades them to 30% opacity,
     * clears both toggles and disables them, so an excluded item shows neither action chosen.
     */
    private fun setDimmed(enable: Boolean) {
        if (enable) {
            backgroundView.alpha = 1f
            nameView.alpha = 1f
            playButton.alpha = 1f
            stopButton.alpha = 1f
        } else {
            backgroundView.alpha = 0.3f
            nameView.alpha = 0.3f
            playButton.alpha = 0.3f
            stopButton.alpha = 0.3f
            playButton.isChecked = false
            stopButton.isChecked = false
        }
        setControlsEnabled(enable)
    }

    private fun bindItem(item: ThingItem?) {

        // Bind the data.
        if (item != null && item.sonos != null) {
            item.sonos?.let { dataSonos ->

                if (dataSonos.roomName != lastRoomName) {
                    lastRoomName = dataSonos.roomName
                    nameView.text = dataSonos.roomName
                }

                // enableInScene must be non-null here; the checkbox state set from it decides the
                // dimming below.
                enableCheckBox.isChecked = item.enableInScene!!
                // Play and stop work as a pair: exactly one is checked, and its image is tinted
                // white while the other image is dark grey.
                if (dataSonos.playInScene) {
                    playButton.isChecked = true
                    stopButton.isChecked = false
                    playImage.setColorFilter(ContextCompat.getColor(nameView.context, R.color.white))
                    pauseImage.setColorFilter(ContextCompat.getColor(nameView.context, R.color.darkgrey))

                }
                else {
                    playButton.isChecked = false
                    stopButton.isChecked = true

                    pauseImage.setColorFilter(ContextCompat.getColor(nameView.context, R.color.white))
                    playImage.setColorFilter(ContextCompat.getColor(nameView.context, R.color.darkgrey))
                }

                // Runs last because passing false clears both toggles that were just set above.
                setDimmed(enableCheckBox.isChecked)
            }
        } else {
            Timber.d("Warning no data for this sonos!")
        }
    }

    /**
     * Only resolves and stores the id; a null item keeps the previous id, and drawing waits for
     * refresh.
     */
    override fun bind(position: Int) {
        synchronized(MasterStore::class.java) {
            val masterStore = MasterStore.getInstance()
            val item = masterStore.stores.sceneStore.getItemAtPositionForSceneEdit(position)
            if (item != null ) {
                itemId = item.id
            }
        }
        Timber.d("onBind $itemId")
    }

    fun getSceneItemId(): String? {
        return itemId
    }

    fun refresh() {
        synchronized(MasterStore::class.java) {
            val masterStore = MasterStore.getInstance()
            // Looks the item up by id, not by position; if no item matches, nothing is redrawn.
            val item = masterStore.stores.sceneStore.getItemForSceneEdit(itemId!!)
            if (item != null) {
                itemId = item.id
                bindItem(item)
            }
        }
    }

    fun setSceneItemId(thingAddress: String?) {
        this.itemId = thingAddress
    }

    fun onRecycle() {
    }

    override fun onClick(v: View) {
        // A thing was clicked.
        Timber.d("onClick")
        synchronized(MasterStore::class.java) {
            val masterStore = MasterStore.getInstance()
            // Unlike refresh, the item here is fetched by the holder's current position.
            val item = masterStore.stores.sceneStore.getItemAtPositionForSceneEdit(position)
            if (item != null) {
                when (v.id) {
                    R.id.btnPlay -> {
                        // The toggle has already flipped its own state before the listener runs,
                        // so both states are forced; pressing play a second time leaves it checked
                        // instead of clearing it.
                        playButton.isChecked = true
                        stopButton.isChecked = false
                        pauseImage.setColorFilter(ContextCompat.getColor(v.context, R.color.darkgrey))
                        playImage.setColorFilter(ContextCompat.getColor(v.context, R.color.white))
                        item.sonos!!.playInScene = true
                    }
                    R.id.btnStop -> {
                        playButton.isChecked = false
                        stopButton.isChecked = true
                        pauseImage.setColorFilter(ContextCompat.getColor(v.context, R.color.white))
                        playImage.setColorFilter(ContextCompat.getColor(v.context, R.color.darkgrey))
                        item.sonos!!.playInScene = false
                    }
                    R.id.item_checkbox_image -> {
                        // The CheckBox has already toggled, so isChecked is the new state; it is
                        // copied to the item and group inclusion is rechecked before bindItem
                        // redraws from the item.
                        setDimmed(enableCheckBox.isChecked)
                        item.enableInScene = enableCheckBox.isChecked
                        masterStore.stores.sceneStore
                            .checkAndUpdateGroupIncludedStateInEditSceneForAnItem(item)
                        bindItem(item)
                    }
                }
            } else {
                Timber.d("Warning clicking null sonos")
            }
        }
    }
}

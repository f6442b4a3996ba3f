/*
 * View holder for a garage controller row with one door. It finds the controller for its list
 * position in MasterStore, shows whether door 1 is paired and passes pair and unpair taps to a
 * StatusCallback. bind and onClick read the store under the MasterStore class lock, then call
 * bindController, which takes the same lock again; Java monitors are reentrant, so this does not
 * block. currentUid links them: bind sets it, and onClick uses it to find the controller and to
 * name it to the callback.
 */
package com.renrilin.advantage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renrilin.advantage.data.GarageController
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.lights.LightViewHolder
import com.renrilin.advantage.libraryairconlightjson.ErrorLogger
import java.lang.ref.WeakReference
import timber.log.Timber

class GarageViewHolder constructor(view: View, private val myGCListener: StatusCallback) :
    LightViewHolder(view) {
    private val pairDoor1Button = view.findViewById<Button>(R.id.pairDoor1)
    private val unpairDoor1Button = view.findViewById<Button>(R.id.unpairDoor1)

    private val door1Text = view.findViewById<TextView>(R.id.door1_text)
    private val door1StatusImage = view.findViewById<ImageView>(R.id.sensorPairingStatusImage1)
    private val titleText = view.findViewById<TextView>(R.id.vh_mygc_title)

    /**
     * Receiver that holds this view holder only weakly; unregisterBroadcasts removes it from the
     * app-wide LocalBroadcastManager.
     */
    private val receiver = GarageReceiver(this)

    /**
     * Uid of the controller last bound; null after bindController receives null.
     */
    private var currentUid: String? = null

    init {
        pairDoor1Button.setOnClickListener(this)
        unpairDoor1Button.setOnClickListener(this)
    }

    /**
     * A null controller clears currentUid and leaves the views unchanged; otherwise the door 1
     * controls and the title are set from the controller.
     */
    private fun bindController(garageController: GarageController?) {
        currentUid = garageController?.uid
        if (garageController == null) {
            currentUid = null
            return
        }
        if (garageController.uid == currentUid) {
            Timber.d("Updating myGC " + garageController.uid)

            // Door 1 counts as paired when the thing store holds an item keyed by the uid followed
            // by 01, so uid ABC gives ABC01. Paired shows Unpair and the status image; unpaired
            // shows Pair and hides the image.
            synchronized(MasterStore::class.java) {
                // show the paired state of the door from the thing store
                if (MasterStore.getInstance().stores.thingStore.getItem(
                        (garageController.uid)
                                + "01"
                    ) != null
                ) {
                    pairDoor1Button.visibility = View.INVISIBLE
                    unpairDoor1Button.visibility = View.VISIBLE
                    door1Text.text = "Door 1 - Paired"
                    door1StatusImage.visibility = View.VISIBLE
                } else {
                    pairDoor1Button.visibility = View.VISIBLE
                    unpairDoor1Button.visibility = View.INVISIBLE
                    door1Text.text = "Door 1"
                    door1StatusImage.visibility = View.INVISIBLE
                }
            }

            // The title is updated only when the uid is non-null.
            garageController.uid?.let { uid ->
                val titleStr = "GarageController - " + uid
                titleText.text = titleStr
            }
        }
    }

    override fun bind(position: Int) {
        synchronized(MasterStore::class.java) {
            val masterData = MasterStore.getInstance()
            // position indexes the order list of controller keys, and the key selects the
            // controller from the map; if either is missing, the row keeps its previous views and
            // currentUid.
            val garageControllerKey =
                masterData.masterData.myGarageRFControllers.garageControllersOrder?.get(position)
            var garageController: GarageController? = null
            if (garageControllerKey != null) {
                garageController =
                    masterData.masterData.myGarageRFControllers.garageControllers?.get(
                        garageControllerKey
                    )
            }
            if (garageController != null) {
                currentUid = garageController.uid
                bindController(garageController)
            }
        }
    }

    fun registerBroadcasts() {
        // Any earlier registration of the receiver is removed first.
        unregisterBroadcasts()
        Timber.d("registerBroadcasts")
    }

    fun unregisterBroadcasts() {
        Timber.d("unregisterBroadcasts")

        // An IllegalArgumentException from unregistering is logged instead of reaching the caller.
        try {
            LocalBroadcastManager.getInstance(MyApp.getAppContext()).unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
            ErrorLogger.logException(e)
        }
    }

    override fun onClick(v: View) {
        Timber.d("onClick")
        var garageController: GarageController?
        synchronized(MasterStore::class.java) {
            garageController =
                MasterStore.getInstance().masterData.myGarageRFControllers.garageControllers?.get(
                    currentUid
                )
            // The callback is told about the tap even when no controller matches currentUid; only
            // the redraw afterwards is skipped.
            val garageError = (garageController == null)
            when (v.id) {
                // Arguments are the pair-or-unpair flag, door number 1 and the controller uid, so
                // an Unpair tap sends false, 1, currentUid.
                R.id.pairDoor1 -> myGCListener.onResult(true, 1, currentUid)
                R.id.unpairDoor1 -> myGCListener.onResult(false, 1, currentUid)
            }
            if (!garageError) bindController(garageController)
        }
    }

    private class GarageReceiver(viewHolder: GarageViewHolder) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Nothing is done once the view holder has been garbage collected.
            viewHolderRef.get() ?: return
            if (intent.action == null) {
                Timber.d("Warning null intent.getAction")
            }
        }

        private val viewHolderRef: WeakReference<GarageViewHolder> = WeakReference(viewHolder)
    }
}

/*
 * View holder for a garage controller row with two doors. It finds the controller for its list
 * position in MasterStore, shows whether each door is paired and passes pair and unpair taps for
 * either door to a StatusCallback. bind and onClick read MasterStore under its class lock and call
 * bindController, which takes the same lock again; Java monitors are reentrant, so this does not
 * block. currentUid is shared state: bind sets it before bindController, and onClick uses it to
 * look up the controller and to name it to the callback.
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

class MyGarageViewHolder constructor(view: View, private val myGCListener: StatusCallback) :
    LightViewHolder(view) {
    private val pairDoor1Button = view.findViewById<Button>(R.id.pairDoor1)
    private val unpairDoor1Button = view.findViewById<Button>(R.id.unpairDoor1)

    private val pairDoor2Button = view.findViewById<Button>(R.id.pairDoor2)
    private val unpairDoor2Button = view.findViewById<Button>(R.id.unpairDoor2)

    private val door1Text = view.findViewById<TextView>(R.id.door1_text)
    private val door2Text = view.findViewById<TextView>(R.id.door2_text)
    private val door1StatusImage = view.findViewById<ImageView>(R.id.sensorPairingStatusImage1)
    private val door2StatusImage = view.findViewById<ImageView>(R.id.sensorPairingStatusImage2)
    private val titleText = view.findViewById<TextView>(R.id.vh_mygc_title)

    /**
     * Holds this view holder weakly, so the receiver alone does not keep it reachable;
     * unregisterBroadcasts removes it from LocalBroadcastManager.
     */
    private val receiver = MyGarageReceiver(this)

    private var currentUid: String? = null

    init {
        pairDoor1Button.setOnClickListener(this)
        unpairDoor1Button.setOnClickListener(this)

        pairDoor2Button.setOnClickListener(this)
        unpairDoor2Button.setOnClickListener(this)
    }

    /**
     * A null controller clears currentUid. A controller whose uid differs from currentUid is
     * ignored, so the views change only for the controller this row was last bound to.
     */
    private fun bindController(myGarageController: GarageController?) {
        if (myGarageController == null) {
            currentUid = null
            return
        }
        if (myGarageController.uid == currentUid) {
            Timber.d("Updating myGC " + myGarageController.uid)

            currentUid = myGarageController.uid
            // Each door is looked up in the thing store by the uid plus a two-digit door suffix:
            // for uid ABC, door 1 is ABC01 and door 2 is ABC02. A found item means the door is
            // paired.
            synchronized(MasterStore::class.java) {
                val masterData = MasterStore.getInstance()

                // show the paired state of each door from the thing store
                if (masterData.stores.thingStore.getItem(
                        (myGarageController.uid)
                                + "01"
                    ) != null
                ) {
                    // Paired state hides Pair, shows Unpair and the status image, and adds Paired
                    // to the label.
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
                // second door
                if (masterData.stores.thingStore.getItem(
                        (myGarageController.uid)
                                + "02"
                    ) != null
                ) {
                    pairDoor2Button.visibility = View.INVISIBLE
                    unpairDoor2Button.visibility = View.VISIBLE
                    door2Text.text = "Door 2 - Paired"
                    door2StatusImage.visibility = View.VISIBLE
                } else {
                    pairDoor2Button.visibility = View.VISIBLE
                    unpairDoor2Button.visibility = View.INVISIBLE
                    door2Text.text = "Door 2"
                    door2StatusImage.visibility = View.INVISIBLE
                }
            }

            // The title is set only for a non-null uid.
            myGarageController.uid?.let { uid ->
                val titleStr = "MyGarageController - " + uid
                titleText.text = titleStr
            }
        }
    }

    override fun bind(position: Int) {
        synchronized(MasterStore::class.java) {
            val masterData = MasterStore.getInstance()
            val myGarageControllerKey =
                masterData.masterData.myGarageRFControllers.garageControllersOrder?.get(position)
            if (myGarageControllerKey != null) {
                val myGarageController =
                    masterData.masterData.myGarageRFControllers.garageControllers?.get(
                        myGarageControllerKey
                    )
                if (myGarageController != null) {
                    // currentUid is set first so the uid check inside bindController matches this
                    // controller.
                    currentUid = myGarageController.uid
                    bindController(myGarageController)
                }
            }
        }
    }

    fun registerBroadcasts() {
        // Removes any earlier registration of the receiver before anything else.
        unregisterBroadcasts()
        Timber.d("registerBroadcasts")
    }

    fun unregisterBroadcasts() {
        Timber.d("unregisterBroadcasts")
        // An IllegalArgumentException from unregistering is logged rather than passed to the
        // caller.
        try {
            LocalBroadcastManager.getInstance(MyApp.getAppContext()).unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
            ErrorLogger.logException(e)
        }
    }

    override fun onClick(v: View) {
        Timber.d("onClick")
        var myGarageController: GarageController?
        synchronized(MasterStore::class.java) {
            // The !! requires the controller map to be present: a null map throws here, while an
            // unknown uid just gives a null controller.
            myGarageController =
                MasterStore.getInstance().masterData.myGarageRFControllers.garageControllers!!.get(
                    currentUid
                )
            val myGarageError = myGarageController == null
            // Each button maps to a pair flag and a door number, so unpairDoor2 calls
            // onResult(false, 2, currentUid); the callback runs even if no controller was found.
            when (v.id) {
                R.id.pairDoor1 -> {
                    Timber.d("light alarm button pressed")
                    myGCListener.onResult(true, 1, currentUid)
                }
                R.id.pairDoor2 -> {
                    myGCListener.onResult(true, 2, currentUid)
                }
                R.id.unpairDoor1 -> {
                    myGCListener.onResult(false, 1, currentUid)
                }
                R.id.unpairDoor2 -> {
                    myGCListener.onResult(false, 2, currentUid)
                }
            }

            // When a controller was found, the row is redrawn from the thing store right after the
            // callback.
            if (!myGarageError) bindController(myGarageController)
        }
    }

    private class MyGarageReceiver(viewHolder: MyGarageViewHolder) :
        BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Returns early once the view holder has been garbage collected; otherwise it only
            // logs when the intent has no action.
            viewHolderRef.get() ?: return
            if (intent.action == null) {
                Timber.d("Warning null intent.getAction")
            }
        }

        private val viewHolderRef: WeakReference<MyGarageViewHolder> = WeakReference(viewHolder)
    }

    companion object {
        private val className = MyGarageViewHolder::class.java.simpleName
    }
}

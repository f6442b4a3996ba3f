/*
 * A fragment shows the light setup wizard screen and, while started, listens on the local
 * broadcast bus for light state updates. When an update names a light whose type is 2 or 3, it
 * dispatches the rename action for that light id. onStart unblocks light updates in the store and
 * registers the receiver, and onStop unregisters it, so updates are acted on only between those
 * two calls. The back button dispatches the setup action. On devices whose name contains "demo",
 * tapping the hand image opens rename for one fixed light.
 */
package com.renrilin.advantage.lights

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.BaseControlFragment
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import timber.log.Timber
import java.lang.ref.WeakReference

class FragmentLightsWizard:BaseControlFragment(),View.OnClickListener {
    /**
     * The same receiver object must be passed to both register and unregister. It holds the
     * fragment only weakly, so a pending broadcast does not keep the fragment alive.
     */
    private val dataReceiver: LightStateReceiver =
        LightStateReceiver(this)

    private fun navigateToRenameLight(lightId:String?) {
        AppUtils.dispatchActivityActionWithExtra(activity, "FragmentLightsRenameLight",0,lightId)
        }

    override fun onStop() {
        super.onStop()
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // for example if onStart failed before registering. The exception is logged and not
            // rethrown.
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(dataReceiver)
        } catch (e: IllegalArgumentException) {
            AppUtils.logException(e)
        }
    }

    override fun onStart() {
        super.onStart()
        synchronized(MasterStore::class.java) {
            // Light updates are unblocked before the receiver is registered. This runs under the
            // MasterStore class lock, the same lock the receiver and the demo click handler take.
            MasterStore.getInstance().stores.lightStore.setBlockLightUpdates(requireContext(), false)
        }
        // This action must match the one checked in LightStateReceiver.onReceive, or every update
        // is ignored.
        val filter = IntentFilter("com.renrilin.advantage.lightStateUpdate")
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(dataReceiver, filter)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_lights_wizard, container, false)
        try {


            // Set listeners for UI buttons
            view.findViewById<View>(R.id.btnBack).setOnClickListener(this)

            // on demo systems clicking on the hand opens the rename screen for a fixed light
            val phone = ActivityMain.getDeviceName()
            // If no device name is available, the hand stays non-clickable.
            if (phone != null) {
                if (phone.contains("demo")) {
                    val handView = view.findViewById<View>(R.id.light_wizard_hand)
                    handView.isClickable = true
                    handView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            synchronized(MasterStore::class.java) {
                                val dataLight = MasterStore.getInstance().stores.lightStore
                                    .getLight("4f00006")
                                // If that light is not in the store, the tap does nothing.
                                if (dataLight != null) {
                                    AppUtils.dispatchActivityActionWithExtra(
                                        activity,
                                        "FragmentLightsRenameLight",
                                        0,
                                        dataLight.id
                                    )

                                }

                            }
                        }
                    })
                }
            }
        } catch (e: NullPointerException) {
            // A null view lookup is logged instead of crashing. The view is still returned,
            // possibly without its listeners.
            AppUtils.logNullPointer(e)
        }
        return view
    }

    /**
     * In this code only btnBack is given this listener, so every click here means go back to
     * setup. The demo hand uses its own anonymous listener.
     */
    override fun onClick(v: View) {
         AppUtils.dispatchActivityAction(activity, "FragmentLightsSetup",0)
    }

    /**
     * A broadcast receiver that listens for updates to the lights
     */
    private class LightStateReceiver(fragmentLightsWizard: FragmentLightsWizard) : BroadcastReceiver() {
        private val fragmentRef: WeakReference<FragmentLightsWizard> = WeakReference(fragmentLightsWizard)
        override fun onReceive(context: Context, intent: Intent) {
            // If the fragment has already been collected, the broadcast is ignored.
            val fragmentLightsWizard: FragmentLightsWizard = fragmentRef.get() ?: return
            val intentAction = intent.action
            if (intentAction == null) {
                Timber.d("Warning null intent.getAction")
                return
            }
            when (intentAction) {

                "com.renrilin.advantage.lightStateUpdate" -> {
                    // The "roomId" extra is used as the light id for the store lookup. If the
                    // extra is absent, null is passed to getLight.
                    val roomId = intent.getStringExtra("roomId")
                    synchronized(MasterStore::class.java) {
                        val dataLight = MasterStore.getInstance().stores.lightStore
                            .getLight(roomId)
                        if (dataLight != null) {
                            if (dataLight.type == null) {
                                // The type must be set by workOutType, because the non-null
                                // assertion below throws if it is still null.
                                dataLight.workOutType()
                            }
                            val type = dataLight.type!!
                            // Example: an update for a light of type 2 opens the rename screen,
                            // while a light of type 1 is only looked up.
                            if (type == 2 || type == 3) {

                                Timber.d("Showing rename screen for $roomId")
                                fragmentLightsWizard.navigateToRenameLight(roomId)
                            }
                        } else {
                            Timber.d("null dataLight:$roomId")
                        }
                    }
                }
            } // end when(intent.getAction)

        }
    }
    companion object {
        // log tag for this class
        private val TAG = FragmentLightsWizard::class.java.simpleName
    }


}

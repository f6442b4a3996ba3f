/*
 * Shows the lights setup screen, turns taps on its three buttons into named activity actions, and
 * supplies the dealer phone number and logo PIN from the shared master store. Every tap first
 * checks the aircon activation status, so while the code is expired each button leads to the
 * activation screen instead.
 */
package com.renrilin.advantage.lights

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.BaseFragment
import com.renrilin.advantage.aircon.AirconFunctions
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore

class LightsSetupFragment : BaseFragment(), View.OnClickListener {

    override fun onClick(v: View) {

        super.onClick(v)
        var id: Int

        // Checked before the view id, so an expired code blocks all three destinations.
        if (AirconFunctions.activationCodeStatus == Aircon.ActivationCodeStatus.expired) {
            // show activation required screen
            AppUtils.dispatchActivityAction(baseActivity, "FragmentActivation", 0)
            return
        }

        id = v.id
        when (id) {
            R.id.group_rename ->
                AppUtils.dispatchActivityAction(baseActivity, "FragmentLightsGroupsRename", 0)
            R.id.lights_wizard ->
                AppUtils.dispatchActivityAction(baseActivity, "FragmentLightsWizard", 0)
            R.id.btnAdvancedSetup ->
                AppUtils.dispatchActivityAction(baseActivity, "FragmentAdvancedSetup", 0)
        }
    }

    override val dealerPhoneNumber: String
        get() {
            // Locks on the MasterStore class while reading, and a missing number becomes an empty
            // string so the property never returns null.
            synchronized(MasterStore::class.java) {
                val store = MasterStore.getStore()
                val masterData = store.masterData
                var number = masterData.system.myLightsDealerPhoneNumber
                if (number == null) {
                    number = ""
                }
                return number
            }
        }

    override val dealerLogoPin: String
        get() {
            // Same locking and null-to-empty rule as the phone number, applied to the logo PIN.
            synchronized(MasterStore::class.java) {
                val store = MasterStore.getStore()
                val masterData = store.masterData
                var pin = masterData.system.myLightsLogoPIN
                if (pin == null) {
                    pin = ""
                }
                return pin
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_lights_setup, container, false)
        try {
            rootView.findViewById<View>(R.id.lights_wizard).setOnClickListener(this)
            rootView.findViewById<View>(R.id.group_rename).setOnClickListener(this)
            rootView.findViewById<View>(R.id.btnAdvancedSetup).setOnClickListener(this)
            setupViews(rootView)

        } catch (npe: NullPointerException) {
            AppUtils.logFatalErrorMessage(npe, "failed to find views")
        }
        return rootView
    }

}

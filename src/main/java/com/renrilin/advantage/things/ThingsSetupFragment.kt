/*
 * Shows the things setup screen, whose buttons dispatch named fragment actions to the activity for
 * renaming things, renaming thing groups and advanced setup. onCreateView wires the buttons and
 * hides the group rename button when the master data holds no things. The dealer phone number and
 * logo PIN are read from MasterStore system fields under its class lock, and each falls back to an
 * empty string when null.
 */
package com.renrilin.advantage.things

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.BaseFragment
import com.renrilin.advantage.aircon.AirconFunctions
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore

class ThingsSetupFragment : BaseFragment(), View.OnClickListener {

    override fun onClick(v: View) {
        super.onClick(v)
        // While getActivationCodeStatus reports expired, every click goes to the activation screen
        // instead, so none of the three buttons acts; super.onClick still runs first.
        if (AirconFunctions.getActivationCodeStatus() ==
            Aircon.ActivationCodeStatus.expired) {
            AppUtils.dispatchActivityAction(requireActivity(), "FragmentActivation", 0)
            return
        }
        when (v.id) {
            R.id.rename_things -> {
                AppUtils.dispatchActivityAction(requireActivity(), "FragmentThingsRename", 0)
            }
            R.id.group_things_rename -> {
                AppUtils.dispatchActivityAction(requireActivity(), "FragmentThingsGroupsRename", 0)
            }
            R.id.btnAdvancedSetup -> {
                AppUtils.dispatchActivityAction(requireActivity(), "FragmentAdvancedSetup", 0)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(
            R.layout.fragment_things_setup, container,
            false
        )
        // The advanced setup button is wired outside the lock and the try, so it still gets its
        // listener if the lookups below fail.
        view.findViewById<View>(R.id.btnAdvancedSetup).setOnClickListener(this)
        try {
            synchronized(MasterStore::class.java) {
                val masterStore = MasterStore.getInstance()
                val renameButton = view.findViewById<Button>(R.id.rename_things)
                val groupRenameButton = view.findViewById<Button>(R.id.group_things_rename)
                if (renameButton != null && groupRenameButton != null) {
                    renameButton.setOnClickListener(this)
                    // When things is null the store has no list yet; the group button is then
                    // treated as for an empty list.
                    val thingList = masterStore.masterData.myThings.things
                    if (thingList != null && thingList.size > 0) {
                        groupRenameButton.setOnClickListener(this)
                    } else {
                        // INVISIBLE keeps the button's space in the layout, so the other views do
                        // not shift.
                        groupRenameButton.setVisibility(View.INVISIBLE)
                    }
                }
            }
            initViews(view!!)
        } catch (ex: NullPointerException) {
            AppUtils.logFatalErrorMessage(ex, "failed to find views")
        }
        return view
    }

    /**
     * Read under the MasterStore class lock, so the value is taken while no other lock holder is
     * changing the store.
     */
    override val dealerPhoneNumber: String
        get() {
            var str = ""
            synchronized(MasterStore::class.java) {
                val s = MasterStore.getInstance().masterData.system.myPlaceDealerPhoneNumber
                if (s != null) {
                    str = s
                }
            }
            return str
        }

    override val dealerLogoPin: String
        get() {
            var str = ""
            synchronized(MasterStore::class.java) {
                val s = MasterStore.getInstance().masterData.system.myPlaceLogoPIN
                if (s != null) {
                    str = s
                }
            }
            return str
        }
}

/*
 * Shows a screen telling the user an update is required, choosing the message, the code label and
 * whether an OK button appears. The choice depends on ActivityMain.statusHolder and the product
 * name. onCreateView first hides the button, then only some branches make it visible with a custom
 * label. The fragment is its own click listener, and a press ends up in
 * ActivityMain.instance?.finishUpgrade().
 */
package com.renrilin.advantage

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.renrilin.advantage.ezone.R

/**
 * Registers itself as the OK button's listener, so onClick must dispatch on the view id.
 */
class UpgradeTspFragment : BaseControlFragment(),View.OnClickListener {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {


        // Inflate the layout for this fragment
        val rootView: View = inflater.inflate(R.layout.fragment_upgrade_tsp, container, false)
        // Get version number and display it on the screen
        val tvAaVersionText = rootView.findViewById<TextView>(R.id.aa_version_text)
        val version = "v15.1476 "
        tvAaVersionText.text = version


        // Display Upgrade Needed Message and Button
        val tvPreloadingMsg = rootView.findViewById<TextView>(R.id.preloading_message_string)


        val okButton = rootView.findViewById<Button>(R.id.preloading_ok_button)
        // The listener is attached before visibility is decided; while the button is GONE it
        // receives no clicks.
        okButton.setOnClickListener(this)
        // OK Button is hidden until needed
        okButton.visibility = View.GONE

        val tvPreloadingMsgAACode = rootView.findViewById<TextView>(R.id.preloading_message_aa_code_string)

        // There is no else branch: any other status leaves the message at its layout text, the
        // code label untouched and the button hidden.
        when (ActivityMain.statusHolder.get()) {
            "xml" -> {
                // Products are tested in the order ezone, myair5, zone10, myair4, and the first
                // match wins. A null or unmatched name falls to the last branch.
                if (ActivityMain.getProductName()?.contains("ezone") == true) {
                    tvPreloadingMsg.setText(R.string.error_AA74_ezone_tsp_need_update_message_on_phone)
                    tvPreloadingMsgAACode.text = "AA74"
                } else if (ActivityMain.getProductName()?.contains("myair5") == true) {
                    tvPreloadingMsg.setText(R.string.error_AA78_AA95_myplace_tsp_need_update_message_on_phone)
                    tvPreloadingMsgAACode.text = "AA78"
                } else if (ActivityMain.getProductName()?.contains("zone10") == true) {
                    tvPreloadingMsg.setText(R.string.error_AA111_zone10e_tsp_need_update_message_on_phone)
                    tvPreloadingMsgAACode.text = "AA111"
                } else if (ActivityMain.getProductName()?.contains("myair4") == true) {
                    tvPreloadingMsg.setText(R.string.error_AA118_myair4_tsp_need_update_message_on_phone)
                    tvPreloadingMsgAACode.text = "AA118"
                } else {
                    // Only the code is cleared; the message keeps its layout text and the button
                    // stays hidden.
                    tvPreloadingMsgAACode.text = ""
                }
            }

            "json" -> {
                // This status ignores the product name and always shows the same message with
                // "AA95".
                tvPreloadingMsg.setText(R.string.error_AA78_AA95_myplace_tsp_need_update_message_on_phone)
                tvPreloadingMsgAACode.text = "AA95"
            }

            "app" -> {
                // In this status every branch except myair5 makes the button visible.
                if (ActivityMain.getProductName()?.contains("ezone") == true) {
                    tvPreloadingMsg.setText(R.string.error_AA94_ezone_tsp_need_update_message_on_phone)
                    tvPreloadingMsgAACode.text = "AA94"
                    okButton.setText(R.string.error_AA94_AA109_AA116_button_text)
                    okButton.visibility = View.VISIBLE
                } else if (ActivityMain.getProductName()?.contains("myair5") == true) {
                    tvPreloadingMsg.setText(R.string.error_AA78_AA95_myplace_tsp_need_update_message_on_phone)
                    tvPreloadingMsgAACode.text = "AA95"
                } else if (ActivityMain.getProductName()?.contains("zone10") == true) {
                    tvPreloadingMsg.setText(R.string.error_AA109_zone10e_tsp_need_update_message_on_phone)
                    tvPreloadingMsgAACode.text = "AA109"
                    okButton.setText(R.string.error_AA94_AA109_AA116_button_text)
                    okButton.visibility = View.VISIBLE
                } else if (ActivityMain.getProductName()?.contains("myair4") == true) {
                    tvPreloadingMsg.setText(R.string.error_AA116_myair4_tsp_need_update_message_on_phone)
                    tvPreloadingMsgAACode.text = "AA116"
                    okButton.setText(R.string.error_AA94_AA109_AA116_button_text)
                    okButton.visibility = View.VISIBLE
                } else {
                    // The button is shown but keeps its label from the layout, because setText is
                    // not called here.
                    tvPreloadingMsgAACode.text = ""
                    okButton.visibility = View.VISIBLE
                }
            }
        }




        return rootView
    }


    override fun onClick(v: View){
        // Only the OK button id is handled; other ids are ignored. If ActivityMain.instance is
        // null, the press does nothing.
        when (v.id) {
            R.id.preloading_ok_button -> {
                ActivityMain.instance?.finishUpgrade()
            }
        }
    }


}

/*
 * Help screen that loads a web page built from the remote id and shows a back button that returns
 * either to the fragment stored in shared preferences or to the loading screen during some update
 * states.
 */
package com.renrilin.advantage

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore

class HelpFragment : HelpWebFragment() {
    private var helpUrl: String = ""

    /**
     * With a non-empty remote id the address is rebuilt on each call; otherwise the last built
     * address is returned, which stays empty until an id has been seen.
     */
    override fun getUrl(): String {
            if (!ActivityMain.getRemoteId().get()
                    .isNullOrEmpty()
            ) helpUrl =
                OutgoingAddress.url("https://remote-access.example/${ActivityMain.getRemoteId().get()}")
            return helpUrl
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)!!

        val backButton = rootView.findViewById<View>(R.id.back_button)
        backButton.visibility = View.VISIBLE
        backButton.setOnClickListener {
            // The previous fragment is read when the button is clicked, not when the view is
            // created.
            val previousFragment =
                SharedPreferencesStore.getCurrentFragment(requireContext())
            val state = MasterStore.updateState
            // update states 2 and 0 go back to the loading screen
             val dispatch2Fragment =
                 if (state.get() == 2 || state.get() == 0) "FragmentLoading" else previousFragment

            AppUtils.dispatchActivityAction(activity, dispatch2Fragment, 0)

        }
        return rootView
    }

}

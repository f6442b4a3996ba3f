/*
 * Shows how many Google Home accounts are paired and offers a button that asks FirebaseComms to
 * unpair them all. On resume it shows the count cached in MasterStore at once and then asks
 * FirebaseComms for a fresh one. New counts arrive as the local broadcast PAIRED_ACCOUNTS_UPDATE.
 * The receiver is registered in onResume and removed in onPause, so the number only changes while
 * the page is in front.
 */
package com.renrilin.advantage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.launcher.tools.Utility
import com.renrilin.advantage.launcher.views.LockableViewPager
import org.koin.java.KoinJavaComponent

/** Drawer page 10: how many Google Home accounts are paired with this system, and unpair them all. */
class GoogleHomeFragment : Fragment() {
    fun newInstance(position: Int, pager: LockableViewPager?) =
        GoogleHomeFragment().apply { arguments = Bundle().apply { putInt(Utility.ARG_POSITION, position) } }

    /**
     * Null until onCreateView runs, and showCount does nothing while it is null.
     */
    private var accounts: TextView? = null
    private val countReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The count is a long extra stored under the same string as the action, and a
            // broadcast without it shows 0.
            showCount(intent.getLongExtra(PAIRED_ACCOUNTS_UPDATE, 0))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.launcher_google_home, container, false)
        accounts = view.findViewById(R.id.googleHomeAccounts)
        view.findViewById<View>(R.id.googleHomeUnpair).setOnClickListener {
            KoinJavaComponent.get<FirebaseComms>(FirebaseComms::class.java).unpairAllGoogleHomeAccounts()
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        // Registered before the request below, so an answer broadcast after the request finds the
        // receiver already in place.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(countReceiver, IntentFilter(PAIRED_ACCOUNTS_UPDATE))
        // Shows the last count held in MasterStore straight away, read under the MasterStore class
        // lock.
        showCount(synchronized(MasterStore::class.java) { MasterStore.getInstance().noOfPairedAccounts.get() })
        KoinJavaComponent.get<FirebaseComms>(FirebaseComms::class.java).requestGoogleHomeNoOfPairedAccounts()
    }

    override fun onPause() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(countReceiver)
        super.onPause()
    }

    private fun showCount(count: Long) {
        // Formats the count into the launcher_google_home_accounts string, and getString needs the
        // fragment to be attached.
        accounts?.text = getString(R.string.launcher_google_home_accounts, count)
    }

    private companion object {
        const val PAIRED_ACCOUNTS_UPDATE = "com.renrilin.advantage.googleHomeNoOfPairedAccountsUpdate"
    }
}

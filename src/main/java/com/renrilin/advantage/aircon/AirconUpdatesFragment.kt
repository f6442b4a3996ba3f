/*
 * Base for aircon screens that redraw when data changes. While resumed it listens for the local
 * broadcasts systemDataUpdate and zoneDataUpdate and calls the subclass's refresh on each. It also
 * calls refresh once on resume, so the screen is current without waiting for a broadcast.
 */
package com.renrilin.advantage.aircon

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renrilin.advantage.BaseControlFragment

/** A screen of the selected aircon: redrawn on resume and on each system or zone update while shown. */
abstract class AirconUpdatesFragment : BaseControlFragment() {
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = refresh()
    }

    /**
     * Runs on the main thread from onResume and from the receiver, so a subclass must cope with it
     * running many times.
     */
    protected abstract fun refresh()

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter("com.renrilin.advantage.systemDataUpdate")
        filter.addAction("com.renrilin.advantage.zoneDataUpdate")
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, filter)
        refresh()
    }

    override fun onPause() {
        super.onPause()
        // The receiver is removed in onPause, so no refresh runs while the screen is paused.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver)
    }
}

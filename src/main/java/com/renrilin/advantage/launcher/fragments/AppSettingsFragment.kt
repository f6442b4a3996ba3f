/*
 * Fills a launcher page with the Sonos players that SonosRepository publishes. The list is redrawn
 * on the main thread each time devicesSubject emits. The subscription and the adapter are held in
 * fields so that onDestroyView can end both. A new view builds a fresh adapter and subscription.
 */
package com.renrilin.advantage.launcher.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.launcher.adapter.SonosDeviceAdapter
import com.renrilin.advantage.launcher.tools.Utility
import com.renrilin.advantage.launcher.views.LockableViewPager
import com.renrilin.advantage.sonos.SonosRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.koin.java.KoinJavaComponent

/** Drawer page 6 (the Sonos toggle): one row per Sonos player found, with its controls. */
class AppSettingsFragment : Fragment() {
    /**
     * The devicesSubject subscription, live from onCreateView until onDestroyView.
     */
    private var devices: Disposable? = null
    private var adapter: SonosDeviceAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.launcher_recycler, container, false)
        view.findViewById<TextView>(R.id.launcherPageTitle).setText(R.string.launcher_sonos_title)
        // Stored in the field for onDestroyView. The local copy is the one the subscription lambda
        // captures.
        val adapter = SonosDeviceAdapter(requireContext(), R.layout.app_drawer_sonos_item_list).also { this.adapter = it }
        view.findViewById<RecyclerView>(R.id.launcherRecycler).let {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = adapter
        }
        // The repository is looked up through Koin each time the view is created. Every emitted
        // list is copied into a MutableList before the adapter gets it.
        devices = KoinJavaComponent.get<SonosRepository>(SonosRepository::class.java).devicesSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { adapter.setDevices(it.toMutableList()) }
        return view
    }

    override fun onDestroyView() {
        // Disposing first stops any further setDevices call on the adapter that is about to be
        // cleared.
        devices?.dispose()
        // The rows' polls of the players stop with the page
        adapter?.clear()
        super.onDestroyView()
    }

    companion object {
        /**
         * The page position is kept in the arguments under Utility.ARG_POSITION.
         */
        fun newInstance(position: Int, pager: LockableViewPager?) =
            AppSettingsFragment().apply { arguments = Bundle().apply { putInt(Utility.ARG_POSITION, position) } }
    }
}
